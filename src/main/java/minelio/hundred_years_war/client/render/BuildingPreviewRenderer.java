/*
 * Shows a client-side preview of a building template. setTemplate serves block data from a per-id
 * cache or asks the server for it through ClientPacketHandler, and receiveTemplateData stores the
 * reply and drops the GPU cache. render bakes the visible faces of the non-air blocks once into a
 * static vertex buffer, then draws that buffer turned and shifted so the template entrance lands
 * on previewPos, adding a yellow bounding box and a blue entrance marker. All state is static and
 * shared. A baked buffer is reused until the template id or render mode changes, and releasing it
 * is queued onto the render thread when called from elsewhere.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;

/**
 * Client-side building preview renderer
 * Handles template requests and virtual world rendering
 */
public class BuildingPreviewRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingPreviewRenderer.class);

    // Preview cache
    private static final Map<String, PreviewData> previewCache = new HashMap<>();

    // Current preview state
    private static String currentTemplateId = null;
    /**
     * Stays null until data for currentTemplateId is received or found in the cache; render draws
     * nothing while it is null.
     */
    private static PreviewData currentPreview = null;
    /**
     * One flag for all templates: while true, loadTemplate sends no request. Any reply resets it,
     * whichever template it is for.
     */
    private static boolean isLoading = false;

    // Render settings
    private static BlockPos previewPos = BlockPos.ZERO;
    /**
     * Kept as rot % 360, so a negative input stays negative here; render normalises it after
     * adding the yaw-derived turn.
     */
    private static int rotation = 0; // Manual rotation (0, 90, 180, 270)

    private static RenderCache currentRenderCache = null;
    /**
     * Holds templateId + "_" + mode name for the baked cache; null forces a rebuild on the next
     * render.
     */
    private static String lastCacheKey = null;

    /**
     * Preview render mode
     */
    public enum RenderMode {
        CUTOUT("实体", RenderType.cutout()),          // Solid preview
        TRANSLUCENT("半透明", RenderType.translucent()); // Translucent preview

        final String displayName;
        /**
         * Its mode and format decide the vertex layout that is baked, and its state setup is
         * applied when the buffer is drawn.
         */
        final RenderType renderType;

        RenderMode(String displayName, RenderType renderType) {
            this.displayName = displayName;
            this.renderType = renderType;
        }
    }

    private static RenderMode currentRenderMode = RenderMode.CUTOUT; // Default to solid mode

    /**
     * Preview data container
     */
    private static class PreviewData {
        /**
         * Positions are relative to the template origin; baking uses them unrotated, and rotation
         * is applied later through the pose.
         */
        final Map<BlockPos, BlockState> blocks;
        /**
         * Used as the template extent when rotating, so a quarter turn swaps its X and Z.
         */
        final BlockPos size;
        final BlockPos entrance;
        /**
         * Yaw sent with the template, or 0 from the four-argument overload; render compares it
         * with the player's current yaw.
         */
        final float playerYaw;

        PreviewData(Map<BlockPos, BlockState> blocks, BlockPos size, BlockPos entrance, float playerYaw) {
            this.blocks = blocks;
            this.size = size;
            this.entrance = entrance;
            this.playerYaw = playerYaw;
        }
    }

    /**
     * GPU vertex-buffer cache for the current structure preview.
     */
    private static class RenderCache implements AutoCloseable {
        /**
         * The same light value is written to every vertex, so brightness does not depend on the
         * world around the preview.
         */
        private static final int FULL_BRIGHT_LIGHT = 15728880;

        final RenderType renderType;

        VertexBuffer vertexBuffer;
        /**
         * Template-relative corners of all non-air blocks, including blocks whose faces are all
         * culled; they stay null if there are none.
         */
        BlockPos minBounds;
        BlockPos maxBounds;
        int visibleBlockCount;
        int totalQuads;

        RenderCache(RenderType renderType) {
            this.renderType = renderType;
        }

        /**
         * Equality by state and direction, so every block sharing a state reuses one quad list; a
         * null direction means the model's unculled quads.
         */
        private record QuadCacheKey(BlockState state, @Nullable Direction direction) {
        }

        /**
         * Resets the counters, then emits the quads of each non-air block whose face is exposed
         * within the template into one buffer and uploads it. It is run once per cache, and the
         * bounds and counts it leaves are read later by render.
         */
        void build(Map<BlockPos, BlockState> transformedBlocks, VirtualBlockGetter virtualWorld,
                   BlockRenderDispatcher blockRenderer) {
            long startTime = System.currentTimeMillis();
            minBounds = null;
            maxBounds = null;
            visibleBlockCount = 0;
            totalQuads = 0;

            int totalFaces = 0;
            int culledFaces = 0;

            Map<BlockState, BakedModel> modelCache = new HashMap<>();
            Map<QuadCacheKey, List<BakedQuad>> quadCache = new HashMap<>();
            RandomSource random = RandomSource.create();
            PoseStack blockPose = new PoseStack();
            // The builder uses the render type's vertex mode and format so the uploaded data
            // matches the shader that setupRenderState selects at draw time.
            BufferBuilder buffer = Tesselator.getInstance().begin(renderType.mode(), renderType.format());

            for (Map.Entry<BlockPos, BlockState> entry : transformedBlocks.entrySet()) {
                BlockPos worldPos = entry.getKey();
                BlockState state = entry.getValue();
                if (state.isAir()) {
                    continue;
                }

                // Bounds are grown before culling, so a fully enclosed block still widens the
                // outline box.
                updateBounds(worldPos);

                boolean hasVisibleFace = false;
                BakedModel model = modelCache.computeIfAbsent(state, blockRenderer::getBlockModel);

                blockPose.pushPose();
                // Quads are written at the block's template position, so the whole mesh lives in
                // template space.
                blockPose.translate(worldPos.getX(), worldPos.getY(), worldPos.getZ());

                for (Direction direction : Direction.values()) {
                    totalFaces++;
                    BlockPos neighborPos = worldPos.relative(direction);
                    // Neighbours are read from the virtual world, where anything outside the map
                    // is air; two stone blocks side by side therefore cull their shared faces, 2
                    // of 12.
                    if (Block.shouldRenderFace(state, virtualWorld, worldPos, direction, neighborPos)) {
                        hasVisibleFace = true;
                        List<BakedQuad> faceQuads = getCachedQuads(quadCache, random, model, state, direction);
                        totalQuads += putQuads(blockPose, buffer, faceQuads);
                    } else {
                        culledFaces++;
                    }
                }

                // Direction-less quads are added only when a block shows at least one face, so a
                // fully enclosed block contributes no vertices.
                if (hasVisibleFace) {
                    visibleBlockCount++;
                    totalQuads += putQuads(blockPose, buffer, getCachedQuads(quadCache, random, model, state, null));
                }

                blockPose.popPose();
            }

            // A null result means no vertex was written, for example when all blocks are air;
            // vertexBuffer then stays null and isEmpty reports true.
            MeshData meshData = buffer.build();
            if (meshData != null) {
                // STATIC usage suits a mesh that is uploaded once and drawn many times; unbinding
                // in finally keeps the GL binding from leaking if the upload throws.
                vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vertexBuffer.bind();
                try {
                    vertexBuffer.upload(meshData);
                } finally {
                    VertexBuffer.unbind();
                }
            }

            long buildTime = System.currentTimeMillis() - startTime;
            // Example: 10 blocks give 60 faces; with 15 culled this reports 25.0%. The guard
            // avoids dividing by zero when there are no faces.
            float cullPercent = totalFaces > 0 ? (culledFaces * 100.0f / totalFaces) : 0.0f;

            LOGGER.info("Render cache built in {}ms: {} visible blocks, {} quads, {} visible faces, {} culled ({}% reduction)",
                buildTime, visibleBlockCount, totalQuads, totalFaces - culledFaces, culledFaces, String.format(Locale.ROOT, "%.1f", cullPercent));
        }

        /**
         * The first call sets both corners to the point, and later calls widen them per axis:
         * (2,0,5) then (0,3,1) gives min (0,0,1) and max (2,3,5).
         */
        private void updateBounds(BlockPos worldPos) {
            if (minBounds == null) {
                minBounds = worldPos;
                maxBounds = worldPos;
                return;
            }

            minBounds = new BlockPos(
                Math.min(minBounds.getX(), worldPos.getX()),
                Math.min(minBounds.getY(), worldPos.getY()),
                Math.min(minBounds.getZ(), worldPos.getZ())
            );
            maxBounds = new BlockPos(
                Math.max(maxBounds.getX(), worldPos.getX()),
                Math.max(maxBounds.getY(), worldPos.getY()),
                Math.max(maxBounds.getZ(), worldPos.getZ())
            );
        }

        /**
         * Writes each quad with white tint, full alpha and the fixed light, and returns how many
         * quads were added so build can total them.
         */
        private static int putQuads(PoseStack poseStack, BufferBuilder buffer, List<BakedQuad> quads) {
            for (BakedQuad quad : quads) {
                buffer.putBulkData(poseStack.last(), quad, 1.0f, 1.0f, 1.0f, 1.0f, FULL_BRIGHT_LIGHT, OverlayTexture.NO_OVERLAY);
            }
            return quads.size();
        }

        private static List<BakedQuad> getCachedQuads(Map<QuadCacheKey, List<BakedQuad>> quadCache,
                                                      RandomSource random, BakedModel model,
                                                      BlockState state, @Nullable Direction direction) {
            QuadCacheKey key = new QuadCacheKey(state, direction);
            List<BakedQuad> cached = quadCache.get(key);
            if (cached != null) {
                return cached;
            }

            // The seed is reset before each lookup so models with random variants give the same
            // quads for the same key; the list is then cached for all later blocks.
            random.setSeed(42L);
            List<BakedQuad> quads = List.copyOf(model.getQuads(state, direction, random));
            quadCache.put(key, quads);
            return quads;
        }

        boolean isEmpty() {
            // True when nothing was uploaded or no quad was written; render then skips the mesh,
            // box and marker.
            return vertexBuffer == null || totalQuads == 0;
        }

        @Override
        public void close() {
            // Nulling the field makes a second close do nothing.
            if (vertexBuffer != null) {
                vertexBuffer.close();
                vertexBuffer = null;
            }
        }
    }

    /**
     * Virtual block getter used for face culling during preview baking
     */
    private static class VirtualBlockGetter implements BlockAndTintGetter {
        /**
         * Holds the caller's map rather than a copy, so it must not change while baking.
         */
        private final Map<BlockPos, BlockState> blocks;

        VirtualBlockGetter(Map<BlockPos, BlockState> blocks) {
            this.blocks = blocks;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Positions outside the template read as air, so the template's outer faces are drawn.
            BlockState state = blocks.get(pos);
            // Return air for missing blocks so faces are rendered
            return state != null ? state : Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // No fluids exist here, so fluid states never affect face culling.
            return Fluids.EMPTY.defaultFluidState();
        }

        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public int getBlockTint(BlockPos blockPos, ColorResolver colorResolver) {
            return -1;
        }

        @Override
        public int getLightEmission(BlockPos pos) {
            // Emission and brightness are fixed at 15 everywhere, whatever the position.
            return 15;
        }

        @Override
        public int getHeight() {
            return 384;
        }

        @Override
        public int getMinBuildHeight() {
            return -64;
        }

        @Override
        public float getShade(Direction direction, boolean shaded) {
            return 1.0f;
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return null;
        }

        @Override
        public int getBrightness(LightLayer lightLayer, BlockPos blockPos) {
            return 15;
        }

        @Override
        public int getRawBrightness(BlockPos blockPos, int ambientLight) {
            return 15;
        }

        @Override
        public boolean canSeeSky(BlockPos blockPos) {
            return true;
        }
    }
    /**
     * Set current preview template
     */
    public static void setTemplate(String templateId) {
        // A null id is ignored and leaves the current preview unchanged.
        if (templateId == null) {
            return;
        }

        // Switching templates releases the old baked mesh before any state is replaced.
        if (!templateId.equals(currentTemplateId)) {
            clearRenderCache();
        }

        if (templateId.equals(currentTemplateId)) {
            // Template not changed
            // Check if we need to load data
            if (currentPreview == null && !isLoading) {
                loadTemplate(templateId);
            }
            return;
        }

        // isLoading is reset so a request still pending for the previous template does not block
        // the request for this one.
        currentTemplateId = templateId;
        currentPreview = null;
        isLoading = false;

        // Check cache
        if (previewCache.containsKey(templateId)) {
            // A cache hit sends no request; the render cache was already cleared above, so render
            // bakes again from this data.
            currentPreview = previewCache.get(templateId);
        } else {
            // Request from server
            loadTemplate(templateId);
        }
    }

    /**
     * Load template from server
     */
    private static void loadTemplate(String templateId) {
        // Allows one request at a time; setTemplate clears the flag when it switches template.
        if (isLoading) {
            return;
        }

        isLoading = true;
        // Send request to server (via network)
        // Server will respond with template data
        requestTemplateFromServer(templateId);
    }

    /**
     * Request template from server via network packet
     */
    private static void requestTemplateFromServer(String templateId) {
        ClientPacketHandler.sendTemplateDataRequest(templateId);
    }

    /**
     * Receive template data from server with player yaw
     */
    public static void receiveTemplateData(String templateId, BlockPos size, BlockPos entrance,
                                          Map<BlockPos, BlockState> blocks, float playerYaw) {
        // Every reply is cached, even for a template that is no longer shown, and it replaces any
        // earlier entry for that id.
        PreviewData data = new PreviewData(blocks, size, entrance, playerYaw);
        previewCache.put(templateId, data);

        // Only a reply for the shown template changes the display; other ids just wait in the
        // cache for a later setTemplate.
        if (templateId.equals(currentTemplateId)) {
            currentPreview = data;
            // Rebuild the render cache for the new data
            clearRenderCache();
        }

        isLoading = false;
    }

    /**
     * Receive template data from server without player yaw
     */
    public static void receiveTemplateData(String templateId, BlockPos size, BlockPos entrance,
                                          Map<BlockPos, BlockState> blocks) {
        receiveTemplateData(templateId, size, entrance, blocks, 0.0f);
    }

    /**
     * Set preview position (entrance alignment point)
     */
    public static void setPreviewPosition(BlockPos pos) {
        // Passing null makes render return early.
        previewPos = pos;
    }

    /**
     * Set manual rotation (0, 90, 180, 270)
     */
    public static void setRotation(int rot) {
        rotation = rot % 360;
    }

    /**
     * Render preview building using virtual world
     */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource,
                             Vec3 cameraPos, org.joml.Matrix4f viewMatrix, org.joml.Matrix4f projectionMatrix) {
        if (currentPreview == null || previewPos == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();

        // Get current player yaw
        float currentPlayerYaw = mc.player != null ? mc.player.getYRot() : 0.0f;

        // Rotate the preview by the difference between the recorded yaw and the
        // current player yaw, snapped to 90-degree steps, plus the manual rotation
        float savedYaw = currentPreview.playerYaw;
        // Example: saved 10° and current 100° give -90°, which rounds to -90 and normalises to
        // 270; with manual rotation 90 the total turn is 0.
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        
        // Math.round rounds halves upward: 45° gives 0.5, which rounds to 1 (90°), while -45°
        // gives -0.5, which rounds to 0 (0°).
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        // Rotation and position are not part of the key; they change only the pose, so turning the
        // preview never triggers a rebake.
        String cacheKey = currentTemplateId + "_" + currentRenderMode.name();
        if (currentRenderCache == null || !cacheKey.equals(lastCacheKey)) {
            buildRenderCache(currentPreview, blockRenderer);
            lastCacheKey = cacheKey;
        }

        if (currentRenderCache == null || currentRenderCache.isEmpty()) {
            return;
        }

        // A null entrance counts as the template origin.
        BlockPos entrance = currentPreview.entrance != null ? currentPreview.entrance : BlockPos.ZERO;
        BlockPos transformedEntrance = transformPosition(entrance, currentPreview.size, totalRotation);
        // The offset places the rotated entrance on previewPos. With size (5,h,3), entrance
        // (1,0,0) and a 90° turn, the entrance becomes (0,0,3), so previewPos (100,64,200) gives
        // offset (100,64,197).
        BlockPos offset = previewPos.subtract(transformedEntrance);

        poseStack.pushPose();
        // Order matters: the pose is first made camera-relative, then shifted, then rotated, so
        // the rotation acts on template coordinates before the shift.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        poseStack.translate(offset.getX(), offset.getY(), offset.getZ());
        applyPreviewRotation(poseStack, currentPreview.size, totalRotation);
        renderUploadedPreview(poseStack, bufferSource, currentRenderCache, viewMatrix, projectionMatrix);
        poseStack.popPose();

        if (currentRenderCache.minBounds != null && currentRenderCache.maxBounds != null) {
            // The bounds go through the same transform as the entrance, so the box matches the
            // rotated mesh.
            BlockPos[] bounds = transformBounds(
                currentRenderCache.minBounds, currentRenderCache.maxBounds, currentPreview.size, totalRotation);
            renderBoundingBox(poseStack, bufferSource,
                offset.offset(bounds[0]),
                offset.offset(bounds[1]), cameraPos);
        }

        // The marker is drawn at previewPos itself, which the rotated entrance was aligned to.
        renderEntranceMarker(poseStack, bufferSource, previewPos, cameraPos);
    }

    /**
     * Copies only non-air entries into a new map, which then serves both as the baking input and
     * as the virtual world for culling.
     */
    private static void buildRenderCache(PreviewData preview, BlockRenderDispatcher blockRenderer) {
        long startTime = System.currentTimeMillis();
        Map<BlockPos, BlockState> transformedBlocks = new HashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : preview.blocks.entrySet()) {
            BlockPos relativePos = entry.getKey();
            BlockState state = entry.getValue();
            if (state.isAir()) {
                continue;
            }
            transformedBlocks.put(relativePos, state);
        }

        VirtualBlockGetter virtualWorld = new VirtualBlockGetter(transformedBlocks);
        RenderCache newCache = new RenderCache(currentRenderMode.renderType);
        newCache.build(transformedBlocks, virtualWorld, blockRenderer);
        // The old cache is closed only after the new one is built, so if build throws the old
        // cache stays current.
        closeRenderCache(currentRenderCache);
        currentRenderCache = newCache;

        long totalTime = System.currentTimeMillis() - startTime;
        LOGGER.info("Built render cache in {}ms for {} blocks", totalTime, transformedBlocks.size());
    }

    private static void renderUploadedPreview(PoseStack poseStack, MultiBufferSource bufferSource,
                                              RenderCache cache, org.joml.Matrix4f viewMatrix,
                                              org.joml.Matrix4f projectionMatrix) {
        if (cache.vertexBuffer == null) {
            return;
        }

        // Pending batched geometry is flushed first so it is not drawn under the preview's GL
        // state.
        if (bufferSource instanceof MultiBufferSource.BufferSource bufferSourceImpl) {
            bufferSourceImpl.endBatch();
        }

        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        cache.renderType.setupRenderState();

        // A fog start of Float.MAX_VALUE keeps the preview unfogged at any distance; the previous
        // value is restored in finally.
        float previousFogStart = RenderSystem.getShaderFogStart();
        try {
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            // The pose already contains the camera and offset translation and the rotation, so
            // view times pose gives the mesh's model-view matrix.
            Matrix4f modelViewMatrix = new Matrix4f(viewMatrix).mul(poseStack.last().pose());
            cache.vertexBuffer.bind();
            // The shader passed here is whatever setupRenderState installed for the render type.
            cache.vertexBuffer.drawWithShader(modelViewMatrix, projectionMatrix, RenderSystem.getShader());
        } finally {
            RenderSystem.setShaderFogStart(previousFogStart);
            VertexBuffer.unbind();
            cache.renderType.clearRenderState();
        }
    }

    /**
     * Render bounding box outline for preview
     */
    private static void renderBoundingBox(PoseStack poseStack, MultiBufferSource bufferSource,
                                         BlockPos minPos, BlockPos maxPos, Vec3 cameraPos) {
        // Lines go into the shared buffer source and are drawn when it is flushed, not here.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        // Draw yellow bounding box outline
        LevelRenderer.renderLineBox(poseStack, consumer,
            minPos.getX(), minPos.getY(), minPos.getZ(),
            maxPos.getX() + 1, maxPos.getY() + 1, maxPos.getZ() + 1,
            1.0f, 1.0f, 0.0f, 1.0f);  // Yellow outline

        poseStack.popPose();
    }

    /**
     * Render entrance marker
     */
    private static void renderEntranceMarker(PoseStack poseStack, MultiBufferSource bufferSource,
                                            BlockPos entrancePos, Vec3 cameraPos) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        poseStack.pushPose();
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        // Draw blue entrance marker
        AABB box = new AABB(entrancePos).inflate(0.1);
        LevelRenderer.renderLineBox(poseStack, consumer,
            box.minX, box.minY, box.minZ,
            box.maxX, box.maxY, box.maxZ,
            0.0f, 0.5f, 1.0f, 1.0f);  // Blue entrance marker

        poseStack.popPose();
    }

    /**
     * Each case translates first so the rotated template still covers non-negative cells from the
     * origin. At 90° a cell x lands at z = size.X - 1 - x, which matches transformPosition; any
     * other value leaves the pose unchanged.
     */
    private static void applyPreviewRotation(PoseStack poseStack, BlockPos size, int rotation) {
        switch (normalizeRotation(rotation)) {
            case 90 -> {
                poseStack.translate(0.0, 0.0, size.getX());
                poseStack.mulPose(Axis.YP.rotationDegrees(90.0f));
            }
            case 180 -> {
                poseStack.translate(size.getX(), 0.0, size.getZ());
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
            }
            case 270 -> {
                poseStack.translate(size.getZ(), 0.0, 0.0);
                poseStack.mulPose(Axis.YP.rotationDegrees(-90.0f));
            }
            default -> {
            }
        }
    }

    /**
     * All eight corners are transformed and reduced to a min and max, because a quarter turn
     * changes which corner is the smallest.
     */
    private static BlockPos[] transformBounds(BlockPos min, BlockPos max, BlockPos size, int rotation) {
        BlockPos transformedMin = null;
        BlockPos transformedMax = null;
        for (int x : new int[]{min.getX(), max.getX()}) {
            for (int y : new int[]{min.getY(), max.getY()}) {
                for (int z : new int[]{min.getZ(), max.getZ()}) {
                    BlockPos transformed = transformPosition(new BlockPos(x, y, z), size, rotation);
                    if (transformedMin == null) {
                        transformedMin = transformed;
                        transformedMax = transformed;
                    } else {
                        transformedMin = new BlockPos(
                            Math.min(transformedMin.getX(), transformed.getX()),
                            Math.min(transformedMin.getY(), transformed.getY()),
                            Math.min(transformedMin.getZ(), transformed.getZ())
                        );
                        transformedMax = new BlockPos(
                            Math.max(transformedMax.getX(), transformed.getX()),
                            Math.max(transformedMax.getY(), transformed.getY()),
                            Math.max(transformedMax.getZ(), transformed.getZ())
                        );
                    }
                }
            }
        }
        return new BlockPos[]{transformedMin, transformedMax};
    }

    /**
     * Transform relative position by rotation
     */
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;

        for (int i = 0; i < rotation / 90; i++) {
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);

            // Swap size dimensions
            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }

        return result;
    }

    /**
     * Normalize angle to [-180, 180]
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }

    /**
     * Normalize rotation to [0, 360)
     */
    private static int normalizeRotation(int rotation) {
        // Java's % keeps the sign, so -90 stays -90 here and the step below turns it into 270.
        rotation = rotation % 360;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }

    /**
     * Set preview render mode
     */
    public static void setRenderMode(RenderMode mode) {
        if (mode == null) {
            // A null mode falls back to CUTOUT.
            mode = RenderMode.CUTOUT; // Default to solid
        }

        // The cache is dropped only when the mode really changes, so the next render bakes for the
        // new render type.
        if (currentRenderMode != mode) {
            currentRenderMode = mode;
            // Clear cache to apply new render mode
            clearRenderCache();
            LOGGER.info("Preview render mode changed to: {}", mode.displayName);
        }
    }

    /**
     * Get current render mode
     */
    public static RenderMode getRenderMode() {
        return currentRenderMode;
    }

    /**
     * Cycle to next render mode
     */
    public static void cycleRenderMode() {
        RenderMode[] modes = RenderMode.values();
        int currentIndex = currentRenderMode.ordinal();
        // Wraps around, so CUTOUT leads to TRANSLUCENT and then back to CUTOUT.
        int nextIndex = (currentIndex + 1) % modes.length;
        setRenderMode(modes[nextIndex]);
    }

    /**
     * Clear preview cache
     */
    public static void clearCache() {
        // Drops all received templates and the current selection; isLoading is left as it is.
        previewCache.clear();
        currentTemplateId = null;
        currentPreview = null;
        clearRenderCache();
    }

    /**
     * Check if preview data is ready
     */
    public static boolean isPreviewReady() {
        return currentPreview != null;
    }

    private static void clearRenderCache() {
        closeRenderCache(currentRenderCache);
        currentRenderCache = null;
        // Clearing the key as well guarantees that render rebuilds even if the same template and
        // mode are kept.
        lastCacheKey = null;
    }

    private static void closeRenderCache(RenderCache cache) {
        if (cache == null) {
            return;
        }

        // The vertex buffer is released directly on the render thread; from any other thread the
        // close is queued to run there.
        if (RenderSystem.isOnRenderThread()) {
            cache.close();
        } else {
            RenderSystem.recordRenderCall(cache::close);
        }
    }
}
