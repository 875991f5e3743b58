// Stand-in for Minecraft 1.21.1 net.minecraft.network.codec.StreamCodec: only what this mod calls.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
