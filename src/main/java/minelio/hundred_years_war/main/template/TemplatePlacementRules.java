/*
 * Reads a template's custom attributes into placement settings: whether a connection layer is
 * used, which weighted blocks fill it, which existing block states may be overwritten, a minimum
 * support rate and a terrain transition radius. The static from method parses each setting once,
 * drops malformed entries and clamps ranges, and the resulting object never changes after that.
 * Placement code then calls canReplace for each target position and selectConnectionLayerState for
 * each connection block, passing in its own random source.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;

/**
 * 解析后的模板放置规则。
 */
public final class TemplatePlacementRules {
    private final boolean connectionLayerEnabled;
    private final List<WeightedBlock> connectionLayerBlocks;
    /**
     * Never empty, because parseMatchers adds an air matcher when no selector survives; by default
     * only air can be replaced.
     */
    private final List<BlockMatcher> replaceableBlocks;
    /**
     * Always between 0 and 1, because from clamps it.
     */
    private final double minSupportRate;
    private final int terrainTransitionRadius;

    private TemplatePlacementRules(boolean connectionLayerEnabled,
            List<WeightedBlock> connectionLayerBlocks,
            List<BlockMatcher> replaceableBlocks,
            double minSupportRate,
            int terrainTransitionRadius) {
        this.connectionLayerEnabled = connectionLayerEnabled;
        this.connectionLayerBlocks = connectionLayerBlocks;
        this.replaceableBlocks = replaceableBlocks;
        this.minSupportRate = minSupportRate;
        // Negative radii are stored as 0, so -3 becomes 0.
        this.terrainTransitionRadius = Math.max(0, terrainTransitionRadius);
    }

    public static TemplatePlacementRules from(HywStructureTemplate template) {
        // A null template gives an empty map, so every key is absent and each parser falls back to
        // its default.
        Map<String, JsonElement> attributes = template == null ? Map.of() : template.getCustomAttributes();
        boolean enabled = getBoolean(attributes, "enable_connection_layer", false);
        List<WeightedBlock> materials = parseWeightedBlocks(attributes.get("connection_layer_blocks"));
        List<BlockMatcher> replaceable = parseMatchers(attributes.get("replaceable_blocks"));
        double minSupportRate = TemplateAttributes.getDoubleOrDefault(attributes, "min_support_rate", 0.0);
        int terrainTransitionRadius = TemplateAttributes.getIntOrDefault(attributes, "terrain_transition_radius", 0);
        
        return new TemplatePlacementRules(
                enabled,
                materials,
                replaceable,
                Math.max(0.0, Math.min(1.0, minSupportRate)),
                terrainTransitionRadius);
    }

    public boolean isConnectionLayerEnabled() {
        return connectionLayerEnabled;
    }

    public double getMinSupportRate() {
        return minSupportRate;
    }

    public int getTerrainTransitionRadius() {
        return terrainTransitionRadius;
    }

    public int getTerrainTransitionChunkPadding() {
        return terrainTransitionRadius;
    }

    public boolean canReplace(BlockState state) {
        if (state == null) {
            return false;
        }
        // Matchers are combined with OR, so the first one that accepts the state decides the
        // result.
        for (BlockMatcher matcher : replaceableBlocks) {
            if (matcher.matches(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * randomInt receives the summed weight and should return a value from 0 to that sum minus 1.
     * The result comes from walking the cumulative weights.
     */
    public BlockState selectConnectionLayerState(IntUnaryOperator randomInt, BlockState fallback) {
        if (connectionLayerBlocks.isEmpty()) {
            return fallback;
        }
        int totalWeight = 0;
        for (WeightedBlock weighted : connectionLayerBlocks) {
            totalWeight += weighted.weight;
        }
        // With stone weight 3 and dirt weight 1 the total is 4. A roll of 2 is below 3 and picks
        // stone. A roll of 3 becomes 0 after stone is subtracted, which is below 1, so dirt is
        // picked.
        int selected = randomInt.applyAsInt(totalWeight);
        for (WeightedBlock weighted : connectionLayerBlocks) {
            if (selected < weighted.weight) {
                return weighted.block.defaultBlockState();
            }
            selected -= weighted.weight;
        }
        // Reached when randomInt returns the total weight or more.
        return fallback;
    }

    private static boolean getBoolean(Map<String, JsonElement> attributes, String key, boolean fallback) {
        JsonElement element = attributes.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            return fallback;
        }
        return element.getAsBoolean();
    }

    /**
     * Expects an object that maps block ids to weights, such as {"minecraft:stone": 3}. Unknown or
     * unparseable ids, values that cannot be read as an int, and weights of 0 or less are skipped
     * one by one, so one bad entry does not discard the whole list.
     */
    private static List<WeightedBlock> parseWeightedBlocks(JsonElement element) {
        List<WeightedBlock> result = new ArrayList<>();
        if (element == null || !element.isJsonObject()) {
            return result;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                continue;
            }
            int weight;
            try {
                weight = entry.getValue().getAsInt();
            } catch (RuntimeException ignored) {
                continue;
            }
            if (weight > 0) {
                result.add(new WeightedBlock(BuiltInRegistries.BLOCK.get(id), weight));
            }
        }
        return result;
    }

    private static List<BlockMatcher> parseMatchers(JsonElement element) {
        List<BlockMatcher> result = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                    continue;
                }
                BlockMatcher matcher = parseMatcher(item.getAsString());
                if (matcher != null) {
                    result.add(matcher);
                }
            }
        }
        // With no valid selectors, replacement falls back to air only.
        if (result.isEmpty()) {
            result.add(BlockState::isAir);
        }
        return result;
    }

    /**
     * Selectors take the form "block:<id>", which matches one registered block, or "tag:<id>",
     * which matches any block in that tag. Any other prefix, or an unregistered block id, returns
     * null, and the caller drops it.
     */
    private static BlockMatcher parseMatcher(String selector) {
        if (selector == null) {
            return null;
        }
        if (selector.startsWith("block:")) {
            ResourceLocation id = ResourceLocation.tryParse(selector.substring("block:".length()));
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                Block block = BuiltInRegistries.BLOCK.get(id);
                return state -> state.is(block);
            }
            return null;
        }
        if (selector.startsWith("tag:")) {
            ResourceLocation id = ResourceLocation.tryParse(selector.substring("tag:".length()));
            if (id == null) {
                return null;
            }
            // The tag id is not checked against any registry, so any syntactically valid id
            // produces a matcher.
            TagKey<Block> tag = TagKey.create(Registries.BLOCK, id);
            return state -> state.is(tag);
        }
        return null;
    }

    private interface BlockMatcher {
        boolean matches(BlockState state);
    }

    /**
     * The weight is always positive, because parseWeightedBlocks adds only weights above 0.
     */
    private record WeightedBlock(Block block, int weight) {}
}
