/*
 * Draws a translucent, scrolling forcefield cube around the freecam anchor when a range-limited
 * player's camera comes near one of its faces. render checks the player and the limiter, then
 * turns the distance to the nearest boundary into a fade-in alpha. It sets blend, depth, texture
 * and shader state, lets the three append helpers emit quads for each face within warning
 * distance, and restores that state afterwards. Vertices are camera-relative, and texture
 * coordinates follow world-block parity and a three-second clock, so the pattern stays fixed to
 * the world while it scrolls.
 */
package minelio.hundred_years_war.client.freecam.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fStack;

import minelio.hundred_years_war.client.freecam.util.FreecamRangeLimiter;

public final class FreecamBoundaryRenderer {
    /**
     * Added to the limiter's survival range, so the drawn faces sit six blocks beyond it; the
     * nearest-boundary query receives the same expansion.
     */
    private static final double VISUAL_RANGE_EXPANSION = 6.0;
    private static final double VISUAL_WARNING_EXTRA = 8.0;
    private static final ResourceLocation FORCEFIELD_LOCATION = ResourceLocation.withDefaultNamespace("textures/misc/forcefield.png");

    private FreecamBoundaryRenderer() {
    }

    public static void render(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || !FreecamRangeLimiter.hasSurvivalRangeLimit(player)) {
            return;
        }

        Vec3 anchor = FreecamRangeLimiter.getAnchor(player);
        Vec3 position = camera.getPosition();
        // Half-width of the cube on every axis, e.g. anchor x 100 with range 70 puts the X faces
        // at 30 and 170.
        double range = FreecamRangeLimiter.getSurvivalRange() + VISUAL_RANGE_EXPANSION;
        // Ends up 14 larger than the limiter's warning distance: 6 only offset the larger cube,
        // and 8 start the fade earlier.
        double warningDistance = FreecamRangeLimiter.getBoundaryWarningDistance() + VISUAL_RANGE_EXPANSION + VISUAL_WARNING_EXTRA;
        double nearestDistance = FreecamRangeLimiter.distanceToNearestBoundary(player, position, VISUAL_RANGE_EXPANSION);
        if (nearestDistance > warningDistance) {
            return;
        }

        // Linear fade from 1 at a face to 0 at warningDistance, sharpened by the fourth power: at
        // half the warning distance 0.5^4 gives 0.0625, so the field stays faint until the camera
        // is close.
        double alpha = 1.0 - nearestDistance / warningDistance;
        alpha = Math.pow(alpha, 4.0);
        // A negative nearest distance would push 1 - d/w above 1; at exactly warningDistance alpha
        // is 0 and the next check skips drawing.
        alpha = Mth.clamp(alpha, 0.0, 1.0);
        if (alpha <= 0.0) {
            return;
        }

        WorldBorder worldBorder = minecraft.level != null ? minecraft.level.getWorldBorder() : null;
        // Tints the field with the world border's status color; without a level a fixed fallback
        // color is used.
        int color = worldBorder != null ? worldBorder.getStatus().getColor() : 2_138_367;
        float red = (color >> 16 & 255) / 255.0F;
        float green = (color >> 8 & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;

        double minX = anchor.x - range;
        double maxX = anchor.x + range;
        double minY = anchor.y - range;
        double maxY = anchor.y + range;
        double minZ = anchor.z - range;
        double maxZ = anchor.z + range;
        // Cycles from 0 to 1 every 3000 ms (4500 ms gives 0.5); it is added to both u and v, so
        // the texture drifts diagonally.
        float time = Util.getMillis() % 3000L / 3000.0F;

        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Color is added onto what is already drawn, scaled by alpha, giving a glow rather than a
        // cover.
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ZERO
        );
        RenderSystem.setShaderTexture(0, FORCEFIELD_LOCATION);
        RenderSystem.depthMask(Minecraft.useShaderTransparency());

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // Pushed, reapplied without change and popped at the end, so the caller's model view is
        // left as found.
        modelView.pushMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(red, green, blue, (float)alpha);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The negative offset pulls the faces slightly toward the camera, so they win depth ties
        // with blocks lying on the boundary plane.
        RenderSystem.polygonOffset(-3.0F, -3.0F);
        RenderSystem.enablePolygonOffset();
        // Culling is off so the faces show from inside the cube as well as from outside.
        RenderSystem.disableCull();

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        // Each face is emitted only when the camera is within warningDistance of it, so near a
        // corner two or three faces show; opposite faces get opposite positiveUv flags and scroll
        // mirrored.
        if (maxX - position.x <= warningDistance) {
            appendVerticalPlaneX(buffer, position, maxX, minY, maxY, minZ, maxZ, time, false);
        }
        if (position.x - minX <= warningDistance) {
            appendVerticalPlaneX(buffer, position, minX, minY, maxY, minZ, maxZ, time, true);
        }
        if (maxZ - position.z <= warningDistance) {
            appendVerticalPlaneZ(buffer, position, maxZ, minY, maxY, minX, maxX, time, true);
        }
        if (position.z - minZ <= warningDistance) {
            appendVerticalPlaneZ(buffer, position, minZ, minY, maxY, minX, maxX, time, false);
        }
        if (maxY - position.y <= warningDistance) {
            appendHorizontalPlane(buffer, position, maxY, minX, maxX, minZ, maxZ, time);
        }
        if (position.y - minY <= warningDistance) {
            appendHorizontalPlane(buffer, position, minY, minX, maxX, minZ, maxZ, time);
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableCull();
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Callers subtract the camera position first, so only small offsets are narrowed to float.
     */
    private static void addTexturedVertex(BufferBuilder buffer, double x, double y, double z, float u, float v) {
        buffer.addVertex((float)x, (float)y, (float)z).setUv(u, v);
    }

    /**
     * Emits the face at fixed x as one-block strips along Z, each spanning the full height. u
     * advances 0.5 per block, so the texture repeats every two blocks, and base is 0.5 when
     * floor(minZ) is odd to keep that pattern aligned with the world. v is offset by the camera's
     * y within a two-block period: camera y 3.0 gives minV -0.5, and a 20-block face gives maxV
     * 9.5.
     */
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
        float base = (Mth.floor(minZ) & 1) * 0.5F;
        float minV = (float)-Mth.frac(cameraPos.y * 0.5);
        float maxV = minV + (float)(maxY - minY) * 0.5F;
        float offset = base;

        for (double z = minZ; z < maxZ;) {
            // The last strip is clipped to maxZ; minZ 0.5 to maxZ 3.2 gives strips ending at 1.5,
            // 2.5 and 3.2, the last with span 0.35.
            double nextZ = Math.min(z + 1.0, maxZ);
            float span = (float)((nextZ - z) * 0.5);
            float u1 = positiveUv ? time + offset : time - offset;
            float u2 = positiveUv ? time + offset + span : time - (offset + span);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, z - cameraPos.z, u1, time + maxV);
            addTexturedVertex(buffer, x - cameraPos.x, minY - cameraPos.y, nextZ - cameraPos.z, u2, time + maxV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, nextZ - cameraPos.z, u2, time + minV);
            addTexturedVertex(buffer, x - cameraPos.x, maxY - cameraPos.y, z - cameraPos.z, u1, time + minV);
            z = nextZ;
            offset += span;
        }
    }

    /**
     * Mirrors appendVerticalPlaneX with the axes swapped: the face lies at fixed z, strips run
     * along X, and base comes from floor(minX).
     */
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
        float base = (Mth.floor(minX) & 1) * 0.5F;
        float minV = (float)-Mth.frac(cameraPos.y * 0.5);
        float maxV = minV + (float)(maxY - minY) * 0.5F;
        float offset = base;

        for (double x = minX; x < maxX;) {
            double nextX = Math.min(x + 1.0, maxX);
            float span = (float)((nextX - x) * 0.5);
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

    /**
     * Floor or ceiling at fixed y, drawn as strips along X spanning the full Z depth; v follows Z
     * from the camera's z, and u always increases.
     */
    private static void appendHorizontalPlane(
        BufferBuilder buffer,
        Vec3 cameraPos,
        double y,
        double minX,
        double maxX,
        double minZ,
        double maxZ,
        float time
    ) {
        float base = (Mth.floor(minX) & 1) * 0.5F;
        float minV = (float)-Mth.frac(cameraPos.z * 0.5);
        float maxV = minV + (float)(maxZ - minZ) * 0.5F;
        float offset = base;

        for (double x = minX; x < maxX;) {
            double nextX = Math.min(x + 1.0, maxX);
            float span = (float)((nextX - x) * 0.5);
            float u1 = time + offset;
            float u2 = time + offset + span;
            float v1 = time + maxV;
            float v2 = time + minV;
            addTexturedVertex(buffer, x - cameraPos.x, y - cameraPos.y, minZ - cameraPos.z, u1, v1);
            addTexturedVertex(buffer, nextX - cameraPos.x, y - cameraPos.y, minZ - cameraPos.z, u2, v1);
            addTexturedVertex(buffer, nextX - cameraPos.x, y - cameraPos.y, maxZ - cameraPos.z, u2, v2);
            addTexturedVertex(buffer, x - cameraPos.x, y - cameraPos.y, maxZ - cameraPos.z, u1, v2);
            x = nextX;
            offset += span;
        }
    }
}
