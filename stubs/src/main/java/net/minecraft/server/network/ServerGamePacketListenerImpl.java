// Stand-in for Minecraft 1.21.1 net.minecraft.server.network.ServerGamePacketListenerImpl: only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection on the server. No client is connected to the stand-in server, so packets
 * sent here go nowhere; they are counted.
 */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private int sentPackets;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sentPackets++;
    }

    public int getSentPackets() {
        return sentPackets;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
