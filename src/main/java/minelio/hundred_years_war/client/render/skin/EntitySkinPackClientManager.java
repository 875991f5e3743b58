/*
 * Decides which skin-pack entries the client may use and picks one for each entity. A pack is
 * active when it is unlocked by supporter tier and enabled in config. A required default pack (no
 * tier needed and enabled by default) is also active while no pack is user-enabled and unlocked.
 * selectPooledEntry builds the active pools for each entity type and target texture, and caches
 * them until the config revision or supporter tier changes. It then picks a pool and an entry with
 * seeds from the entity's skin index and UUID, so repeated calls give the same entry. The listing
 * and search methods show unlocked entries as a directory tree filtered by image size, and the
 * translate methods name them through I18n or the file name.
 */
package minelio.hundred_years_war.client.render.skin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;

public final class EntitySkinPackClientManager {
    /**
     * Each value is an immutable list made by buildActivePools. refreshPoolCacheState empties the
     * whole map whenever any of the cached state fields below stops matching the current state.
     */
    private static final Map<PoolCacheKey, List<ActiveSkinPool>> ACTIVE_POOL_CACHE = new HashMap<>();
    /**
     * The sentinel values differ from any real revision or tier, so the first refresh records the
     * current state.
     */
    private static long cachedConfigRevision = Long.MIN_VALUE;
    private static int cachedSupporterTier = Integer.MIN_VALUE;
    private static boolean cachedBypassPermissionCheck;

    private EntitySkinPackClientManager() {
    }

    /** Returns whether the pack can be used at the current supporter tier; does not apply {@link EntitySkinPackCatalog.SkinPack#defaultEnabled()}. */
    public static boolean isPackUnlocked(EntitySkinPackCatalog.SkinPack pack) {
        return EntitySkinPermissionClientManager.hasSupporterTier(pack.requiredTier());
    }

    /** Returns whether a pack participates in randomization: the player has enabled and unlocked it, or a runtime-required default pack is active. */
    public static boolean isPackActive(EntitySkinPackCatalog.SkinPack pack) {
        return isPackUserEnabledAndUnlocked(pack) || isRuntimeDefaultPackActive(pack);
    }

    /** An entry is active when its pack is active and it is either a default entry of an active runtime default pack or enabled in the config. */
    public static boolean isEntryActive(EntitySkinPackCatalog.SkinPackEntry entry) {
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        if (pack == null || !isPackActive(pack)) {
            return false;
        }
        return (isRuntimeDefaultPackActive(pack) && entry.defaultEntry()) || EntitySkinPackClientConfig.isEntryEnabled(entry);
    }

    /**
     * An entry counts as unlocked exactly when its pack is known and unlocked; the entry itself
     * has no separate tier.
     */
    private static boolean isEntryUnlocked(EntitySkinPackCatalog.SkinPackEntry entry) {
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        return pack != null && isPackUnlocked(pack);
    }

    private static boolean isPackUserEnabledAndUnlocked(EntitySkinPackCatalog.SkinPack pack) {
        return isPackUnlocked(pack) && EntitySkinPackClientConfig.isPackEnabled(pack);
    }

    /** A required runtime default pack is active by default, but it releases immediately once the player manually enables any unlocked pack. */
    public static boolean isRuntimeDefaultPackActive(EntitySkinPackCatalog.SkinPack pack) {
        return isRequiredDefaultPack(pack) && !hasAnyUserEnabledUnlockedPack();
    }

    /** Used to decide whether a runtime default pack should yield to the player's config. */
    private static boolean hasAnyUserEnabledUnlockedPack() {
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            if (isPackUserEnabledAndUnlocked(pack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists one level of the browser tree under relativePath. It uses every entry of an unlocked
     * pack that is valid for the entity and whose image size equals the entity's reference size,
     * whether or not that entry is enabled.
     */
    public static List<EntitySkinCatalog.SkinEntry> listActiveSkinEntries(BaseCombatEntity entity, String relativePath) {
        EntitySkinCatalog.ImageSize referenceSize = EntitySkinCatalog.getReferenceImageSize(entity);
        if (referenceSize == null) {
            return List.of();
        }
        String normalizedPath = EntitySkinCatalog.normalizeRelativePath(relativePath);
        if (normalizedPath == null) {
            return List.of();
        }
        // An empty path is the root, and the empty prefix matches every texture path.
        String prefix = normalizedPath.isEmpty() ? "" : normalizedPath + "/";
        List<EntitySkinCatalog.SkinEntry> entries = new ArrayList<>();
        // Makes sure a folder yields one directory entry even when it holds many textures.
        List<String> addedDirectories = new ArrayList<>();
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            if (!isPackUnlocked(pack)) {
                continue;
            }
            for (EntitySkinPackCatalog.SkinPackEntry packEntry : pack.entries()) {
                if (!isEntryUnlocked(packEntry) || !EntitySkinCatalog.isValidSkinPackEntry(entity, packEntry)) {
                    continue;
                }
                String texturePath = packEntry.texturePath();
                if (!texturePath.startsWith(prefix)) {
                    continue;
                }
                String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, texturePath);
                EntitySkinCatalog.ImageSize imageSize = EntitySkinCatalog.getImageSize(skinId);
                // A null image size is skipped here too, since equals on null is false.
                if (!referenceSize.equals(imageSize)) {
                    continue;
                }
                String remainder = texturePath.substring(prefix.length());
                int separator = remainder.indexOf('/');
                // Example: with prefix "knights/", "knights/red/a.png" leaves "red/a.png" and
                // becomes directory "knights/red", while "knights/b.png" becomes a file entry
                // named "b.png".
                if (separator >= 0) {
                    String childPath = normalizedPath.isEmpty()
                        ? remainder.substring(0, separator)
                        : normalizedPath + "/" + remainder.substring(0, separator);
                    if (!addedDirectories.contains(childPath)) {
                        entries.add(new EntitySkinCatalog.SkinEntry(
                            EntitySkinCatalog.SkinSource.BUILTIN,
                            childPath,
                            translateBrowserPath(childPath),
                            true,
                            false,
                            0,
                            0
                        ));
                        addedDirectories.add(childPath);
                    }
                    continue;
                }
                entries.add(new EntitySkinCatalog.SkinEntry(
                    EntitySkinCatalog.SkinSource.BUILTIN,
                    texturePath,
                    fileName(texturePath),
                    false,
                    EntitySkinCatalog.resolveSlimModelHint(entity, skinId, EntitySkinCatalog.defaultUsesSlimModel(entity)),
                    imageSize.width(),
                    imageSize.height()
                ));
            }
        }
        // Directories come first, because reversing the boolean order puts true before false. Ties
        // are broken by name and then by path, both case-insensitive.
        entries.sort(Comparator.comparing(EntitySkinCatalog.SkinEntry::directory).reversed()
            .thenComparing(EntitySkinCatalog.SkinEntry::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(EntitySkinCatalog.SkinEntry::relativePath, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    public static List<EntitySkinCatalog.SkinEntry> searchActiveSkinEntries(BaseCombatEntity entity, String query) {
        String normalizedQuery = query == null ? "" : query.trim().toLowerCase();
        if (normalizedQuery.isEmpty()) {
            return List.of();
        }
        List<EntitySkinCatalog.SkinEntry> result = new ArrayList<>();
        // Starts at the root and recurses into every directory, so matches from all depths are
        // gathered in browser order.
        collectSearch(entity, "", normalizedQuery, result);
        return result;
    }

    public static ResourceLocation resolvePooledTexture(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        // With no pooled entry, falls back to the required default entry for the path, or else to
        // the built-in texture at that path.
        EntitySkinPackCatalog.SkinPackEntry selectedEntry = selectPooledEntry(entity, fallbackDefaultTextureRelativePath);
        return selectedEntry == null
            ? resolveRequiredDefaultTexture(entity, fallbackDefaultTextureRelativePath)
            : resolveEntryTexture(entity, selectedEntry);
    }

    public static ResourceLocation resolvePooledPreviewTexture(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry selectedEntry = selectPooledEntry(entity, fallbackDefaultTextureRelativePath);
        if (selectedEntry == null) {
            return resolveRequiredDefaultTexture(entity, fallbackDefaultTextureRelativePath);
        }
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, selectedEntry.texturePath());
        // Unlike resolveEntryTexture, this lookup gets only the skin id and not the entity.
        ResourceLocation texture = EntitySkinTextureManager.resolveTexture(skinId);
        return texture != null ? texture : EntitySkinCatalog.toBuiltInResourceLocation(selectedEntry.texturePath());
    }

    public static EntitySkinPackCatalog.SkinPackEntry selectPooledEntry(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        refreshPoolCacheState();
        String targetTexturePath = EntitySkinCatalog.normalizeRelativePath(fallbackDefaultTextureRelativePath);
        if (targetTexturePath == null) {
            // An unusable path becomes "", so it is cached under one shared key and matches only
            // entries whose normalized target is also "".
            targetTexturePath = "";
        }
        PoolCacheKey cacheKey = new PoolCacheKey(entity.getType(), targetTexturePath);
        // The lambda needs an effectively final copy of the reassigned variable.
        String finalTargetTexturePath = targetTexturePath;
        // The pools are built once per entity type and target path; the entity given on that first
        // build decides which entries pass isValidSkinPackEntry for the cache key.
        List<ActiveSkinPool> activePools = ACTIVE_POOL_CACHE.computeIfAbsent(cacheKey, ignored ->
            buildActivePools(entity, finalTargetTexturePath));
        if (activePools.isEmpty()) {
            return null;
        }
        // floorMod keeps the index non-negative when a hash is negative; for example, seed -7 with
        // 3 pools gives index 2.
        int packIndex = Math.floorMod(stablePoolSeed(entity), activePools.size());
        ActiveSkinPool pool = activePools.get(packIndex);
        // Mixing in the pack id lets entities that land in different pools pick entries on
        // independent seeds; entries is never empty, because empty pools are dropped when built.
        int entryIndex = Math.floorMod(stableEntrySeed(entity, pool.pack()), pool.entries().size());
        return pool.entries().get(entryIndex);
    }

    private static List<ActiveSkinPool> buildActivePools(BaseCombatEntity entity, String targetTexturePath) {
        // Computed once for the whole build and not per pack; it gives the same result as
        // isRuntimeDefaultPackActive.
        boolean anyUserEnabledUnlockedPack = hasAnyUserEnabledUnlockedPack();
        List<ActiveSkinPool> result = new ArrayList<>();
        for (EntitySkinPackCatalog.SkinPack pack : EntitySkinPackCatalog.getPacks()) {
            boolean runtimeDefault = isRequiredDefaultPack(pack) && !anyUserEnabledUnlockedPack;
            boolean packActive = isPackUserEnabledAndUnlocked(pack) || runtimeDefault;
            if (!packActive) {
                continue;
            }
            List<EntitySkinPackCatalog.SkinPackEntry> entries = new ArrayList<>();
            for (EntitySkinPackCatalog.SkinPackEntry entry : pack.entries()) {
                // Same rule as isEntryActive, inlined with the precomputed runtime-default flag.
                boolean entryActive = (runtimeDefault && entry.defaultEntry())
                    || EntitySkinPackClientConfig.isEntryEnabled(entry);
                if (entryActive
                    && EntitySkinCatalog.isValidSkinPackEntry(entity, entry)
                    && targetTexturePath.equals(EntitySkinCatalog.normalizeRelativePath(entry.targetTexturePath()))) {
                    entries.add(entry);
                }
            }
            if (!entries.isEmpty()) {
                result.add(new ActiveSkinPool(pack, List.copyOf(entries)));
            }
        }
        return List.copyOf(result);
    }

    private static void refreshPoolCacheState() {
        long configRevision = EntitySkinPackClientConfig.getRevision();
        int supporterTier = EntitySkinPermissionClientManager.getSupporterTier();
        // The value compared and stored here is always false.
        boolean bypassPermissionCheck = false;
        // The cache stays valid only while the config revision and supporter tier are unchanged;
        // any change drops every cached pool, so the next selection rebuilds them.
        if (cachedConfigRevision == configRevision
            && cachedSupporterTier == supporterTier
            && cachedBypassPermissionCheck == bypassPermissionCheck) {
            return;
        }
        ACTIVE_POOL_CACHE.clear();
        cachedConfigRevision = configRevision;
        cachedSupporterTier = supporterTier;
        cachedBypassPermissionCheck = bypassPermissionCheck;
    }

    public static ResourceLocation resolveEntryTexture(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPackEntry entry) {
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath());
        ResourceLocation texture = EntitySkinTextureManager.resolveTexture(skinId, entity);
        // If the texture manager resolves nothing, the entry's built-in resource location is used.
        return texture != null ? texture : EntitySkinCatalog.toBuiltInResourceLocation(entry.texturePath());
    }

    /**
     * Resolves the entry of the same pack whose target texture is {@code targetTextureRelativePath}.
     *
     * <p>Returns the given entry when no target is given or it already matches the target, and null when the
     * pack has no valid entry for the target.</p>
     */
    public static EntitySkinPackCatalog.SkinPackEntry resolveEntryForTarget(
        BaseCombatEntity entity,
        EntitySkinPackCatalog.SkinPackEntry entry,
        String targetTextureRelativePath
    ) {
        if (entry == null) {
            return null;
        }
        String target = EntitySkinCatalog.normalizeRelativePath(targetTextureRelativePath);
        if (target == null || target.isEmpty()) {
            return entry;
        }
        String entryTarget = EntitySkinCatalog.normalizeRelativePath(entry.targetTexturePath());
        if (target.equals(entryTarget)) {
            return entry;
        }
        // Looks up the entry of the same pack that skins the other target. It is dropped if it is
        // missing or not valid for this entity.
        EntitySkinPackCatalog.SkinPackEntry formEntry =
            EntitySkinPackCatalog.getEntryForPackTarget(entry.packId(), target);
        return formEntry != null && EntitySkinCatalog.isValidSkinPackEntry(entity, formEntry) ? formEntry : null;
    }

    public static boolean resolveEntrySlimModel(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPackEntry entry, boolean fallbackSlimModel) {
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, entry.texturePath());
        return EntitySkinCatalog.resolveSlimModelHint(entity, skinId, fallbackSlimModel);
    }

    public static boolean resolveEntryHideArmor(EntitySkinPackCatalog.SkinPackEntry entry) {
        EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
        return pack != null && EntitySkinPackClientConfig.hideArmorByDefault(pack);
    }

    public static ResourceLocation resolveRequiredDefaultTexture(BaseCombatEntity entity, String fallbackDefaultTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = getRequiredDefaultEntry(fallbackDefaultTextureRelativePath);
        return defaultEntry == null ? EntitySkinCatalog.toBuiltInResourceLocation(fallbackDefaultTextureRelativePath) : resolveEntryTexture(entity, defaultEntry);
    }

    public static boolean resolveRequiredDefaultSlimModel(
        BaseCombatEntity entity,
        String fallbackDefaultTextureRelativePath,
        boolean fallbackSlimModel
    ) {
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = getRequiredDefaultEntry(fallbackDefaultTextureRelativePath);
        if (defaultEntry != null) {
            return resolveEntrySlimModel(entity, defaultEntry, fallbackSlimModel);
        }
        // With no default entry, the slim hint comes from the fallback texture's own skin id.
        String skinId = EntitySkinCatalog.serializeSkinId(EntitySkinCatalog.SkinSource.BUILTIN, fallbackDefaultTextureRelativePath);
        return EntitySkinCatalog.resolveSlimModelHint(entity, skinId, fallbackSlimModel);
    }

    public static boolean resolveRequiredDefaultHideArmor(String fallbackDefaultTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry defaultEntry = getRequiredDefaultEntry(fallbackDefaultTextureRelativePath);
        return defaultEntry != null && resolveEntryHideArmor(defaultEntry);
    }

    private static boolean isRequiredDefaultPack(EntitySkinPackCatalog.SkinPack pack) {
        // A tier of zero or less needs no supporter tier, so this pack counts as unlocked for
        // everyone.
        return pack.requiredTier() <= 0 && pack.defaultEnabled();
    }

    private static EntitySkinPackCatalog.SkinPackEntry getRequiredDefaultEntry(String targetTextureRelativePath) {
        String target = EntitySkinCatalog.normalizeRelativePath(targetTextureRelativePath);
        if (target == null || target.isEmpty()) {
            return null;
        }
        // The first matching entry in the catalog's order wins.
        for (EntitySkinPackCatalog.SkinPackEntry entry : EntitySkinPackCatalog.getEntriesForDefaultTexture(target)) {
            EntitySkinPackCatalog.SkinPack pack = EntitySkinPackCatalog.getPack(entry.packId());
            if (pack != null && isRequiredDefaultPack(pack) && entry.defaultEntry()) {
                return entry;
            }
        }
        return null;
    }

    public static String translateEntry(EntitySkinPackCatalog.SkinPackEntry entry) {
        // Priority is the entry's own translation key, then the key derived from its texture path,
        // then the bare file name.
        if (!entry.translationKey().isEmpty() && I18n.exists(entry.translationKey())) {
            return I18n.get(entry.translationKey());
        }
        String fallbackKey = EntitySkinPackCatalog.getTranslationKeyForPath(entry.texturePath());
        if (I18n.exists(fallbackKey)) {
            return I18n.get(fallbackKey);
        }
        return fileName(entry.texturePath());
    }

    public static String translatePath(String relativePath) {
        String key = EntitySkinPackCatalog.getTranslationKeyForPath(relativePath);
        return I18n.exists(key) ? I18n.get(key) : fileName(relativePath);
    }

    public static String translateBrowserPath(String relativePath) {
        String normalized = EntitySkinCatalog.normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return "";
        }
        // Only the top two levels get translated names; for example, "a/b" is translated, while
        // "a/b/c" shows as "c".
        return pathDepth(normalized) <= 2 ? translatePath(normalized) : fileName(normalized);
    }

    private static void collectSearch(BaseCombatEntity entity, String path, String query, List<EntitySkinCatalog.SkinEntry> result) {
        for (EntitySkinCatalog.SkinEntry entry : listActiveSkinEntries(entity, path)) {
            if (entry.directory()) {
                collectSearch(entity, entry.relativePath(), query, result);
                continue;
            }
            if (matches(query, entry.relativePath()) || matches(query, entry.name())) {
                result.add(entry);
            }
        }
    }

    private static boolean matches(String query, String candidate) {
        String normalized = candidate.toLowerCase();
        // Every whitespace-separated word must appear somewhere in the lowercased candidate, in
        // any order; for example, "red knight" matches "knights/red_a.png".
        for (String part : query.split("\\s+")) {
            if (!part.isEmpty() && !normalized.contains(part)) {
                return false;
            }
        }
        return true;
    }

    private static String fileName(String path) {
        // A path with no slash is returned whole.
        int separator = path.lastIndexOf('/');
        return separator < 0 ? path : path.substring(separator + 1);
    }

    private static int pathDepth(String path) {
        // Counts path segments, so "a" is 1 and "a/b" is 2.
        int depth = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }

    private static int stablePoolSeed(BaseCombatEntity entity) {
        // The skin index is part of the seed, so changing it can move the entity to another pool
        // and entry, while the UUID keeps the result fixed per entity.
        int result = entity.getCurrentSkinIndex();
        result = 31 * result + entity.getUUID().hashCode();
        return result;
    }

    private static int stableEntrySeed(BaseCombatEntity entity, EntitySkinPackCatalog.SkinPack pack) {
        return 31 * stablePoolSeed(entity) + pack.id().hashCode();
    }

    /**
     * Cache key compared by entity type and normalized target path.
     */
    private record PoolCacheKey(Object entityType, String targetTexturePath) {
    }

    private record ActiveSkinPool(EntitySkinPackCatalog.SkinPack pack, List<EntitySkinPackCatalog.SkinPackEntry> entries) {
    }

}
