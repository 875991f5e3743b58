// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheCenterPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundSetChunkCacheCenterPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /**
     * Empty here; the game's packet hands itself to the listener.
     */
    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
