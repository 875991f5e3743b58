// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ChunkHolder: only what this mod calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** One chunk the chunk map holds: where it is, its ticket level and the status it has reached. */
public class ChunkHolder {
    private final ChunkPos pos;
    private int ticketLevel;
    @Nullable
    private ChunkStatus latestStatus;

    public ChunkHolder(ChunkPos pos, int ticketLevel) {
        this.pos = pos;
        this.ticketLevel = ticketLevel;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getTicketLevel() {
        return ticketLevel;
    }

    public void setTicketLevel(int ticketLevel) {
        this.ticketLevel = ticketLevel;
    }

    @Nullable
    public ChunkStatus getLatestStatus() {
        return latestStatus;
    }

    public void setLatestStatus(@Nullable ChunkStatus status) {
        this.latestStatus = status;
    }
}
