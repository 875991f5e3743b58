/*
 * Checks and reads enchantments on item stacks by registry key, comparing holders instead of
 * enchantment instances. It also applies enchantments named by resource location through a
 * registry access.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * 附魔通过注册表 Holder 而非数字 ID 进行存储。
 * 此辅助类简化了 Holder 的包装/解包操作。
 */
public final class EnchantmentCompat {
    private EnchantmentCompat() {
    }

    public static boolean hasVanishingCurse(ItemStack stack) {
        return hasEnchantment(stack, Enchantments.VANISHING_CURSE);
    }

    /**
     * Scans the stack's enchantment holders; returns false when the stack has none.
     */
    public static boolean hasEnchantment(ItemStack stack, ResourceKey<Enchantment> enchantment) {
        return stack.getEnchantments().keySet().stream().anyMatch(holder -> holder.is(enchantment));
    }

    /**
     * Returns 0 when the enchantment is absent.
     */
    public static int getEnchantmentLevel(ItemStack stack, ResourceKey<Enchantment> enchantment) {
        return stack.getEnchantments().entrySet().stream()
            .filter(entry -> entry.getKey().is(enchantment))
            .mapToInt(entry -> entry.getIntValue())
            .findFirst()
            .orElse(0);
    }

    /**
     * Returns false without touching the stack when the id is not registered. lookupOrThrow throws
     * if the enchantment registry itself is unavailable.
     */
    public static boolean enchantById(
        ItemStack stack,
        RegistryAccess registryAccess,
        ResourceLocation enchantmentId,
        int level
    ) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, enchantmentId);
        return registryAccess.lookupOrThrow(Registries.ENCHANTMENT)
            .get(key)
            .map(holder -> {
                stack.enchant(holder, level);
                return true;
            })
            .orElse(false);
    }
}
