// Stand-in for Minecraft's blocks: the few the plain terrain is made of.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Each constant here is a BlockState; in Minecraft these are Blocks, with states from
 * defaultBlockState().
 */
public final class Blocks {
    public static final BlockState AIR = new BlockState(MapColor.NONE, FluidState.EMPTY, true);
    public static final BlockState STONE = new BlockState(MapColor.STONE, FluidState.EMPTY, false);
    public static final BlockState GRASS_BLOCK = new BlockState(MapColor.GRASS, FluidState.EMPTY, false);
    public static final BlockState SAND = new BlockState(MapColor.SAND, FluidState.EMPTY, false);
    public static final BlockState SNOW_BLOCK = new BlockState(MapColor.SNOW, FluidState.EMPTY, false);
    public static final BlockState WATER = new BlockState(MapColor.WATER, FluidState.WATER, false);

    private Blocks() {
    }
}
