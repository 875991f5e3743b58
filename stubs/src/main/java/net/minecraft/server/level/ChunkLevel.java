// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ChunkLevel: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Chunk ticket levels: 33 holds a chunk fully loaded, lower levels tick it, higher levels hold it
 * only partly generated.
 */
public final class ChunkLevel {
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int ENTITY_TICKING_LEVEL = 31;
    /** How many levels above full a chunk can be held: one for each status before FULL. */
    public static final int RADIUS_AROUND_FULL_CHUNK = ChunkStatus.FULL.getIndex() - ChunkStatus.EMPTY.getIndex();
    public static final int MAX_LEVEL = FULL_CHUNK_LEVEL + RADIUS_AROUND_FULL_CHUNK;

    private ChunkLevel() {
    }

    /** The level that holds a chunk at the given status: full at 33, one level higher for each earlier status. */
    public static int byStatus(ChunkStatus status) {
        return FULL_CHUNK_LEVEL + ChunkStatus.FULL.getIndex() - status.getIndex();
    }

    public static boolean isLoaded(int level) {
        return level <= MAX_LEVEL;
    }

    public static boolean isBlockTicking(int level) {
        return level <= BLOCK_TICKING_LEVEL;
    }

    public static boolean isEntityTicking(int level) {
        return level <= ENTITY_TICKING_LEVEL;
    }
}
