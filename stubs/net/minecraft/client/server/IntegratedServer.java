// Stand-in for Minecraft's integrated server of a singleplayer world: its level name and a
// server level per dimension, made from the seed.
package net.minecraft.client.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public final class IntegratedServer {
    private final WorldData worldData;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();

    public IntegratedServer(String levelName, long seed) {
        this.worldData = new WorldData(levelName);
        this.seed = seed;
    }

    public WorldData getWorldData() {
        return this.worldData;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return this.levels.computeIfAbsent(dimension, key -> new ServerLevel(key, this.seed));
    }
}
