/*
 * Decides for each entity whether it is hidden, drawn faded or drawn normally for the local
 * player, and supplies a buffer wrapper that does the fading. Stealthed entities are skipped
 * unless the player controls or is friendly with them, is in creative, or a preview render is
 * running; in those cases they draw at 0.35 alpha. Combat-support and siege units, and anything
 * carrying one, fade to 0.06 when the camera is within the configured distance, unless they carry
 * the player or anything hostile. wrapBufferIfNeeded applies the lowest matching alpha by scaling
 * every vertex colour alpha, and through Sodium's batched vertex path as well when Sodium is
 * present.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.system.MemoryStack;

import minelio.hundred_years_war.client.freecam.config.HywFreecamConfig;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.StealthRenderableEntity;
import minelio.hundred_years_war.main.utils.RelationSystem;

public final class StealthRenderHelper {
    /**
     * Probes for the class file as a resource instead of loading it, so the check itself cannot
     * throw when Sodium is absent; SodiumAlphaVertexConsumer is only created when this is true.
     */
    private static final boolean SODIUM_VERTEX_WRITER_AVAILABLE = StealthRenderHelper.class
            .getClassLoader()
            .getResource("net/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter.class") != null;
    /**
     * Scales each vertex alpha, so a fully opaque 255 becomes round(255 * 0.35) = 89.
     */
    private static final float FRIENDLY_STEALTH_ALPHA = 0.35F;
    /**
     * Fully opaque 255 becomes round(255 * 0.06) = 15, leaving close units barely visible.
     */
    private static final float CLOSE_CAMERA_ALPHA = 0.06F;

    private StealthRenderHelper() {
    }

    public static boolean isStealthed(Entity entity) {
        return entity instanceof StealthRenderableEntity stealthRenderableEntity
                && stealthRenderableEntity.isStealthedForRendering();
    }

    /**
     * For a stealthed entity this is always the opposite of shouldRenderStealthTranslucent, so
     * such an entity is either hidden or faded, never drawn opaque.
     */
    public static boolean shouldSkipStealthRender(Entity entity) {
        return isStealthed(entity) && !canLocalPlayerSeeStealthed(entity);
    }

    public static boolean shouldRenderStealthTranslucent(Entity entity) {
        return isStealthed(entity) && canLocalPlayerSeeStealthed(entity);
    }

    /**
     * The unit must be close to the camera, must not carry the local player at any depth, and must
     * carry nothing hostile.
     */
    public static boolean shouldRenderCloseCameraTranslucent(Entity entity) {
        return isCloseCameraTranslucentTarget(entity) && !isLocalPlayerVehicle(entity)
                && !isHostileToLocalPlayer(entity) && isCloseToCamera(entity);
    }

    public static boolean shouldRenderTranslucent(Entity entity) {
        return getAlphaMultiplier(entity) < 1.0F;
    }

    /**
     * An already wrapped source is returned as is, so nested render calls do not fade twice (0.35
     * applied twice would give about 0.12).
     */
    public static MultiBufferSource wrapBufferIfNeeded(Entity entity, MultiBufferSource buffer) {
        if (buffer instanceof AlphaMultiBufferSource) {
            return buffer;
        }
        float alpha = getAlphaMultiplier(entity);
        if (alpha >= 1.0F) {
            return buffer;
        }
        return new AlphaMultiBufferSource(buffer, alpha);
    }

    public static RenderType translucentEntityRenderType(ResourceLocation texture) {
        return RenderType.entityNoOutline(texture);
    }

    /**
     * Takes the minimum rather than the product, so a friendly stealthed unit near the camera gets
     * 0.06, not 0.35 * 0.06 = 0.021.
     */
    private static float getAlphaMultiplier(Entity entity) {
        float alpha = 1.0F;
        if (shouldRenderStealthTranslucent(entity)) {
            alpha = Math.min(alpha, FRIENDLY_STEALTH_ALPHA);
        }
        if (shouldRenderCloseCameraTranslucent(entity)) {
            alpha = Math.min(alpha, CLOSE_CAMERA_ALPHA);
        }
        return alpha;
    }

    /**
     * Any relation other than CONTROL or FRIENDLY, including null, leaves the stealthed entity
     * unseen.
     */
    private static boolean canLocalPlayerSeeStealthed(Entity entity) {
        if (RenderingEntityTracker.isPreviewRendering()) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.isCreative()) {
            return true;
        }
        RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(entity);
        return relation == RelationSystem.RelationType.CONTROL || relation == RelationSystem.RelationType.FRIENDLY;
    }

    /**
     * Recurses through passengers, so a vehicle carrying a siege or combat-support unit at any
     * depth fades along with it.
     */
    private static boolean isCloseCameraTranslucentTarget(Entity entity) {
        if (entity instanceof BaseCombatSupport || entity instanceof SiegeUnit) {
            return true;
        }
        for (Entity passenger : entity.getPassengers()) {
            if (isCloseCameraTranslucentTarget(passenger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the player's whole vehicle chain, so every mount the player rides, directly or
     * indirectly, stays opaque.
     */
    private static boolean isLocalPlayerVehicle(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        for (Entity vehicle = minecraft.player.getVehicle(); vehicle != null; vehicle = vehicle.getVehicle()) {
            if (vehicle == entity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses through passengers, so a vehicle with any hostile rider stays opaque even if the
     * vehicle itself is not hostile.
     */
    private static boolean isHostileToLocalPlayer(Entity entity) {
        if (ClientRelationHelper.getInstance().getRelationWithPlayer(entity) == RelationSystem.RelationType.HOSTILE) {
            return true;
        }
        for (Entity passenger : entity.getPassengers()) {
            if (isHostileToLocalPlayer(passenger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A preview render, a missing level or renderer, or a configured distance of zero or less all
     * turn the close-camera fade off; the comparison uses squared lengths, so no square root is
     * needed.
     */
    private static boolean isCloseToCamera(Entity entity) {
        if (RenderingEntityTracker.isPreviewRendering()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null) {
            return false;
        }
        double minDistance = HywFreecamConfig.INSTANCE.visual.unitRenderMinDistance;
        if (minDistance <= 0) {
            return false;
        }
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        return distanceToEntityBoundsSqr(cameraPos, entity) <= minDistance * minDistance;
    }

    /**
     * Measures to the nearest point of the bounding box, not the entity origin, and gives 0 when
     * the camera is inside it; e.g. camera x = 5 with box x 0..2 clamps to 2, so dx = 3, and with
     * y and z inside the box the result is 9.
     */
    private static double distanceToEntityBoundsSqr(Vec3 cameraPos, Entity entity) {
        AABB bounds = entity.getBoundingBox();
        double closestX = Mth.clamp(cameraPos.x, bounds.minX, bounds.maxX);
        double closestY = Mth.clamp(cameraPos.y, bounds.minY, bounds.maxY);
        double closestZ = Mth.clamp(cameraPos.z, bounds.minZ, bounds.maxZ);
        double dx = cameraPos.x - closestX;
        double dy = cameraPos.y - closestY;
        double dz = cameraPos.z - closestZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Solid shield and block sheets would ignore the scaled alpha, so they are swapped for a
     * translucent entity type on the same texture. Matching uses ==, so only the exact instances
     * these factories return are remapped.
     */
    private static RenderType remapRenderType(RenderType renderType) {
        if (renderType == RenderType.entitySolid(Sheets.SHIELD_SHEET) || renderType == Sheets.shieldSheet()) {
            return translucentEntityRenderType(Sheets.SHIELD_SHEET);
        }
        if (renderType == Sheets.solidBlockSheet() || renderType == Sheets.cutoutBlockSheet()) {
            return translucentEntityRenderType(TextureAtlas.LOCATION_BLOCKS);
        }
        return renderType;
    }

    /**
     * Rounds and clamps to 0..255; e.g. 200 * 0.35 = 70.
     */
    private static int applyAlpha(int alpha, float alphaMultiplier) {
        return Math.max(0, Math.min(255, Math.round(alpha * alphaMultiplier)));
    }

    private static class AlphaMultiBufferSource implements MultiBufferSource {
        private final MultiBufferSource delegate;
        private final float alpha;

        private AlphaMultiBufferSource(MultiBufferSource delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Remaps first, so the delegate hands out a consumer for the translucent type, then
            // wraps it so colours are scaled.
            VertexConsumer vertexConsumer = this.delegate.getBuffer(remapRenderType(renderType));
            return SODIUM_VERTEX_WRITER_AVAILABLE
                    ? new SodiumAlphaVertexConsumer(vertexConsumer, this.alpha)
                    : new AlphaVertexConsumer(vertexConsumer, this.alpha);
        }
    }

    /**
     * Only setColor changes data; every other attribute is forwarded unchanged. Each method
     * returns this, so chained calls keep going through the wrapper.
     */
    private static class AlphaVertexConsumer implements VertexConsumer {
        protected final VertexConsumer delegate;
        protected final float alpha;

        protected AlphaVertexConsumer(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.delegate.setColor(red, green, blue, applyAlpha(alpha, this.alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            this.delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.delegate.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Sodium can push whole packed vertex blocks without calling setColor; implementing its writer
     * lets those blocks be faded too.
     */
    private static final class SodiumAlphaVertexConsumer extends AlphaVertexConsumer implements VertexBufferWriter {
        private SodiumAlphaVertexConsumer(VertexConsumer delegate, float alpha) {
            super(delegate, alpha);
        }

        /**
         * Offers the raw push path only when the wrapped consumer itself has a Sodium writer to
         * forward to.
         */
        public boolean canUseIntrinsics() {
            return VertexBufferWriter.tryOf(this.delegate) != null;
        }

        @Override
        public void push(MemoryStack stack, long pointer, int count, VertexFormat format) {
            // Alters the caller's vertex memory in place before forwarding; formats without a
            // colour element pass through untouched.
            if (format.contains(VertexFormatElement.COLOR)) {
                long colorPointer = pointer + format.getOffset(VertexFormatElement.COLOR);
                int stride = format.getVertexSize();
                for (int index = 0; index < count; index++) {
                    int color = ColorAttribute.get(colorPointer);
                    // Treats the top byte of the packed colour as alpha; the unsigned shift keeps
                    // 255 from reading as a negative value.
                    int scaledAlpha = applyAlpha(color >>> 24, this.alpha);
                    // Keeps the low 24 colour bits and puts only the scaled alpha back into the
                    // top byte.
                    ColorAttribute.set(colorPointer, (color & 0x00FFFFFF) | (scaledAlpha << 24));
                    // Steps by the full vertex size, so the pointer lands on the colour of the
                    // next vertex.
                    colorPointer += stride;
                }
            }
            VertexBufferWriter.of(this.delegate).push(stack, pointer, count, format);
        }
    }
}
