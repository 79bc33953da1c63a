// Stand-in for Minecraft's client main: it plays the host's part and no more. It loads the mods
// named by fabric.mod.json as Fabric Loader does, then reads one command a line from standard
// input (the player's keys, mouse and moves, a world to join, another mod's calls) and prints one
// short line of what the mod's code did or drew.
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.zalvilio.atlas.client.AtlasExternalOverlays;
import fr.zalvilio.atlas.client.AtlasLoadingScreen;
import fr.zalvilio.atlas.client.AtlasVisitedChunks;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private static final Map<String, Integer> KEYS = Map.of(
            "N", GLFW.GLFW_KEY_N,
            "COMMA", GLFW.GLFW_KEY_COMMA,
            "R", GLFW.GLFW_KEY_R,
            "C", GLFW.GLFW_KEY_C,
            "HOME", GLFW.GLFW_KEY_HOME,
            "ESCAPE", GLFW.GLFW_KEY_ESCAPE);

    private final Minecraft client = Minecraft.getInstance();
    private final Map<String, String> language = new HashMap<>();
    private long seed;
    private long heatmapRevision;
    private GuiGraphicsExtractor lastFrame;

    public Main(File gameDirectory) {
        this.client.gameDirectory = gameDirectory;
    }

    /**
     * Minecraft's own main parses launch options and opens a window. This one takes only the game
     * directory, using run when no argument is given, and prints the start report. It then answers
     * each non-blank line of standard input that does not start with #, until input ends.
     */
    public static void main(String[] args) throws IOException {
        Main game = new Main(new File(args.length > 0 ? args[0] : "run"));
        game.start().forEach(System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                System.out.println(game.run(line.strip()));
            }
        }
    }

    // Creates the main, then the client entrypoints named in fabric.mod.json and calls them in
    // that order, as Fabric Loader does; then tells what they registered.
    public List<String> start() throws IOException {
        // Fabric Loader gathers every mod's fabric.mod.json; here only the first found on the
        // classpath is read, and its en_us language file must exist too, or start throws
        // IOException.
        JsonObject mod = readJson("fabric.mod.json");
        String modId = mod.get("id").getAsString();
        JsonObject lang = readJson("assets/" + modId + "/lang/en_us.json");
        lang.keySet().forEach(key -> this.language.put(key, lang.get(key).getAsString()));
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        List<String> lines = new ArrayList<>();
        try {
            // Each entry must be a plain class name with a no-argument constructor; Fabric Loader
            // also accepts field and method references and adapter objects, which this code cannot
            // create.
            for (var name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) create(name.getAsString())).onInitialize();
            }
            for (var name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
            }
        } catch (ReflectiveOperationException exception) {
            throw new IOException("Cannot create an entrypoint of " + modId, exception);
        }
        lines.add("mod " + modId + ": main " + entrypoints.get("main") + ", client " + entrypoints.get("client"));
        for (KeyMapping mapping : KeyMapping.bound()) {
            lines.add("key " + translate(mapping.getName()) + " = " + keyName(mapping.getKey())
                    + " [" + translate(mapping.getCategory().label().getString()) + "]");
        }
        lines.add("hud " + HudElementRegistry.ids());
        lines.add("events: end tick " + ClientTickEvents.END_CLIENT_TICK.handlerCount()
                + ", disconnect " + ClientPlayConnectionEvents.DISCONNECT.handlerCount()
                + ", hotbar scroll " + ClientHotbarScrollEvents.ALLOW.handlerCount());
        return lines;
    }

    /**
     * Minecraft takes no such commands. Here the first word picks the action, and any
     * RuntimeException, such as a missing word, a bad number or no world joined, comes back as an
     * error line and leaves the game running.
     */
    public String run(String line) {
        String[] words = line.split("\\s+");
        try {
            return switch (words[0]) {
                case "join" -> join(words);
                case "dim" -> enter(ResourceKey.create(Identifier.tryParse(words[1])));
                case "move" -> move(words);
                case "look" -> {
                    player().setRot(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    yield "looking yaw " + words[1] + " pitch " + words[2];
                }
                case "xp" -> {
                    player().totalExperience += Integer.parseInt(words[1]);
                    yield "xp " + player().totalExperience;
                }
                case "camera" -> {
                    this.client.options.setCameraType(words[1].equals("first") ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
                    yield "camera " + this.client.options.getCameraType();
                }
                case "hud" -> {
                    this.client.options.hideGui = words[1].equals("off");
                    yield "hud " + (this.client.options.hideGui ? "hidden" : "shown");
                }
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "keydown", "keyup", "press" -> key(words[0], words[1]);
                case "scroll" -> scroll(Double.parseDouble(words[1]));
                case "drag" -> drag(Integer.parseInt(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                case "open" -> {
                    this.client.setScreen(new AtlasLoadingScreen());
                    yield "screen " + screenName();
                }
                case "close" -> {
                    this.client.setScreen(null);
                    yield "screen " + screenName();
                }
                case "frame" -> frame();
                case "heatmap" -> heatmap(words);
                case "clear" -> {
                    if (words.length > 1) {
                        AtlasExternalOverlays.clear(words[1]);
                    } else {
                        AtlasExternalOverlays.clearAll();
                    }
                    yield "heatmaps cleared: " + (words.length > 1 ? words[1] : "all");
                }
                case "chunks" -> chunks();
                case "disconnect" -> disconnect();
                default -> "unknown command: " + words[0];
            };
        } catch (RuntimeException exception) {
            return "error: " + line + ": " + exception.getMessage();
        }
    }

    public GuiGraphicsExtractor lastFrame() {
        return this.lastFrame;
    }

    private String join(String[] words) {
        if (this.client.level != null) {
            disconnect();
        }
        // join world <name> <seed> starts a singleplayer world; any other second word is followed
        // by a server's address and then its name.
        if (words[1].equals("world")) {
            this.seed = Long.parseLong(words[3]);
            this.client.singleplayerServer = new IntegratedServer(words[2], this.seed);
        } else {
            // A server's terrain comes from its address: the client is never told the seed.
            this.seed = words[2].hashCode();
            this.client.currentServer = new ServerData(words[3], words[2]);
        }
        this.client.player = new LocalPlayer(UUID.nameUUIDFromBytes("Joueur".getBytes(StandardCharsets.UTF_8)), "Joueur");
        enter(Level.OVERWORLD);
        return "joined " + String.join(" ", words).substring(5) + ": " + move(new String[] {"move", "8.5", "~", "8.5"});
    }

    private String enter(ResourceKey<Level> dimension) {
        player();
        this.client.level = new ClientLevel(dimension, this.seed);
        loadChunks();
        return "dimension " + dimension.identifier() + ", " + this.client.level.getChunkSource().getLoadedChunksCount() + " chunks loaded";
    }

    private String move(String[] words) {
        LocalPlayer player = player();
        double x = Double.parseDouble(words[1]);
        double z = Double.parseDouble(words[3]);
        // "~" stands on the ground.
        double y = words[2].equals("~") ? level().surfaceHeight((int) Math.floor(x), (int) Math.floor(z)) + 1 : Double.parseDouble(words[2]);
        player.setPos(x, y, z);
        loadChunks();
        return "player at " + x + " " + y + " " + z + " in chunk " + (player.getBlockX() >> 4) + " " + (player.getBlockZ() >> 4);
    }

    private void loadChunks() {
        // Chunks appear at once around the player's chunk, using the render distance of 8 from the
        // options, where in Minecraft the server sends them over time.
        level().loadAround(player().getBlockX() >> 4, player().getBlockZ() >> 4, this.client.options.renderDistance().get());
    }

    // A client tick: the open screen first, then the end-of-tick handlers.
    private String tick(int count) {
        for (int index = 0; index < count; index++) {
            if (this.client.screen != null) {
                this.client.screen.tick();
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this.client);
        }
        return "ticked " + count + ", screen " + screenName();
    }

    // Keys go to the open screen; without one, to the key mappings. A release always reaches them.
    private String key(String action, String name) {
        Integer code = KEYS.get(name);
        if (code == null) {
            return "unknown key " + name;
        }
        if (this.client.screen != null && !action.equals("keyup")) {
            String target = screenName();
            boolean handled = this.client.screen.keyPressed(new KeyEvent(code, 0, 0));
            return "key " + name + " to " + target + ": " + (handled ? "handled" : "ignored")
                    + ", screen " + screenName() + ", heatmaps " + heatmapState();
        }
        // A press here is a down and an up within one command, where Minecraft would see two input
        // events; the mapping then reports released, with one click still waiting for
        // consumeClick.
        KeyMapping.set(code, !action.equals("keyup"));
        if (action.equals("press")) {
            KeyMapping.set(code, false);
        }
        List<String> mappings = new ArrayList<>();
        for (KeyMapping mapping : KeyMapping.bound()) {
            if (mapping.getKey() == code) {
                mappings.add(mapping.getName() + (mapping.isDown() ? " held" : " released"));
            }
        }
        return "key " + name + " " + action + ": " + (mappings.isEmpty() ? "no mapping" : String.join(", ", mappings));
    }

    private String scroll(double amount) {
        if (this.client.screen != null) {
            boolean handled = this.client.screen.mouseScrolled(this.client.guiWidth / 2.0, this.client.guiHeight / 2.0, 0.0, amount);
            return "scroll " + amount + " to " + screenName() + ": " + (handled ? "handled" : "ignored");
        }
        Inventory inventory = player().getInventory();
        int direction = (int) -Math.signum(amount);
        if (ClientHotbarScrollEvents.ALLOW.invoker().allowScroll(inventory, inventory.selected, direction, 0.0, amount)) {
            inventory.selected = Math.floorMod(inventory.selected + direction, 9);
            return "scroll " + amount + ": hotbar moved to slot " + inventory.selected;
        }
        return "scroll " + amount + ": hotbar kept at slot " + inventory.selected + ", a mod took the scroll";
    }

    // Click, drag and release at the middle of the open screen.
    private String drag(int button, double dx, double dy) {
        if (this.client.screen == null) {
            return "drag: no screen";
        }
        double x = this.client.guiWidth / 2.0;
        double y = this.client.guiHeight / 2.0;
        // Minecraft delivers press, drag and release as separate input events; here all three
        // reach the screen in one step. &= does not short-circuit, so each call is made, and the
        // result is handled only when all three return true.
        boolean handled = this.client.screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        handled &= this.client.screen.mouseDragged(new MouseButtonEvent(x + dx, y + dy, button), dx, dy);
        handled &= this.client.screen.mouseReleased(new MouseButtonEvent(x + dx, y + dy, button));
        return "drag button " + button + " by " + dx + " " + dy + " on " + screenName() + ": " + (handled ? "handled" : "ignored");
    }

    // One frame: the HUD elements in their order, then the open screen.
    private String frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(this.client.guiWidth, this.client.guiHeight);
        // HUD elements run only while a level is loaded; then each submitted element's vertices
        // are counted and its shader files looked up, where Minecraft would draw them.
        if (this.client.level != null) {
            HudElementRegistry.extractAll(graphics, DeltaTracker.ZERO);
        }
        if (this.client.screen != null) {
            this.client.screen.extractRenderState(graphics, this.client.guiWidth / 2, this.client.guiHeight / 2, 0.0F);
        }
        this.lastFrame = graphics;
        List<String> elements = new ArrayList<>();
        for (GuiElementRenderState element : graphics.renderState().elements()) {
            int[] vertices = new int[1];
            element.buildVertices(countingConsumer(vertices));
            RenderPipeline pipeline = element.pipeline();
            String missing = missingShaders(pipeline);
            elements.add(pipeline.getLocation() + " " + vertices[0] + " vertices" + (missing.isEmpty() ? "" : " (shaders missing: " + missing + ")"));
        }
        return "frame: text " + graphics.texts() + ", " + graphics.fillCount() + " fills, textures " + graphics.textures()
                + ", items " + graphics.items() + ", elements " + elements;
    }

    private static String missingShaders(RenderPipeline pipeline) {
        List<String> missing = new ArrayList<>();
        for (String file : new String[] {shaderFile(pipeline.getVertexShader(), ".vsh"), shaderFile(pipeline.getFragmentShader(), ".fsh")}) {
            if (file != null && Main.class.getClassLoader().getResource(file) == null) {
                missing.add(file);
            }
        }
        return String.join(", ", missing);
    }

    private static String shaderFile(Identifier shader, String extension) {
        return shader == null ? null : "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension;
    }

    private static VertexConsumer countingConsumer(int[] count) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                count[0]++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int color) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };
    }

    // heatmap <layer> <label> <dimension> chunkX,chunkZ,y,score,ownerType,ownerId,ownerLabel,color ...
    private String heatmap(String[] words) {
        int size = words.length - 4;
        int[] chunkXs = new int[size];
        int[] chunkZs = new int[size];
        int[] ys = new int[size];
        double[] scores = new double[size];
        String[] ownerTypes = new String[size];
        String[] ownerIds = new String[size];
        String[] ownerLabels = new String[size];
        int[] colors = new int[size];
        for (int index = 0; index < size; index++) {
            String[] fields = words[index + 4].split(",", -1);
            chunkXs[index] = Integer.parseInt(fields[0]);
            chunkZs[index] = Integer.parseInt(fields[1]);
            ys[index] = Integer.parseInt(fields[2]);
            scores[index] = Double.parseDouble(fields[3]);
            ownerTypes[index] = fields[4];
            ownerIds[index] = fields[5];
            ownerLabels[index] = fields[6];
            // Another mod would pass these arrays directly; here they are parsed from text, the
            // colour as hex through a long so eight digits fit: ff00ff00 is 4278255360, which the
            // cast turns into the int -16711936.
            colors[index] = (int) Long.parseLong(fields[7], 16);
        }
        AtlasExternalOverlays.setHeatmap(words[1], words[2], words[3], ++this.heatmapRevision, chunkXs, chunkZs, ys, scores, ownerTypes, ownerIds, ownerLabels, colors);
        return "heatmap " + words[1] + ": " + size + " entries sent for " + words[3] + ", heatmaps " + heatmapState();
    }

    // What another mod gets when it asks Atlas about the current world and dimension.
    private String chunks() {
        List<AtlasVisitedChunks.MapChunk> mapChunks = AtlasVisitedChunks.currentDimensionMapChunks(this.client);
        return "chunks: " + AtlasVisitedChunks.currentDimensionChunks(this.client).size() + " known, "
                + mapChunks.size() + " on the map (" + mapChunks.stream().filter(AtlasVisitedChunks.MapChunk::loaded).count() + " loaded, "
                + mapChunks.stream().filter(AtlasVisitedChunks.MapChunk::culled).count() + " culled), trail "
                + AtlasVisitedChunks.currentPlayerTrail(this.client).size() + " points";
    }

    private String disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), this.client);
        this.client.setScreen(null);
        this.client.level = null;
        this.client.player = null;
        this.client.singleplayerServer = null;
        this.client.currentServer = null;
        Path file = this.client.gameDirectory.toPath().resolve("atlas").resolve("visited_chunks.tsv");
        try {
            return "disconnected, " + file + (Files.exists(file) ? " has " + Files.readAllLines(file).size() + " lines" : " not written");
        } catch (IOException exception) {
            return "disconnected, " + file + " unreadable: " + exception.getMessage();
        }
    }

    private LocalPlayer player() {
        if (this.client.player == null) {
            throw new IllegalStateException("no world, join one first");
        }
        return this.client.player;
    }

    private ClientLevel level() {
        player();
        return this.client.level;
    }

    private String screenName() {
        return this.client.screen == null ? "none" : this.client.screen.getClass().getSimpleName();
    }

    private static String heatmapState() {
        return AtlasExternalOverlays.heatmapsEnabled() ? "on" : "off";
    }

    private String translate(String key) {
        return this.language.getOrDefault(key, key);
    }

    private static String keyName(int code) {
        return KEYS.entrySet().stream().filter(entry -> entry.getValue() == code).map(Map.Entry::getKey).findFirst().orElse(String.valueOf(code));
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static JsonObject readJson(String resource) throws IOException {
        try (InputStream stream = Main.class.getClassLoader().getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IOException(resource + " is not on the classpath");
            }
            return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
        }
    }
}
