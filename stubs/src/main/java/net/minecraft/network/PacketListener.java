// Stand-in for Minecraft 1.21.1 net.minecraft.network.PacketListener: only what this mod calls.
package net.minecraft.network;

/**
 * This stub declares none of the methods the game's interface requires.
 */
public interface PacketListener {
}
