/*
 * Turns recruitment cost item ids into one standard form and uses it to match, count, display,
 * name and accept materials. Any item whose block is tagged as a log becomes a single wildcard id,
 * so a concrete log id and the wildcard behave the same. Every public method passes its id through
 * normalizeCostId first. Ids that cannot be resolved give air, which callers treat as no match or
 * an empty stack.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class RecruitmentMaterialHelper {
    public static final String ANY_LOG_ID = "hundred_years_war:any_log";

    /**
     * Cycled by createDisplayStack; indices run from 0 (oak) to 9 (warped stem).
     */
    private static final List<Item> LOG_DISPLAY_ITEMS = List.of(
            Items.OAK_LOG,
            Items.SPRUCE_LOG,
            Items.BIRCH_LOG,
            Items.JUNGLE_LOG,
            Items.ACACIA_LOG,
            Items.DARK_OAK_LOG,
            Items.MANGROVE_LOG,
            Items.CHERRY_LOG,
            Items.CRIMSON_STEM,
            Items.WARPED_STEM
    );

    private RecruitmentMaterialHelper() {
    }

    /**
     * Null or blank gives "", the wildcard and any log item give the wildcard, and everything else
     * comes back unchanged; for example "minecraft:spruce_log" becomes ANY_LOG_ID.
     */
    public static String normalizeCostId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return "";
        }
        if (ANY_LOG_ID.equals(itemId)) {
            return ANY_LOG_ID;
        }

        Item item = resolveItem(itemId);
        if (item != Items.AIR && isLogItem(item)) {
            return ANY_LOG_ID;
        }

        return itemId;
    }

    public static boolean matchesCost(ItemStack stack, String itemId) {
        String normalizedId = normalizeCostId(itemId);
        // An empty stack, or an id that normalized to "", never matches.
        if (stack.isEmpty() || normalizedId.isBlank()) {
            return false;
        }

        if (ANY_LOG_ID.equals(normalizedId)) {
            return isLogItem(stack.getItem());
        }

        Item item = resolveItem(normalizedId);
        return item != Items.AIR && stack.is(item);
    }

    /**
     * Because matching is normalized, stacks of 16 birch logs and 8 oak logs counted against
     * "minecraft:oak_log" total 24.
     */
    public static int countMatching(Iterable<ItemStack> stacks, String itemId) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (matchesCost(stack, itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    public static ItemStack createDisplayStack(String itemId) {
        String normalizedId = normalizeCostId(itemId);
        if (ANY_LOG_ID.equals(normalizedId)) {
            // The index advances every 800 ms and wraps after the 10 entries, so the full cycle
            // takes 8 seconds; at 4000 ms, 4000 / 800 = 5 and 5 % 10 = 5 selects DARK_OAK_LOG.
            long index = (Util.getMillis() / 800L) % LOG_DISPLAY_ITEMS.size();
            return new ItemStack(LOG_DISPLAY_ITEMS.get((int) index));
        }

        Item item = resolveItem(normalizedId);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public static Component getDisplayName(String itemId) {
        String normalizedId = normalizeCostId(itemId);
        if (ANY_LOG_ID.equals(normalizedId)) {
            return Component.translatable("recruitment.hundred_years_war.material.any_log");
        }

        Item item = resolveItem(normalizedId);
        // Unresolved ids show the raw argument as literal text, not the normalized form.
        return item == Items.AIR ? Component.literal(itemId) : item.getDescription();
    }

    /**
     * Only the log wildcard and these four ids are accepted; any concrete log id passes through
     * the wildcard.
     */
    public static boolean isSupportedRecruitmentMaterial(String itemId) {
        String normalizedId = normalizeCostId(itemId);
        return ANY_LOG_ID.equals(normalizedId)
                || "minecraft:gold_ingot".equals(normalizedId)
                || "minecraft:iron_ingot".equals(normalizedId)
                || "minecraft:diamond".equals(normalizedId)
                || "minecraft:netherite_ingot".equals(normalizedId);
    }

    /**
     * An IllegalArgumentException thrown while parsing or looking up is turned into air, the same
     * value the lookup gives for an unknown id.
     */
    private static Item resolveItem(String itemId) {
        try {
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        } catch (IllegalArgumentException ignored) {
            return Items.AIR;
        }
    }

    /**
     * Only block items qualify, and only when their block's default state carries the logs tag.
     */
    private static boolean isLogItem(Item item) {
        if (item instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            return block.defaultBlockState().is(BlockTags.LOGS);
        }
        return false;
    }
}
