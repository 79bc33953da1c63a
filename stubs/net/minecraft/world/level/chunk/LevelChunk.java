// Stand-in for Minecraft's loaded chunk: a 16x16 window on the level's plain terrain.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public int getMinY() {
        return this.level.getMinY();
    }

    public boolean isEmpty() {
        return false;
    }

    // WORLD_SURFACE counts water: the first free Y above the top block of the column.
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return Math.max(this.level.surfaceHeight(this.pos.getBlockX(localX), this.pos.getBlockZ(localZ)), Level.SEA_LEVEL) + 1;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.level.blockAt(pos.getX(), pos.getY(), pos.getZ());
    }
}
