// Stand-in for Minecraft 1.21.1 net.minecraft.util.RandomSource: only what this mod calls.
package net.minecraft.util;

public class RandomSource {
}
