/*
 * Loads skin pack definitions from the classpath once, then answers lookups against them. A text
 * manifest lists JSON files, and each file becomes a SkinPack only if it parses, has a well-formed
 * id and that id appears in REQUIRED_TIERS. ensureLoaded sorts the packs and builds three
 * read-only indexes: entries by the default texture they replace, by their own texture, and by
 * pack plus target. Every public query reaches ensureLoaded first, directly or through another
 * query. Unreadable files or entries are skipped silently, so a broken pack shrinks the catalog
 * instead of throwing.
 */
package minelio.hundred_years_war.main.entity.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 副本皮肤包目录。
 *
 * <p>皮肤包配置保存在 assets/hundred_years_war/skin_packs。</p>
 */
public final class EntitySkinPackCatalog {
    // 这个 .txt 不是皮肤包资源，只是皮肤包文件名清单。
    public static final String PACK_MANIFEST = "assets/hundred_years_war/skin_packs/skin_pack_manifest.txt";

    // 每个皮肤包所需的权限等级；未列出的皮肤包不会被加载。
    private static final Map<String, Integer> REQUIRED_TIERS = Map.of(
            "bandits_default", 0,
            "desert_raider_default", 0,
            "mercenary_default", 0,
            "mercenary_kingdom_guard", 2,
            "siege_default", 0,
            "siege_hardcore_medieval", 1,
            "tacz_default", 0,
            "wood_elf_default", 0
    );

    /**
     * Null until the first load finishes; a non-null value is what tells ensureLoaded that loading
     * is done.
     */
    private static volatile List<SkinPack> packs;
    private static Map<String, SkinPack> packsById;
    /**
     * Keyed by the replaced default texture; each list gathers entries from every kept pack, in
     * sorted pack order.
     */
    private static Map<String, List<SkinPackEntry>> entriesByTexturePath;
    /**
     * Keyed by an entry's own texture; when two entries share one, the entry from the earlier
     * sorted pack is kept.
     */
    private static Map<String, SkinPackEntry> entriesByResourcePath;
    /**
     * Within one pack, only the first entry for a given target texture is kept.
     */
    private static Map<PackTargetKey, SkinPackEntry> entriesByPackTarget;

    private EntitySkinPackCatalog() {
    }

    public static List<SkinPack> getPacks() {
        ensureLoaded();
        return packs;
    }

    @Nullable
    public static SkinPack getPack(String packId) {
        ensureLoaded();
        return packsById.get(packId);
    }

    /**
     * 返回某个默认贴图路径下的副本皮肤条目。
     */
    public static List<SkinPackEntry> getEntriesForDefaultTexture(String defaultTextureRelativePath) {
        ensureLoaded();
        String normalized = EntitySkinCatalog.normalizeRelativePath(defaultTextureRelativePath);
        // A path that normalizes to null or empty matches nothing, so the empty list is returned
        // without a map lookup.
        if (normalized == null || normalized.isEmpty()) {
            return List.of();
        }
        return entriesByTexturePath.getOrDefault(normalized, List.of());
    }

    /**
     * True only for a pack's replacement texture, not for the default texture it targets.
     */
    public static boolean isPackTexture(String textureRelativePath) {
        return getEntry(textureRelativePath) != null;
    }

    @Nullable
    public static SkinPackEntry getEntry(String relativePath) {
        ensureLoaded();
        String normalized = EntitySkinCatalog.normalizeRelativePath(relativePath);
        // Only null is rejected here; an empty path still finds nothing, because readEntry never
        // stores an empty texture path.
        if (normalized == null) {
            return null;
        }
        return entriesByResourcePath.get(normalized);
    }

    @Nullable
    public static SkinPackEntry getEntryForPackTarget(String packId, String targetTextureRelativePath) {
        ensureLoaded();
        String normalized = EntitySkinCatalog.normalizeRelativePath(targetTextureRelativePath);
        if (packId == null || normalized == null || normalized.isEmpty()) {
            return null;
        }
        return entriesByPackTarget.get(new PackTargetKey(packId, normalized));
    }

    /**
     * Returns the first entry flagged defaultEntry across all packs, so the pack that sorts first
     * wins.
     */
    @Nullable
    public static SkinPackEntry getDefaultEntryForTarget(String targetTextureRelativePath) {
        for (SkinPackEntry entry : getEntriesForDefaultTexture(targetTextureRelativePath)) {
            if (entry.defaultEntry()) {
                return entry;
            }
        }
        return null;
    }

    public static String getTranslationKeyForPath(String relativePath) {
        String normalized = EntitySkinCatalog.normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            // An empty key is returned rather than null, so callers always get a string.
            return "";
        }
        SkinPackEntry entry = getEntry(normalized);
        // An entry whose translationKey is empty, which is the JSON default, falls through to the
        // generated key.
        if (entry != null && !entry.translationKey().isEmpty()) {
            return entry.translationKey();
        }
        // For example, a normalized path a/b.png becomes skin_pack.hundred_years_war.path.a.b; a
        // path without .png keeps its whole text.
        String withoutExtension = normalized.endsWith(".png") ? normalized.substring(0, normalized.length() - 4) : normalized;
        return "skin_pack.hundred_years_war.path." + withoutExtension.replace('/', '.');
    }

    /**
     * True when some loaded pack marks an entry as defaultEntry for the entity's default texture.
     */
    public static boolean supportsEntity(BaseCombatEntity entity) {
        return getDefaultEntryForEntity(entity) != null;
    }

    @Nullable
    public static SkinPackEntry getDefaultEntryForEntity(BaseCombatEntity entity) {
        String defaultPath = EntitySkinCatalog.getDefaultTextureRelativePath(entity);
        if (defaultPath == null || defaultPath.isEmpty()) {
            return null;
        }
        for (SkinPackEntry entry : getEntriesForDefaultTexture(defaultPath)) {
            if (entry.defaultEntry()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Lists entries whose pack and entry are both default-enabled. A pack is off unless its JSON
     * opts in, while an entry is on unless its JSON opts out.
     */
    public static List<SkinPackEntry> getDefaultEnabledPool(BaseCombatEntity entity) {
        String defaultPath = EntitySkinCatalog.getDefaultTextureRelativePath(entity);
        if (defaultPath == null || defaultPath.isEmpty()) {
            return List.of();
        }

        List<SkinPackEntry> result = new ArrayList<>();
        for (SkinPackEntry entry : getEntriesForDefaultTexture(defaultPath)) {
            // The id lookup returns the pack these entries were indexed from, because only the
            // first pack with each id is indexed.
            SkinPack pack = getPack(entry.packId());
            if (pack != null && pack.defaultEnabled() && entry.defaultEnabled()) {
                result.add(entry);
            }
        }
        // The pool is returned as an immutable copy.
        return List.copyOf(result);
    }

    private static void ensureLoaded() {
        if (packs != null) {
            return;
        }

        // Manifest order only matters as a tie-breaker; the sort below fixes the final order.
        List<SkinPack> loadedPacks = new ArrayList<>();
        for (String packPath : readManifest()) {
            SkinPack pack = readPack(packPath);
            if (pack != null) {
                loadedPacks.add(pack);
            }
        }
        // Packs sort by ascending order, which defaults to 1000, then by id. For example, orders
        // 5, 1000 and 1000 with ids b and a give the 5 pack, then a, then b.
        loadedPacks.sort(Comparator.comparingInt(SkinPack::order).thenComparing(SkinPack::id));

        Map<String, SkinPack> byId = new LinkedHashMap<>();
        Map<String, List<SkinPackEntry>> byTexture = new HashMap<>();
        Map<String, SkinPackEntry> byResource = new HashMap<>();
        Map<PackTargetKey, SkinPackEntry> byPackTarget = new HashMap<>();
        for (SkinPack pack : loadedPacks) {
            // When two packs share an id, only the first after sorting is kept; the later pack is
            // skipped along with all its entries.
            if (byId.putIfAbsent(pack.id(), pack) != null) {
                continue;
            }
            for (SkinPackEntry entry : pack.entries()) {
                byTexture.computeIfAbsent(entry.targetTexturePath(), ignored -> new ArrayList<>()).add(entry);
                byResource.putIfAbsent(entry.texturePath(), entry);
                byPackTarget.putIfAbsent(new PackTargetKey(pack.id(), entry.targetTexturePath()), entry);
            }
        }

        // Each list is copied so that the published index hands out only immutable lists.
        Map<String, List<SkinPackEntry>> immutableByTexture = new HashMap<>();
        for (Map.Entry<String, List<SkinPackEntry>> entry : byTexture.entrySet()) {
            immutableByTexture.put(entry.getKey(), List.copyOf(entry.getValue()));
        }

        // The packs field is assigned last, so a non-null value means the other maps are visible.
        packsById = Map.copyOf(byId);
        // Every index is finished before packs is set, so no reader sees packs while the maps are
        // still unset.
        entriesByTexturePath = Map.copyOf(immutableByTexture);
        entriesByResourcePath = Map.copyOf(byResource);
        entriesByPackTarget = Map.copyOf(byPackTarget);
        packs = List.copyOf(loadedPacks);
    }

    /**
     * Reads one relative pack path per line, keeping only lines that normalize to a non-empty
     * path.
     */
    private static List<String> readManifest() {
        List<String> result = new ArrayList<>();
        try (InputStream inputStream = EntitySkinPackCatalog.class.getClassLoader().getResourceAsStream(PACK_MANIFEST)) {
            if (inputStream == null) {
                // Without a manifest the catalog loads no packs at all.
                return List.of();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String normalized = EntitySkinCatalog.normalizeRelativePath(line);
                    if (normalized != null && !normalized.isEmpty()) {
                        result.add(normalized);
                    }
                }
            }
        } catch (IOException ignored) {
            // A read error drops even the lines already read, which leaves the catalog empty.
            return List.of();
        }
        return result;
    }

    @Nullable
    private static SkinPack readPack(String manifestPath) {
        // Manifest entries are relative to the skin_packs folder that also holds the manifest.
        String resourcePath = "assets/hundred_years_war/skin_packs/" + manifestPath;
        try (InputStream inputStream = EntitySkinPackCatalog.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                return null;
            }
            JsonElement element = JsonParser.parseReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject root = element.getAsJsonObject();
            String id = getString(root, "id", "");
            // The id must be non-blank and use only lowercase letters, digits, underscore, hyphen
            // and dot.
            if (!isValidId(id)) {
                return null;
            }
            // The required tier comes from this code table, not from the JSON, and a valid id that
            // is missing from the table drops the pack.
            Integer requiredTier = REQUIRED_TIERS.get(id);
            if (requiredTier == null) {
                return null;
            }

            String nameKey = getString(root, "nameKey", "skin_pack.hundred_years_war." + id);
            boolean defaultEnabled = getBoolean(root, "defaultEnabled", false);
            int order = getInt(root, "order", 1000);
            // A missing options value, or one that is not an object, falls back to an empty
            // object, so every option takes its default.
            JsonObject optionsObject = root.has("options") && root.get("options").isJsonObject()
                    ? root.getAsJsonObject("options")
                    : new JsonObject();
            SkinPackOptions options = new SkinPackOptions(getBoolean(optionsObject, "hideArmorByDefault", false));

            JsonArray entriesArray = root.has("entries") && root.get("entries").isJsonArray()
                    ? root.getAsJsonArray("entries")
                    : new JsonArray();
            List<SkinPackEntry> entries = new ArrayList<>();
            for (JsonElement entryElement : entriesArray) {
                // Entry elements that are not objects are skipped; the other entries in the pack
                // still load.
                if (!entryElement.isJsonObject()) {
                    continue;
                }
                SkinPackEntry entry = readEntry(id, entryElement.getAsJsonObject());
                if (entry != null) {
                    entries.add(entry);
                }
            }
            return new SkinPack(id, nameKey, requiredTier, defaultEnabled, order, options, List.copyOf(entries));
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static SkinPackEntry readEntry(String packId, JsonObject object) {
        // Target is the default texture being replaced and texture is the pack's replacement; both
        // must normalize to non-empty paths.
        String target = EntitySkinCatalog.normalizeRelativePath(getString(object, "target", ""));
        String texture = EntitySkinCatalog.normalizeRelativePath(getString(object, "texture", ""));
        if (target == null || target.isEmpty() || texture == null || texture.isEmpty()) {
            return null;
        }
        String entityType = getString(object, "entityType", "");
        // entityType is optional, but a non-empty value must parse and name a registered entity
        // type, or the entry is dropped.
        if (!entityType.isEmpty() && !isValidEntityTypeId(entityType)) {
            return null;
        }
        String translationKey = getString(object, "translationKey", "");
        boolean defaultEntry = getBoolean(object, "defaultEntry", false);
        // Unlike the pack flag, which defaults to false, an entry is default-enabled unless its
        // JSON says otherwise.
        boolean defaultEnabled = getBoolean(object, "defaultEnabled", true);
        return new SkinPackEntry(packId, entityType, target, texture, translationKey, defaultEntry, defaultEnabled);
    }

    private static boolean isValidEntityTypeId(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * For example, siege_default passes, while Siege fails on the uppercase S and an id with a
     * space fails on the space.
     */
    private static boolean isValidId(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < 'a' || c > 'z')
                    && (c < '0' || c > '9')
                    && c != '_'
                    && c != '-'
                    && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Any primitive is read as text, so the number 5 yields "5"; objects, arrays and JSON null
     * give the fallback.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A primitive that is not an integer, such as the string "abc" or a boolean, makes getAsInt
     * throw, and the fallback is returned.
     */
    private static int getInt(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only a real JSON boolean counts, so the string "true" gives the fallback.
     */
    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean()
                : fallback;
    }

    /**
     * One loaded pack, with its entries already filtered by readEntry and frozen as an immutable
     * list.
     */
    public record SkinPack(
            String id,
            String nameKey,
            int requiredTier,
            boolean defaultEnabled,
            int order,
            SkinPackOptions options,
            List<SkinPackEntry> entries
    ) {
    }

    public record SkinPackOptions(boolean hideArmorByDefault) {
    }

    /**
     * packId names the owning pack; entityType may be empty, which means no type was given.
     */
    public record SkinPackEntry(
            String packId,
            String entityType,
            String targetTexturePath,
            String texturePath,
            String translationKey,
            boolean defaultEntry,
            boolean defaultEnabled
    ) {
    }

    /**
     * A record key, so lookups match on pack id and target path by value.
     */
    private record PackTargetKey(String packId, String targetTexturePath) {
    }
}
