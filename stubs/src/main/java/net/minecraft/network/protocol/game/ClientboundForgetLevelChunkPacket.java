// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    /**
     * Empty here; the game calls the listener.
     */
    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
