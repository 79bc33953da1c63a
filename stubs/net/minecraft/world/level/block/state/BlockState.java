// Stand-in for Minecraft's block state: its map colour, its fluid and whether it is air.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final MapColor mapColor;
    private final FluidState fluidState;
    private final boolean air;

    public BlockState(MapColor mapColor, FluidState fluidState, boolean air) {
        this.mapColor = mapColor;
        this.fluidState = fluidState;
        this.air = air;
    }

    public boolean isAir() {
        return this.air;
    }

    public FluidState getFluidState() {
        return this.fluidState;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return this.mapColor;
    }
}
