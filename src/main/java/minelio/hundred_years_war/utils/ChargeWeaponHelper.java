package minelio.hundred_years_war.utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

import minelio.hundred_years_war.registry.HywItemRegistry;

/**
 * Client-only class.
 */
@Environment(EnvType.CLIENT)
public class ChargeWeaponHelper {

    @Environment(EnvType.CLIENT)
    public enum ChargeWeaponType {
        NONE,       // 非冲锋武器
        LANCE,      // 长枪
        PIKE_CHARGE // 长矛槊
    }

    /**
     * Empty stacks are never charge weapons, whatever item they hold.
     */
    public static boolean isChargeWeapon(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        return isLance(stack) || isPikeCharge(stack);
    }

    public static boolean isLance(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        // Compares item identity against the registry entries. An item missing from this list
        // reports NONE.
        return stack.method_7909() == HywItemRegistry.WOODEN_LANCE
            || stack.method_7909() == HywItemRegistry.IRON_LANCE
            || stack.method_7909() == HywItemRegistry.GOLDEN_LANCE
            || stack.method_7909() == HywItemRegistry.DIAMOND_LANCE;
    }

    public static boolean isPikeCharge(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }
        
        return stack.method_7909() == HywItemRegistry.WOODEN_PIKE_CHARGE
            || stack.method_7909() == HywItemRegistry.STONE_PIKE_CHARGE
            || stack.method_7909() == HywItemRegistry.IRON_PIKE_CHARGE
            || stack.method_7909() == HywItemRegistry.GOLDEN_PIKE_CHARGE
            || stack.method_7909() == HywItemRegistry.DIAMOND_PIKE_CHARGE
            || stack.method_7909() == HywItemRegistry.NETHERITE_PIKE_CHARGE;
    }

    /**
     * Lance is checked first, so an item in both lists would report LANCE.
     */
    public static ChargeWeaponType getChargeWeaponType(class_1799 stack) {
        if (isLance(stack)) {
            return ChargeWeaponType.LANCE;
        } else if (isPikeCharge(stack)) {
            return ChargeWeaponType.PIKE_CHARGE;
        }
        return ChargeWeaponType.NONE;
    }
}
