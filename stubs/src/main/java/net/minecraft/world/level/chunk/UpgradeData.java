// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.UpgradeData: only what this mod calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }

    public boolean isEmpty() { return true; }
}
