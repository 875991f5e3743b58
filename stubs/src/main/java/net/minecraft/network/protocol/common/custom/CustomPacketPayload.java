// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.common.custom.CustomPacketPayload: only what this mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
