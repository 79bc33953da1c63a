// Stand-in for Minecraft's server level of a singleplayer world: its seed, and biomes by
// position from the same plain terrain and a climate made from the seed.
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class ServerLevel extends Level {
    private final long seed;
    private final double climatePhase;

    public ServerLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, seed);
        this.seed = seed;
        this.climatePhase = Math.floorMod(seed, 6283) / 1000.0;
    }

    public long getSeed() {
        return this.seed;
    }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        int blockX = QuartPos.toBlock(quartX);
        int blockZ = QuartPos.toBlock(quartZ);
        int ground = surfaceHeight(blockX, blockZ);
        if (ground < SEA_LEVEL) {
            return Holder.direct(Biome.OCEAN);
        }
        if (ground > 80) {
            return Holder.direct(Biome.SNOWY_PLAINS);
        }
        double temperature = Math.sin(blockX / 211.0 + this.climatePhase) + Math.cos(blockZ / 173.0 - this.climatePhase);
        if (temperature > 0.8) {
            return Holder.direct(Biome.DESERT);
        }
        return Holder.direct(temperature < -0.4 ? Biome.FOREST : Biome.PLAINS);
    }
}
