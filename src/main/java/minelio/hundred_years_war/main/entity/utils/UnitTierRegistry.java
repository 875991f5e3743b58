/*
 * Keeps the equipment tiers each entity type supports, keyed by EntityType identity, in sorted,
 * duplicate-free sets. Unregistered types report the single tier 0. Every query goes through
 * getSupportedTiers, which returns a new ascending array on each call.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import net.minecraft.world.entity.EntityType;

public final class UnitTierRegistry {

    private static final int[] DEFAULT_TIERS = {0};
    /**
     * Keys compare by reference, so each registered EntityType instance has its own entry.
     */
    private static final Map<EntityType<?>, NavigableSet<Integer>> TIERS_BY_ENTITY = new IdentityHashMap<>();

    private UnitTierRegistry() {
    }

    public static void registerTier(EntityType<?> entityType, int tier) {
        // Null types and negative tiers are ignored silently, so stored tiers are never negative.
        if (entityType == null || tier < 0) {
            return;
        }
        TIERS_BY_ENTITY.computeIfAbsent(entityType, ignored -> new TreeSet<>()).add(tier);
    }

    public static boolean hasRegisteredTiers(EntityType<?> entityType) {
        return entityType != null && TIERS_BY_ENTITY.containsKey(entityType);
    }

    public static int[] getSupportedTiers(EntityType<?> entityType) {
        NavigableSet<Integer> tiers = TIERS_BY_ENTITY.get(entityType);
        if (tiers == null || tiers.isEmpty()) {
            // Returns a copy so callers cannot change the shared default.
            return Arrays.copyOf(DEFAULT_TIERS, DEFAULT_TIERS.length);
        }
        return tiers.stream().mapToInt(Integer::intValue).toArray();
    }

    public static int getDefaultTier(EntityType<?> entityType) {
        int[] tiers = getSupportedTiers(entityType);
        // The lowest tier is the default, e.g. {1, 3} gives 1.
        return tiers.length == 0 ? 0 : tiers[0];
    }

    public static boolean supportsTier(EntityType<?> entityType, int tier) {
        for (int supportedTier : getSupportedTiers(entityType)) {
            if (supportedTier == tier) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tier the type does not support maps to its lowest supported tier, e.g. 5 with {0, 2} gives
     * 0.
     */
    public static int normalizeTier(EntityType<?> entityType, int tier) {
        int[] tiers = getSupportedTiers(entityType);
        for (int supportedTier : tiers) {
            if (supportedTier == tier) {
                return tier;
            }
        }
        return tiers.length == 0 ? 0 : tiers[0];
    }

    /**
     * With a single tier, that tier is returned for any input. Otherwise legacy value 2 with tiers
     * {0, 1, 2} gives 1. Values with no match are normalized as plain tiers.
     */
    public static int normalizeLegacyEquipmentLevel(EntityType<?> entityType, int legacyEquipmentLevel) {
        int[] tiers = getSupportedTiers(entityType);
        if (tiers.length == 1) {
            return tiers[0];
        }

        // Legacy equipment levels were one-based
        for (int tier : tiers) {
            if (legacyEquipmentLevel == tier + 1) {
                return tier;
            }
        }
        return normalizeTier(entityType, legacyEquipmentLevel);
    }

}
