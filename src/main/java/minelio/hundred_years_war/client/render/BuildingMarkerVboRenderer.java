/*
 * Draws world-space line-box markers for placeholder blocks and spawn point blocks near the
 * player, using GPU vertex buffers built one chunk section at a time. Two independent MarkerCache
 * instances, one per marker kind, each hold a window of sections around the player that follows
 * the player's section. Every frame, render first makes sure the cache exists, then slides its
 * window and rebuilds the sections flagged dirty, then draws every cached buffer with the lines
 * render state. Block-change and section callbacks only flag sections as dirty, and the GPU work
 * happens on the next render call.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.spawn.SpawnPointBlock;

public final class BuildingMarkerVboRenderer {

    /**
     * Half-width of the cached window in blocks, applied on every axis around the player and
     * clamped vertically to the build height.
     */
    private static final int PLACEHOLDER_RENDER_RADIUS = 200;
    private static final int SPAWN_POINT_RENDER_RADIUS = 200;
    private static final RenderType MARKER_RENDER_TYPE = RenderType.lines();
    /**
     * The grey colour of a placeholder marker when the caller gives no colour of its own.
     */
    private static final float PLACEHOLDER_MARKER_RED = 0.55F;
    private static final float PLACEHOLDER_MARKER_GREEN = 0.55F;
    private static final float PLACEHOLDER_MARKER_BLUE = 0.55F;
    private static final float PLACEHOLDER_MARKER_ALPHA = 0.85F;

    /**
     * Written by render and read by the invalidation entry points; each reader copies the field
     * into a local first so that it works on one cache object even if render swaps in a new one
     * meanwhile.
     */
    private static volatile MarkerCache placeholderCache;
    private static volatile MarkerCache spawnPointCache;

    private BuildingMarkerVboRenderer() {
    }

    /**
     * Per-frame entry point. A cache that is not wanted this frame, or any cache when there is no
     * level or a screen is open, is only marked invisible. needsRebuild then treats invisibility
     * as a reason to rebuild, so showing a kind again after hiding it always starts with a full
     * rebuild rather than reusing stale section buffers.
     */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, Player player, Vec3 cameraPos, Matrix4f viewMatrix, Matrix4f projectionMatrix, boolean includePlaceholders, boolean includeSpawnPoints) {
        if (!includePlaceholders && !includeSpawnPoints) {
            if (placeholderCache != null) {
                placeholderCache.setVisible(false);
            }
            if (spawnPointCache != null) {
                spawnPointCache.setVisible(false);
            }
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.screen != null) {
            if (placeholderCache != null) {
                placeholderCache.setVisible(false);
            }
            if (spawnPointCache != null) {
                spawnPointCache.setVisible(false);
            }
            return;
        }

        // The window is centred on the player's block position, not on the camera, although
        // drawing is done relative to the camera.
        BlockPos center = player.blockPosition();
        MarkerCache placeholder = null;
        MarkerCache spawnPoint = null;

        // Order matters: ensureCache may replace the cache, updateWindow then slides its bounds,
        // and only then are dirty sections rebuilt, so that rebuilds are clipped against the
        // current window.
        if (includePlaceholders) {
            placeholderCache = ensureCache(placeholderCache, level, center, true, false);
            placeholder = placeholderCache;
            if (placeholder != null) {
                placeholder.setVisible(true);
                placeholder.updateWindow(level, center, true, false);
                placeholder.rebuildDirtySections(level, true, false);
            }
        } else if (placeholderCache != null) {
            placeholderCache.setVisible(false);
        }

        if (includeSpawnPoints) {
            spawnPointCache = ensureCache(spawnPointCache, level, center, false, true);
            spawnPoint = spawnPointCache;
            if (spawnPoint != null) {
                spawnPoint.setVisible(true);
                spawnPoint.updateWindow(level, center, false, true);
                spawnPoint.rebuildDirtySections(level, false, true);
            }
        } else if (spawnPointCache != null) {
            spawnPointCache.setVisible(false);
        }

        // Nothing is drawn and no render state is touched when neither enabled cache holds a
        // section with markers.
        boolean placeholderEmpty = placeholder == null || placeholder.isEmpty();
        boolean spawnPointEmpty = spawnPoint == null || spawnPoint.isEmpty();
        if (placeholderEmpty && spawnPointEmpty) {
            return;
        }

        // Pending batched geometry is flushed first, because the marker draw below changes shader
        // and GL state directly.
        if (bufferSource instanceof MultiBufferSource.BufferSource bufferSourceImpl) {
            bufferSourceImpl.endBatch();
        }

        poseStack.pushPose();
        // Marker vertices hold absolute world coordinates, so shifting by minus the camera
        // position makes them camera-relative; for example, a marker at x = 1000 seen from camera
        // x = 998 ends up at x = 2.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        MARKER_RENDER_TYPE.setupRenderState();
        var previousFogStart = RenderSystem.getShaderFogStart();
        try {
            // A fog start of Float.MAX_VALUE lies beyond any distance, so markers up to the
            // 200-block radius are not faded by fog; the previous value is restored in the finally
            // block.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            // The view matrix is multiplied by the translated pose, giving each VertexBuffer draw
            // the model-view it would otherwise get from the pose stack.
            Matrix4f modelViewMatrix = new Matrix4f(viewMatrix).mul(poseStack.last().pose());
            if (placeholder != null && !placeholder.isEmpty()) {
                placeholder.render(modelViewMatrix, projectionMatrix);
            }
            if (spawnPoint != null && !spawnPoint.isEmpty()) {
                spawnPoint.render(modelViewMatrix, projectionMatrix);
            }
        } finally {
            RenderSystem.setShaderFogStart(previousFogStart);
            VertexBuffer.unbind();
            MARKER_RENDER_TYPE.clearRenderState();
            poseStack.popPose();
        }
    }

    /**
     * True only while a player exists, no screen is open, and either hand holds the spawn point
     * block's item or any BuildingToolItem.
     */
    public static boolean shouldRenderSpawnPointVbo() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.screen == null
                && (isSpawnPointMarkerStack(minecraft.player.getMainHandItem()) || isSpawnPointMarkerStack(minecraft.player.getOffhandItem()));
    }

    private static boolean isSpawnPointMarkerStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return stack.is(ModBlocks.SPAWN_POINT.get().asItem()) || stack.getItem() instanceof BuildingToolItem;
    }

    /**
     * Called with the states before and after a block change. A change only matters if either
     * state is a marker block; for example, replacing a placeholder with stone must still clear
     * that placeholder's marker. Each kind's cache is flagged on its own, and the position's
     * section and its six face neighbours are all marked.
     */
    public static void invalidateCache(BlockPos blockPos, BlockState previousState, BlockState newState) {
        if (!isMarkerState(previousState) && !isMarkerState(newState)) {
            return;
        }
        if (isPlaceholderState(previousState) || isPlaceholderState(newState)) {
            MarkerCache cache = placeholderCache;
            if (cache != null) {
                cache.invalidate(blockPos);
            }
        }
        if (isSpawnPointState(previousState) || isSpawnPointState(newState)) {
            MarkerCache cache = spawnPointCache;
            if (cache != null) {
                cache.invalidate(blockPos);
            }
        }
    }

    /**
     * Placeholder markers depend on neighbouring blocks, so the adjacent sections are marked dirty
     * as well.
     */
    public static void invalidatePlaceholderSection(long sectionKey) {
        MarkerCache cache = placeholderCache;
        if (cache != null) {
            cache.invalidateSectionAndNeighbors(sectionKey);
        }
    }

    /**
     * Spawn point markers depend only on the block itself, so only this section is marked.
     */
    public static void invalidateSpawnPointSection(long sectionKey) {
        MarkerCache cache = spawnPointCache;
        if (cache != null) {
            cache.invalidateSection(sectionKey);
        }
    }

    private static boolean isMarkerState(BlockState state) {
        return isPlaceholderState(state) || isSpawnPointState(state);
    }

    private static boolean isPlaceholderState(BlockState state) {
        return state != null && state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
    }

    private static boolean isSpawnPointState(BlockState state) {
        return state != null && state.is(ModBlocks.SPAWN_POINT.get());
    }

    /**
     * Matches a state against whichever kinds are enabled, and is used as the palette test that
     * lets rebuildSection skip sections with no markers at all.
     */
    private static boolean matchesTarget(BlockState state, boolean includePlaceholders, boolean includeSpawnPoints) {
        return (includePlaceholders && isPlaceholderState(state))
                || (includeSpawnPoints && isSpawnPointState(state));
    }

    /**
     * Returns the existing cache, or builds and fully fills a replacement when there is none or
     * when needsRebuild says so. The new cache is filled before the old one is closed, and closing
     * the old cache frees its vertex buffers.
     */
    private static MarkerCache ensureCache(MarkerCache cache, ClientLevel level, BlockPos center, boolean includePlaceholders, boolean includeSpawnPoints) {
        if (cache == null || cache.needsRebuild(level, center, includePlaceholders, includeSpawnPoints)) {
            MarkerCache newCache = new MarkerCache(level, center, includePlaceholders, includeSpawnPoints);
            newCache.rebuildAllSections(level, includePlaceholders, includeSpawnPoints);
            closeCache(cache);
            cache = newCache;
        }
        return cache;
    }

    public static void appendPlaceholderMarker(PoseStack poseStack, VertexConsumer consumer, int x, int y, int z) {
        appendPlaceholderMarker(poseStack, consumer, x, y, z, PLACEHOLDER_MARKER_RED, PLACEHOLDER_MARKER_GREEN, PLACEHOLDER_MARKER_BLUE, PLACEHOLDER_MARKER_ALPHA);
    }

    /**
     * Emits a cube 0.3 blocks on a side, centred in the block at offsets 0.35 to 0.65 on each
     * axis, into the given consumer.
     */
    public static void appendPlaceholderMarker(PoseStack poseStack, VertexConsumer consumer, int x, int y, int z, float r, float g, float b, float a) {
        LevelRenderer.renderLineBox(
                poseStack,
                consumer,
                x + 0.35,
                y + 0.35,
                z + 0.35,
                x + 0.65,
                y + 0.65,
                z + 0.65,
                r,
                g,
                b,
                a
        );
    }

    /**
     * Emits two flat, white, nested squares on the floor of the block, one 0.2 and one 0.6 blocks
     * wide, each 3/32 (0.09375) blocks high, and then the orange facing bar.
     */
    private static void appendSpawnPointMarker(PoseStack poseStack, VertexConsumer consumer, int x, int y, int z, BlockState state) {
        double flatHeight = 3.0D / 32.0D;
        LevelRenderer.renderLineBox(
                poseStack,
                consumer,
                x + 0.40D,
                y + 0.00D,
                z + 0.40D,
                x + 0.60D,
                y + flatHeight,
                z + 0.60D,
                1.0F,
                1.0F,
                1.0F,
                1.0F
        );
        LevelRenderer.renderLineBox(
                poseStack,
                consumer,
                x + 0.20D,
                y + 0.00D,
                z + 0.20D,
                x + 0.80D,
                y + flatHeight,
                z + 0.80D,
                1.0F,
                1.0F,
                1.0F,
                1.0F
        );
        appendSpawnPointFrontMarker(poseStack, consumer, x, y, z, state);
    }

    /**
     * Places a thin orange bar just outside the 0.6-wide outer square on the side the block faces,
     * so the facing can be read. If the state has no FACING property, NORTH is used.
     */
    private static void appendSpawnPointFrontMarker(PoseStack poseStack, VertexConsumer consumer, int x, int y, int z, BlockState state) {
        Direction facing = Direction.NORTH;
        if (state.hasProperty(SpawnPointBlock.FACING)) {
            facing = state.getValue(SpawnPointBlock.FACING);
        }

        double outerMin = 0.20D;
        double outerMax = 0.80D;
        double markerMin = 0.30D;
        double markerMax = 0.70D;
        double markerGap = 0.02D;
        double markerThickness = 0.06D;
        double markerHeight = 0.03D;

        // These are the NORTH values and also serve any direction the switch does not list: x runs
        // from 0.30 to 0.70, and z runs from 0.20 - 0.02 - 0.06 = 0.12 up to 0.18, leaving a 0.02
        // gap before the outer square.
        double minX = markerMin;
        double minZ = outerMin - markerGap - markerThickness;
        double maxX = markerMax;
        double maxZ = outerMin - markerGap;

        switch (facing) {
            // The bar is mirrored past the outer edge at 0.80, so for SOUTH z runs from 0.82 to
            // 0.88.
            case SOUTH -> {
                minZ = outerMax + markerGap;
                maxZ = outerMax + markerGap + markerThickness;
            }
            // For WEST and EAST the bar turns to run along z from 0.30 to 0.70, and sits at x 0.12
            // to 0.18 or at x 0.82 to 0.88.
            case WEST -> {
                minX = outerMin - markerGap - markerThickness;
                maxX = outerMin - markerGap;
                minZ = markerMin;
                maxZ = markerMax;
            }
            case EAST -> {
                minX = outerMax + markerGap;
                maxX = outerMax + markerGap + markerThickness;
                minZ = markerMin;
                maxZ = markerMax;
            }
            default -> {
            }
        }

        LevelRenderer.renderLineBox(
                poseStack,
                consumer,
                x + minX,
                y + 0.00D,
                z + minZ,
                x + maxX,
                y + markerHeight,
                z + maxZ,
                1.0F,
                0.45F,
                0.0F,
                1.0F
        );
    }

    private static void closeCache(MarkerCache cache) {
        if (cache != null) {
            cache.close();
        }
    }

    /**
     * Holds the vertex buffers for one marker kind, keyed by packed section position, together
     * with the set of sections waiting for a rebuild. The map and the dirty set are guarded by
     * cacheLock. The block bounds describe the current window and move only in updateWindow.
     */
    private static final class MarkerCache implements AutoCloseable {
        final ClientLevel level;
        /**
         * The player's section at the last window update; updateWindow compares against it so that
         * it does nothing until the player crosses a section border.
         */
        int centerChunkX;
        int centerSectionY;
        int centerChunkZ;
        /**
         * Inclusive block bounds of the window. The section bounds are derived from them with
         * blockToSectionCoord, for example minBlockX = -100 gives section -7 because the division
         * rounds toward negative infinity.
         */
        int minBlockX;
        int minBlockY;
        int minBlockZ;
        int maxBlockX;
        int maxBlockY;
        int maxBlockZ;
        final int renderRadius;
        final boolean includePlaceholders;
        final boolean includeSpawnPoints;
        final Map<Long, SectionCache> sectionCaches = new HashMap<>();
        final Set<Long> dirtySections = new HashSet<>();
        final Object cacheLock = new Object();
        /**
         * Starts true; render sets it every frame, and a false value makes the next ensureCache
         * discard this cache.
         */
        private boolean visible = true;

        MarkerCache(ClientLevel level, BlockPos center, boolean includePlaceholders, boolean includeSpawnPoints) {
            this.level = level;
            this.centerChunkX = SectionPos.blockToSectionCoord(center.getX());
            this.centerSectionY = SectionPos.blockToSectionCoord(center.getY());
            this.centerChunkZ = SectionPos.blockToSectionCoord(center.getZ());
            // Both radius constants are 200, so either branch gives the same window; the choice
            // only matters if the two constants come to differ.
            this.renderRadius = includePlaceholders ? PLACEHOLDER_RENDER_RADIUS : SPAWN_POINT_RENDER_RADIUS;
            this.minBlockX = center.getX() - this.renderRadius;
            this.minBlockY = Math.max(level.getMinBuildHeight(), center.getY() - this.renderRadius);
            this.minBlockZ = center.getZ() - this.renderRadius;
            this.maxBlockX = center.getX() + this.renderRadius;
            this.maxBlockY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + this.renderRadius);
            this.maxBlockZ = center.getZ() + this.renderRadius;
            this.includePlaceholders = includePlaceholders;
            this.includeSpawnPoints = includeSpawnPoints;
        }

        /**
         * The center argument is not consulted, because moving the player is handled by
         * updateWindow rather than by a full rebuild.
         */
        boolean needsRebuild(ClientLevel level, BlockPos center, boolean includePlaceholders, boolean includeSpawnPoints) {
            return this.level != level
                    || this.includePlaceholders != includePlaceholders
                    || this.includeSpawnPoints != includeSpawnPoints
                    || !visible;
        }

        void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * Converts the block position to its section key, then marks that section and its
         * neighbours.
         */
        void invalidate(BlockPos pos) {
            invalidateSectionAndNeighbors(SectionPos.asLong(
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()),
                    SectionPos.blockToSectionCoord(pos.getZ())
            ));
        }

        /**
         * Keys outside the current window are dropped, since any section that later enters the
         * window is built fresh by loadSectionRange.
         */
        void invalidateSection(long sectionKey) {
            if (!containsSection(sectionKey)) {
                return;
            }
            synchronized (cacheLock) {
                dirtySections.add(sectionKey);
            }
        }

        /**
         * Marks the section itself, then the six face neighbours taken from Direction.values();
         * each neighbour is still filtered by containsSection.
         */
        void invalidateSectionAndNeighbors(long sectionKey) {
            invalidateSection(sectionKey);
            for (Direction direction : Direction.values()) {
                invalidateSection(SectionPos.offset(sectionKey, direction.getStepX(), direction.getStepY(), direction.getStepZ()));
            }
        }

        boolean containsSection(long sectionKey) {
            int sectionX = SectionPos.x(sectionKey);
            int sectionY = SectionPos.y(sectionKey);
            int sectionZ = SectionPos.z(sectionKey);
            return sectionX >= SectionPos.blockToSectionCoord(minBlockX)
                    && sectionX <= SectionPos.blockToSectionCoord(maxBlockX)
                    && sectionY >= SectionPos.blockToSectionCoord(minBlockY)
                    && sectionY <= SectionPos.blockToSectionCoord(maxBlockY)
                    && sectionZ >= SectionPos.blockToSectionCoord(minBlockZ)
                    && sectionZ <= SectionPos.blockToSectionCoord(maxBlockZ);
        }

        /**
         * Clears everything and builds every section of every loaded chunk column inside the
         * window. Chunks that are not loaded, where getChunkNow returns null, and sections with no
         * markers leave no entry. For a player at x = 100 this scans columns -7 through 18, which
         * is 26 per axis.
         */
        void rebuildAllSections(ClientLevel level, boolean includePlaceholders, boolean includeSpawnPoints) {
            synchronized (cacheLock) {
                sectionCaches.clear();
                dirtySections.clear();
            }
            int minChunkX = SectionPos.blockToSectionCoord(minBlockX);
            int maxChunkX = SectionPos.blockToSectionCoord(maxBlockX);
            int minChunkZ = SectionPos.blockToSectionCoord(minBlockZ);
            int maxChunkZ = SectionPos.blockToSectionCoord(maxBlockZ);
            int minSectionY = SectionPos.blockToSectionCoord(minBlockY);
            int maxSectionY = SectionPos.blockToSectionCoord(maxBlockY);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    if (chunk == null) {
                        continue;
                    }
                    LevelChunkSection[] sections = chunk.getSections();
                    // Only sections the chunk actually has are visited, so the vertical range also
                    // stops at the level's section limits.
                    for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                        int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
                        if (sectionY < minSectionY || sectionY > maxSectionY) {
                            continue;
                        }
                        SectionCache sectionCache = rebuildSection(level, chunkX, sectionY, chunkZ, includePlaceholders, includeSpawnPoints);
                        if (sectionCache != null) {
                            synchronized (cacheLock) {
                                sectionCaches.put(SectionPos.asLong(chunkX, sectionY, chunkZ), sectionCache);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Slides the window without rebuilding what stays inside it. Sections that fall outside
         * the new bounds have their buffers closed and their dirty flags dropped, the sections
         * that newly enter are built, and only then are the stored bounds replaced, because
         * loadEnteredSections needs both the old and the new ranges.
         */
        void updateWindow(ClientLevel level, BlockPos center, boolean includePlaceholders, boolean includeSpawnPoints) {
            int newCenterChunkX = SectionPos.blockToSectionCoord(center.getX());
            int newCenterSectionY = SectionPos.blockToSectionCoord(center.getY());
            int newCenterChunkZ = SectionPos.blockToSectionCoord(center.getZ());
            if (newCenterChunkX == centerChunkX && newCenterSectionY == centerSectionY && newCenterChunkZ == centerChunkZ) {
                return;
            }

            int oldMinChunkX = SectionPos.blockToSectionCoord(minBlockX);
            int oldMinSectionY = SectionPos.blockToSectionCoord(minBlockY);
            int oldMinChunkZ = SectionPos.blockToSectionCoord(minBlockZ);
            int oldMaxChunkX = SectionPos.blockToSectionCoord(maxBlockX);
            int oldMaxSectionY = SectionPos.blockToSectionCoord(maxBlockY);
            int oldMaxChunkZ = SectionPos.blockToSectionCoord(maxBlockZ);

            int newMinBlockX = center.getX() - renderRadius;
            int newMinBlockY = Math.max(level.getMinBuildHeight(), center.getY() - renderRadius);
            int newMinBlockZ = center.getZ() - renderRadius;
            int newMaxBlockX = center.getX() + renderRadius;
            int newMaxBlockY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + renderRadius);
            int newMaxBlockZ = center.getZ() + renderRadius;

            int newMinChunkX = SectionPos.blockToSectionCoord(newMinBlockX);
            int newMaxChunkX = SectionPos.blockToSectionCoord(newMaxBlockX);
            int newMinChunkZ = SectionPos.blockToSectionCoord(newMinBlockZ);
            int newMaxChunkZ = SectionPos.blockToSectionCoord(newMaxBlockZ);
            int newMinSectionY = SectionPos.blockToSectionCoord(newMinBlockY);
            int newMaxSectionY = SectionPos.blockToSectionCoord(newMaxBlockY);

            // Keys are gathered first and removed in a second loop, because removing from the map
            // while iterating its entry set would fail.
            Set<Long> removed = new HashSet<>();
            synchronized (cacheLock) {
                for (Map.Entry<Long, SectionCache> entry : sectionCaches.entrySet()) {
                    long sectionKey = entry.getKey();
                    int sectionX = SectionPos.x(sectionKey);
                    int sectionY = SectionPos.y(sectionKey);
                    int sectionZ = SectionPos.z(sectionKey);
                    if (sectionX < newMinChunkX || sectionX > newMaxChunkX
                            || sectionY < newMinSectionY || sectionY > newMaxSectionY
                            || sectionZ < newMinChunkZ || sectionZ > newMaxChunkZ) {
                        removed.add(sectionKey);
                    }
                }
                for (long sectionKey : removed) {
                    SectionCache oldCache = sectionCaches.remove(sectionKey);
                    if (oldCache != null) {
                        oldCache.close();
                    }
                    dirtySections.remove(sectionKey);
                }
            }

            loadEnteredSections(level, oldMinChunkX, oldMinSectionY, oldMinChunkZ, oldMaxChunkX, oldMaxSectionY, oldMaxChunkZ,
                    newMinChunkX, newMinSectionY, newMinChunkZ, newMaxChunkX, newMaxSectionY, newMaxChunkZ, includePlaceholders, includeSpawnPoints);

            centerChunkX = newCenterChunkX;
            centerSectionY = newCenterSectionY;
            centerChunkZ = newCenterChunkZ;
            minBlockX = newMinBlockX;
            minBlockY = newMinBlockY;
            minBlockZ = newMinBlockZ;
            maxBlockX = newMaxBlockX;
            maxBlockY = newMaxBlockY;
            maxBlockZ = newMaxBlockZ;
        }

        /**
         * Covers the new window minus the old box using six slabs: the new columns beyond the old
         * X range, then beyond the old Z range, then beyond the old Y range. The Z and Y slabs
         * span the full new X range, so corners can be visited twice, and loadSectionRange skips
         * keys that already exist. For example, moving one section east turns X -7..18 into
         * -6..19; the first slab (-6..-8) is empty and the second loads only column 19.
         */
        private void loadEnteredSections(
                ClientLevel level,
                int oldMinChunkX, int oldMinSectionY, int oldMinChunkZ, int oldMaxChunkX, int oldMaxSectionY, int oldMaxChunkZ,
                int newMinChunkX, int newMinSectionY, int newMinChunkZ, int newMaxChunkX, int newMaxSectionY, int newMaxChunkZ,
                boolean includePlaceholders, boolean includeSpawnPoints
        ) {
            loadSectionRange(level, newMinChunkX, oldMinChunkX - 1, newMinSectionY, newMaxSectionY, newMinChunkZ, newMaxChunkZ, includePlaceholders, includeSpawnPoints);
            loadSectionRange(level, oldMaxChunkX + 1, newMaxChunkX, newMinSectionY, newMaxSectionY, newMinChunkZ, newMaxChunkZ, includePlaceholders, includeSpawnPoints);

            loadSectionRange(level, newMinChunkX, newMaxChunkX, newMinSectionY, newMaxSectionY, newMinChunkZ, oldMinChunkZ - 1, includePlaceholders, includeSpawnPoints);
            loadSectionRange(level, newMinChunkX, newMaxChunkX, newMinSectionY, newMaxSectionY, oldMaxChunkZ + 1, newMaxChunkZ, includePlaceholders, includeSpawnPoints);

            loadSectionRange(level, newMinChunkX, newMaxChunkX, newMinSectionY, oldMinSectionY - 1, newMinChunkZ, newMaxChunkZ, includePlaceholders, includeSpawnPoints);
            loadSectionRange(level, newMinChunkX, newMaxChunkX, oldMaxSectionY + 1, newMaxSectionY, newMinChunkZ, newMaxChunkZ, includePlaceholders, includeSpawnPoints);
        }

        private void loadSectionRange(
                ClientLevel level,
                int minChunkX, int maxChunkX,
                int minSectionY, int maxSectionY,
                int minChunkZ, int maxChunkZ,
                boolean includePlaceholders, boolean includeSpawnPoints
        ) {
            // A slab is empty when the player did not move past that side, which makes its minimum
            // larger than its maximum.
            if (minChunkX > maxChunkX || minSectionY > maxSectionY || minChunkZ > maxChunkZ) {
                return;
            }
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    if (chunk == null) {
                        continue;
                    }
                    LevelChunkSection[] sections = chunk.getSections();
                    for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                        int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
                        if (sectionY < minSectionY || sectionY > maxSectionY) {
                            continue;
                        }
                        long sectionKey = SectionPos.asLong(chunkX, sectionY, chunkZ);
                        // Sections kept from the old window, or already loaded by an earlier
                        // overlapping slab, are not rebuilt.
                        if (sectionCaches.containsKey(sectionKey)) {
                            continue;
                        }
                        SectionCache sectionCache = rebuildSection(level, chunkX, sectionY, chunkZ, includePlaceholders, includeSpawnPoints);
                        if (sectionCache != null) {
                            sectionCaches.put(sectionKey, sectionCache);
                        }
                    }
                }
            }
        }

        /**
         * Takes a snapshot of the dirty set under the lock and clears it, so invalidations that
         * arrive during the rebuild wait for the next frame instead of being lost.
         */
        void rebuildDirtySections(ClientLevel level, boolean includePlaceholders, boolean includeSpawnPoints) {
            Set<Long> snapshot;
            synchronized (cacheLock) {
                if (dirtySections.isEmpty()) {
                    return;
                }
                snapshot = new HashSet<>(dirtySections);
                dirtySections.clear();
            }

            int minSectionX = SectionPos.blockToSectionCoord(minBlockX);
            int maxSectionX = SectionPos.blockToSectionCoord(maxBlockX);
            int minSectionY = SectionPos.blockToSectionCoord(minBlockY);
            int maxSectionY = SectionPos.blockToSectionCoord(maxBlockY);
            int minSectionZ = SectionPos.blockToSectionCoord(minBlockZ);
            int maxSectionZ = SectionPos.blockToSectionCoord(maxBlockZ);

            for (long sectionKey : snapshot) {
                int sectionX = SectionPos.x(sectionKey);
                int sectionY = SectionPos.y(sectionKey);
                int sectionZ = SectionPos.z(sectionKey);
                // A section that left the window after it was marked is skipped, because
                // updateWindow already dropped its entry.
                if (sectionX < minSectionX || sectionX > maxSectionX
                        || sectionY < minSectionY || sectionY > maxSectionY
                        || sectionZ < minSectionZ || sectionZ > maxSectionZ) {
                    continue;
                }

                SectionCache sectionCache = rebuildSection(level, sectionX, sectionY, sectionZ, includePlaceholders, includeSpawnPoints);
                if (sectionCache != null) {
                    SectionCache oldCache = sectionCaches.put(sectionKey, sectionCache);
                    if (oldCache != null) {
                        oldCache.close();
                    }
                } else {
                    SectionCache oldCache = sectionCaches.remove(sectionKey);
                    if (oldCache != null) {
                        oldCache.close();
                    }
                }
            }
        }

        boolean isEmpty() {
            synchronized (cacheLock) {
                return sectionCaches.isEmpty();
            }
        }

        /**
         * Draws each section with whatever shader the caller's render state set up; each buffer is
         * unbound again in a finally block even if a draw throws.
         */
        void render(Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
            synchronized (cacheLock) {
                for (SectionCache sectionCache : sectionCaches.values()) {
                    if (sectionCache.vertexBuffer == null) {
                        continue;
                    }
                    sectionCache.vertexBuffer.bind();
                    try {
                        sectionCache.vertexBuffer.drawWithShader(modelViewMatrix, projectionMatrix, RenderSystem.getShader());
                    } finally {
                        VertexBuffer.unbind();
                    }
                }
            }
        }

        /**
         * Builds the marker mesh for one section, or returns null when the chunk is not loaded,
         * when the chunk has no section at that Y, when the palette shows no target state, or when
         * no vertex was emitted. The palette test is a fast pre-check, so a section may still pass
         * it and yield no vertices.
         */
        private SectionCache rebuildSection(ClientLevel level, int sectionX, int sectionY, int sectionZ, boolean includePlaceholders, boolean includeSpawnPoints) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(sectionX, sectionZ);
            if (chunk == null) {
                return null;
            }

            LevelChunkSection[] sections = chunk.getSections();
            LevelChunkSection targetSection = null;
            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                if (chunk.getSectionYFromSectionIndex(sectionIndex) == sectionY) {
                    targetSection = sections[sectionIndex];
                    break;
                }
            }
            if (targetSection == null || !targetSection.maybeHas(state -> matchesTarget(state, includePlaceholders, includeSpawnPoints))) {
                return null;
            }

            int baseX = SectionPos.sectionToBlockCoord(sectionX);
            int baseY = SectionPos.sectionToBlockCoord(sectionY);
            int baseZ = SectionPos.sectionToBlockCoord(sectionZ);
            // The builder uses the same mode and vertex format as the lines render type, so the
            // uploaded buffer fits the shader that render sets up.
            BufferBuilder buffer = Tesselator.getInstance().begin(MARKER_RENDER_TYPE.mode(), MARKER_RENDER_TYPE.format());
            // A fresh identity pose is used because the vertices are written in world coordinates,
            // and the camera offset is applied at draw time instead.
            PoseStack markerPose = new PoseStack();
            BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();

            for (int y = 0; y <= 15; y++) {
                for (int z = 0; z <= 15; z++) {
                    for (int x = 0; x <= 15; x++) {
                        BlockState state = targetSection.getBlockState(x, y, z);
                        int worldX = baseX + x;
                        int worldY = baseY + y;
                        int worldZ = baseZ + z;
                        if (includePlaceholders && state.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                            if (shouldRenderPlaceholderMarker(level, neighborPos, worldX, worldY, worldZ)) {
                                appendPlaceholderMarker(markerPose, buffer, worldX, worldY, worldZ);
                            }
                            // A block that is a placeholder never goes on to the spawn point
                            // check, even when it gets no marker.
                            continue;
                        }
                        if (includeSpawnPoints && state.is(ModBlocks.SPAWN_POINT.get())) {
                            appendSpawnPointMarker(markerPose, buffer, worldX, worldY, worldZ, state);
                        }
                    }
                }
            }

            // The result is null when nothing was appended, for example when every placeholder in
            // the section is fully enclosed by other placeholders.
            MeshData meshData = buffer.build();
            if (meshData == null) {
                return null;
            }

            SectionCache sectionCache = new SectionCache(sectionX, sectionY, sectionZ);
            // STATIC usage fits here because the mesh is rebuilt only when its section is marked
            // dirty or enters the window.
            sectionCache.vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            sectionCache.vertexBuffer.bind();
            try {
                sectionCache.vertexBuffer.upload(meshData);
            } finally {
                VertexBuffer.unbind();
            }
            return sectionCache;
        }

        // Only placeholders with at least one non-placeholder neighbour get a marker.
        private static boolean shouldRenderPlaceholderMarker(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
            pos.set(x - 1, y, z);
            if (!isPlaceholderState(level.getBlockState(pos))) {
                return true;
            }
            pos.set(x + 1, y, z);
            if (!isPlaceholderState(level.getBlockState(pos))) {
                return true;
            }
            pos.set(x, y - 1, z);
            if (!isPlaceholderState(level.getBlockState(pos))) {
                return true;
            }
            pos.set(x, y + 1, z);
            if (!isPlaceholderState(level.getBlockState(pos))) {
                return true;
            }
            pos.set(x, y, z - 1);
            if (!isPlaceholderState(level.getBlockState(pos))) {
                return true;
            }
            pos.set(x, y, z + 1);
            return !isPlaceholderState(level.getBlockState(pos));
        }

        @Override
        public void close() {
            synchronized (cacheLock) {
                for (SectionCache sectionCache : sectionCaches.values()) {
                    sectionCache.close();
                }
                sectionCaches.clear();
                dirtySections.clear();
            }
        }
    }

    /**
     * Owns the GPU buffer of one section; the coordinates are kept with it but are only set here.
     */
    private static final class SectionCache implements AutoCloseable {
        final int sectionX;
        final int sectionY;
        final int sectionZ;
        VertexBuffer vertexBuffer;

        SectionCache(int sectionX, int sectionY, int sectionZ) {
            this.sectionX = sectionX;
            this.sectionY = sectionY;
            this.sectionZ = sectionZ;
        }

        @Override
        public void close() {
            // The field is set to null after closing, so a second close does nothing.
            if (vertexBuffer != null) {
                vertexBuffer.close();
                vertexBuffer = null;
            }
        }
    }
}
