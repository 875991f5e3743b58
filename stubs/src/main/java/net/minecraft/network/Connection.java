// Stand-in for Minecraft 1.21.1 net.minecraft.network.Connection: only what this mod calls.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** One side's end of the game connection. Nothing goes over a network here: sent packets are dropped. */
public class Connection {
    private final PacketFlow receiving;
    private boolean connected = true;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    public void send(Packet<?> packet) {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always true here; the game answers true only for an in-memory channel.
     */
    public boolean isMemoryConnection() {
        return true;
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        connected = false;
    }
}
