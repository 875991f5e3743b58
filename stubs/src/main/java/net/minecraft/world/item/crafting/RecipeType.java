// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.crafting.RecipeType: only what this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeType {
}
