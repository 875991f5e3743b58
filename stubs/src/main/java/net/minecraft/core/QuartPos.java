// Stand-in for Minecraft 1.21.1 net.minecraft.core.QuartPos: only what this mod calls.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int v) { return v >> 2; }
    public static int toBlock(int v) { return v << 2; }
    public static int fromSection(int v) { return v << 2; }
    public static int toSection(int v) { return v >> 2; }
}
