// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.LivingEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.List;

import javax.annotation.Nullable;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds the model and its layers. Rendering sets up the pose stack, poses the model from the
 * entity's rotations and walk animation and hands the layers their turn, as the game does; the
 * buffers it is given receive no vertex from the stand-in parts.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return this.layers.add(layer);
    }

    @Override
    public M getModel() {
        return this.model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        poseStack.pushPose();
        this.model.attackTime = this.getAttackAnim(entity, partialTicks);
        this.model.riding = entity.isPassenger();
        this.model.young = entity.isBaby();
        float bodyRot = lerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headRot = lerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = entity.getViewXRot(partialTicks);
        float ageInTicks = this.getBob(entity, partialTicks);
        float scale = entity.getScale();
        this.setupRotations(entity, poseStack, ageInTicks, bodyRot, partialTicks, scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        this.scale(entity, poseStack, partialTicks);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (!entity.isPassenger() && entity.isAlive()) {
            limbSwingAmount = Math.min(entity.walkAnimation.speed(partialTicks), 1.0F);
            // The game triples limbSwing for babies; this stub does not.
            limbSwing = entity.walkAnimation.position(partialTicks);
        }
        this.model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTicks);
        this.model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        boolean bodyVisible = this.isBodyVisible(entity);
        // Translucent and glowing are always false here; the game derives them from whether the
        // player can see the invisible entity and whether it glows.
        RenderType renderType = this.getRenderType(entity, bodyVisible, false, false);
        if (renderType != null) {
            int overlay = getOverlayCoords(entity, this.getWhiteOverlayProgress(entity, partialTicks));
            this.model.renderToBuffer(poseStack, buffer.getBuffer(renderType), packedLight, overlay);
        }
        // Layers run for spectators too here; the game skips them for spectators.
        for (RenderLayer<T, M> layer : this.layers) {
            layer.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Nullable
    protected RenderType getRenderType(T livingEntity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = this.getTextureLocation(livingEntity);
        if (translucent) {
            return RenderType.itemEntityTranslucentCull(texture);
        } else if (bodyVisible) {
            return this.model.renderType(texture);
        } else {
            return null;
        }
    }

    public static int getOverlayCoords(LivingEntity livingEntity, float u) {
        // Overlay v is always false here, so there is no red hurt tint; the game uses hurtTime or
        // deathTime above zero.
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(false));
    }

    protected boolean isBodyVisible(T livingEntity) {
        return !livingEntity.isInvisible();
    }

    protected float getFlipDegrees(T livingEntity) {
        return 90.0F;
    }

    protected float getWhiteOverlayProgress(T livingEntity, float partialTicks) {
        return 0.0F;
    }

    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }

    protected float getAttackAnim(T livingBase, float partialTickTime) {
        // Always 0 here; the game returns the entity's own attack animation.
        return 0.0F;
    }

    protected float getBob(T livingBase, float partialTick) {
        return livingBase.tickCount + partialTick;
    }

    private static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    protected void scale(T livingEntity, PoseStack poseStack, float partialTickTime) {
    }

    @Override
    protected boolean shouldShowName(T entity) {
        return false;
    }
}
