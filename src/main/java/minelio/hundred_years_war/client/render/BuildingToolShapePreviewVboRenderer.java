/*
 * Draws the filled-shape preview as a shell of placeholder markers around the block hit by a
 * 200-block non-air ray trace. The shell is built once into a static VertexBuffer, held in a
 * volatile static cache keyed by radius and clear mode. Each frame it is redrawn by translating to
 * the hit block and combining the view matrix with that pose. render flushes batched geometry
 * first, sets up the lines render state with fog pushed away, and restores all of it in a finally
 * block. invalidateCache drops the cache and closes its GPU buffer on the render thread,
 * scheduling the close when called from another thread.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.utils.TraceHelper;
import minelio.hundred_years_war.main.item.BuildingToolItem;

/**
 * Filled-shape preview.
 *
 * The preview builds a radius-limited sphere shell into a mini VBO once, then
 * applies the current model-view transform every frame. Moving or rotating the
 * camera never rebuilds mesh data; only a change of radius or clear mode does.
 */
public final class BuildingToolShapePreviewVboRenderer {
    /**
     * The mode and format used to build the mesh and the render state set around the draw come
     * from this one type, so they always match.
     */
    private static final RenderType MARKER_RENDER_TYPE = RenderType.lines();
    /**
     * Direction.values() returns a new array on each call, so it is taken once for the shell test
     * that runs for every position in the cube.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Volatile, so a reset made by invalidateCache is seen by the render thread's next read.
     */
    private static volatile ShapePreviewCache previewCache;

    private BuildingToolShapePreviewVboRenderer() {
    }

    /**
     * The field is cleared before closing, so a later render builds a fresh cache instead of using
     * one whose buffer is being released.
     */
    public static void invalidateCache() {
        ShapePreviewCache cache = previewCache;
        previewCache = null;
        closeRenderCache(cache);
    }

    public static void invalidateIfAffected(BlockPos pos) {
        // The mini shell is independent of surrounding terrain except for the
        // current raycast center, so local block changes must not invalidate it.
    }

    public static void invalidateIfAffectedSection(long sectionKey) {
        // See invalidateIfAffected(BlockPos).
    }

    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, Player player, Vec3 cameraPos,
                              ItemStack toolStack, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
        // A missing player or an empty stack drops the cached mesh, freeing its GPU buffer.
        if (player == null || toolStack.isEmpty()) {
            invalidateCache();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            invalidateCache();
            return;
        }

        // Unlike a missing level, an open screen keeps the cache and simply skips drawing.
        if (mc.screen != null) {
            return;
        }

        int radius = BuildingToolItem.getShapeRadius(toolStack);
        boolean clearMode = BuildingToolItem.isShapeClearMode(toolStack);
        boolean recognizeExistingPlaceholders = BuildingToolItem.shouldRecognizeExistingPlaceholders(toolStack);
        // The second trace argument is the negation of the stack's placeholder-recognition
        // setting.
        BlockHitResult hitResult = TraceHelper.blockRayTraceNonAir(200.0, !recognizeExistingPlaceholders);
        // When no block is hit, nothing is drawn, but the cache is kept for the next frame.
        if (hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }
        ShapePreviewCache cache = previewCache;
        BlockPos center = hitResult.getBlockPos();
        // Rebuilds only when the clamped radius or the clear mode changed, for example when the
        // radius goes from 4 to 5; camera movement or a new center reuses the mesh.
        cache = ensureCache(cache, radius, clearMode);
        previewCache = cache;
        if (cache == null || cache.isEmpty()) {
            return;
        }

        // Flushes geometry already queued in the shared buffers, so it is drawn before this method
        // changes shader and render state for the direct VBO draw.
        if (bufferSource instanceof MultiBufferSource.BufferSource bufferSourceImpl) {
            bufferSourceImpl.endBatch();
        }

        poseStack.pushPose();
        // Camera-relative translation; cache.render adds the hit block's offset on top of it.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        MARKER_RENDER_TYPE.setupRenderState();

        // The fog start is saved and set to Float.MAX_VALUE, so markers far out along the
        // 200-block trace are not faded; the finally block restores it.
        float previousFogStart = RenderSystem.getShaderFogStart();
        try {
            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
            cache.render(poseStack, center, viewMatrix, projectionMatrix);
        } finally {
            RenderSystem.setShaderFogStart(previousFogStart);
            // Runs even if the draw throws, so no buffer stays bound and the lines state does not
            // leak into later rendering.
            VertexBuffer.unbind();
            MARKER_RENDER_TYPE.clearRenderState();
            poseStack.popPose();
        }
    }

    /**
     * The new cache is fully built before the old one is closed.
     */
    private static ShapePreviewCache ensureCache(ShapePreviewCache cache, int radius, boolean clearMode) {
        if (cache == null || cache.needsRebuild(radius, clearMode)) {
            ShapePreviewCache newCache = new ShapePreviewCache(radius, clearMode);
            newCache.rebuild();
            closeCache(cache);
            cache = newCache;
        }
        return cache;
    }

    private static void closeCache(ShapePreviewCache cache) {
        if (cache != null) {
            cache.close();
        }
    }

    /**
     * GPU buffers must be released on the render thread, so calls from other threads queue the
     * close instead of running it.
     */
    private static void closeRenderCache(ShapePreviewCache cache) {
        if (cache == null) {
            return;
        }

        if (RenderSystem.isOnRenderThread()) {
            cache.close();
        } else {
            RenderSystem.recordRenderCall(cache::close);
        }
    }

    private static final class ShapePreviewCache implements AutoCloseable {
        private final int radius;
        private final boolean clearMode;

        private VertexBuffer vertexBuffer;
        private int markerCount;
        private boolean built;

        private ShapePreviewCache(int radius, boolean clearMode) {
            // Radius is clamped to at least 1, and needsRebuild applies the same clamp, so radius
            // 0 and radius 1 share one cache.
            this.radius = Math.max(1, radius);
            this.clearMode = clearMode;
        }

        private boolean needsRebuild(int radius, boolean clearMode) {
            return this.radius != Math.max(1, radius) || this.clearMode != clearMode || !built;
        }

        private void rebuild() {
            markerCount = 0;

            BufferBuilder buffer = Tesselator.getInstance().begin(MARKER_RENDER_TYPE.mode(), MARKER_RENDER_TYPE.format());
            int radiusSq = radius * radius;
            PoseStack markerPose = new PoseStack();

            // Scans the cube of side 2r+1 around the origin; radius 2 checks 125 offsets.
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (dx * dx + dy * dy + dz * dz > radiusSq) {
                            continue;
                        }
                        if (!shouldRenderPreviewMarker(dx, dy, dz, radiusSq)) {
                            continue;
                        }

                        // Every marker is the same grey, and clear mode only lowers the alpha from
                        // 0.85 to 0.55.
                        float alpha = clearMode ? 0.55F : 0.85F;
                        BuildingMarkerVboRenderer.appendPlaceholderMarker(markerPose, buffer, dx, dy, dz, 0.55F, 0.55F, 0.55F, alpha);
                        markerCount++;
                    }
                }
            }

            // built is set even when no marker was added, so an empty shell is not rebuilt every
            // frame; isEmpty then makes render return early.
            MeshData meshData = buffer.build();
            built = true;
            if (meshData == null || markerCount == 0) {
                return;
            }

            // STATIC usage fits a mesh that is uploaded once, and the upload needs the buffer
            // bound.
            vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vertexBuffer.bind();
            try {
                vertexBuffer.upload(meshData);
            } finally {
                VertexBuffer.unbind();
            }
        }

        private boolean isEmpty() {
            return vertexBuffer == null || markerCount == 0;
        }

        private void render(PoseStack poseStack, BlockPos center, Matrix4f viewMatrix, Matrix4f projectionMatrix) {
            if (vertexBuffer == null) {
                return;
            }

            poseStack.pushPose();
            poseStack.translate(center.getX(), center.getY(), center.getZ());
            // The pose holds the camera offset plus the center, so with the camera at
            // (100.5,65,200.5) and the center at (103,64,198) the shell origin sits at
            // (2.5,-1,-2.5) before the view matrix is applied.
            Matrix4f modelViewMatrix = new Matrix4f(viewMatrix).mul(poseStack.last().pose());

            vertexBuffer.bind();
            try {
                // Draws with whatever shader is bound at this point, which is the one set by
                // MARKER_RENDER_TYPE.setupRenderState in the caller.
                vertexBuffer.drawWithShader(modelViewMatrix, projectionMatrix, RenderSystem.getShader());
            } finally {
                VertexBuffer.unbind();
                poseStack.popPose();
            }
        }

        @Override
        public void close() {
            if (vertexBuffer != null) {
                vertexBuffer.close();
                vertexBuffer = null;
            }
        }

        // A position is on the shell if any neighbour lies outside the sphere
        private boolean shouldRenderPreviewMarker(int x, int y, int z, int radiusSq) {
            // With radius 2 (radiusSq 4), (0,0,0) has all neighbours inside and is skipped;
            // (1,1,0) has the neighbour (2,1,0), whose square distance 5 exceeds 4, so it is
            // drawn.
            for (Direction direction : DIRECTIONS) {
                int neighborX = x + direction.getStepX();
                int neighborY = y + direction.getStepY();
                int neighborZ = z + direction.getStepZ();
                if (neighborX * neighborX + neighborY * neighborY + neighborZ * neighborZ > radiusSq) {
                    return true;
                }
            }
            return false;
        }
    }
}
