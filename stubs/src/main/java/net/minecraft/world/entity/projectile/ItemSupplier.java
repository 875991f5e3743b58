// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.projectile.ItemSupplier: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}
