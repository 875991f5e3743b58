/*
 * Stores an ItemStack carried on the back; by default it renders only when that stack is
 * non-empty.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.item.ItemStack;

public interface BackItemHolder {
    ItemStack getBackItem();
    void setBackItem(ItemStack stack);
    default boolean shouldRenderBackItem() {
        return !getBackItem().isEmpty();
    }
}
