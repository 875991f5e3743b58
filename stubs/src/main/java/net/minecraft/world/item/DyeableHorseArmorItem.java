// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.DyeableHorseArmorItem: only what this mod calls.
package net.minecraft.world.item;

public class DyeableHorseArmorItem {
}
