/*
 * Works out which texture, slim-model flag and armor-hiding flag a combat entity renders with, and
 * caches the answer per entity. Every lookup first drops the whole cache if the client level
 * changed. It then snapshots the entity's skin fields, its preview override and the config and
 * permission revisions into an EntitySkinState, and reuses the cached result when that snapshot
 * still matches. On a miss, resolveUncached tries, in order, a preview skin, the entity's custom
 * skin, its assigned pack skin and finally a pooled or required default skin. All cache access
 * synchronizes on the map.
 */
package minelio.hundred_years_war.client.render.skin;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.config.EntitySkinPackClientConfig;
import minelio.hundred_years_war.client.skin.EntitySkinPermissionClientManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;
import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;

public final class EntitySkinResolver {
    /**
     * A WeakHashMap lets an entry go once its entity is no longer strongly reachable; the map
     * itself is not thread-safe, hence the synchronized blocks around every access.
     */
    private static final Map<BaseCombatEntity, CachedResolvedSkin> RESOLVED_SKINS = new WeakHashMap<>();
    /**
     * The level the cached entries belong to, compared by reference; it starts null.
     */
    private static ClientLevel currentLevel;

    private EntitySkinResolver() {
    }

    /**
     * 解析实体最终应使用的渲染贴图，并按模型默认纤细状态决定回退变体。
     */
    public static ResourceLocation resolveTexture(BaseCombatEntity entity, String defaultTextureRelativePath) {
        // The slim-model supplier is lazy, so the catalog is only consulted on a cache miss (see
        // resolveSkin).
        return resolveSkin(entity, defaultTextureRelativePath, () -> EntitySkinCatalog.defaultUsesSlimModel(entity)).texture();
    }

    /**
     * 解析实体贴图，默认贴图路径由提供者给出。
     */
    public static ResourceLocation resolveTexture(BaseCombatEntity entity, Supplier<String> defaultTextureRelativePathSupplier) {
        // The supplier is invoked on every call, even when the result comes from cache, because
        // the path it returns is part of the cache key.
        return resolveTexture(entity, defaultTextureRelativePathSupplier.get());
    }

    /**
     * 从当前实体的默认贴图目录中解析贴图。
     */
    public static ResourceLocation resolveCatalogTexture(BaseCombatEntity entity) {
        return resolveCatalogSkin(entity, () -> EntitySkinCatalog.defaultUsesSlimModel(entity)).texture();
    }

    /**
     * 使用实体目录中的默认贴图路径解析最终皮肤状态。
     */
    public static ResolvedSkin resolveCatalogSkin(BaseCombatEntity entity, BooleanSupplier defaultSlimModelSupplier) {
        // Uses the catalog's default path for the entity, so results cached here share keys with
        // resolveTexture calls that pass the same path.
        return resolveSkin(entity, EntitySkinCatalog.getDefaultTextureRelativePath(entity), defaultSlimModelSupplier);
    }

    /**
     * 使用显式的回退模型标记字面量来解析实体纤细模型状态。
     */
    public static boolean resolveSlimModel(BaseCombatEntity entity, boolean defaultSlimModel) {
        // Wraps the literal so both overloads share the cache-first path below.
        return resolveSlimModel(entity, () -> defaultSlimModel);
    }

    /**
     * 解析实体的纤细模型状态，并按调用方默认纤细值决定回退行为。
     */
    public static boolean resolveSlimModel(BaseCombatEntity entity, BooleanSupplier defaultSlimModelSupplier) {
        // The cached entry is accepted whatever default path it was built with; only the entity
        // state has to match.
        CachedResolvedSkin cached = getCurrentCachedSkin(entity);
        if (cached != null) {
            return cached.resolvedSkin().slimModel();
        }
        // A miss resolves with the catalog default path and stores that result for later lookups.
        return resolveCatalogSkin(entity, defaultSlimModelSupplier).slimModel();
    }

    /**
     * 解析实体当前是否应隐藏护甲层。
     *
     * @param entity 要查询的实体
     * @return 如果当前应隐藏护甲则返回 {@code true}
     */
    public static boolean shouldHideArmor(BaseCombatEntity entity) {
        CachedResolvedSkin cached = getCurrentCachedSkin(entity);
        if (cached != null) {
            return cached.resolvedSkin().hideArmor();
        }
        // On a miss, hide-armor is resolved through the catalog path with the catalog's slim
        // default, which fills the cache as a side effect.
        return resolveCatalogSkin(entity, () -> EntitySkinCatalog.defaultUsesSlimModel(entity)).hideArmor();
    }

    /**
     * 清除所有缓存的实体皮肤解析结果。
     */
    public static void invalidateAll() {
        synchronized (RESOLVED_SKINS) {
            RESOLVED_SKINS.clear();
        }
    }

    /**
     * 根据实体状态解析最终皮肤，已有结果时走缓存。
     */
    private static ResolvedSkin resolveSkin(BaseCombatEntity entity, String defaultTextureRelativePath, BooleanSupplier defaultSlimModelSupplier) {
        // Runs before the lookup so entries from a previous level are never returned.
        ensureCurrentLevel();
        // A null path becomes "", so the equals check below cannot throw and null and "" share one
        // cache entry.
        String defaultPath = defaultTextureRelativePath == null ? "" : defaultTextureRelativePath;
        // The snapshot is built outside the lock; only the map access needs it.
        EntitySkinState state = createState(entity);

        synchronized (RESOLVED_SKINS) {
            CachedResolvedSkin cached = RESOLVED_SKINS.get(entity);
            // A hit needs both the state snapshot and the default path to match; a call with a
            // different path for the same entity is a miss.
            if (cached != null && cached.state().equals(state) && cached.defaultTextureRelativePath().equals(defaultPath)) {
                return cached.resolvedSkin();
            }
        }

        // Resolution runs outside the lock, so two threads missing together may both resolve, and
        // the later put wins.
        ResolvedSkin resolvedSkin = resolveUncached(entity, defaultPath, defaultSlimModelSupplier.getAsBoolean(), state.previewSkin());
        synchronized (RESOLVED_SKINS) {
            // This replaces any earlier entry for the entity, so alternating default paths for one
            // entity keeps overwriting its single slot.
            RESOLVED_SKINS.put(entity, new CachedResolvedSkin(defaultPath, state, resolvedSkin));
        }
        return resolvedSkin;
    }

    private static ResolvedSkin resolveUncached(BaseCombatEntity entity,
                                                String defaultTextureRelativePath,
                                                boolean fallbackSlimModel,
                                                EntitySkinPreviewManager.PreviewSkinState previewSkin) {
        // Null means no forced value; the slim flag then comes from the fallback, or from the
        // caller's default when no fallback ran.
        Boolean forcedSlimModel = null;
        if (previewSkin != null) {
            forcedSlimModel = previewSkin.slimModel();
        } else if (entity.hasCustomSkin()) {
            forcedSlimModel = entity.isCustomSkinSlim();
        }

        ResourceLocation texture = null;

        if (previewSkin != null) {
            // The default-texture preview goes straight to the pool, skipping the assigned pack
            // skin. Only the texture is kept, because slim and hide-armor come from the preview
            // itself.
            if (previewSkin.useDefaultTexture()) {
                SkinFallback pooled = resolvePooledFallback(entity, defaultTextureRelativePath, fallbackSlimModel);
                texture = pooled.texture();
            } else {
                // This can return null, in which case the custom skin or fallback below still
                // supplies a texture.
                texture = EntitySkinTextureManager.resolveTexture(previewSkin.skinId(), entity);
            }
        }

        // A built-in custom skin is first mapped to the entry matching the target path; a
        // non-built-in id goes straight to the texture manager.
        if (texture == null && entity.hasCustomSkin()) {
            EntitySkinPackCatalog.SkinPackEntry customEntry = resolveSkinPackEntry(entity.getCustomSkinId());
            EntitySkinPackCatalog.SkinPackEntry targetEntry = customEntry == null ? null
                    : EntitySkinPackClientManager.resolveEntryForTarget(entity, customEntry, defaultTextureRelativePath);
            texture = targetEntry == null
                    ? EntitySkinTextureManager.resolveTexture(entity.getCustomSkinId(), entity)
                    : EntitySkinPackClientManager.resolveEntryTexture(entity, targetEntry);
        }

        SkinFallback fallback = null;
        // The fallback runs only when neither preview nor custom skin produced a texture.
        if (texture == null) {
            fallback = resolveAssignedOrPooledFallback(entity, defaultTextureRelativePath, fallbackSlimModel);
            texture = fallback.texture();
        }

        // Example: no preview, no custom skin, and an assigned pack entry whose slim flag resolves
        // to true gives slimModel true, even if the caller's default was false.
        boolean slimModel = forcedSlimModel != null ? forcedSlimModel : (fallback != null ? fallback.slimModel() : fallbackSlimModel);
        boolean hideArmor = resolveHideArmor(entity, previewSkin, fallback);
        return new ResolvedSkin(texture, slimModel, hideArmor);
    }

    private static boolean resolveHideArmor(BaseCombatEntity entity,
                                           EntitySkinPreviewManager.PreviewSkinState previewSkin,
                                           SkinFallback fallback) {
        // Priority is preview flag, then the entity's initialized hide-armor flag, then the custom
        // skin's pack entry, then the fallback.
        if (previewSkin != null) {
            return previewSkin.hideArmor();
        }
        if (entity.isSkinHideArmorInitialized()) {
            return entity.isCustomSkinHideArmor();
        }
        EntitySkinPackCatalog.SkinPackEntry customEntry = resolveSkinPackEntry(entity.getCustomSkinId());
        if (customEntry != null) {
            return EntitySkinPackClientManager.resolveEntryHideArmor(customEntry);
        }
        // False when a preview or custom texture was found, because the fallback then never ran.
        return fallback != null && fallback.hideArmor();
    }

    /**
     * 优先解析实体已分配的皮肤包皮肤，失败时再退回皮肤池中的回退皮肤。
     */
    private static SkinFallback resolveAssignedOrPooledFallback(BaseCombatEntity entity,
                                                               String defaultTextureRelativePath,
                                                               boolean fallbackSlimModel) {
        if (entity.hasAssignedPackSkin()) {
            SkinFallback assigned = resolveAssignedPackSkin(entity, defaultTextureRelativePath, fallbackSlimModel);
            // The assigned skin is only accepted with a non-null texture; otherwise the pool is
            // tried.
            if (assigned != null && assigned.texture() != null) {
                return assigned;
            }
        }
        return resolvePooledFallback(entity, defaultTextureRelativePath, fallbackSlimModel);
    }

    private static SkinFallback resolvePooledFallback(BaseCombatEntity entity,
                                                      String defaultTextureRelativePath,
                                                      boolean fallbackSlimModel) {
        // A pooled entry supplies all three values; without one, the required default for the path
        // does.
        EntitySkinPackCatalog.SkinPackEntry selectedEntry = EntitySkinPackClientManager.selectPooledEntry(entity, defaultTextureRelativePath);
        if (selectedEntry != null) {
            return new SkinFallback(
                    EntitySkinPackClientManager.resolveEntryTexture(entity, selectedEntry),
                    EntitySkinPackClientManager.resolveEntrySlimModel(entity, selectedEntry, fallbackSlimModel),
                    EntitySkinPackClientManager.resolveEntryHideArmor(selectedEntry));
        }

        return new SkinFallback(EntitySkinPackClientManager.resolveRequiredDefaultTexture(entity, defaultTextureRelativePath),
                EntitySkinPackClientManager.resolveRequiredDefaultSlimModel(entity, defaultTextureRelativePath, fallbackSlimModel),
                EntitySkinPackClientManager.resolveRequiredDefaultHideArmor(defaultTextureRelativePath));
    }

    /**
     * 根据实体已分配的皮肤 ID 解析皮肤包皮肤。
     */
    private static SkinFallback resolveAssignedPackSkin(BaseCombatEntity entity,
                                                       String targetTextureRelativePath,
                                                       boolean fallbackSlimModel) {
        EntitySkinPackCatalog.SkinPackEntry assignedEntry = resolveAssignedPackEntry(entity, targetTextureRelativePath);
        if (assignedEntry != null) {
            return new SkinFallback(
                    EntitySkinPackClientManager.resolveEntryTexture(entity, assignedEntry),
                    EntitySkinPackClientManager.resolveEntrySlimModel(entity, assignedEntry, fallbackSlimModel),
                    EntitySkinPackClientManager.resolveEntryHideArmor(assignedEntry));
        }

        // An assigned id that has no built-in pack entry is migrated and resolved directly;
        // hide-armor is then always false.
        String assignedSkinId = EntitySkinCatalog.migrateLegacySkinId(entity.getAssignedPackSkinId());
        return new SkinFallback(
                EntitySkinTextureManager.resolveTexture(assignedSkinId, entity),
                EntitySkinCatalog.resolveSlimModelHint(entity, assignedSkinId, fallbackSlimModel),
                false);
    }

    private static EntitySkinPackCatalog.SkinPackEntry resolveAssignedPackEntry(BaseCombatEntity entity,
                                                                               String targetTextureRelativePath) {
        EntitySkinPackCatalog.SkinPackEntry assignedEntry = resolveSkinPackEntry(entity.getAssignedPackSkinId());
        if (assignedEntry != null) {
            // The entry for the target path's form is preferred, and the base assigned entry is
            // used when no form entry exists.
            EntitySkinPackCatalog.SkinPackEntry formEntry = EntitySkinPackClientManager.resolveEntryForTarget(
                    entity, assignedEntry, targetTextureRelativePath);
            if (formEntry != null) {
                return formEntry;
            }
            return assignedEntry;
        }
        return null;
    }

    /**
     * 解析皮肤 ID，若为内置来源则返回对应的皮肤包条目。
     */
    private static EntitySkinPackCatalog.SkinPackEntry resolveSkinPackEntry(String skinId) {
        String migratedSkinId = EntitySkinCatalog.migrateLegacySkinId(skinId);
        // An unparseable id yields null, and only BUILTIN sources map to a pack entry; other
        // sources return null.
        EntitySkinCatalog.ParsedSkinId parsedSkinId = EntitySkinCatalog.parseSkinId(migratedSkinId).orElse(null);
        return parsedSkinId != null && parsedSkinId.source() == EntitySkinCatalog.SkinSource.BUILTIN
                ? EntitySkinPackCatalog.getEntry(parsedSkinId.relativePath())
                : null;
    }

    /**
     * 在状态未变化时返回当前实体的缓存皮肤解析结果。
     */
    private static CachedResolvedSkin getCurrentCachedSkin(BaseCombatEntity entity) {
        ensureCurrentLevel();
        EntitySkinState state = createState(entity);
        synchronized (RESOLVED_SKINS) {
            CachedResolvedSkin cached = RESOLVED_SKINS.get(entity);
            // Unlike resolveSkin, this ignores the default path, so any still-valid entry counts.
            return cached != null && cached.state().equals(state) ? cached : null;
        }
    }

    /**
     * 构建用于判断缓存皮肤解析结果是否陈旧的状态快照。
     */
    private static EntitySkinState createState(BaseCombatEntity entity) {
        // The preview record is compared by value, so setting an identical preview again keeps the
        // cache hit; the config and permission revisions let changes there invalidate entries
        // without an explicit clear.
        return new EntitySkinState(
                entity.getCurrentSkinIndex(),
                entity.getCustomSkinId(),
                entity.isCustomSkinSlim(),
                entity.isCustomSkinHideArmor(),
                entity.isSkinHideArmorInitialized(),
                entity.getAssignedPackSkinId(),
                EntitySkinPreviewManager.getPreviewSkin(entity.getId()),
                EntitySkinPackClientConfig.getRevision(),
                EntitySkinPermissionClientManager.getSkinCacheRevision(),
                false);
    }

    /**
     * 当客户端世界发生变化时清空缓存，避免跨世界残留状态。
     */
    private static void ensureCurrentLevel() {
        // A null level also counts as a change once a level was set, so leaving a world clears the
        // cache.
        ClientLevel level = Minecraft.getInstance().level;
        if (currentLevel == level) {
            return;
        }
        currentLevel = level;
        // This is invoked after currentLevel is updated, so the next lookup on the same level does
        // not clear again.
        invalidateAll();
    }

    /**
     * 最终解析得到的渲染用皮肤状态。
     */
    public record ResolvedSkin(ResourceLocation texture, boolean slimModel, boolean hideArmor) {
    }

    /**
     * Holds the values produced by a pack or default fallback; resolveHideArmor reads its
     * hide-armor flag only when no preview, initialized entity flag or custom pack entry decides.
     */
    private record SkinFallback(ResourceLocation texture, boolean slimModel, boolean hideArmor) {
    }

    /**
     * 判断已缓存的实体皮肤解析结果是否仍然有效所需的输入状态。
     */
    private record EntitySkinState(
            int skinIndex,
            String customSkinId,
            boolean customSkinSlim,
            boolean customSkinHideArmor,
            boolean skinHideArmorInitialized,
            String assignedPackSkinId,
            EntitySkinPreviewManager.PreviewSkinState previewSkin,
            long configRevision,
            long permissionRevision,
            boolean bypassPackPermissionCheck
    ) {
        private EntitySkinState {
            // Null ids become "" so a null and an empty id give equal snapshots and do not force a
            // re-resolve.
            customSkinId = Objects.requireNonNullElse(customSkinId, "");
            assignedPackSkinId = Objects.requireNonNullElse(assignedPackSkinId, "");
        }
    }

    /**
     * 由默认贴图路径构建并绑定到解析状态的缓存条目。
     */
    private record CachedResolvedSkin(
            String defaultTextureRelativePath,
            EntitySkinState state,
            ResolvedSkin resolvedSkin
    ) {
    }

}
