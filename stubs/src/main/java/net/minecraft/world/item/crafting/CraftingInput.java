// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.crafting.CraftingInput: only what this mod calls.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
