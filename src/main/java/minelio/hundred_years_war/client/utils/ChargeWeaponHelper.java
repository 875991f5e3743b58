/*
 * Classifies held items as charge weapons for client rendering. Lances are recognised through
 * WeaponTypeHelper and pike charges by identity against the six registered pike-charge items, and
 * getChargeWeaponType folds both checks into one enum value. Empty stacks never count as either.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class ChargeWeaponHelper {

    public static boolean isChargeWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return isLance(stack) || isPikeCharge(stack);
    }

    public static boolean isLance(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return WeaponTypeHelper.isLanceLikeWeapon(stack);
    }

    /**
     * Depends only on the entity being a MountedLancerRiderEntity, not on what it holds.
     */
    public static boolean shouldUseChargeWeaponCustomRender(LivingEntity entity) {
        return entity instanceof MountedLancerRiderEntity;
    }

    public static boolean isPikeCharge(ItemStack stack) {
        if (stack.isEmpty()) return false;
        return stack.getItem() == HywItemRegistry.WOODEN_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.STONE_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.IRON_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.GOLDEN_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.DIAMOND_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.NETHERITE_PIKE_CHARGE.get();
    }

    public static ChargeWeaponType getChargeWeaponType(ItemStack stack) {
        // Lance is tested first, so an item passing both checks reports LANCE.
        if (isLance(stack)) return ChargeWeaponType.LANCE;
        if (isPikeCharge(stack)) return ChargeWeaponType.PIKE_CHARGE;
        return ChargeWeaponType.NONE;
    }

    public enum ChargeWeaponType {
        NONE,
        LANCE,
        PIKE_CHARGE
    }
}
