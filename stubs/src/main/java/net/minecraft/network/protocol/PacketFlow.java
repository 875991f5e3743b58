// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.PacketFlow: only what this mod calls.
package net.minecraft.network.protocol;

import net.neoforged.fml.LogicalSide;

/** The way a packet travels: to the server or to the client. */
public enum PacketFlow {
    SERVERBOUND("serverbound"),
    CLIENTBOUND("clientbound");

    private final String id;

    PacketFlow(String id) {
        this.id = id;
    }

    public PacketFlow getOpposite() {
        return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND;
    }

    public String id() {
        return id;
    }

    public boolean isServerbound() {
        return this == SERVERBOUND;
    }

    public boolean isClientbound() {
        return this == CLIENTBOUND;
    }

    /** The side that receives a packet travelling this way (NeoForge's addition). */
    public LogicalSide getReceptionSide() {
        return this == SERVERBOUND ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
