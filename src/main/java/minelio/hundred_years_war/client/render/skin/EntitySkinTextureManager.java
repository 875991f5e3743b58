/*
 * Turns a skin id into a texture location that renderers can bind, and keeps one registered
 * dynamic texture for each pair of skin id and fill mode. Built-in skins are read once through the
 * resource manager. Custom and synced skins are read from disk; if the file is not there yet, the
 * request is parked in PENDING_FILE_TEXTURES. Every twentieth tick call inside a level, changed
 * files are reloaded, vanished files are moved back to pending, and pending files that have
 * appeared are loaded. When entries are removed or pending files load, EntitySkinResolver's cache
 * is cleared. invalidateAll releases every registered texture and empties both maps.
 */
package minelio.hundred_years_war.client.render.skin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog;

/**
 * 实体自定义皮肤纹理管理器。
 */
public final class EntitySkinTextureManager {
    /**
     * 动态纹理注册命名空间。
     */
    private static final String TEXTURE_NAMESPACE = "hundred_years_war";
    /**
     * 动态纹理注册路径前缀。
     */
    private static final String TEXTURE_PATH_PREFIX = "dynamic/entity_skin/";

    /**
     * 缓存的动态纹理映射。
     */
    private static final Map<String, CachedTexture> TEXTURES = new ConcurrentHashMap<>();
    /**
     * 等待文件出现后再加载的动态纹理。
     */
    private static final Map<String, PendingFileTexture> PENDING_FILE_TEXTURES = new ConcurrentHashMap<>();
    /**
     * 皮肤文件变更检查间隔（tick）。
     */
    private static final int FILE_CHECK_INTERVAL_TICKS = 20;
    /**
     * 标准不透明 alpha 值。
     */
    private static final int OPAQUE_ALPHA = 0xFF;
    /**
     * 标准不透明白色 ARGB 值。
     */
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;
    /**
     * 64x64 皮肤中需要填充透明像素的内层区域。
     */
    private static final SkinRegion[] MODERN_INNER_SKIN_REGIONS = {
            new SkinRegion(0, 0, 32, 16),
            new SkinRegion(0, 16, 56, 32),
            new SkinRegion(16, 48, 48, 64)
    };
    /**
     * 64x32 皮肤中需要填充透明像素的内层区域。
     */
    private static final SkinRegion[] LEGACY_INNER_SKIN_REGIONS = {
            new SkinRegion(0, 0, 32, 16),
            new SkinRegion(0, 16, 56, 32)
    };
    /**
     * 皮肤文件检查计时器。
     */
    private static int fileCheckTicker;

    /**
     * Only static members exist, so instances are never needed.
     */
    private EntitySkinTextureManager() {
    }

    /**
     * 解析 skinId 对应的纹理资源位置。
     *
     * @param skinId 实体自定义皮肤 id
     * @return 纹理资源位置；无法解析时返回 null
     */
    @Nullable
    public static ResourceLocation resolveTexture(String skinId) {
        // A null entity means no inner-pixel fill, so the cache key always ends in "#raw".
        return resolveTexture(skinId, null);
    }

    /**
     * 解析 skinId 对应的纹理资源位置，并按实体的皮肤布局补全人形内层贴图。
     *
     * @param skinId 实体自定义皮肤 id
     * @param entity 需要渲染该皮肤的实体；传 null 时只按 skinId 做纯资源解析
     * @return 纹理资源位置；无法解析时返回 null
     */
    @Nullable
    public static ResourceLocation resolveTexture(String skinId, @Nullable BaseCombatEntity entity) {
        // Migration runs before parsing and before the cache key is built, so an old id and its
        // migrated form share one cache entry.
        skinId = EntitySkinCatalog.migrateLegacySkinId(skinId);
        // An unparsable id returns null at once, with nothing cached or parked as pending.
        EntitySkinCatalog.ParsedSkinId parsedSkinId = EntitySkinCatalog.parseSkinId(skinId).orElse(null);
        if (parsedSkinId == null) {
            return null;
        }

        // Fill happens only when an entity is given and uses the humanoid layout, so one skin id
        // can be cached twice, once under each suffix.
        boolean fillInnerSkinPixels = entity != null && EntitySkinCatalog.usesHumanoidSkinLayout(entity);
        String cacheKey = createCacheKey(skinId, fillInnerSkinPixels);
        // Built-in skins have no source path, so tick never reloads them.
        if (parsedSkinId.source() == EntitySkinCatalog.SkinSource.BUILTIN) {
            ResourceLocation builtInTexture = EntitySkinCatalog.toBuiltInResourceLocation(parsedSkinId.relativePath());
            return resolveBuiltInTexture(cacheKey, builtInTexture, fillInnerSkinPixels);
        }

        // CUSTOM ids resolve through the catalog and all other non-built-in sources through the
        // sync manager; a null path makes resolveFileTexture return null unless the key is already
        // cached.
        Path texturePath = parsedSkinId.source() == EntitySkinCatalog.SkinSource.CUSTOM
                ? EntitySkinCatalog.resolveCustomPathFromSkinId(skinId)
                : EntitySkinSyncClientManager.resolveTexturePath(skinId);
        // The cache key, not the bare skin id, is passed on, so the fill mode is part of both the
        // map key and the texture id.
        return resolveFileTexture(cacheKey, texturePath, fillInnerSkinPixels);
    }

    /**
     * 清空所有动态纹理。
     */
    public static void invalidateAll() {
        Minecraft minecraft = Minecraft.getInstance();
        // Textures are released before the map is cleared; once the entries are gone, nothing here
        // holds their locations to release them later.
        TEXTURES.values().forEach(texture -> minecraft.getTextureManager().release(texture.location()));
        TEXTURES.clear();
        PENDING_FILE_TEXTURES.clear();
        // Clearing the resolver as well stops it from handing out locations that were just
        // released.
        EntitySkinResolver.invalidateAll();
    }

    /**
     * 每 20 tick 检查一次外部皮肤文件是否发生变化。
     */
    public static void tick(Minecraft minecraft) {
        // Resetting while no level is loaded makes the first check after joining wait a full
        // interval.
        if (minecraft.level == null) {
            fileCheckTicker = 0;
            return;
        }

        // Pre-increment: after a reset the counter reaches 20 on the twentieth call, so checks run
        // on every twentieth call.
        if (++fileCheckTicker < FILE_CHECK_INTERVAL_TICKS) {
            return;
        }
        fileCheckTicker = 0;

        boolean invalidateResolvedSkins = false;
        // ConcurrentHashMap iteration tolerates the removals and puts made inside this loop.
        for (Map.Entry<String, CachedTexture> entry : TEXTURES.entrySet()) {
            CachedTexture cachedTexture = entry.getValue();
            Path sourcePath = cachedTexture.sourcePath();
            // Built-in entries store a null path and are never rechecked.
            if (sourcePath == null) {
                continue;
            }

            if (!Files.isRegularFile(sourcePath)) {
                // The conditional remove acts only if the key still maps to this exact record. The
                // texture is then released and the key is re-parked with the same fill flag, so it
                // reloads under the same id when the file returns.
                if (TEXTURES.remove(entry.getKey(), cachedTexture)) {
                    minecraft.getTextureManager().release(cachedTexture.location());
                    PENDING_FILE_TEXTURES.put(entry.getKey(), new PendingFileTexture(sourcePath, cachedTexture.fillInnerSkinPixels()));
                    invalidateResolvedSkins = true;
                }
                continue;
            }

            // An unreadable timestamp gives -1, which differs from any stored real time, so a
            // reload is tried. The texture location stays the same, so this branch does not set
            // the resolver flag. If the reload fails, the old entry keeps its old time and the
            // reload is tried again at the next check.
            long lastModified = getLastModified(sourcePath);
            if (lastModified != cachedTexture.lastModified()) {
                loadFileTexture(entry.getKey(), sourcePath, cachedTexture.fillInnerSkinPixels(), cachedTexture.location(), lastModified);
            }
        }

        for (Map.Entry<String, PendingFileTexture> entry : PENDING_FILE_TEXTURES.entrySet()) {
            PendingFileTexture pendingTexture = entry.getValue();
            if (!Files.isRegularFile(pendingTexture.sourcePath())) {
                // A file that is still missing stays pending and is checked again next interval.
                continue;
            }
            // createTextureId is deterministic, so a re-appearing file gets the same location it
            // had before removal.
            ResourceLocation textureId = createTextureId(entry.getKey());
            ResourceLocation loadedTexture = loadFileTexture(entry.getKey(), pendingTexture.sourcePath(), pendingTexture.fillInnerSkinPixels(), textureId, getLastModified(pendingTexture.sourcePath()));
            if (loadedTexture != null) {
                // loadFileTexture has already removed the key from pending on success; this
                // conditional remove then finds nothing left to remove.
                PENDING_FILE_TEXTURES.remove(entry.getKey(), pendingTexture);
                invalidateResolvedSkins = true;
            }
        }

        if (invalidateResolvedSkins) {
            // The resolver is cleared once after both loops, not once per changed entry.
            EntitySkinResolver.invalidateAll();
        }
    }

    /**
     * 读取内置皮肤并注册为动态纹理。
     *
     * @param skinId                缓存键
     * @param builtInTexture        内置 PNG 的资源位置
     * @param fillInnerSkinPixels   是否把内层区域的透明像素填成白色
     * @return 动态纹理资源位置；资源不存在或读取失败时返回 builtInTexture
     */
    @Nullable
    private static ResourceLocation resolveBuiltInTexture(String skinId, ResourceLocation builtInTexture, boolean fillInnerSkinPixels) {
        // The skinId parameter here is the cache key, suffix included.
        CachedTexture cachedTexture = TEXTURES.get(skinId);
        if (cachedTexture != null) {
            return cachedTexture.location();
        }

        ResourceLocation textureId = createTextureId(skinId);
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(builtInTexture);
            if (resource.isEmpty()) {
                // A missing resource returns the plain location without caching, so the lookup
                // runs again on the next call and no inner-pixel fill is applied.
                return builtInTexture;
            }

            try (InputStream inputStream = resource.get().open()) {
                NativeImage image = NativeImage.read(inputStream);
                if (fillInnerSkinPixels) {
                    // Pixels are filled before upload, so the registered texture already holds the
                    // modified image.
                    fillTransparentInnerSkinPixels(image);
                }
                Minecraft.getInstance().getTextureManager().register(textureId, new DynamicTexture(image));
                // The -1 time and null path mark the entry as built-in, so tick skips it.
                TEXTURES.put(skinId, new CachedTexture(textureId, -1L, null, fillInnerSkinPixels));
                return textureId;
            }
        } catch (IOException ignored) {
            // On a read failure the unmodified resource location is returned and nothing is
            // cached, so the next call tries again.
            return builtInTexture;
        }
    }

    /**
     * 读取并注册一张外部 PNG。
     *
     * @param skinId   缓存键
     * @param path     外部 PNG 路径
     * @param fillInnerSkinPixels 是否把内层区域的透明像素填成白色
     * @return 动态纹理资源位置；读取失败时返回 null
     */
    @Nullable
    private static ResourceLocation resolveFileTexture(String skinId, @Nullable Path path, boolean fillInnerSkinPixels) {
        // A cached entry wins even when the path is now null or the file is gone; removal is left
        // to tick.
        CachedTexture cachedTexture = TEXTURES.get(skinId);
        if (cachedTexture != null) {
            return cachedTexture.location();
        }
        if (path == null) {
            return null;
        }
        // The request is parked and null returned; repeated calls overwrite the same pending
        // entry, and tick loads it once the file exists.
        if (!Files.isRegularFile(path)) {
            PENDING_FILE_TEXTURES.put(skinId, new PendingFileTexture(path, fillInnerSkinPixels));
            return null;
        }

        long lastModified = getLastModified(path);
        ResourceLocation textureId = createTextureId(skinId);
        return loadFileTexture(skinId, path, fillInnerSkinPixels, textureId, lastModified);
    }

    /**
     * 读取外部 PNG 并注册到 Minecraft 纹理管理器。
     *
     * @param skinId       缓存键
     * @param path         外部 PNG 路径
     * @param fillInnerSkinPixels 是否把内层区域的透明像素填成白色
     * @param textureId    目标动态纹理资源位置
     * @param lastModified 当前文件最后修改时间
     * @return 加载成功的动态纹理资源位置；失败时返回 null
     */
    @Nullable
    private static ResourceLocation loadFileTexture(String skinId, Path path, boolean fillInnerSkinPixels, ResourceLocation textureId, long lastModified) {
        // Shared by first loads and by tick reloads. On IOException neither map changes and null
        // is returned, so a pending request stays pending and a cached entry keeps its old
        // texture.
        try (InputStream inputStream = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(inputStream);
            if (fillInnerSkinPixels) {
                fillTransparentInnerSkinPixels(image);
            }
            Minecraft.getInstance().getTextureManager().register(textureId, new DynamicTexture(image));
            TEXTURES.put(skinId, new CachedTexture(textureId, lastModified, path, fillInnerSkinPixels));
            // A successful load leaves no pending copy of the key behind.
            PENDING_FILE_TEXTURES.remove(skinId);
            return textureId;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * 读取文件最后修改时间。
     *
     * @param path 文件路径
     * @return 最后修改毫秒时间；读取失败时返回 -1
     */
    private static long getLastModified(Path path) {
        try {
            // Failure returns -1, the same value built-in entries store.
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return -1L;
        }
    }

    /**
     * 创建会随原始皮肤和 humanoid 填充策略同时变化的缓存键。
     *
     * @param skinId             原始皮肤 id
     * @param fillInnerSkinPixels 是否按 humanoid 人形渲染格式处理
     * @return 缓存键
     */
    private static String createCacheKey(String skinId, boolean fillInnerSkinPixels) {
        // For an id X the key is "X#humanoid_render" when filling and "X#raw" otherwise.
        return skinId + (fillInnerSkinPixels ? "#humanoid_render" : "#raw");
    }

    /**
     * 把 64x64 或 64x32（及其整数倍）皮肤内层区域中不完全不透明的像素填成白色。
     *
     * <p>尺寸不符合这两种布局时不做处理。</p>
     *
     * @param image 待渲染到人形模型的实体贴图
     */
    private static void fillTransparentInnerSkinPixels(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Accepted sizes: 128x128 passes (modern, scale 2) and 128x64 passes (legacy, scale 2).
        // 64x48 and 100x100 are left unchanged.
        if (width % 64 != 0 || (height != width && height * 2 != width)) {
            return;
        }
        int scale = width / 64;
        // Square images also fill the lower band from y 48 to 64 in base coordinates; legacy
        // images have no such rows.
        SkinRegion[] regions = height == width ? MODERN_INNER_SKIN_REGIONS : LEGACY_INNER_SKIN_REGIONS;
        for (SkinRegion region : regions) {
            fillTransparentPixels(image, region, scale);
        }
    }

    /**
     * 把指定 64x64 坐标区域内 alpha 低于 255 的像素设为不透明白色。
     *
     * @param image 待填充贴图
     * @param region 64x64 基础坐标系下的区域
     * @param scale 实际贴图相对于 64x64 的倍率
     */
    private static void fillTransparentPixels(NativeImage image, SkinRegion region, int scale) {
        // Base coordinates are scaled; for example, region (0,16,56,32) at scale 2 covers x 0 to
        // 111 and y 32 to 63.
        int minX = region.minX() * scale;
        int minY = region.minY() * scale;
        // The upper bounds are clamped to the image size, so a region can never index past the
        // edge.
        int maxX = Math.min(region.maxX() * scale, image.getWidth());
        int maxY = Math.min(region.maxY() * scale, image.getHeight());
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                int color = image.getPixelRGBA(x, y);
                // The unsigned shift takes the top byte as 0 to 255, and any value under 255
                // counts as not fully opaque. All bits of the written value are set, so the
                // channel order does not matter.
                if ((color >>> 24) < OPAQUE_ALPHA) {
                    image.setPixelRGBA(x, y, OPAQUE_WHITE);
                }
            }
        }
    }

    /**
     * 为缓存键创建稳定的动态纹理路径。
     *
     * @param skinId 缓存键
     * @return 动态纹理资源位置
     */
    private static ResourceLocation createTextureId(String skinId) {
        // The name-based UUID comes from the key's UTF-8 bytes. The same key always gives the same
        // id, so reloads reuse their location, and the path holds only hex digits and hyphens.
        String stableId = UUID.nameUUIDFromBytes(skinId.getBytes(StandardCharsets.UTF_8)).toString();
        // The result has the form hundred_years_war:dynamic/entity_skin/<uuid>.
        return ResourceLocation.fromNamespaceAndPath(TEXTURE_NAMESPACE, TEXTURE_PATH_PREFIX + stableId);
    }

    /**
     * 动态纹理缓存项。
     *
     * @param location      动态纹理资源位置
     * @param lastModified  外部文件最后修改时间；内置纹理固定为 -1
     * @param sourcePath    外部 PNG 路径；内置纹理为 null
     * @param fillInnerSkinPixels 是否已经按 humanoid 人形渲染格式填充
     */
    private record CachedTexture(ResourceLocation location, long lastModified, @Nullable Path sourcePath, boolean fillInnerSkinPixels) {
    }

    /**
     * 等待外部文件出现后再加载的纹理。
     *
     * @param sourcePath            外部 PNG 路径
     * @param fillInnerSkinPixels   加载后是否进行 humanoid 人形渲染格式填充
     */
    private record PendingFileTexture(Path sourcePath, boolean fillInnerSkinPixels) {
    }

    /**
     * 64x64 基础坐标系下的皮肤区域。
     *
     * @param minX 区域最小 X
     * @param minY 区域最小 Y
     * @param maxX 区域最大 X（不含）
     * @param maxY 区域最大 Y（不含）
     */
    private record SkinRegion(int minX, int minY, int maxX, int maxY) {
    }
}
