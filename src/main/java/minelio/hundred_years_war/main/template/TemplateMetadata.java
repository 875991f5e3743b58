/*
 * Holds one structure template's fixed description (size, entrance, block totals, yaw, file info)
 * next to an insertion-ordered map of JSON custom attributes that carry most placement rules. Both
 * constructors and setCustomAttributes end in ensureCommonAttributes, which fills the map from
 * TemplateAttributes defaults, then from the author and description fields, then from any known
 * building tags. Typed readers parse the map on every call and fall back to a default when a value
 * is missing, JSON null or of the wrong kind; rates are clamped to 0..1. Biome lists and
 * proportions are rebuilt from the map on each call, while weight, heights and layer depth are
 * plain fields with setters.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.template.attribute.TemplateTagDefinition;
import minelio.hundred_years_war.main.template.attribute.TemplateTags;

/**
 * 模板元数据
 */
public class TemplateMetadata {
    private String templateId;
    private String name;
    private final String category;
    private final String description;
    private final BlockPos size;
    private final BlockPos entrance;
    private final String author;
    private final long createdTime;
    private final int totalBlocks;
    private final Map<String, Integer> blockCount;
    private final float playerYaw;
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without locking;
     * it stays null until setHorizontalOccupancy is called, which hasHorizontalOccupancy reports.
     */
    private volatile TemplateHorizontalOccupancy horizontalOccupancy;
    private String fileName;
    private final long fileSize;
    private boolean resourceTemplate;
    /**
     * Never null: the setter turns null into "" and backslashes into forward slashes.
     */
    private String templateDirectory = "";

    private boolean enableGeneration = false;
    private int generationWeight = 1;
    private int connectionLayerDepth = 10;
    /**
     * Setters store these heights exactly as given; nothing here relates them to each other or to
     * the size field.
     */
    private int minGenerationHeight = -64; 
    private int maxGenerationHeight = 320; 

    private boolean generateOnSurface = true;

    /**
     * Keeps insertion order; getCustomAttributes hands out this same map, so edits made through it
     * skip key and value normalisation.
     */
    private final Map<String, JsonElement> customAttributes = new LinkedHashMap<>();
    private static final String GENERATE_UNDERWATER_KEY = "generate_underwater";
    private static final String GENERATE_ON_WATER_SURFACE_KEY = "generate_on_water_surface";

    private static final String BIOME_BLACKLIST_KEY = "biome_blacklist";
    private static final String BIOME_WHITELIST_KEY = "biome_whitelist";
    private static final String BIOME_PROPORTIONS_KEY = "biome_proportions";

    /**
     * Fills only the descriptive fields: yaw is 0, fileName null and fileSize 0; the blockCount
     * map is stored by reference, not copied.
     */
    public TemplateMetadata(String name, String category, String description, BlockPos size, BlockPos entrance,
                           String author, long createdTime, int totalBlocks, Map<String, Integer> blockCount) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.size = size;
        this.entrance = entrance;
        this.author = author;
        this.createdTime = createdTime;
        this.totalBlocks = totalBlocks;
        this.blockCount = blockCount;
        this.playerYaw = 0.0f;
        this.fileName = null;
        this.fileSize = 0;
        // Must run after author and description are assigned, because it copies those fields into
        // the attribute map.
        ensureCommonAttributes();
    }

    public TemplateMetadata(String name, String category, String description, BlockPos size, BlockPos entrance,
                           String author, long createdTime, int totalBlocks, Map<String, Integer> blockCount,
                           String fileName, long fileSize) {
        // Delegates with a player yaw of 0.
        this(name, category, description, size, entrance, author, createdTime, totalBlocks, blockCount,
             fileName, fileSize, 0.0f);
    }

    public TemplateMetadata(String name, String category, String description, BlockPos size, BlockPos entrance,
                           String author, long createdTime, int totalBlocks, Map<String, Integer> blockCount,
                           String fileName, long fileSize, float playerYaw) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.size = size;
        this.entrance = entrance;
        this.author = author;
        this.createdTime = createdTime;
        this.totalBlocks = totalBlocks;
        this.blockCount = blockCount;
        this.playerYaw = playerYaw;
        this.fileName = fileName;
        this.fileSize = fileSize;
        ensureCommonAttributes();
    }

    public Map<String, JsonElement> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Replaces the whole map with deep copies of the given values (a null value becomes JSON null,
     * a null map leaves it empty); keys are stored as given, not normalised, and the common
     * defaults are then restored.
     */
    public void setCustomAttributes(Map<String, JsonElement> attributes) {
        customAttributes.clear();
        if (attributes != null) {
            attributes.forEach((key, value) -> customAttributes.put(key, cloneJsonElement(value)));
        }
        ensureCommonAttributes();
    }

    /**
     * Normalises the key first, silently drops keys TemplateAttributes marks as removed, and
     * stores the normalised value.
     */
    public void setCustomAttribute(String key, JsonElement value) {
        Objects.requireNonNull(key, "Attribute key cannot be null");
        key = TemplateAttributes.normaliseKey(key);
        if (TemplateAttributes.isRemovedAttribute(key)) {
            return;
        }
        customAttributes.put(key, TemplateAttributes.normaliseValue(key, value));
    }

    public void removeCustomAttribute(String key) {
        // Defaults are not re-applied here, so a removed default key stays absent until the next
        // setCustomAttributes or ensureCommonAttributes call.
        customAttributes.remove(TemplateAttributes.normaliseKey(key));
    }

    /**
     * Order matters: general defaults first, then author and description only if their keys are
     * absent, and tag values last so they fill only keys still missing or JSON null.
     */
    public void ensureCommonAttributes() {
        TemplateAttributes.ensureDefaults(customAttributes);
        ensureAuthorAttribute();
        ensureDescriptionAttribute();
        ensureTagAttributes();
    }

    /**
     * For each string in building_tags that names a known tag, copies that tag's attribute values
     * into keys that are absent or JSON null. Example: if a listed tag supplies min_burial_rate
     * 0.5 and the map holds JSON null there, 0.5 is stored; an existing 0.2 is kept.
     */
    private void ensureTagAttributes() {
        JsonElement tags = customAttributes.get("building_tags");
        if (tags == null || !tags.isJsonArray()) {
            return;
        }
        for (JsonElement element : tags.getAsJsonArray()) {
            // Non-string entries in the tag array are skipped rather than failing the whole pass.
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                continue;
            }
            String tagId = element.getAsString();
            TemplateTagDefinition definition = TemplateTags.get(tagId);
            if (definition == null) {
                continue;
            }
            Map<String, JsonElement> defaults = TemplateTags.createAttributeValues(tagId);
            for (Map.Entry<String, JsonElement> entry : defaults.entrySet()) {
                String key = entry.getKey();
                JsonElement current = customAttributes.get(key);
                if (current == null || current.isJsonNull()) {
                    customAttributes.put(key, TemplateAttributes.normaliseValue(key, entry.getValue()));
                }
            }
        }
    }

    /**
     * Acts only when the key is absent, so a value already in the map, even JSON null, wins over
     * the constructor field; an empty or null author is stored as normalised JSON null.
     */
    private void ensureAuthorAttribute() {
        if (!customAttributes.containsKey("author")) {
            if (author != null && !author.isEmpty()) {
                customAttributes.put("author", TemplateAttributes.normaliseValue("author", new JsonPrimitive(author)));
            } else {
                customAttributes.put("author", TemplateAttributes.normaliseValue("author", JsonNull.INSTANCE));
            }
        }
    }

    /**
     * Same rule as the author attribute: fill only when the key is absent, using JSON null for an
     * empty or null description.
     */
    private void ensureDescriptionAttribute() {
        if (!customAttributes.containsKey("description")) {
            if (description != null && !description.isEmpty()) {
                customAttributes.put("description", TemplateAttributes.normaliseValue("description", new JsonPrimitive(description)));
            } else {
                customAttributes.put("description", TemplateAttributes.normaliseValue("description", JsonNull.INSTANCE));
            }
        }
    }

    public static Map<String, JsonElement> createDefaultAttributes() {
        return TemplateAttributes.createDefaultValues();
    }

    public static void ensureDefaultAttributes(Map<String, JsonElement> target) {
        TemplateAttributes.ensureDefaults(target);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isResourceTemplate() {
        return resourceTemplate;
    }

    public void setResourceTemplate(boolean resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
    }

    /**
     * Maps a null name to "" so callers never see null.
     */
    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getTemplateDirectory() {
        return templateDirectory;
    }

    public void setTemplateDirectory(String templateDirectory) {
        // Example: "village\\houses" is stored as "village/houses".
        this.templateDirectory = templateDirectory == null ? "" : templateDirectory.replace('\\', '/');
    }

    public String getCategory() {
        return category != null ? category : "";
    }

    /**
     * The attribute wins when it is non-empty after trimming; otherwise the constructor field is
     * used, and null becomes "".
     */
    public String getDescription() {
        String attributed = getStringAttribute("description");
        if (attributed != null && !attributed.isEmpty()) {
            return attributed;
        }
        return description != null ? description : "";
    }

    public BlockPos getSize() {
        return size;
    }

    public BlockPos getEntrance() {
        return entrance;
    }

    /**
     * Same precedence as getDescription: the trimmed attribute, then the constructor field, then
     * "".
     */
    public String getAuthor() {
        String attributed = getStringAttribute("author");
        if (attributed != null && !attributed.isEmpty()) {
            return attributed;
        }
        return author != null ? author : "";
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getTotalBlocks() {
        return totalBlocks;
    }

    public Map<String, Integer> getBlockCount() {
        return blockCount;
    }

    public float getPlayerYaw() {
        return playerYaw;
    }

    public TemplateHorizontalOccupancy getHorizontalOccupancy() {
        return horizontalOccupancy;
    }

    public void setHorizontalOccupancy(TemplateHorizontalOccupancy horizontalOccupancy) {
        this.horizontalOccupancy = horizontalOccupancy;
    }

    public boolean hasHorizontalOccupancy() {
        return horizontalOccupancy != null;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isGenerationEnabled() {
        return enableGeneration;
    }

    public void setGenerationEnabled(boolean enabled) {
        this.enableGeneration = enabled;
    }

    public int getGenerationWeight() {
        return generationWeight;
    }

    public void setGenerationWeight(int weight) {
        this.generationWeight = weight;
    }

    public int getMinRepeatDistance() {
        // Accepts a number or a numeric string, rounds it and raises negatives to 0; for example
        // "12.6" gives 13 and -3 gives 0.
        return Math.max(0, (int) Math.round(getDoubleAttribute("min_repeat_distance", 0.0D)));
    }

    public int getTerrainTransitionChunkPadding() {
        // Reads terrain_transition_radius through TemplateAttributes with 0 as the fallback, then
        // raises negatives to 0.
        return Math.max(0, TemplateAttributes.getIntOrDefault(customAttributes,
                "terrain_transition_radius", 0));
    }

    public int getConnectionLayerDepth() {
        return connectionLayerDepth;
    }

    public void setConnectionLayerDepth(int depth) {
        this.connectionLayerDepth = depth;
    }

    public int getMinGenerationHeight() {
        return minGenerationHeight;
    }

    public void setMinGenerationHeight(int height) {
        this.minGenerationHeight = height;
    }

    public int getMaxGenerationHeight() {
        return maxGenerationHeight;
    }

    public void setMaxGenerationHeight(int height) {
        this.maxGenerationHeight = height;
    }

    public boolean isGenerateOnSurface() {
        return generateOnSurface;
    }

    public void setGenerateOnSurface(boolean generateOnSurface) {
        this.generateOnSurface = generateOnSurface;
    }

    /**
     * Missing or unparseable values give the default 0.0, and the result is clamped, so 1.4 reads
     * as 1.0.
     */
    public double getMinBurialRate() {
        return clamp01(getDoubleAttribute("min_burial_rate", 0.0D));
    }

    /**
     * Defaults to 1.0 when missing or unparseable, clamped to 0..1.
     */
    public double getMaxBurialRate() {
        return clamp01(getDoubleAttribute("max_burial_rate", 1.0D));
    }

    /**
     * Defaults to 0.9 when missing or unparseable, clamped to 0..1.
     */
    public double getMinSupportRate() {
        return clamp01(getDoubleAttribute("min_support_rate", 0.9D));
    }

    /**
     * True only for a JSON boolean true; a string "true" reads as false.
     */
    public boolean requiresPregen() {
        return getBooleanAttribute("require_pregen");
    }

    public boolean isGenerateUnderwater() {
        return getBooleanAttribute(GENERATE_UNDERWATER_KEY);
    }

    public void setGenerateUnderwater(boolean generateUnderwater) {
        setBooleanAttribute(GENERATE_UNDERWATER_KEY, generateUnderwater);
    }

    public boolean isGenerateOnWaterSurface() {
        return getBooleanAttribute(GENERATE_ON_WATER_SURFACE_KEY);
    }

    public void setGenerateOnWaterSurface(boolean generateOnWaterSurface) {
        setBooleanAttribute(GENERATE_ON_WATER_SURFACE_KEY, generateOnWaterSurface);
    }

    /**
     * A null value becomes JSON null, so no Java null enters the map here; the deep copy keeps
     * later edits to the caller's JSON tree out of this map.
     */
    private static JsonElement cloneJsonElement(JsonElement element) {
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        return element.deepCopy();
    }

    /**
     * Strings, numbers and booleans give their trimmed text; arrays and objects fall back to their
     * trimmed JSON text.
     */
    private static String asString(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString()) {
                return primitive.getAsString().trim();
            }
            if (primitive.isNumber() || primitive.isBoolean()) {
                return primitive.getAsString().trim();
            }
        }
        return element.toString().trim();
    }

    /**
     * Only a real JSON boolean counts; numbers, strings and missing keys all give false.
     */
    private boolean getBooleanAttribute(String key) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return false;
    }

    private void setBooleanAttribute(String key, boolean value) {
        // Passes through TemplateAttributes normalisation, so the stored value is whatever
        // normaliseValue returns for this key.
        customAttributes.put(key, TemplateAttributes.normaliseValue(key, new JsonPrimitive(value)));
    }

    /**
     * Accepts JSON numbers and numeric strings, so both 0.25 and "0.25" give 0.25, while "abc",
     * arrays or a missing key give defaultValue.
     */
    private double getDoubleAttribute(String key, double defaultValue) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            try {
                return Double.parseDouble(element.getAsString());
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns "" rather than null for missing or JSON null values, which is why callers only test
     * for emptiness.
     */
    private String getStringAttribute(String key) {
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return asString(element);
    }

    private static double clamp01(double value) {
        if (value < 0.0D) {
            return 0.0D;
        }
        if (value > 1.0D) {
            return 1.0D;
        }
        return value;
    }

    /**
     * A null biome always matches. The blacklist is checked first and wins: a biome in both lists
     * is rejected. An empty whitelist allows every biome not blacklisted; for example, whitelist
     * [minecraft:plains] rejects minecraft:desert.
     */
    public boolean matchesAnchorBiome(ResourceLocation biomeId) {
        if (biomeId == null) {
            return true;
        }
        Set<ResourceLocation> blacklist = getBiomeList(BIOME_BLACKLIST_KEY);
        if (blacklist.contains(biomeId)) {
            return false;
        }
        Set<ResourceLocation> whitelist = getBiomeList(BIOME_WHITELIST_KEY);
        return whitelist.isEmpty() || whitelist.contains(biomeId);
    }

    public boolean matchesBiome(ResourceLocation biomeId) {
        // Same rule as matchesAnchorBiome.
        return matchesAnchorBiome(biomeId);
    }

    public Set<ResourceLocation> getBiomeBlacklist() {
        // The set is rebuilt from the attribute map on every call, so the read-only view reflects
        // the map at call time only.
        return Collections.unmodifiableSet(getBiomeList(BIOME_BLACKLIST_KEY));
    }

    public Set<ResourceLocation> getBiomeWhitelist() {
        return Collections.unmodifiableSet(getBiomeList(BIOME_WHITELIST_KEY));
    }

    /**
     * Entries are dropped, not reported, when the key is not a valid resource location, the value
     * is not a number, or the ratio is not strictly between 0 and 1. Example:
     * {"minecraft:plains":0.3,"minecraft:desert":1.0} yields only plains at 0.3.
     */
    public Map<ResourceLocation, Double> getBiomeProportions() {
        Map<ResourceLocation, Double> proportions = new LinkedHashMap<>();
        JsonElement element = customAttributes.get(BIOME_PROPORTIONS_KEY);
        if (element == null || !element.isJsonObject()) {
            return proportions;
        }
        element.getAsJsonObject().entrySet().forEach(entry -> {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            JsonElement value = entry.getValue();
            if (id == null || value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return;
            }
            double ratio = value.getAsDouble();
            if (Double.isFinite(ratio) && ratio > 0.0D && ratio < 1.0D) {
                proportions.put(id, ratio);
            }
        });
        return proportions;
    }

    /**
     * A missing or JSON null value counts as valid and a non-object as invalid; every entry must
     * pass the same checks getBiomeProportions applies, and the ratios must total below 1.
     * Example: 0.6 and 0.5 total 1.1 and fail, while 0.3 and 0.4 pass.
     */
    public boolean hasValidBiomeProportions() {
        JsonElement element = customAttributes.get(BIOME_PROPORTIONS_KEY);
        if (element == null || element.isJsonNull()) {
            return true;
        }
        if (!element.isJsonObject()) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (ResourceLocation.tryParse(entry.getKey()) == null
                    || value == null
                    || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isNumber()) {
                return false;
            }
            double ratio = value.getAsDouble();
            if (!Double.isFinite(ratio) || ratio <= 0.0D || ratio >= 1.0D) {
                return false;
            }
        }
        double sum = 0.0D;
        for (double ratio : getBiomeProportions().values()) {
            sum += ratio;
        }
        return sum < 1.0D;
    }

    /**
     * Builds a new HashSet each call; non-string items and unparseable ids are skipped, duplicates
     * collapse, and a missing or non-array value gives an empty set.
     */
    private Set<ResourceLocation> getBiomeList(String key) {
        Set<ResourceLocation> biomes = new HashSet<>();
        JsonElement element = customAttributes.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonArray()) {
            return biomes;
        }

        element.getAsJsonArray().forEach(item -> {
            if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                return;
            }
            ResourceLocation id = ResourceLocation.tryParse(item.getAsString());
            if (id != null) {
                biomes.add(id);
            }
        });

        return biomes;
    }

    /**
     * 获取模板估算内存占用（字节）
     */
    public long getEstimatedMemoryUsage() {
        // 方块数据：每个方块约4字节
        // 元数据：约1KB
        return totalBlocks * 4L + 1024;
    }

    /**
     * 获取模板尺寸体积
     */
    public int getVolume() {
        // Needs a non-null size; a 10 x 5 x 8 template gives 400.
        return size.getX() * size.getY() * size.getZ();
    }

    /**
     * 获取填充率（实际方块数 / 总体积）
     */
    public float getFillRate() {
        int volume = getVolume();
        // A volume of zero or less returns 0 instead of dividing; 200 blocks in a volume of 400
        // gives 0.5.
        return volume > 0 ? (float) totalBlocks / volume : 0.0f;
    }
}
