// Stand-in for Minecraft's client chunk cache: the chunks loaded around the player.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ClientChunkCache {
    private final ClientLevel level;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    // Gives null for a chunk that is not loaded; this client never loads on request.
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return this.chunks.get(new ChunkPos(chunkX, chunkZ));
    }

    public int getLoadedChunksCount() {
        return this.chunks.size();
    }

    // Keeps the square of chunks within the radius around the centre loaded, and only those.
    void loadAround(int centerX, int centerZ, int radius) {
        this.chunks.keySet().removeIf(pos -> Math.abs(pos.x() - centerX) > radius || Math.abs(pos.z() - centerZ) > radius);
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                this.chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(this.level, pos));
            }
        }
    }
}
