// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    public ClientboundAddEntityPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Does nothing here; the game's packet passes itself to the listener.
     */
    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
