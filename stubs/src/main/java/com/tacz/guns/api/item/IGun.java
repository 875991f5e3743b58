// Stand-in for the TACZ mod com.tacz.guns.api.item.IGun: only what this mod calls.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Implemented by gun items. */
public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack stack);

    ResourceLocation getGunDisplayId(ItemStack stack);

    int getCurrentAmmoCount(ItemStack stack);

    boolean hasBulletInBarrel(ItemStack stack);
}
