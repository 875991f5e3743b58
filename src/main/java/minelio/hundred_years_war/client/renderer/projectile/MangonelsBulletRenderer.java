/*
 * Draws a mangonel projectile as a tumbling 3D model instead of the inherited arrow sprite. render
 * never calls the arrow drawing; it scales the pose, turns it about X, Y and Z by angles taken
 * from the entity's age and id, then draws the baked model. getTextureLocation supplies the
 * texture that render binds. The pose changes are pushed and popped so they affect only this
 * projectile.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.projectile.MangonelsBulletModel;
import minelio.hundred_years_war.main.entity.entities.projectile.MangonelsBulletEntity;

public class MangonelsBulletRenderer extends ArrowRenderer<MangonelsBulletEntity> {
    /**
     * Baked once in the constructor and reused for every bullet and frame.
     */
    private final MangonelsBulletModel<MangonelsBulletEntity> model;

    public MangonelsBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new MangonelsBulletModel<>(context.bakeLayer(MangonelsBulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(MangonelsBulletEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Pairs with popPose at the end so the scale and rotations don't carry over to entities
        // drawn afterwards.
        poseStack.pushPose();
        poseStack.scale(1.25f, 1.25f, 1.25f);

        // 让炮弹随机旋转，模拟真实的抛射物效果
        // 使用实体ID来生成每个炮弹独特但平滑的旋转
        float time = (entity.tickCount + partialTicks);

        // 基于实体ID的伪随机因子（确保每个炮弹有不同的旋转速度）
        int entityId = entity.getId();
        // Each axis speed comes from the id times a prime, taken modulo a small range, so
        // neighbouring ids spin differently but one bullet keeps the same speed. For id 7: X is
        // 0.5 + (217 % 20)/10 = 2.2, Y is 0.8 + (119 % 15)/10 = 2.2, Z is 0.6 + (161 % 18)/10 =
        // 2.3.
        float randomX = 0.5f + ((entityId * 31) % 20) / 10.0f; // 0.5-2.4
        float randomY = 0.8f + ((entityId * 17) % 15) / 10.0f; // 0.8-2.2
        float randomZ = 0.6f + ((entityId * 23) % 18) / 10.0f; // 0.6-2.3

        // Angles grow steadily with age, plus a ±5 degree sine wobble; partialTicks keeps the
        // motion smooth between ticks. At time 20 with randomX 2.2: 20·5·2.2 = 220, plus
        // sin(1.0)·5 ≈ 4.2, giving about 224 degrees.
        float rotationX = time * 5.0f * randomX + Mth.sin(time * 0.05f) * 5.0f;
        float rotationY = time * 3.0f * randomY + Mth.cos(time * 0.07f) * 5.0f;
        float rotationZ = time * 2.0f * randomZ + Mth.sin(time * 0.06f + 0.3f) * 5.0f;

        // The rotations apply in X, Y, Z order; swapping them gives a different orientation for
        // the same angles.
        poseStack.mulPose(Axis.XP.rotationDegrees(rotationX));
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationY));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotationZ));

        VertexConsumer vertexconsumer = buffer.getBuffer(RenderType.entityCutout(
                this.getTextureLocation(entity)));
        // NO_OVERLAY skips the red hurt tint, and -1 is an all-ones ARGB colour, so the texture is
        // drawn untinted.
        this.model.renderToBuffer(poseStack, vertexconsumer, packedLight, OverlayTexture.NO_OVERLAY, -1);

        poseStack.popPose();
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(MangonelsBulletEntity entity) {
        // Every mangonel bullet shares this one texture in the mod namespace.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/mangonels_bullet.png");
    }
}
