// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.EntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds what a renderer keeps (dispatcher, font, shadow radius and strength); draws nothing.
 */
public abstract class EntityRenderer<T extends Entity> {
    protected static final float NAMETAG_SCALE = 0.025F;
    public static final int LEASH_RENDER_STEPS = 24;
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public final int getPackedLightCoords(T entity, float partialTicks) {
        return LightTexture.pack(this.getBlockLightLevel(entity, null), this.getSkyLightLevel(entity, null));
    }

    /**
     * Both light levels are fixed at 15 in this stub; the game reads the level's light at the
     * position, with block light 15 only for burning entities.
     */
    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    /**
     * Always true here; the game culls against the frustum.
     */
    public boolean shouldRender(T livingEntity, Frustum camera, double camX, double camY, double camZ) {
        return true;
    }

    public Vec3 getRenderOffset(T entity, float partialTicks) {
        return Vec3.ZERO;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
    }

    protected boolean shouldShowName(T entity) {
        return false;
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return this.font;
    }

    protected void renderNameTag(T entity, Component displayName, PoseStack poseStack, MultiBufferSource bufferSource,
                                 int packedLight, float partialTick) {
    }

    protected float getShadowRadius(T entity) {
        return this.shadowRadius;
    }
}
