// Stand-in for Minecraft's level. No real world generation: a plain terrain made from the seed
// and the dimension, rolling hills around sea level with water below it.
package net.minecraft.world.level;

import java.util.Random;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.withDefaultNamespace("overworld"));
    public static final int SEA_LEVEL = 62;

    private final ResourceKey<Level> dimension;
    private final double[] phases = new double[3];

    protected Level(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        Random random = new Random(seed ^ dimension.identifier().toString().hashCode());
        for (int index = 0; index < this.phases.length; index++) {
            this.phases[index] = random.nextDouble() * Math.PI * 2.0;
        }
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public int getMinY() {
        return -64;
    }

    // The Y of the top solid block of a column.
    public int surfaceHeight(int blockX, int blockZ) {
        return 64 + (int) Math.round(12.0 * Math.sin(blockX / 37.0 + this.phases[0])
                + 8.0 * Math.cos(blockZ / 23.0 + this.phases[1])
                + 3.0 * Math.sin((blockX - blockZ) / 11.0 + this.phases[2]));
    }

    public BlockState blockAt(int blockX, int y, int blockZ) {
        int ground = surfaceHeight(blockX, blockZ);
        if (y > ground) {
            return y <= SEA_LEVEL ? Blocks.WATER : Blocks.AIR;
        }
        if (y < ground) {
            return Blocks.STONE;
        }
        if (ground > 80) {
            return Blocks.SNOW_BLOCK;
        }
        return ground <= SEA_LEVEL + 1 ? Blocks.SAND : Blocks.GRASS_BLOCK;
    }
}
