// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.enchantment.Enchantment: only what this mod calls.
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }
}
