// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.crafting.RecipeHolder: only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * Equality compares id and value; Minecraft compares id only.
 */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
