/*
 * Classifies an item stack as a charge weapon by comparing its item, by identity, against fixed
 * entries of HywItemRegistry: four lance items and six pike-charge items. The two predicates do
 * the matching, isChargeWeapon combines them, and getChargeWeaponType maps the same checks onto
 * the enum, testing lance first. Every predicate rejects an empty stack before any registry
 * lookup, so an empty stack is never a charge weapon.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import minelio.hundred_years_war.main.registry.HywItemRegistry;

@OnlyIn(Dist.CLIENT)
public class ChargeWeaponHelper {

    /**
     * NONE is the value for any stack that matches neither item list, including an empty one.
     */
    @OnlyIn(Dist.CLIENT)
    public enum ChargeWeaponType {
        NONE,       // 非冲锋武器
        LANCE,      // 长枪
        PIKE_CHARGE // 长矛槊
    }

    public static boolean isChargeWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return isLance(stack) || isPikeCharge(stack);
    }

    public static boolean isLance(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return stack.getItem() == HywItemRegistry.WOODEN_LANCE.get()
            || stack.getItem() == HywItemRegistry.IRON_LANCE.get()
            || stack.getItem() == HywItemRegistry.GOLDEN_LANCE.get()
            || stack.getItem() == HywItemRegistry.DIAMOND_LANCE.get();
    }

    public static boolean isPikeCharge(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        
        return stack.getItem() == HywItemRegistry.WOODEN_PIKE_CHARGE.get()
            || stack.getItem() == HywItemRegistry.STONE_PIKE_CHARGE.get()
            || stack.getItem() == HywItemRegistry.IRON_PIKE_CHARGE.get()
            || stack.getItem() == HywItemRegistry.GOLDEN_PIKE_CHARGE.get()
            || stack.getItem() == HywItemRegistry.DIAMOND_PIKE_CHARGE.get()
            || stack.getItem() == HywItemRegistry.NETHERITE_PIKE_CHARGE.get();
    }

    /**
     * No empty check is needed here, since both predicates return false for an empty stack, which
     * then falls through to NONE.
     */
    public static ChargeWeaponType getChargeWeaponType(ItemStack stack) {
        if (isLance(stack)) {
            return ChargeWeaponType.LANCE;
        } else if (isPikeCharge(stack)) {
            return ChargeWeaponType.PIKE_CHARGE;
        }
        return ChargeWeaponType.NONE;
    }
}
