/*
 * Checks that the cloud is drawn as one draw of quads through the atlas_point_cloud pipeline. Each
 * point becomes four vertices with the same position and colour, and the shader math puts the
 * trail point under the player at the middle of the GUI. Both shader files must pass
 * glslangValidator.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.CLIENT;
import static fr.zalvilio.atlas.client.TestGame.build;
import static fr.zalvilio.atlas.client.TestGame.frameVertices;
import static fr.zalvilio.atlas.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalvilio.atlas.client.TestGame.Vertex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AtlasPointCloudTest {
    @Test
    void quadsGoThroughTheAtlasPipelineWhoseShadersPutThemWhereTheViewProjectsThem() throws Exception {
        run("join world Nuage 61", "look 0 45", "camera third", "move 40.5 ~ 40.5", "tick 1", "keydown N");
        build();
        List<Vertex> vertices = frameVertices();
        // Keeps only the elements part of the frame line; all vertices must go through the one
        // pipeline.
        assertEquals("elements [atlas:pipeline/atlas_point_cloud " + vertices.size() + " vertices]",
                run("frame").replaceAll(".*(elements .*)", "$1"));

        // One quad a point: four corners (-r,-r), (-r,r), (r,r), (r,-r) around the same point.
        for (int index = 0; index < vertices.size(); index += 4) {
            Vertex corner = vertices.get(index);
            // The first corner is (-r, -r), so -u gives the radius.
            float radius = -corner.u;
            float[][] corners = {{-radius, -radius}, {-radius, radius}, {radius, radius}, {radius, -radius}};
            for (int offset = 0; offset < 4; offset++) {
                Vertex vertex = vertices.get(index + offset);
                assertEquals(corner.x, vertex.x);
                assertEquals(corner.color, vertex.color);
                assertEquals(corners[offset][0], vertex.u);
                assertEquals(corners[offset][1], vertex.v);
            }
        }

        // The trail point under the player lands where the overlay centres the player.
        int trail = 0;
        // Finds the first vertex with the trail colour 0xFFE36E, ignoring alpha.
        while ((vertices.get(trail).color & 0xFFFFFF) != 0xFFE36E) {
            trail++;
        }
        float x = 0.0F;
        float y = 0.0F;
        // The average of the four corners' screen positions is the middle of the quad.
        for (Vertex corner : vertices.subList(trail, trail + 4)) {
            x += corner.shaderScreenPosition()[0] / 4.0F;
            y += corner.shaderScreenPosition()[1] / 4.0F;
        }
        assertEquals(CLIENT.guiWidth / 2.0F, x, 1.5F);
        assertEquals(CLIENT.guiHeight / 2.0F, y, 1.5F);

        for (String stage : List.of("vert", "frag")) {
            String file = "assets/atlas/shaders/core/atlas_point_cloud." + (stage.equals("vert") ? "vsh" : "fsh");
            // Runs the external glslangValidator tool on each shader stage from the classpath; it
            // must exit with 0, and its output becomes the failure message.
            Process validator = new ProcessBuilder("glslangValidator", "-S", stage,
                    Path.of(getClass().getClassLoader().getResource(file).toURI()).toString()).redirectErrorStream(true).start();
            String output = new String(validator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, validator.waitFor(), output);
        }
    }
}
