// Stand-in for Minecraft's chunk position.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getBlockX(int localX) {
        return (this.x << 4) + localX;
    }

    public int getBlockZ(int localZ) {
        return (this.z << 4) + localZ;
    }
}
