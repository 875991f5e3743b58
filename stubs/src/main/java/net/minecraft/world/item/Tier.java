// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.Tier: only what this mod calls.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
