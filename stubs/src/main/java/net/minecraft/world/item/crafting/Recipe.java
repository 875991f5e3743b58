// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.crafting.Recipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    RecipeType<?> getType();

    /** What stays in the grid after crafting: each ingredient's crafting remainder, such as an empty bucket. */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < remaining.size(); i++) {
            Item item = input.getItem(i).getItem();
            if (item.hasCraftingRemainingItem()) {
                remaining.set(i, new ItemStack(item.getCraftingRemainingItem()));
            }
        }
        return remaining;
    }
}
