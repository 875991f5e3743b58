/*
 * Defines the fixed schema of template attributes and normalises template attribute maps against
 * it. A static block registers every attribute definition once, and that order later fixes the key
 * order of normalised maps and default maps. Keys pass through normaliseKey before lookup, so a
 * legacy key can reach its current name. ensureDefaults rewrites a caller's map in place: it
 * migrates the legacy whitelist flag, strips removed keys, normalises and orders known entries,
 * inserts defaults for missing required ones and appends unknown entries last. TAGS-typed values
 * are also filtered against TemplateTags, and the numeric getters read values with a
 * caller-supplied fallback.
 */
package minelio.hundred_years_war.main.template.attribute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Central definition for template attributes.
 */
public final class TemplateAttributes {

    /**
     * Older templates used this key; normaliseKey rewrites it to USE_BIOME_WHITELIST, and
     * ensureDefaults reads both keys as the whitelist toggle.
     */
    private static final String LEGACY_USE_WHITELIST = "use_whitelist";
    /**
     * Also listed in REMOVED_ATTRIBUTES, so it survives only long enough for ensureDefaults to
     * read it and remove it during migration.
     */
    private static final String USE_BIOME_WHITELIST = "use_biome_whitelist";

    private static final String BIOME_BLACKLIST = "biome_blacklist";
    private static final String BIOME_WHITELIST = "biome_whitelist";
    private static final String BIOME_PROPORTIONS = "biome_proportions";

    /** Attribute keys that are no longer part of the schema and are stripped
     *  from template data.
     */
    private static final java.util.Set<String> REMOVED_ATTRIBUTES = java.util.Set.of(
            "require_pregen",
            "economic_building_development_income",
            "economic_building_development_capacity",
            "technology_building_research_income",
            "technology_building_research_capacity",
            "military_building_military_income",
            "military_building_military_capacity",
            "enable_terrain_footprint_smoothing",
            "terrain_footprint_layer_height",
            "terrain_footprint_inflate_radius",
            "terrain_footprint_transition_radius",
            "terrain_footprint_noise",
            // Legacy single-flag whitelist toggle replaced by explicit biome lists
            USE_BIOME_WHITELIST
    );
    /**
     * Insertion-ordered and read-only after static initialisation; its iteration order is the
     * order in which ensureDefaults and createDefaultValues emit known keys.
     */
    private static final Map<String, TemplateAttributeDefinition> DEFINITIONS;

    static {
        // LinkedHashMap keeps registration order, so moving an add call changes the key order of
        // every normalised template map.
        Map<String, TemplateAttributeDefinition> defs = new LinkedHashMap<>();
        add(defs, new TemplateAttributeDefinition("enable_generation", TemplateAttributeType.BOOLEAN,
                new JsonPrimitive(false), false));
        add(defs, new TemplateAttributeDefinition("generation_weight", TemplateAttributeType.INTEGER,
                new JsonPrimitive(1), false, 1.0, 9999999.0));
        add(defs, new TemplateAttributeDefinition("min_repeat_distance", TemplateAttributeType.INTEGER,
                new JsonPrimitive(0), true, 0.0, 4096.0));
        add(defs, new TemplateAttributeDefinition("connection_layer_depth", TemplateAttributeType.INTEGER,
                new JsonPrimitive(10), false, 1.0, 255.0));
        add(defs, new TemplateAttributeDefinition("enable_connection_layer", TemplateAttributeType.BOOLEAN,
                new JsonPrimitive(false), true));
        add(defs, new TemplateAttributeDefinition("connection_layer_blocks", TemplateAttributeType.JSON,
                new JsonObject(), true));
        // Default entries tell a single block from a block tag by their block: or tag: prefix.
        JsonArray replaceableBlocks = new JsonArray();
        replaceableBlocks.add("block:minecraft:air");
        replaceableBlocks.add("tag:minecraft:logs");
        replaceableBlocks.add("tag:minecraft:leaves");
        replaceableBlocks.add("tag:minecraft:dirt");
        replaceableBlocks.add("tag:minecraft:flowers");
        replaceableBlocks.add("tag:minecraft:saplings");
        replaceableBlocks.add("tag:minecraft:crops");
        add(defs, new TemplateAttributeDefinition("replaceable_blocks", TemplateAttributeType.JSON,
                replaceableBlocks, true));
        add(defs, new TemplateAttributeDefinition("min_support_rate", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(0.9), true, 0.0, 1.0));
        add(defs, new TemplateAttributeDefinition("terrain_transition_radius", TemplateAttributeType.INTEGER,
                new JsonPrimitive(0), true, 0.0, 64.0));
        add(defs, new TemplateAttributeDefinition("road_width", TemplateAttributeType.INTEGER,
                new JsonPrimitive(3), true, 1.0, 32.0));
        add(defs, new TemplateAttributeDefinition("road_clearance_height", TemplateAttributeType.INTEGER,
                new JsonPrimitive(2), true, 1.0, 32.0));
        add(defs, new TemplateAttributeDefinition("min_generation_height", TemplateAttributeType.INTEGER,
                new JsonPrimitive(-64), false, -64.0, 320.0));
        add(defs, new TemplateAttributeDefinition("max_generation_height", TemplateAttributeType.INTEGER,
                new JsonPrimitive(320), false, -64.0, 320.0));
        add(defs, new TemplateAttributeDefinition("generate_on_surface", TemplateAttributeType.BOOLEAN,
                new JsonPrimitive(true), false));
        add(defs, new TemplateAttributeDefinition("generate_underwater", TemplateAttributeType.BOOLEAN,
                new JsonPrimitive(false), true));
        add(defs, new TemplateAttributeDefinition("generate_on_water_surface", TemplateAttributeType.BOOLEAN,
                new JsonPrimitive(false), true));
        add(defs, new TemplateAttributeDefinition("author", TemplateAttributeType.STRING,
                new JsonPrimitive(""), false));
        add(defs, new TemplateAttributeDefinition("description", TemplateAttributeType.STRING,
                new JsonPrimitive(""), false));
        add(defs, new TemplateAttributeDefinition("min_burial_rate", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(0.0), false, 0.0, 1.0));
        add(defs, new TemplateAttributeDefinition("max_burial_rate", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(1.0), false, 0.0, 1.0));

        // Rivers and oceans are excluded by default
        JsonArray defaultBiomeBlacklist = new JsonArray();
        defaultBiomeBlacklist.add("minecraft:river");
        defaultBiomeBlacklist.add("minecraft:frozen_river");
        defaultBiomeBlacklist.add("minecraft:ocean");
        defaultBiomeBlacklist.add("minecraft:deep_ocean");
        defaultBiomeBlacklist.add("minecraft:frozen_ocean");
        defaultBiomeBlacklist.add("minecraft:deep_frozen_ocean");
        defaultBiomeBlacklist.add("minecraft:cold_ocean");
        defaultBiomeBlacklist.add("minecraft:deep_cold_ocean");
        defaultBiomeBlacklist.add("minecraft:lukewarm_ocean");
        defaultBiomeBlacklist.add("minecraft:deep_lukewarm_ocean");
        defaultBiomeBlacklist.add("minecraft:warm_ocean");
        add(defs, new TemplateAttributeDefinition(BIOME_BLACKLIST, TemplateAttributeType.STRING_LIST,
                defaultBiomeBlacklist, true));
        add(defs, new TemplateAttributeDefinition(BIOME_WHITELIST, TemplateAttributeType.STRING_LIST,
                new JsonArray(), true));
        add(defs, new TemplateAttributeDefinition(BIOME_PROPORTIONS, TemplateAttributeType.JSON,
                new JsonObject(), true));
        add(defs, new TemplateAttributeDefinition("building_tags", TemplateAttributeType.TAGS,
                new JsonArray(), true));
        add(defs, new TemplateAttributeDefinition("race", TemplateAttributeType.STRING_LIST,
                new JsonArray(), false));
        add(defs, new TemplateAttributeDefinition("settlement_type", TemplateAttributeType.STRING_LIST,
                new JsonArray(), false));
        add(defs, new TemplateAttributeDefinition("settlement_weight", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(1.0), false, 0.0, null));
        add(defs, new TemplateAttributeDefinition("point_requirement", TemplateAttributeType.INTEGER,
                new JsonPrimitive(0), false, 0.0, null));
        add(defs, new TemplateAttributeDefinition("development_requirement", TemplateAttributeType.INTEGER,
                new JsonPrimitive(0), false, 0.0, null));
        add(defs, new TemplateAttributeDefinition("base_build_time", TemplateAttributeType.INTEGER,
                new JsonPrimitive(10), true, 0.0, 9999999.0));
        add(defs, new TemplateAttributeDefinition("demolish_time", TemplateAttributeType.INTEGER,
                new JsonPrimitive(10), true, 0.0, 9999999.0));
        add(defs, new TemplateAttributeDefinition("damage_threshold", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(0.0), true, 0.0, 1.0));
        add(defs, new TemplateAttributeDefinition("economic_points", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(0.0), false, 0.0, null));
        add(defs, new TemplateAttributeDefinition("technology_points", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(0.0), false, 0.0, null));
        add(defs, new TemplateAttributeDefinition("military_points", TemplateAttributeType.DOUBLE,
                new JsonPrimitive(0.0), false, 0.0, null));
        // Wrapped read-only; defs is local, so nothing else holds a writable reference to it.
        DEFINITIONS = Collections.unmodifiableMap(defs);
    }

    private TemplateAttributes() {
    }

    /**
     * On a duplicate key the later definition replaces the earlier one but keeps the earlier
     * insertion position, because LinkedHashMap.put does not reorder existing keys.
     */
    private static void add(Map<String, TemplateAttributeDefinition> map, TemplateAttributeDefinition definition) {
        map.put(definition.getKey(), definition);
    }

    /**
     * Returns the shared read-only map itself, so callers cannot modify it and they iterate in
     * registration order.
     */
    public static Map<String, TemplateAttributeDefinition> definitions() {
        return DEFINITIONS;
    }

    /**
     * The key is normalised first, so use_whitelist is looked up as use_biome_whitelist; a null
     * key passes through unchanged and yields null.
     */
    public static TemplateAttributeDefinition getDefinition(String key) {
        return DEFINITIONS.get(normaliseKey(key));
    }

    /**
     * @return true if the attribute is dropped from template data.
     */
    public static boolean isRemovedAttribute(String key) {
        // Compares the raw key without normaliseKey; the key must be non-null, because Set.of
        // collections throw NullPointerException from contains(null).
        return REMOVED_ATTRIBUTES.contains(key);
    }

    /**
     * Normalises attribute keys that may come from legacy templates. The legacy
     * {@code use_whitelist} key is mapped to {@code use_biome_whitelist}.
     *
     * @param key the original key
     * @return the normalised attribute key
     */
    public static String normaliseKey(String key) {
        // Calling equals on the constant keeps a null key from throwing; every other key is
        // returned unchanged.
        return LEGACY_USE_WHITELIST.equals(key) ? USE_BIOME_WHITELIST : key;
    }

    /**
     * Known keys are converted by their definition's normalise, and TAGS values are then reduced
     * to known, de-duplicated tag ids; unknown keys get a deep copy, with null turned into
     * JsonNull, so for them the result shares no structure with the input.
     */
    public static JsonElement normaliseValue(String key, JsonElement value) {
        key = normaliseKey(key);
        TemplateAttributeDefinition def = DEFINITIONS.get(key);
        if (def != null) {
            JsonElement normalised = def.normalise(value);
            if (def.getType() == TemplateAttributeType.TAGS) {
                // 过滤掉未知的标签ID
                return filterKnownTags(normalised);
            }
            return normalised;
        }
        return clone(value);
    }

    /**
     * Ensure the provided map contains valid entries for all required attributes. Default values are
     * inserted when missing. Removed attributes are dropped and unknown entries are kept after the
     * known ones.
     */
    public static void ensureDefaults(Map<String, JsonElement> target) {
        // A null map is treated as nothing to fix rather than as an error.
        if (target == null) {
            return;
        }

        // Migrate legacy whitelist toggle into the explicit biome lists.
        JsonElement legacyUseWhitelist = target.remove(LEGACY_USE_WHITELIST);
        // If both legacy keys are provided, prefer the newer one
        JsonElement oldUseWhitelist = target.remove(USE_BIOME_WHITELIST);
        JsonElement whitelistFlag = oldUseWhitelist != null ? oldUseWhitelist : legacyUseWhitelist;
        // Only a JSON boolean triggers migration; a non-boolean flag such as the string "true" is
        // simply dropped, because both keys were already removed above.
        if (whitelistFlag != null && whitelistFlag.isJsonPrimitive() && whitelistFlag.getAsJsonPrimitive().isBoolean()) {
            // Move previous blacklist data into a whitelist, or drop an empty
            // blacklist when the legacy flag is false.
            JsonElement oldBiomeList = target.get(BIOME_BLACKLIST);
            if (whitelistFlag.getAsBoolean()) {
                // putIfAbsent lets an explicit whitelist win over the migrated one; the blacklist
                // is deep-copied so the two lists never alias, and a missing blacklist becomes an
                // empty whitelist. Example: flag true with biome_blacklist ["minecraft:plains"]
                // and no whitelist gives biome_whitelist ["minecraft:plains"] and no blacklist at
                // this step.
                target.putIfAbsent(BIOME_WHITELIST, oldBiomeList == null ? new JsonArray() : clone(oldBiomeList));
                target.remove(BIOME_BLACKLIST);
            } else if (oldBiomeList != null && oldBiomeList.isJsonArray() && oldBiomeList.getAsJsonArray().isEmpty()) {
                // An empty blacklist is unnecessary once the toggle is disabled
                target.remove(BIOME_BLACKLIST);
            }
        }

        // Remove attributes that are no longer part of the schema
        target.keySet().removeIf(TemplateAttributes::isRemovedAttribute);

        // Rebuilt in a separate map so that known keys come out in DEFINITIONS order, whatever
        // order target held them in.
        LinkedHashMap<String, JsonElement> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, TemplateAttributeDefinition> entry : DEFINITIONS.entrySet()) {
            String key = entry.getKey();
            TemplateAttributeDefinition def = entry.getValue();
            // containsKey also matches a key mapped to null; in that case normalise receives null
            // instead of the default being inserted.
            if (target.containsKey(key)) {
                ordered.put(key, def.normalise(target.get(key)));
                continue;
            }
            // Missing optional attributes stay absent; only required ones are filled with a fresh
            // default.
            if (def.isRequired()) {
                ordered.put(key, def.createDefaultValue());
            }
        }
        // Entries with no definition keep target's own iteration order and are deep-copied, with a
        // null value becoming JsonNull.
        for (Map.Entry<String, JsonElement> entry : target.entrySet()) {
            String key = entry.getKey();
            if (!ordered.containsKey(key)) {
                ordered.put(key, clone(entry.getValue()));
            }
        }
        // Clearing and refilling keeps the caller's map instance; the new order survives only if
        // that map preserves insertion order, as a LinkedHashMap does and a HashMap does not.
        target.clear();
        target.putAll(ordered);
    }

    /**
     * Builds a new mutable map on each call that holds only the required attributes, in
     * registration order.
     */
    public static Map<String, JsonElement> createDefaultValues() {
        Map<String, JsonElement> defaults = new LinkedHashMap<>();
        DEFINITIONS.forEach((key, definition) -> {
            if (definition.isRequired()) {
                defaults.put(key, definition.createDefaultValue());
            }
        });
        return defaults;
    }

    /**
     * An unknown key yields JsonNull.INSTANCE rather than null, so the result can be put straight
     * into a map or JSON tree.
     */
    public static JsonElement createDefaultValue(String key) {
        TemplateAttributeDefinition def = DEFINITIONS.get(normaliseKey(key));
        return def == null ? JsonNull.INSTANCE : def.createDefaultValue();
    }

    /**
     * deepCopy keeps returned values independent of the caller's JSON tree; null maps to JsonNull
     * so that map values are never Java null.
     */
    private static JsonElement clone(JsonElement element) {
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        return element.deepCopy();
    }

    /**
     * 过滤掉TAGS类型属性中未知或重复的标签ID
     */
    private static JsonElement filterKnownTags(JsonElement element) {
        // Anything other than an array, including null and JsonNull, becomes an empty tag list.
        if (element == null || element.isJsonNull() || !element.isJsonArray()) {
            return new JsonArray();
        }
        JsonArray source = element.getAsJsonArray();
        JsonArray filtered = new JsonArray();
        // Records the ids already emitted, so repeats are dropped while first-seen order is kept.
        // Example: ["settlement", "bogus", "settlement", 5] becomes ["settlement"], because bogus
        // is unknown, the second settlement is a repeat and 5 is not a string.
        Set<String> seen = new LinkedHashSet<>();
        source.forEach(item -> {
            if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                String id = item.getAsString();
                if (TemplateTags.isKnownTag(id) && seen.add(id)) {
                    filtered.add(id);
                }
            }
        });
        return filtered;
    }

    /**
     * Reads a double attribute from a template map, returning the fallback when it is missing or
     * not numeric.
     */
    public static double getDoubleOrDefault(Map<String, JsonElement> map, String key, double fallback) {
        // Only the map is null-checked; the value lookup uses the raw key, while getDefinition
        // normalises it.
        Objects.requireNonNull(map, "map");
        JsonElement element = map.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        // For a DOUBLE-typed definition the value is read directly, without the number check
        // below, so a numeric string such as "0.5" is parsed by Gson into 0.5.
        TemplateAttributeDefinition definition = getDefinition(key);
        if (definition != null && definition.getType() == TemplateAttributeType.DOUBLE) {
            return element.getAsDouble();
        }
        // Keys without a DOUBLE definition accept only JSON numbers; booleans, strings, arrays and
        // objects return the fallback.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }
        return fallback;
    }

    /**
     * Integer counterpart to {@link #getDoubleOrDefault(Map, String, double)}.
     */
    public static int getIntOrDefault(Map<String, JsonElement> map, String key, int fallback) {
        // Mirrors getDoubleOrDefault: a null map throws, and a missing or JSON-null value returns
        // the fallback.
        Objects.requireNonNull(map, "map");
        JsonElement element = map.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        TemplateAttributeDefinition definition = getDefinition(key);
        // INTEGER-typed values are read without the number check below; Gson narrows them through
        // intValue, so a stored 2.7 comes back as 2.
        if (definition != null && definition.getType() == TemplateAttributeType.INTEGER) {
            return element.getAsInt();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsInt();
        }
        return fallback;
    }

}
