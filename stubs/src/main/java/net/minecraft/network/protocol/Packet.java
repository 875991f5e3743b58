// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.Packet: only what this mod calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
