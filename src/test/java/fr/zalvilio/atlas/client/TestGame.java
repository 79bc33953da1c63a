/*
 * Starts the game of Main once per JVM through static initialisation, in a fresh temporary
 * directory, and gives tests helpers to send it commands, tick until the map cache finishes a
 * snapshot, capture a frame's vertices, and write or read the visited-chunks file there. The
 * static fields must keep this order: the directory exists before the game is built on it, and
 * start runs the mod's entrypoints before any test touches the client. Recorder takes the
 * renderer's place as vertex sink and copies each setter's values onto the vertex last added.
 * shaderScreenPosition then projects that vertex as the shader would.
 */
package fr.zalvilio.atlas.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

/**
 * The stand-in game, started once per test JVM (each test class runs in its own): the mod is
 * loaded through its entrypoints and driven with the game's commands.
 */
final class TestGame {
    static final Path DIR = tempDir();
    static final Path VISITED_FILE = DIR.resolve("atlas").resolve("visited_chunks.tsv");
    static final Main GAME = new Main(DIR.toFile());
    /**
     * A failed start throws during class initialisation, so no test of the class can run; the kept
     * lines report what the mod registered.
     */
    static final List<String> START = start();
    static final Minecraft CLIENT = Minecraft.getInstance();

    private TestGame() {
    }

    /** Runs the commands and gives the last one's line. */
    static String run(String... commands) {
        // Stays null when no command is given.
        String line = null;
        for (String command : commands) {
            line = GAME.run(command);
        }
        return line;
    }

    /** Ticks until the cache holds a finished snapshot. */
    static AtlasMapSnapshot build() {
        for (int tick = 0; tick < 5000; tick++) {
            // Both conditions are needed: a snapshot counts only once no build session is open.
            if (AtlasMapCache.session(CLIENT) == null && AtlasMapCache.snapshot(CLIENT) != null) {
                return AtlasMapCache.snapshot(CLIENT);
            }
            run("tick 1");
        }
        // fail throws; the return only satisfies the method's type.
        return fail("no snapshot after 5000 ticks");
    }

    /** Draws a frame and gives the vertices of its point cloud, none when nothing was submitted. */
    static List<Vertex> frameVertices() {
        run("frame");
        List<Vertex> vertices = new ArrayList<>();
        for (GuiElementRenderState element : GAME.lastFrame().renderState().elements()) {
            // All elements record into one shared list, in submission order.
            element.buildVertices(new Recorder(vertices));
        }
        return vertices;
    }

    /**
     * URL-safe alphabet with no padding: "ab" gives YWI, not YWI=.
     */
    static String base64(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** A visited_chunks.tsv line of the overworld; the fields after x and z as given. */
    static String line(String worldKey, int chunkX, int chunkZ, Object... rest) {
        // For example line("w", 1, -2) gives dw, the encoded overworld id, 1 and -2,
        // tab-separated; extra fields use their toString, and null gives null.
        StringBuilder line = new StringBuilder(base64(worldKey) + "\t" + base64("minecraft:overworld") + "\t" + chunkX + "\t" + chunkZ);
        for (Object field : rest) {
            line.append('\t').append(field);
        }
        return line.toString();
    }

    static void writeVisitedFile(List<String> lines) {
        try {
            Files.createDirectories(VISITED_FILE.getParent());
            // Files.write replaces any existing file, so each call sets the whole content.
            Files.write(VISITED_FILE, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static List<String> visitedFileLines() {
        try {
            // A file not yet written throws, wrapped as UncheckedIOException.
            return Files.readAllLines(VISITED_FILE, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("atlas-game");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static List<String> start() {
        try {
            return GAME.start();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** One vertex as the point-cloud pipeline receives it. */
    static final class Vertex {
        /**
         * Filled by Recorder: UV1 holds the centre, UV2 the packed scale and height range, and the
         * normal the yaw's sine and cosine and the pitch.
         */
        float x;
        float y;
        float z;
        int color;
        float u;
        float v;
        int centerX;
        int centerY;
        int packedScale;
        int packedHeightRange;
        float sinYaw;
        float cosYaw;
        float pitch;

        /** Where the vertex shader puts this vertex, line for line as atlas_point_cloud.vsh. */
        float[] shaderScreenPosition() {
            float scale = this.packedScale / AtlasPointCloudRenderState.WORLD_SCALE_PACK;
            float heightRange = this.packedHeightRange / AtlasPointCloudRenderState.HEIGHT_RANGE_PACK;
            // Pitch is clamped to 0..1, giving a tilt from 0.16 to 1.08; pitch 0.5 gives 0.62.
            float tilt = 0.16F + Math.max(0.0F, Math.min(1.0F, this.pitch)) * 0.92F;
            // Rotates the local x and y by yaw; with sinYaw 0 and cosYaw 1 they pass unchanged.
            float rotatedX = this.x * this.cosYaw - this.y * this.sinYaw;
            float rotatedZ = this.x * this.sinYaw + this.y * this.cosYaw;
            // z is centred on 0.5: z 1.0 with a height range of 20 moves the point 10 up the
            // screen, before the u, v offset is added.
            return new float[] {
                this.centerX + rotatedX * scale + this.u,
                this.centerY + rotatedZ * tilt * scale - (this.z - 0.5F) * heightRange + this.v
            };
        }
    }

    private record Recorder(List<Vertex> vertices) implements VertexConsumer {
        /**
         * Each setter writes into the newest vertex, so a setter called before any addVertex
         * throws IndexOutOfBoundsException.
         */
        private Vertex last() {
            return this.vertices.get(this.vertices.size() - 1);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            this.vertices.add(vertex);
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            last().color = color;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            last().u = u;
            last().v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            last().centerX = u;
            last().centerY = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            last().packedScale = u;
            last().packedHeightRange = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            last().sinYaw = x;
            last().cosYaw = y;
            last().pitch = z;
            return this;
        }
    }
}
