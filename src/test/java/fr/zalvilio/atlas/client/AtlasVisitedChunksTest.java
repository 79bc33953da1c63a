/*
 * Tests how AtlasVisitedChunks records chunks while ticking: the player's chunk and its samples,
 * one loaded neighbour every six ticks, world keys and dimensions, the XP-limited player trail,
 * and the order of map chunks. chunk() looks a chunk up in the current dimension's list and throws
 * if it is absent.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.CLIENT;
import static fr.zalvilio.atlas.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvilio.atlas.client.AtlasVisitedChunks.MapChunk;
import fr.zalvilio.atlas.client.AtlasVisitedChunks.VisitedChunk;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class AtlasVisitedChunksTest {
    private static VisitedChunk chunk(int chunkX, int chunkZ) {
        return AtlasVisitedChunks.currentDimensionChunks(CLIENT).stream()
                .filter(chunk -> chunk.chunkX() == chunkX && chunk.chunkZ() == chunkZ)
                .findFirst().orElseThrow();
    }

    @Test
    void ticksRecordThePlayersChunkAndEverySixthTickOneLoadedNeighbour() {
        // Block -1 lies in chunk -1.
        run("join world Releve 7", "move -1 ~ -1", "tick 1");
        VisitedChunk own = chunk(-1, -1);
        assertEquals("singleplayer:Releve:seed:7", own.worldKey());
        assertEquals("minecraft:overworld", own.dimension());
        // A chunk sampled in play gets a 16-wide profile.
        assertEquals(16, own.profileSize());
        // Sample 0 is column (0, 0) of the chunk: block (-16, -16).
        assertEquals(CLIENT.level.getHeight(Heightmap.Types.WORLD_SURFACE, -16, -16), own.heightSamples()[0]);
        // Every colour sample is fully opaque.
        assertTrue(Arrays.stream(own.colorSamples()).allMatch(color -> color >>> 24 == 0xFF));

        // After a neighbour scan, the next one comes six ticks later.
        int known = AtlasVisitedChunks.currentDimensionChunks(CLIENT).size();
        for (int tick = 0; tick < 6 && AtlasVisitedChunks.currentDimensionChunks(CLIENT).size() == known; tick++) {
            run("tick 1");
        }
        assertEquals(known + 1, AtlasVisitedChunks.currentDimensionChunks(CLIENT).size());
        // Five more ticks add nothing, and the sixth adds one chunk, so scans come six ticks
        // apart.
        run("tick 5");
        assertEquals(known + 1, AtlasVisitedChunks.currentDimensionChunks(CLIENT).size());
        run("tick 1");
        assertEquals(known + 2, AtlasVisitedChunks.currentDimensionChunks(CLIENT).size());

        run("join server play.example.org Serveur", "tick 1");
        // The server world key is built from the address and the server name.
        assertEquals("server:play.example.org:name:Serveur", chunk(0, 0).worldKey());
        run("dim minecraft:the_nether", "tick 1");
        assertEquals("minecraft:the_nether", chunk(0, 0).dimension());
    }

    @Test
    void trailStepsEveryTwoBlocksOrOneUpAndFadesAfter64Xp() {
        run("join world Trace 3", "move 0.5 70 0.5", "tick 1");
        assertEquals(1, AtlasVisitedChunks.currentPlayerTrail(CLIENT).size());
        // A move of 1.4 blocks adds no trail point.
        run("move 1.9 70 0.5", "tick 1");
        assertEquals(1, AtlasVisitedChunks.currentPlayerTrail(CLIENT).size());
        // A move of 2.0 blocks adds a point, and rising one block adds another.
        run("move 2.5 70 0.5", "tick 1", "move 2.5 71 0.5", "tick 1");
        assertEquals(3, AtlasVisitedChunks.currentPlayerTrail(CLIENT).size());

        run("xp 64", "tick 1");
        // At exactly 64 XP past the points they are all kept.
        assertEquals(3, AtlasVisitedChunks.currentPlayerTrail(CLIENT).size());
        // 65 XP past them, the three points fade and the trail starts again where the player is.
        run("xp 1", "tick 1");
        List<AtlasVisitedChunks.PlayerTrailPoint> trail = AtlasVisitedChunks.currentPlayerTrail(CLIENT);
        assertEquals(1, trail.size());
        // The new point records the XP total of 65 at which it was made.
        assertEquals(65, trail.get(0).xpAt());
    }

    @Test
    void mapChunksListLiveLoadedChunksFirstThenRememberedOnesCulled() {
        // x 400 lies in chunk 25, far from chunk 0.
        run("join world Carte 11", "tick 1", "move 400 ~ 8.5", "tick 1");
        List<MapChunk> chunks = AtlasVisitedChunks.currentDimensionMapChunks(CLIENT);
        MapChunk first = chunks.get(0);
        assertTrue(first.loaded());
        assertFalse(first.culled());
        assertEquals(25, first.chunk().chunkX());
        assertTrue(first.hasBlockProfile());
        // Chunk 0,0 is no longer loaded: only its memory stands, culled as it was never watcher-scanned.
        MapChunk remembered = chunks.stream().filter(chunk -> chunk.chunk().chunkX() == 0).findFirst().orElseThrow();
        assertFalse(remembered.loaded());
        assertTrue(remembered.culled());
        int firstRemembered = chunks.indexOf(remembered);
        // Every entry before the first remembered one is loaded.
        assertTrue(chunks.subList(0, firstRemembered).stream().allMatch(MapChunk::loaded));
    }
}
