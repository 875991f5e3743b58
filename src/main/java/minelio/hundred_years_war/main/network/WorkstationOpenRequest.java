/*
 * Holds one player's pending request to open a workstation screen at a block position. It records
 * the workstation type, a random request id and the creation time. After five seconds the request
 * reports itself expired.
 */
package minelio.hundred_years_war.main.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class WorkstationOpenRequest {
    /**
     * Each request gets its own random id, so two requests for the same block can still be told
     * apart.
     */
    private final UUID requestId = UUID.randomUUID();
    private final ServerPlayer player;
    private final BlockPos pos;
    private final OpenWorkstationSyncPacket.WorkstationType type;
    private final long timestamp;

    public WorkstationOpenRequest(ServerPlayer player, BlockPos pos, OpenWorkstationSyncPacket.WorkstationType type) {
        this.player = player;
        this.pos = pos;
        this.type = type;
        // Wall-clock milliseconds at creation, used both by the timestamp getter and by the expiry
        // check.
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getRequestId() {
        return requestId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    public OpenWorkstationSyncPacket.WorkstationType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A request becomes expired only once more than 5000 ms have passed since it was built.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - timestamp > 5000;
    }
}
