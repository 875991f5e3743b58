// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.ChunkSource: only what this mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Hands out a level's chunks; the stand-in has none loaded unless a subclass keeps them. */
public abstract class ChunkSource implements LightChunkGetter, AutoCloseable {
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return null; }

    public boolean hasChunk(int chunkX, int chunkZ) { return getChunkNow(chunkX, chunkZ) != null; }

    public LevelLightEngine getLightEngine() { return LevelLightEngine.EMPTY; }

    public int getLoadedChunksCount() { return 0; }

    @Override
    public void close() {
    }
}
