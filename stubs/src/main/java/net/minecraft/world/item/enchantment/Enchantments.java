// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.enchantment.Enchantments: only what this mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
