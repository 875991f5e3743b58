// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.BlockAndTintGetter: only what this mod calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter {
}
