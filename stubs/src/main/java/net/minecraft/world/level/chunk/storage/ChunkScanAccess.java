// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.storage.ChunkScanAccess: only what this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

/** Reads saved chunks from storage, handing each to a visitor. */
public interface ChunkScanAccess {
    CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}
