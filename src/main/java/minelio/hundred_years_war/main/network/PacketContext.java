package minelio.hundred_years_war.main.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * What a packet handler sees of one received packet: the player who sent it (server side only),
 * the direction it travelled, and the queue that runs work on the receiving side's main thread.
 * ServerPacketHandler wraps NeoForge's payload context in one of these per packet.
 */
public class PacketContext {
    private final IPayloadContext context;
    /**
     * False until a handler sets it; this class only stores the flag and never acts on it.
     */
    private boolean packetHandled;

    public PacketContext(IPayloadContext context) {
        this.context = context;
    }

    /**
     * The player who sent the packet, or null when the packet was received on the client, where
     * there is no sender.
     */
    public ServerPlayer getSender() {
        if (context.flow() != PacketFlow.SERVERBOUND) {
            return null;
        }
        // Even for serverbound packets the result is null when the context's player is not a
        // ServerPlayer, so callers must null-check.
        return context.player() instanceof ServerPlayer player ? player : null;
    }

    /**
     * The way the packet travelled; getDirection().getReceptionSide() tells which side is
     * handling it.
     */
    public PacketFlow getDirection() {
        return context.flow();
    }

    /**
     * Runs the work on the main thread of the receiving side. Handlers are called on the network
     * thread, so anything that touches the world goes through here.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Returns at once and the work runs later, so code after this call does not see its
        // effects.
        return context.enqueueWork(work);
    }

    /** Marks the packet as consumed; kept so handlers can report it as they did before. */
    public void setPacketHandled(boolean packetHandled) {
        this.packetHandled = packetHandled;
    }

    public boolean getPacketHandled() {
        return packetHandled;
    }
}
