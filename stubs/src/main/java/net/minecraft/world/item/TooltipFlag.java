// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.TooltipFlag: only what this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
