// Stand-in for Minecraft 1.21.1 net.minecraft.core.QuartPos: only what this mod calls.
package net.minecraft.core;

public class QuartPos {
}
