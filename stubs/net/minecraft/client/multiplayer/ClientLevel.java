// Stand-in for Minecraft's client level: the plain terrain of a dimension, with the chunks
// around the player loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Unlike Minecraft's, built from only a dimension and seed; chunks come solely from loadAround,
 * never from server chunk packets.
 */
public final class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, seed);
    }

    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return this.chunkSource.getChunk(chunkX, chunkZ, null, false) != null;
    }

    public int getHeight(Heightmap.Types type, int blockX, int blockZ) {
        LevelChunk chunk = this.chunkSource.getChunk(blockX >> 4, blockZ >> 4, null, false);
        return chunk == null ? getMinY() : chunk.getHeight(type, blockX & 15, blockZ & 15);
    }

    public void loadAround(int chunkX, int chunkZ, int radius) {
        this.chunkSource.loadAround(chunkX, chunkZ, radius);
    }
}
