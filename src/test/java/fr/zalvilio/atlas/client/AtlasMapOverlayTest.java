/*
 * Tests the map overlay drawn while the map key is held: first the loading panel, then the point
 * cloud turned and tilted to match the camera, the player marker, when the overlay is hidden, and
 * zooming with the scroll wheel. largestRadius() measures the zoom as the biggest corner offset
 * among the drawn quad vertices.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.GAME;
import static fr.zalvilio.atlas.client.TestGame.build;
import static fr.zalvilio.atlas.client.TestGame.frameVertices;
import static fr.zalvilio.atlas.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvilio.atlas.client.TestGame.Vertex;

import java.util.List;

import org.junit.jupiter.api.Test;

class AtlasMapOverlayTest {
    /**
     * Quad corners sit at plus or minus the point radius in u, so the largest absolute u follows
     * the zoom scale.
     */
    private static float largestRadius() {
        return (float) frameVertices().stream().mapToDouble(vertex -> Math.abs(vertex.u)).max().orElse(0.0);
    }

    @Test
    void heldKeyShowsTheLoadingPanelThenThePointCloudTurnedAndTiltedWithTheCamera() {
        // One tick starts the build, and a frame drawn while the key is held shows the loading
        // panel.
        run("join world Vue 31", "look 30 45", "camera third", "tick 1", "keydown N", "frame");
        List<String> texts = GAME.lastFrame().texts();
        assertEquals(List.of("Atlas", "Seed / biomes"), texts.subList(0, 2));
        assertTrue(texts.get(2).matches("\\d+/40401 biomes, \\d+/\\d+ chunks, \\d+ points"), texts.get(2));

        build();
        List<Vertex> vertices = frameVertices();
        assertFalse(vertices.isEmpty());
        // Camera yaw 180 - 30; pitch 45 looks down by smoothstep((45 - 4) / 54).
        Vertex first = vertices.get(0);
        assertEquals(Math.sin(Math.toRadians(150)), first.sinYaw, 1e-5);
        assertEquals(Math.cos(Math.toRadians(150)), first.cosYaw, 1e-5);
        // 41 / 54 is about 0.759, which smoothstep turns into about 0.854.
        float look = 41.0F / 54.0F;
        assertEquals(look * look * (3.0F - 2.0F * look), first.pitch, 1e-5);
        // The player marker: one fill and its outline's four.
        assertEquals(5, GAME.lastFrame().fillCount());
        // In first person the cloud is still drawn but the marker fills are not.
        run("camera first");
        assertFalse(frameVertices().isEmpty());
        assertEquals(0, GAME.lastFrame().fillCount());

        // Hiding the HUD, opening the screen or releasing the key each leaves the overlay undrawn.
        run("hud off");
        assertTrue(frameVertices().isEmpty());
        run("hud on", "open");
        assertTrue(frameVertices().isEmpty());
        run("close", "keyup N");
        assertTrue(frameVertices().isEmpty());
    }

    @Test
    void scrollWhileHeldZoomsBetween042And64AndKeepsTheHotbar() {
        run("join world Vue 31", "look 30 45", "keydown N");
        build();
        // While the key is held, the mod takes the wheel and the hotbar stays on slot 0; 100
        // notches reach the upper zoom bound.
        assertEquals("scroll 100.0: hotbar kept at slot 0, a mod took the scroll", run("scroll 100"));
        float max = largestRadius();
        run("scroll 1");
        // At the bound of 64, one more notch up changes nothing.
        assertEquals(max, largestRadius(), 1e-4);
        run("scroll -1");
        // One notch down divides the radius by 1.14.
        assertEquals(max / 1.14F, largestRadius(), max * 0.005F);
        // From the lower bound, 33 notches up lead to 0.42 x 1.14^33.
        run("scroll -200", "scroll 33");
        assertEquals(max * 0.42F * (float) Math.pow(1.14, 33) / 64.0F, largestRadius(), max * 0.01F);

        run("keyup N");
        // With the key released, the scroll reaches the hotbar, which moves from slot 0 to slot 8.
        assertEquals("scroll 1.0: hotbar moved to slot 8", run("scroll 1"));
    }
}
