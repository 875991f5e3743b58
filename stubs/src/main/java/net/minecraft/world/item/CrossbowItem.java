// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.CrossbowItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    public static final int DEFAULT_RANGE = 8;

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    /** Ticks a crossbow takes to charge with the given quick charge level. */
    public static int getChargeDuration(int quickChargeLevel) {
        return Math.max(0, 25 - 5 * quickChargeLevel);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(0) + 3;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public int getDefaultProjectileRange() {
        return DEFAULT_RANGE;
    }
}
