/*
 * Checks the heatmap layers that other code hands to AtlasExternalOverlays, both as the drawn
 * overlay and as the colour pointBlender gives one map point. Each test first joins a fresh world
 * with the map key held and builds a snapshot, which stays in the shared static field so blend()
 * reads the current map. The tests then add, replace, clear or toggle layers, and compare tinted
 * colours against COLD and against each other.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.GAME;
import static fr.zalvilio.atlas.client.TestGame.build;
import static fr.zalvilio.atlas.client.TestGame.frameVertices;
import static fr.zalvilio.atlas.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvilio.atlas.client.TestGame.Vertex;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtlasHeatmapTest {
    private static final String DIM = "minecraft:overworld";
    /**
     * Result blend() gets for a point outside any heated chunk; its 0x80 alpha matches the colour
     * blend() passes in, and its RGB part is the cold colour the first test looks for in vertices.
     */
    private static final int COLD = 0x80F2F5F1;
    /**
     * Rebuilt by enterWorld before every test, so blend() never reads a snapshot from an earlier
     * world.
     */
    private static AtlasMapSnapshot snapshot;

    @BeforeEach
    void enterWorld() {
        // The key is held down and the camera is in third person so that frames draw the overlay;
        // build() then runs the snapshot to completion.
        run("join world Chaleur 51", "look 0 45", "camera third", "keydown N");
        snapshot = build();
    }

    /** A one-chunk layer, as another mod sends it. */
    private static void layer(String id, String dimension, int chunkX, double score, int color) {
        // The id is passed as both of the first two arguments, with one entry at chunk z 5 and y
        // 70, owner kind "group" and empty owner fields.
        AtlasExternalOverlays.setHeatmap(id, id, dimension, 1L, new int[] {chunkX}, new int[] {5}, new int[] {70},
                new double[] {score}, new String[] {"group"}, new String[] {""}, new String[] {""}, new int[] {color});
    }

    /** The colour a half-transparent map point at the centre of chunk (chunkX, 5) gets. */
    private static int blend(int chunkX) {
        // Point at the middle of chunk (chunkX, 5): for chunkX 5 that is x 88, and z 88 is 5 * 16
        // + 8.
        return AtlasExternalOverlays.pointBlender(snapshot).blend(chunkX * 16 + 8.0F, 88.0F, 70, 0x80102030, 1.0F);
    }

    /**
     * Sums the absolute differences of the blue, green and red bytes (shifts 0, 8 and 16) and
     * ignores alpha; COLD against 0x80102030 gives 193 + 213 + 226 = 632.
     */
    private static int rgbDistance(int first, int second) {
        int distance = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            distance += Math.abs((first >> shift & 0xFF) - (second >> shift & 0xFF));
        }
        return distance;
    }

    @Test
    void layersTintTheMapDrawIconsAndALegendUntilToggledOffOrDisconnected() {
        // A name-based UUID, so the player owner id is the same on every run.
        String friend = UUID.nameUUIDFromBytes(new byte[] {1}).toString();
        // Each space-separated entry reads as chunkX, chunkZ, y, score, kind, owner id, name and
        // hex colour, in the order setHeatmap takes its arrays; colour 0 falls back to the
        // default.
        run("heatmap mobs Monstres " + DIM + " 0,0,70,4,monsters,,Zombies,FF5D64 30,0,70,2,player," + friend + ",Alex,58C8E8"
                + " -30,0,70,1,nature,nature,,0 0,30,70,1,faction,,bob,0");
        List<Vertex> vertices = frameVertices();
        // Owner icons: the group's spawn egg, the player's face and hat, a letter, "?" for nature.
        assertEquals(List.of("minecraft:zombie_spawn_egg"), GAME.lastFrame().items());
        assertEquals(2, GAME.lastFrame().textures().size());
        assertTrue(GAME.lastFrame().textures().get(0).startsWith("minecraft:textures/entity/player/"));
        assertTrue(GAME.lastFrame().texts().containsAll(List.of("Monstres", "?", "B")));
        // Away from heat, points turn to the cold colour; in a heated chunk they are tinted.
        int heated = 0;
        int cold = 0;
        for (Vertex vertex : vertices) {
            // Vertex x and y are offsets from the snapshot centre, so adding the centre and
            // flooring by 16 gives the chunk each point lies in.
            boolean inChunk00 = Math.floor((vertex.x + snapshot.centerX()) / 16) == 0 && Math.floor((vertex.y + snapshot.centerZ()) / 16) == 0;
            // Alpha is masked off because faded points carry varying alpha.
            boolean isCold = (vertex.color & 0xFFFFFF) == 0xF2F5F1;
            heated += inChunk00 && !isCold ? 1 : 0;
            cold += !inChunk00 && isCold ? 1 : 0;
        }
        // At least one point inside the heated chunk is tinted, and more than half of all points
        // take the cold colour.
        assertTrue(heated > 0 && cold > vertices.size() / 2);

        // COMMA turns heatmaps off: the legend, icons and textures vanish, and only the 5
        // player-marker fills stay.
        assertTrue(run("press COMMA", "tick 1", "frame").contains("text [], 5 fills, textures [], items []"));
        // With heatmaps off no point has the cold colour, so the cold tint is part of heatmap
        // drawing.
        assertFalse(frameVertices().stream().anyMatch(vertex -> (vertex.color & 0xFFFFFF) == 0xF2F5F1));
        run("press COMMA", "tick 1");
        assertTrue(run("frame").contains("Monstres"));
        // Disconnecting drops every layer, so after rejoining the legend name no longer appears.
        run("disconnect", "join world Chaleur 51", "keydown N");
        build();
        assertFalse(run("frame").contains("Monstres"));
    }

    @Test
    void setHeatmapIgnoresBlankIdsDropsNonPositiveScoresAndReadsTheSharedLength() {
        // A blank id and a blank dimension are each refused, so nothing is stored.
        layer(" ", DIM, 5, 1.0, 0xFF5D64);
        layer("a", " ", 5, 1.0, 0xFF5D64);
        assertFalse(AtlasExternalOverlays.hasHeatmap(DIM));
        layer("a", DIM, 5, 1.0, 0xFF5D64);
        int tinted = blend(5);
        // Chunk 6 has no entry, so it blends to the cold colour.
        assertEquals(COLD, blend(6));
        assertNotEquals(COLD, tinted);
        // An update with a blank dimension is refused and the stored layer stays as it was.
        layer("a", " ", 5, 1.0, 0x0000FF);
        assertEquals(tinted, blend(5));
        // The caller's alpha is ignored; colour 0 is a pale default.
        layer("a", DIM, 5, 1.0, 0x00FF5D64);
        assertEquals(tinted, blend(5));
        layer("a", DIM, 5, 1.0, 0);
        int pale = blend(5);
        // Colour 0 blends the same as 0xEAF3F5.
        layer("a", DIM, 5, 1.0, 0xEAF3F5);
        assertEquals(pale, blend(5));

        // Only the indexes every array has are read, and scores of 0 or less are left out.
        AtlasExternalOverlays.setHeatmap("a", "A", DIM, 2L, new int[] {5, 6, 7}, new int[] {5, 5, 5}, new int[] {70, 70},
                new double[] {1.0, -1.0, 1.0}, new String[3], new String[3], new String[3], new int[3]);
        // The y array has length 2, so only indexes 0 and 1 are read: chunk 5 is heated, chunk 6
        // is dropped for its score of -1, and chunk 7 lies beyond the shared length.
        assertNotEquals(COLD, blend(5));
        assertEquals(COLD, blend(6));
        assertEquals(COLD, blend(7));
        // A layer whose only score is 0 keeps no entry, so the dimension has no heatmap left.
        layer("a", DIM, 5, 0.0, 0xFF5D64);
        assertFalse(AtlasExternalOverlays.hasHeatmap(DIM));
        layer("a", DIM, 5, 1.0, 0xFF5D64);
        // Null arrays act as an empty layer and remove it.
        AtlasExternalOverlays.setHeatmap("a", "A", DIM, 3L, null, null, null, null, null, null, null, null);
        assertFalse(AtlasExternalOverlays.hasHeatmap(DIM));
    }

    @Test
    void twoLayersOnOneChunkHeatItMoreAndTogglingOffLeavesColoursAlone() {
        // Each layer's chunk 5 is at half its peak; together they heat it to 0.75.
        for (String id : List.of("a", "b")) {
            AtlasExternalOverlays.setHeatmap(id, id, DIM, 1L, new int[] {5, 9}, new int[] {5, 5}, new int[] {70, 70},
                    new double[] {1.0, 2.0}, new String[2], new String[2], new String[2], new int[] {0xFF5D64, 0xFF5D64});
        }
        int merged = blend(5);
        // With layer b gone the chunk is heated by layer a alone, so its colour lies closer to
        // COLD than the merged one.
        AtlasExternalOverlays.clear("b");
        int single = blend(5);
        assertTrue(rgbDistance(merged, COLD) > rgbDistance(single, COLD));

        AtlasExternalOverlays.toggleHeatmaps();
        // With heatmaps off, blend returns the input colour unchanged.
        assertEquals(0x80102030, blend(5));
        AtlasExternalOverlays.toggleHeatmaps();
        AtlasExternalOverlays.clearAll();
        // clearAll leaves no layer at all, so even with heatmaps back on the input colour comes
        // back unchanged.
        assertEquals(0x80102030, blend(5));
    }
}
