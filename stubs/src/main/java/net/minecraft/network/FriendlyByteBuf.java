// Stand-in for Minecraft 1.21.1 net.minecraft.network.FriendlyByteBuf: only what this mod calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
