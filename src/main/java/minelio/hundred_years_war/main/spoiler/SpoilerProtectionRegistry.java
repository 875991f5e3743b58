/*
 * Keeps a fixed table of mod items that are hidden until unlocked, and builds placeholder stacks
 * that stand in for them. The static block fills BY_ITEM and, for scrolls, records which killed
 * entity unlocks each one; the server side looks up that reverse map when a kill happens. When
 * creative stacks are built, a hidden entry is swapped for an unknown item or a tiered unknown
 * scroll. The real id, kind and race are written into the stack's tag so later readers can recover
 * the target, and they fall back to the registry entry when the kind or race tag is absent.
 */
package minelio.hundred_years_war.main.spoiler;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public final class SpoilerProtectionRegistry {
    public static final String PLACEHOLDER_TARGET_TAG = "HywSpoilerTarget";
    public static final String PLACEHOLDER_KIND_TAG = "HywSpoilerKind";
    public static final String PLACEHOLDER_RACE_TAG = "HywSpoilerRace";

    private static final ResourceLocation ASSASSIN_RAPIER = id("assassin_rapier");
    private static final ResourceLocation LONG_HANDLED_BLADE = id("long_handled_blade");
    private static final ResourceLocation CLASSY_SABER = id("classy_saber");
    private static final ResourceLocation MEMENTO_DESERT_RAIDER_ASSASSIN = id("memento_desert_raider_assassin");
    private static final ResourceLocation SCROLL_DESERT_RAIDER_ASSASSIN = id("scroll_desert_raider_assassin");
    private static final ResourceLocation SCROLL_DESERT_RAIDER_COMMANDER = id("scroll_desert_raider_commander");
    private static final ResourceLocation SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF = id("scroll_desert_raider_assassin_chief");
    private static final ResourceLocation SCROLL_DESERT_RAIDER_BOSS = id("scroll_desert_raider_boss");
    private static final ResourceLocation SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY = id("scroll_desert_raider_golden_cavalry");

    private static final ResourceLocation DESERT_RAIDER_ASSASSIN = id("desert_raider_assassin");
    private static final ResourceLocation DESERT_RAIDER_COMMANDER = id("desert_raider_commander");

    private static final ResourceLocation DESERT_RAIDER_ASSASSIN_CHIEF = id("desert_raider_assassin_chief");
    private static final ResourceLocation DESERT_RAIDER_BOSS = id("desert_raider_boss");

    private static final ResourceLocation DESERT_RAIDER_GOLDEN_CAVALRY = id("desert_raider_golden_cavalry");

    private static final String DESERT_RAIDER_RACE = "desert_raider";
    /**
     * Keyed by the real item id; LinkedHashMap keeps registration order, so protectedItemIds
     * iterates in the order of the static block.
     */
    private static final Map<ResourceLocation, Entry> BY_ITEM = new LinkedHashMap<>();
    /**
     * Maps an entity id to the item its death unlocks; each entity unlocks at most one item, and a
     * second registration for the same entity would overwrite the first.
     */
    private static final Map<ResourceLocation, ResourceLocation> UNLOCK_BY_KILLED_ENTITY = new LinkedHashMap<>();

    static {
        // ITEM entries have tier 0 and no race or killer, so they never unlock through kills and
        // get only the target and kind tags.
        registerItem(ASSASSIN_RAPIER, PlaceholderKind.ITEM, 0, null, null);
        registerItem(LONG_HANDLED_BLADE, PlaceholderKind.ITEM, 0, null, null);
        registerItem(CLASSY_SABER, PlaceholderKind.ITEM, 0, null, null);
        registerItem(MEMENTO_DESERT_RAIDER_ASSASSIN, PlaceholderKind.ITEM, 0, null, null);

        // The tier selects the placeholder: 2 becomes unknownScroll2, 3 becomes unknownScroll3,
        // and 4 becomes unknownScroll4.
        registerItem(SCROLL_DESERT_RAIDER_ASSASSIN, PlaceholderKind.SCROLL, 2, DESERT_RAIDER_RACE, DESERT_RAIDER_ASSASSIN);
        registerItem(SCROLL_DESERT_RAIDER_COMMANDER, PlaceholderKind.SCROLL, 3, DESERT_RAIDER_RACE, DESERT_RAIDER_COMMANDER);
        registerItem(SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF, PlaceholderKind.SCROLL, 4, DESERT_RAIDER_RACE, DESERT_RAIDER_ASSASSIN_CHIEF);
        registerItem(SCROLL_DESERT_RAIDER_BOSS, PlaceholderKind.SCROLL, 4, DESERT_RAIDER_RACE, DESERT_RAIDER_BOSS);
        registerItem(SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY, PlaceholderKind.SCROLL, 2, DESERT_RAIDER_RACE, DESERT_RAIDER_GOLDEN_CAVALRY);
    }

    private static void registerItem(ResourceLocation itemId,
                                     PlaceholderKind kind,
                                     int scrollTier,
                                     String raceId,
                                     ResourceLocation killedEntityId) {
        // Registering the same item id twice replaces the earlier entry.
        BY_ITEM.put(itemId, new Entry(itemId, kind, scrollTier, raceId));
        if (killedEntityId != null) {
            UNLOCK_BY_KILLED_ENTITY.put(killedEntityId, itemId);
        }
    }

    private SpoilerProtectionRegistry() {
    }

    public static Collection<ResourceLocation> protectedItemIds() {
        // A read-only view backed by the live key set.
        return Collections.unmodifiableSet(BY_ITEM.keySet());
    }

    public static boolean isProtectedItem(ResourceLocation itemId) {
        return BY_ITEM.containsKey(itemId);
    }

    public static ResourceLocation getUnlockItemForKilledEntity(ResourceLocation entityId) {
        return UNLOCK_BY_KILLED_ENTITY.get(entityId);
    }

    public static ItemStack createCreativeStack(Item item,
                                                Item unknownItem,
                                                Item unknownScroll1,
                                                Item unknownScroll2,
                                                Item unknownScroll3,
                                                Item unknownScroll4) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        Entry entry = BY_ITEM.get(itemId);
        // Unprotected items are returned as the real item, and so is any item the client check
        // does not hide; this includes every call made where that check returns false.
        if (entry == null || !shouldHideFromClientState(itemId)) {
            return new ItemStack(item);
        }
        Item placeholder = switch (entry.kind()) {
            case ITEM -> unknownItem;
            // Tiers 1 to 3 map directly, while 4 and any other value, including 0, fall through to
            // the fourth scroll.
            case SCROLL -> switch (entry.scrollTier()) {
                case 1 -> unknownScroll1;
                case 2 -> unknownScroll2;
                case 3 -> unknownScroll3;
                default -> unknownScroll4;
            };
        };
        ItemStack stack = new ItemStack(placeholder);
        markPlaceholder(stack, entry);
        return stack;
    }

    /**
     * This overload writes only the target, so kind and race are later resolved from BY_ITEM; if
     * the target is not registered, both resolve to null.
     */
    public static void markPlaceholder(ItemStack stack, ResourceLocation targetItemId) {
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        tag.putString(PLACEHOLDER_TARGET_TAG, targetItemId.toString());
        ItemStackNbtCompat.setTag(stack, tag);
    }

    private static void markPlaceholder(ItemStack stack, Entry entry) {
        CompoundTag tag = ItemStackNbtCompat.getOrCreateTag(stack);
        tag.putString(PLACEHOLDER_TARGET_TAG, entry.itemId().toString());
        tag.putString(PLACEHOLDER_KIND_TAG, entry.kind().tagValue());
        // Entries without a race omit this tag, and getPlaceholderRace then falls back to the
        // entry, which also yields null.
        if (entry.raceId() != null) {
            tag.putString(PLACEHOLDER_RACE_TAG, entry.raceId());
        }
        ItemStackNbtCompat.setTag(stack, tag);
    }

    public static boolean isPlaceholderStack(ItemStack stack) {
        // An empty stack never counts as a placeholder, even if it is tagged; any other stack
        // counts once the target key exists, whatever its value.
        if (stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        return tag != null && tag.contains(PLACEHOLDER_TARGET_TAG);
    }

    public static ResourceLocation getPlaceholderTarget(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag != null && tag.contains(PLACEHOLDER_TARGET_TAG)) {
            // tryParse gives null for a malformed id, so callers get null for both a missing and
            // an unparsable target.
            return ResourceLocation.tryParse(tag.getString(PLACEHOLDER_TARGET_TAG));
        }
        return null;
    }

    public static boolean isPlaceholderScroll(ItemStack stack) {
        // Calling equals on the constant makes a null kind simply return false.
        return PlaceholderKind.SCROLL.tagValue().equals(getPlaceholderKind(stack));
    }

    public static String getPlaceholderRace(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        // A race stored on the stack wins over the registry entry.
        if (tag != null && tag.contains(PLACEHOLDER_RACE_TAG)) {
            return tag.getString(PLACEHOLDER_RACE_TAG);
        }
        Entry entry = getPlaceholderEntry(stack);
        return entry == null ? null : entry.raceId();
    }

    private static String getPlaceholderKind(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag != null && tag.contains(PLACEHOLDER_KIND_TAG)) {
            return tag.getString(PLACEHOLDER_KIND_TAG);
        }
        Entry entry = getPlaceholderEntry(stack);
        return entry == null ? null : entry.kind().tagValue();
    }

    private static Entry getPlaceholderEntry(ItemStack stack) {
        ResourceLocation target = getPlaceholderTarget(stack);
        return target == null ? null : BY_ITEM.get(target);
    }

    private static boolean shouldHideFromClientState(ResourceLocation itemId) {
        try {
            // Looking for the client Minecraft class without initialising it throws where that
            // class is absent, and control then reaches the catch block. Any failure in finding or
            // invoking shouldHide, or any non-Boolean result, also ends in false, which means the
            // real item is shown.
            Class.forName("net.minecraft.client.Minecraft", false, SpoilerProtectionRegistry.class.getClassLoader());
            Class<?> clazz = Class.forName("minelio.hundred_years_war.client.spoiler.ClientSpoilerUnlocks");
            Method method = clazz.getMethod("shouldHide", ResourceLocation.class);
            Object result = method.invoke(null, itemId);
            return result instanceof Boolean value && value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ResourceLocation id(String path) {
        // Every registered id lives in the hundred_years_war namespace.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", path);
    }

    private enum PlaceholderKind {
        ITEM("item"),
        SCROLL("scroll");

        private final String tagValue;

        PlaceholderKind(String tagValue) {
            this.tagValue = tagValue;
        }

        private String tagValue() {
            return tagValue;
        }
    }

    /**
     * scrollTier only matters for SCROLL entries; raceId is null for ITEM entries.
     */
    private record Entry(ResourceLocation itemId, PlaceholderKind kind, int scrollTier, String raceId) {
    }
}
