/*
 * Tests how AtlasMapCache builds a map snapshot through an AtlasMapSession: the phase order, the
 * status lines, the detail point budget, the edge fade, and when a finished map gets rebuilt or
 * thrown away. Before any test runs, a visited-chunks file is written with two worlds. Routes has
 * known chunks on both sides of a gap, and Budget has 600 fully profiled chunks. Tests drive the
 * game through TestGame commands and read the session and snapshot that the cache holds for the
 * client.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.CLIENT;
import static fr.zalvilio.atlas.client.TestGame.build;
import static fr.zalvilio.atlas.client.TestGame.line;
import static fr.zalvilio.atlas.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvilio.atlas.client.AtlasMapSnapshot.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AtlasMapBuildTest {
    /**
     * Labels that phaseLabel() reports; a label's index here is the phase number recorded by the
     * first test.
     */
    private static final List<String> PHASES = List.of("Seed / biomes", "Chunks connus", "Memoire", "Preparation rendu");

    /** Routes: every chunk loaded at x 0 and x 32 is already known. Budget: 600 chunks of 256 samples. */
    @BeforeAll
    static void writeKnownWorlds() {
        // Every line is stamped with the current time so that it counts as freshly visited.
        long now = System.currentTimeMillis();
        List<String> lines = new ArrayList<>();
        for (int x = -8; x <= 40; x++) {
            for (int z = -8; z <= 8; z++) {
                // Routes knows x -8 to 8 and 24 to 40 for z -8 to 8, leaving chunks 9 to 23
                // unknown.
                if (x <= 8 || x >= 24) {
                    lines.add(line("singleplayer:Routes:seed:4", x, z, 70, now));
                }
            }
        }
        // 256 heights and 256 opaque green colours make one full 16 by 16 profile per chunk.
        String heights = String.join(",", Collections.nCopies(256, "64"));
        String colors = String.join(",", Collections.nCopies(256, String.valueOf(0xFF00FF00)));
        // 25 by 24 gives the 600 Budget chunks.
        for (int x = 0; x < 25; x++) {
            for (int z = 0; z < 24; z++) {
                lines.add(line("singleplayer:Budget:seed:9", x, z, 64, 64, 64, heights, colors, 16, false, now));
            }
        }
        TestGame.writeVisitedFile(lines);
    }

    @Test
    void enteringAWorldBuildsTheSnapshotPhaseByPhase() {
        run("join world Budget 9", "tick 1");
        List<Integer> seen = new ArrayList<>();
        float progress = 0.0F;
        // Ticks until a snapshot exists, checking the status line each tick and checking that
        // progress never goes backwards.
        while (AtlasMapCache.snapshot(CLIENT) == null) {
            AtlasMapSession session = AtlasMapCache.session(CLIENT);
            assertEquals("Mode Lazy: construction par petites tranches.", session.statusLine());
            int phase = PHASES.indexOf(session.phaseLabel());
            // Only changes of phase are recorded, so seen holds the phases in the order they ran.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != phase) {
                seen.add(phase);
            }
            assertTrue(session.progress() >= progress);
            progress = session.progress();
            run("tick 1");
        }
        // Memoire holds no chunk while both radii are 100, so it passes within a tick.
        assertEquals(List.of(0, 1, 3), seen);
        assertTrue(AtlasMapCache.snapshot(CLIENT).seedBacked());

        // The cooldown holds the next build back 600 ticks; by then 48 more chunks are known.
        int ticks = 0;
        // Once the build is done there is no session; the loop counts ticks until the next build
        // starts, and stops at 800.
        while (AtlasMapCache.session(CLIENT) == null && ticks < 800) {
            run("tick 1");
            ticks++;
        }
        assertTrue(ticks >= 600 && ticks <= 700, "rebuilt after " + ticks + " ticks");
    }

    @Test
    void withoutAnIntegratedServerTheBiomePhaseIsSkipped() {
        // Opening the loading screen starts the build without a tick: a server world this small
        // can finish within one tick.
        run("join server play.example.org Serveur", "open", "close");
        AtlasMapSession session = AtlasMapCache.session(CLIENT);
        assertEquals(0, session.biomeTotal());
        assertFalse(session.phaseLabel().equals("Seed / biomes"));
        assertEquals("Pas de seed: Atlas charge uniquement les chunks connus.", session.statusLine());
        AtlasMapSnapshot snapshot = build();
        assertFalse(snapshot.seedBacked());
        assertTrue(snapshot.fallbackBiomeLayer());
    }

    @Test
    void detailBudgetBiomeGuessesAndEdgeFade() {
        run("join world Budget 9");
        AtlasMapSnapshot snapshot = build();
        // 546 whole chunks fit in 140,000 detail points; the 54 others get only their summary.
        assertEquals(546 * 256, snapshot.points().stream().filter(Point::priority).count());
        // A known chunk gets no biome guess at its centre; an unknown one does.
        assertFalse(snapshot.points().stream().anyMatch(point -> point.worldX() == 88.5F && point.worldZ() == 88.5F && point.radius() == 0.65F));
        assertTrue(snapshot.points().stream().anyMatch(point -> point.worldX() == -311.5F && point.worldZ() == -311.5F && point.radius() == 0.65F));

        // Alpha falls linearly to the farthest edge, where points are left out.
        float fadeRadius = (snapshot.span() - 32.0F) / 2.0F;
        for (Point point : snapshot.points()) {
            // The largest axis distance is used, so the fade follows square rings around the
            // centre.
            float distance = Math.max(Math.abs(point.worldX() - snapshot.centerX()), Math.abs(point.worldZ() - snapshot.centerZ()));
            assertTrue(distance < fadeRadius);
            // For a point at half the fade radius, 255 * 0.5 = 127.5 rounds to an alpha of 128; a
            // difference of 1 is allowed.
            assertEquals(Math.round(255 * (1.0F - distance / fadeRadius)), point.color() >>> 24, 1);
        }
    }

    @Test
    void aMoveOf32ChunksRebuildsOnlyOnceTheCooldownIsOver() {
        run("join world Routes 4");
        build();
        // x 520.5 lies in chunk 32. After 599 ticks the cooldown still holds the rebuild back.
        run("move 520.5 ~ 8.5", "tick 599");
        assertNull(AtlasMapCache.session(CLIENT));
        for (int tick = 0; tick <= 100 && AtlasMapCache.session(CLIENT) == null; tick++) {
            run("tick 1");
        }
        // The new build is centred on chunk 32.
        assertEquals(32, AtlasMapCache.session(CLIENT).centerChunkX());
        // Standing still among known chunks, nothing more is rebuilt.
        AtlasMapSnapshot snapshot = build();
        run("tick 800");
        // 800 ticks later the same snapshot object is still cached and no session has started.
        assertSame(snapshot, AtlasMapCache.snapshot(CLIENT));
        assertNull(AtlasMapCache.session(CLIENT));
    }

    @Test
    void aMoveOf64ChunksRestartsARunningBuildAndAWorldChangeResets() {
        run("join world Relance 8", "tick 1");
        AtlasMapSession session = AtlasMapCache.session(CLIENT);
        // x 1000 lies in chunk 62, a move too small to restart the running build.
        run("move 1000 ~ 8.5", "tick 1");
        assertSame(session, AtlasMapCache.session(CLIENT));
        // x 1032.5 lies in chunk 64, so the running build is restarted around it.
        run("move 1032.5 ~ 8.5", "tick 1");
        assertEquals(64, AtlasMapCache.session(CLIENT).centerChunkX());

        assertNotNull(build());
        // Changing dimension drops the snapshot, and coming back does not restore it.
        run("dim minecraft:the_nether");
        assertNull(AtlasMapCache.snapshot(CLIENT));
        run("dim minecraft:overworld");
        assertNull(AtlasMapCache.snapshot(CLIENT));
        build();
        // Disconnecting and rejoining leaves neither a snapshot nor a session.
        run("disconnect", "join world Relance 8");
        assertNull(AtlasMapCache.snapshot(CLIENT));
        assertNull(AtlasMapCache.session(CLIENT));
    }
}
