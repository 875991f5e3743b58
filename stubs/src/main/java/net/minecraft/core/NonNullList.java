// Stand-in for Minecraft 1.21.1 net.minecraft.core.NonNullList: only what this mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}
