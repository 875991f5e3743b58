/*
 * Draws the client-side boundaries of the visible chunk area for the current dimension in two
 * passes. At the AFTER_SKY stage, onRenderLevelStage calls renderDepthMask, which writes invisible
 * depth-only quads at every defined boundary. render draws a scrolling forcefield wall on each
 * boundary within 24 blocks of the camera and fades it in as the camera nears. Both passes read
 * the enabled flag and the bounds from HiddenChunkClientState, do nothing while a shader pack is
 * in use, and turn chunk coordinates into block coordinates with a left shift by 4. Only the depth
 * pass also skips Iris shadow passes, which it finds through reflection.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class HiddenChunkBarrierRenderer {
    /**
     * Distance in blocks from a wall plane within which render draws that plane; it is also the
     * divisor of the fade.
     */
    private static final double WARNING_DISTANCE = 24.0D;
    private static final int DEFAULT_COLOR = 0x20A0FF;
    /**
     * Depth planes sit 0.1 block inside the chunk edge, while the visible wall uses BARRIER_INSET
     * of 0.5 block.
     */
    private static final double DEPTH_MASK_OFFSET = 0.1D;

    /**
     * Shared by the distance test and the wall placement, so a wall is drawn only when its own
     * plane is near.
     */
    static final double BARRIER_INSET = 0.5D;
    private static final ResourceLocation FORCEFIELD_LOCATION = ResourceLocation.withDefaultNamespace("textures/misc/forcefield.png");
    /**
     * Resolved once during class initialization. It is null when neither Iris class is present,
     * and isShaderShadowPass then always returns false.
     */
    private static final Method SHADOW_PASS_CHECK = findShadowPassCheck();

    private HiddenChunkBarrierRenderer() {
    }

    /**
     * Has an empty body; calling it only forces class initialization, which resolves
     * SHADOW_PASS_CHECK.
     */
    public static void register() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            renderDepthMask(event.getModelViewMatrix(), event.getCamera());
        }
    }

    // Writes depth-only planes at the boundaries so terrain beyond them is occluded
    public static void renderDepthMask(Matrix4f modelViewMatrix, Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        // Returns before touching any render state when an input is missing, the feature is off, a
        // shader pack is active, or a shadow pass is running.
        if (modelViewMatrix == null || camera == null || level == null || !state.isEnabled() || ShaderPackCompat.isShaderPackInUse() || isShaderShadowPass()) {
            return;
        }

        ChunkVisibilityBounds bounds = state.getBounds(level.dimension());
        if (!bounds.hasAnyBoundary()) {
            return;
        }

        Vec3 position = camera.getPosition();
        // Planes reach twice the renderer's far depth from the camera in each direction; a far
        // depth of 256 gives planes from camera y minus 512 to camera y plus 512, so their edges
        // lie past the far plane.
        double renderDepth = minecraft.gameRenderer.getDepthFar() * 2.0D;
        double minY = position.y - renderDepth;
        double maxY = position.y + renderDepth;
        double minX = position.x - renderDepth;
        double maxX = position.x + renderDepth;
        double minZ = position.z - renderDepth;
        double maxZ = position.z + renderDepth;

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // With color writes off, the quads change only the depth buffer. The finally block turns
        // color writes and culling back on even if building the buffer throws.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.setShader(GameRenderer::getPositionShader);

        try {
            // Only positions are written, and appendDepthMaskPlanes applies the model-view matrix
            // to camera-relative coordinates itself.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            appendDepthMaskPlanes(buffer, modelViewMatrix, bounds, position, minY, maxY, minX, maxX, minZ, maxZ);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableCull();
        }
    }

    public static void render(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        // Unlike renderDepthMask, this pass does not check for an Iris shadow pass.
        if (camera == null || level == null || !state.isEnabled() || ShaderPackCompat.isShaderPackInUse()) {
            return;
        }

        ChunkVisibilityBounds bounds = state.getBounds(level.dimension());
        if (!bounds.hasAnyBoundary()) {
            return;
        }

        Vec3 position = camera.getPosition();
        double nearestDistance = findNearestBoundaryDistance(bounds, position);
        if (nearestDistance > WARNING_DISTANCE) {
            return;
        }

        // Example: 12 blocks away gives 1 - 12/24 = 0.5, and raised to the fourth power that is
        // 0.0625. At 0 blocks alpha is 1. At 24 blocks it is 0 and the check below returns, so the
        // wall stays faint until the camera is close.
        double alpha = 1.0D - nearestDistance / WARNING_DISTANCE;
        alpha = Math.pow(alpha, 4.0D);
        alpha = Mth.clamp(alpha, 0.0D, 1.0D);
        if (alpha <= 0.0D) {
            return;
        }

        WorldBorder worldBorder = level.getWorldBorder();
        // The tint follows the world border's status color, and DEFAULT_COLOR is used only when
        // there is no world border; the channels are then unpacked from 0xRRGGBB.
        int color = worldBorder != null ? worldBorder.getStatus().getColor() : DEFAULT_COLOR;
        float red = (float) (color >> 16 & 0xFF) / 255.0F;
        float green = (float) (color >> 8 & 0xFF) / 255.0F;
        float blue = (float) (color & 0xFF) / 255.0F;
        // Runs from 0 to 1 once every 3000 ms and is added to both u and v, which scrolls the
        // texture.
        float time = (float) (Util.getMillis() % 3000L) / 3000.0F;
        double renderDepth = minecraft.gameRenderer.getDepthFar();
        double minY = position.y - renderDepth;
        double maxY = position.y + renderDepth;

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Additive color (source times alpha plus destination), while the alpha channel takes the
        // source value.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO
        );
        RenderSystem.setShaderTexture(0, FORCEFIELD_LOCATION);
        // Depth writes are on only when Minecraft.useShaderTransparency() is true.
        RenderSystem.depthMask(Minecraft.useShaderTransparency());
        RenderSystem.setShaderColor(red, green, blue, (float) alpha);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The negative offset pulls the wall toward the camera in depth so it wins over surfaces
        // in the same plane.
        RenderSystem.polygonOffset(-3.0F, -3.0F);
        RenderSystem.enablePolygonOffset();
        RenderSystem.disableCull();

        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX
        );
        appendBoundaryPlanes(buffer, bounds, position, renderDepth, minY, maxY, time);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Puts back the state changed above and resets the shader color that tinted the wall.
        RenderSystem.enableCull();
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void addTexturedVertex(BufferBuilder buffer, double x, double y, double z, float u, float v) {
        buffer.addVertex((float) x, (float) y, (float) z).setUv(u, v);
    }

    /**
     * West and east planes are measured along x and north and south planes along z, against the
     * inset wall planes; a null side means no boundary. Example: westInclusive 3 puts the plane at
     * 48.5, so a camera at x=40 is 8.5 away.
     */
    private static double findNearestBoundaryDistance(ChunkVisibilityBounds bounds, Vec3 position) {
        double nearest = Double.POSITIVE_INFINITY;
        if (bounds.westInclusive() != null) {
            nearest = Math.min(nearest, Math.abs(position.x - ((bounds.westInclusive() << 4) + BARRIER_INSET)));
        }
        if (bounds.eastExclusive() != null) {
            nearest = Math.min(nearest, Math.abs(position.x - ((bounds.eastExclusive() << 4) - BARRIER_INSET)));
        }
        if (bounds.northInclusive() != null) {
            nearest = Math.min(nearest, Math.abs(position.z - ((bounds.northInclusive() << 4) + BARRIER_INSET)));
        }
        if (bounds.southExclusive() != null) {
            nearest = Math.min(nearest, Math.abs(position.z - ((bounds.southExclusive() << 4) - BARRIER_INSET)));
        }
        return nearest;
    }

    private static void appendBoundaryPlanes(
            BufferBuilder buffer,
            ChunkVisibilityBounds bounds,
            Vec3 position,
            double renderDepth,
            double minY,
            double maxY,
            float time
    ) {
        double minX = position.x - renderDepth;
        double maxX = position.x + renderDepth;
        double minZ = position.z - renderDepth;
        double maxZ = position.z + renderDepth;

        // Each side is checked separately against WARNING_DISTANCE on its own axis. West and south
        // pass positiveUv true, and east and north pass false, which mirrors the texture
        // direction.
        if (bounds.westInclusive() != null) {
            double plane = (bounds.westInclusive() << 4) + BARRIER_INSET;
            if (Math.abs(position.x - plane) <= WARNING_DISTANCE) {
                appendVerticalPlaneX(buffer, position, plane, minY, maxY, minZ, maxZ, time, true);
            }
        }
        if (bounds.eastExclusive() != null) {
            double plane = (bounds.eastExclusive() << 4) - BARRIER_INSET;
            if (Math.abs(position.x - plane) <= WARNING_DISTANCE) {
                appendVerticalPlaneX(buffer, position, plane, minY, maxY, minZ, maxZ, time, false);
            }
        }
        if (bounds.northInclusive() != null) {
            double plane = (bounds.northInclusive() << 4) + BARRIER_INSET;
            if (Math.abs(position.z - plane) <= WARNING_DISTANCE) {
                appendVerticalPlaneZ(buffer, position, plane, minY, maxY, minX, maxX, time, false);
            }
        }
        if (bounds.southExclusive() != null) {
            double plane = (bounds.southExclusive() << 4) - BARRIER_INSET;
            if (Math.abs(position.z - plane) <= WARNING_DISTANCE) {
                appendVerticalPlaneZ(buffer, position, plane, minY, maxY, minX, maxX, time, true);
            }
        }
    }

    private static void appendDepthMaskPlanes(
            BufferBuilder buffer,
            Matrix4f modelViewMatrix,
            ChunkVisibilityBounds bounds,
            Vec3 cameraPos,
            double minY,
            double maxY,
            double minX,
            double maxX,
            double minZ,
            double maxZ
    ) {
        // Unlike the visible wall, depth planes are added for every defined side whatever the
        // camera distance.
        if (bounds.westInclusive() != null) {
            appendDepthPlaneX(buffer, modelViewMatrix, cameraPos, (bounds.westInclusive() << 4) + DEPTH_MASK_OFFSET, minY, maxY, minZ, maxZ);
        }
        if (bounds.eastExclusive() != null) {
            appendDepthPlaneX(buffer, modelViewMatrix, cameraPos, (bounds.eastExclusive() << 4) - DEPTH_MASK_OFFSET, minY, maxY, minZ, maxZ);
        }
        if (bounds.northInclusive() != null) {
            appendDepthPlaneZ(buffer, modelViewMatrix, cameraPos, (bounds.northInclusive() << 4) + DEPTH_MASK_OFFSET, minY, maxY, minX, maxX);
        }
        if (bounds.southExclusive() != null) {
            appendDepthPlaneZ(buffer, modelViewMatrix, cameraPos, (bounds.southExclusive() << 4) - DEPTH_MASK_OFFSET, minY, maxY, minX, maxX);
        }
    }

    private static void appendDepthPlaneX(
            BufferBuilder buffer,
            Matrix4f modelViewMatrix,
            Vec3 cameraPos,
            double x,
            double minY,
            double maxY,
            double minZ,
            double maxZ
    ) {
        // One quad at fixed x spanning the full y and z range, in camera-relative coordinates run
        // through the model-view matrix.
        buffer.addVertex(modelViewMatrix, (float) (x - cameraPos.x), (float) (minY - cameraPos.y), (float) (minZ - cameraPos.z));
        buffer.addVertex(modelViewMatrix, (float) (x - cameraPos.x), (float) (minY - cameraPos.y), (float) (maxZ - cameraPos.z));
        buffer.addVertex(modelViewMatrix, (float) (x - cameraPos.x), (float) (maxY - cameraPos.y), (float) (maxZ - cameraPos.z));
        buffer.addVertex(modelViewMatrix, (float) (x - cameraPos.x), (float) (maxY - cameraPos.y), (float) (minZ - cameraPos.z));
    }

    private static void appendDepthPlaneZ(
            BufferBuilder buffer,
            Matrix4f modelViewMatrix,
            Vec3 cameraPos,
            double z,
            double minY,
            double maxY,
            double minX,
            double maxX
    ) {
        buffer.addVertex(modelViewMatrix, (float) (minX - cameraPos.x), (float) (minY - cameraPos.y), (float) (z - cameraPos.z));
        buffer.addVertex(modelViewMatrix, (float) (maxX - cameraPos.x), (float) (minY - cameraPos.y), (float) (z - cameraPos.z));
        buffer.addVertex(modelViewMatrix, (float) (maxX - cameraPos.x), (float) (maxY - cameraPos.y), (float) (z - cameraPos.z));
        buffer.addVertex(modelViewMatrix, (float) (minX - cameraPos.x), (float) (maxY - cameraPos.y), (float) (z - cameraPos.z));
    }

    // Looks up the Iris shadow-pass check reflectively so Iris stays optional
    private static Method findShadowPassCheck() {
        // The two class names are tried in order, and the first one whose method resolves is used.
        for (String className : new String[]{"net.irisshaders.iris.shadows.ShadowRenderingState", "net.coderbot.iris.shadows.ShadowRenderingState"}) {
            try {
                Class<?> type = Class.forName(className, false, HiddenChunkBarrierRenderer.class.getClassLoader());
                return type.getMethod("areShadowsCurrentlyBeingRendered");
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static boolean isShaderShadowPass() {
        if (SHADOW_PASS_CHECK == null) return false;
        try {
            // A null or non-Boolean result counts as false, as does a failed invocation.
            return Boolean.TRUE.equals(SHADOW_PASS_CHECK.invoke(null));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void appendVerticalPlaneX(
            BufferBuilder buffer,
            Vec3 cameraPos,
            double x,
            double minY,
            double maxY,
            double minZ,
            double maxZ,
            float time,
            boolean positiveUv
    ) {
        // u starts at 0 or 0.5 depending on whether floor(minZ) is even or odd, and each one-block
        // segment then adds 0.5, so the texture repeats every two blocks.
        float base = (float) (Mth.floor(minZ) & 1) * 0.5F;
        // v starts at minus the fractional part of half the camera y, and maxV adds half the plane
        // height; a height of 512 puts maxV 256 above minV.
        float minV = (float) (-Mth.frac(cameraPos.y * 0.5D));
        float maxV = minV + (float) (maxY - minY) * 0.5F;
        float offset = base;

        // Splits the plane into one-block-wide quads. The last quad is shorter when the range is
        // not a whole number, and its u span is half its width.
        for (double z = minZ; z < maxZ; ) {
            double nextZ = Math.min(z + 1.0D, maxZ);
            float span = (float) ((nextZ - z) * 0.5D);
            // With positiveUv, u increases along +z; otherwise it decreases, mirroring the
            // texture.
            float u1 = positiveUv ? time + offset : time - offset;
            float u2 = positiveUv ? time + offset + span : time - (offset + span);
            // Bottom vertices take maxV and top vertices minV, and the same time value is added to
            // both u and v, so the texture scrolls diagonally.
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u1, time + maxV);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, nextZ - cameraPos.z, u2, time + maxV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, nextZ - cameraPos.z, u2, time + minV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u1, time + minV);
            z = nextZ;
            offset += span;
        }
    }

    private static void appendVerticalPlaneZ(
            BufferBuilder buffer,
            Vec3 cameraPos,
            double z,
            double minY,
            double maxY,
            double minX,
            double maxX,
            float time,
            boolean positiveUv
    ) {
        // Mirrors appendVerticalPlaneX with x as the segmented axis: u starts from the parity of
        // floor(minX), and each one-block quad adds half its width to u.
        float base = (float) (Mth.floor(minX) & 1) * 0.5F;
        float minV = (float) (-Mth.frac(cameraPos.y * 0.5D));
        float maxV = minV + (float) (maxY - minY) * 0.5F;
        float offset = base;

        for (double x = minX; x < maxX; ) {
            double nextX = Math.min(x + 1.0D, maxX);
            float span = (float) ((nextX - x) * 0.5D);
            float u1 = positiveUv ? time + offset : time - offset;
            float u2 = positiveUv ? time + offset + span : time - (offset + span);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u1, time + maxV);
            addTexturedVertex(buffer, nextX - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u2, time + maxV);
            addTexturedVertex(buffer, nextX - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u2, time + minV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u1, time + minV);
            x = nextX;
            offset += span;
        }
    }
}
