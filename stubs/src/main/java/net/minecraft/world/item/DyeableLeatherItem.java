// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.DyeableLeatherItem: only what this mod calls.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
}
