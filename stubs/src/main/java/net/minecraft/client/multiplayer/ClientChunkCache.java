// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.ClientChunkCache: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

// Holds the chunks put into it, by position.
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    /**
     * Chunks sit in a plain map keyed by packed position, with no view-distance window, so a chunk
     * stays retrievable however far it is from the player; Minecraft's cache only holds chunks
     * near its view centre.
     */
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return this.chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return this.chunks.containsKey(ChunkPos.asLong(chunkX, chunkZ));
    }

    public void putChunk(int chunkX, int chunkZ, LevelChunk chunk) {
        this.chunks.put(ChunkPos.asLong(chunkX, chunkZ), chunk);
    }

    public void drop(ChunkPos pos) {
        this.chunks.remove(ChunkPos.asLong(pos.x, pos.z));
    }

    @Override
    public int getLoadedChunksCount() {
        return this.chunks.size();
    }

    @Override
    public BlockGetter getLevel() {
        return this.level;
    }
}
