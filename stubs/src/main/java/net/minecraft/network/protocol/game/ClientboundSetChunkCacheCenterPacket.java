// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetChunkCacheCenterPacket {
}
