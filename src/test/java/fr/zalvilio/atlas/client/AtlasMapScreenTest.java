/*
 * Tests the Atlas screens: the loading screen shows the build and turns into the map screen, and
 * the map screen turns, pans, zooms, resets and toggles heatmaps. Each check reads the first drawn
 * vertex, whose fields carry the view's yaw sine, pitch, centre and packed scale. The view set by
 * dragging is kept when the screen is closed and opened again.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.CLIENT;
import static fr.zalvilio.atlas.client.TestGame.GAME;
import static fr.zalvilio.atlas.client.TestGame.build;
import static fr.zalvilio.atlas.client.TestGame.frameVertices;
import static fr.zalvilio.atlas.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvilio.atlas.client.TestGame.Vertex;

import java.util.List;

import org.junit.jupiter.api.Test;

class AtlasMapScreenTest {
    private static Vertex firstVertex() {
        return frameVertices().get(0);
    }

    private static void assertView(float yaw, float pitch, Vertex vertex) {
        assertEquals(Math.sin(Math.toRadians(yaw)), vertex.sinYaw, 1e-4);
        // The vertex stores pitch divided by 1.08.
        assertEquals(pitch / 1.08F, vertex.pitch, 1e-4);
    }

    private static void scroll(int notches) {
        for (int notch = 0; notch < Math.abs(notches); notch++) {
            // One command per notch, with the sign choosing the direction.
            run(notches > 0 ? "scroll 1" : "scroll -1");
        }
    }

    @Test
    void loadingScreenShowsTheBuildThenTurnsIntoTheMapOnTheFirstTickASnapshotExists() {
        run("join world Ecran 41", "open", "frame");
        List<String> texts = GAME.lastFrame().texts();
        // The screen is opened before any tick, so every counter still shows 0.
        assertEquals(List.of("Atlas", "Chargement lazy automatique", "Seed / biomes - Mode Lazy: construction par petites tranches."), texts.subList(0, 3));
        assertTrue(texts.get(3).matches("0/40401 biomes, 0/\\d+ chunks, 0/0 memoire, 0 points"), texts.get(3));
        // ready is read before the tick runs, so the tick after the snapshot first appears must be
        // the one that switches screens.
        while (true) {
            boolean ready = AtlasMapCache.snapshot(CLIENT) != null;
            String line = run("tick 1");
            if (ready) {
                assertEquals("ticked 1, screen AtlasMapScreen", line);
                break;
            }
            assertEquals("ticked 1, screen AtlasLoadingScreen", line);
        }
    }

    @Test
    void mapScreenTurnsPansZoomsResetsTogglesAndClosesRememberingTheView() {
        run("join world Ecran 41");
        build();
        run("open", "tick 1");
        Vertex start = firstVertex();
        assertView(45.0F, 0.58F, start);
        int defaultScale = start.packedScale;

        // Dragging with button 0 by 100 and 50 turns the view by 34 degrees of yaw (0.34 per unit)
        // and 0.2 of pitch (0.004 per unit).
        run("drag 0 100 50");
        assertView(79.0F, 0.78F, firstVertex());
        Vertex turned = firstVertex();
        // Button 1 pans: the centre moves by the drag amounts, within 1.
        run("drag 1 20 10");
        Vertex panned = firstVertex();
        assertEquals(turned.centerX + 20, panned.centerX, 1);
        assertEquals(turned.centerY + 10, panned.centerY, 1);
        // Panned, the map no longer follows the player.
        run("move 60.5 ~ 8.5");
        // After a pan the centre stays put when the player moves.
        assertEquals(panned.centerX, firstVertex().centerX);

        // The wheel zooms by 1.14 a notch up to 28, and by 0.88 down to 0.16.
        scroll(40);
        // 40 notches up reach the cap of 28.
        int max = firstVertex().packedScale;
        scroll(1);
        assertEquals(max, firstVertex().packedScale);
        scroll(-60);
        scroll(27);
        // From the floor of 0.16, 27 notches give about 5.5, which is below the cap.
        assertEquals(max * 0.16F * (float) Math.pow(1.14, 27) / 28.0F, firstVertex().packedScale, max * 0.02F);

        // R restores the starting yaw, pitch and scale.
        run("press R");
        Vertex reset = firstVertex();
        assertView(45.0F, 0.58F, reset);
        assertEquals(defaultScale, reset.packedScale);
        assertTrue(run("press COMMA").endsWith("heatmaps off"));
        assertTrue(run("press COMMA").endsWith("heatmaps on"));

        run("drag 0 100 0");
        // ESCAPE closes the screen and leaves heatmaps on.
        assertEquals("key ESCAPE to AtlasMapScreen: handled, screen none, heatmaps on", run("press ESCAPE"));
        run("open", "tick 1");
        // The yaw from the last drag, 45 + 34 = 79, is still in place after reopening.
        assertView(79.0F, 0.58F, firstVertex());
    }
}
