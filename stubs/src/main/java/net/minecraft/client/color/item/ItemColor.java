// Stand-in for Minecraft 1.21.1 net.minecraft.client.color.item.ItemColor: only what this mod calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
