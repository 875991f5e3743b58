// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.FullChunkStatus: only what this mod calls.
package net.minecraft.server.level;

/** How far a loaded chunk is ticked: not at all, kept full, block ticking, entity ticking. */
public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus status) {
        return ordinal() >= status.ordinal();
    }
}
