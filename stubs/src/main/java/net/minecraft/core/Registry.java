// Stand-in for Minecraft 1.21.1 net.minecraft.core.Registry: only what this mod calls.
package net.minecraft.core;

public class Registry<T> {
}
