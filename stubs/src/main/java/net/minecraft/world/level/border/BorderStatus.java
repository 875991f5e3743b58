// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.border.BorderStatus: only what this mod calls.
package net.minecraft.world.level.border;

public enum BorderStatus {
    GROWING(4259712),
    SHRINKING(16724016),
    STATIONARY(2138367);

    private final int color;

    BorderStatus(int color) { this.color = color; }

    public int getColor() { return color; }
}
