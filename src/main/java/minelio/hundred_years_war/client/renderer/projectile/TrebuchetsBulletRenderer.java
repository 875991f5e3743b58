/*
 * Draws a trebuchet projectile as a spinning 3D model in place of the inherited arrow sprite.
 * render skips the arrow drawing, enlarges the pose by half, and rotates it about three axes at
 * speeds derived from the entity id, with angles growing as the entity ages. It then draws the
 * baked model with the texture from getTextureLocation. pushPose and popPose confine these
 * transforms to this one projectile.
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

import minelio.hundred_years_war.client.models.projectile.TrebuchetsBulletModel;
import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;

public class TrebuchetsBulletRenderer extends ArrowRenderer<TrebuchetsBulletEntity> {
    /**
     * Baked a single time when the renderer is built, then shared by all trebuchet bullets.
     */
    private final TrebuchetsBulletModel<TrebuchetsBulletEntity> model;

    public TrebuchetsBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new TrebuchetsBulletModel<>(context.bakeLayer(TrebuchetsBulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(TrebuchetsBulletEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Everything between here and popPose is undone afterwards, so other entities are not
        // scaled or rotated.
        poseStack.pushPose();
        // The 1.5 factor makes this projectile larger than the mangonel one, which uses 1.25.
        poseStack.scale(1.5f, 1.5f, 1.5f);

        // 让炮弹随机旋转，模拟真实的抛射物效果
        // 使用实体ID来生成每个炮弹独特但平滑的旋转
        float time = (entity.tickCount + partialTicks);

        // 基于实体ID的伪随机因子（确保每个炮弹有不同的旋转速度）
        int entityId = entity.getId();
        // Spin speeds depend only on the entity id, so each bullet keeps a steady but distinct
        // tumble. For id 12: X is 0.5 + (372 % 20)/10 = 1.7, Y is 0.8 + (204 % 15)/10 = 1.7, Z is
        // 0.6 + (276 % 18)/10 = 1.2.
        float randomX = 0.5f + ((entityId * 31) % 20) / 10.0f; // 0.5-2.4
        float randomY = 0.8f + ((entityId * 17) % 15) / 10.0f; // 0.8-2.2
        float randomZ = 0.6f + ((entityId * 23) % 18) / 10.0f; // 0.6-2.3

        // Each angle is a linear term in time, so the spin is continuous, plus a small sine or
        // cosine term of at most 5 degrees that keeps the tumble uneven. X turns fastest with a
        // base of 5 degrees per tick, Z slowest with 2.
        float rotationX = time * 5.0f * randomX + Mth.sin(time * 0.05f) * 5.0f;
        float rotationY = time * 3.0f * randomY + Mth.cos(time * 0.07f) * 5.0f;
        float rotationZ = time * 2.0f * randomZ + Mth.sin(time * 0.06f + 0.3f) * 5.0f;

        // The order matters: later rotations act in the frame already turned by earlier ones.
        poseStack.mulPose(Axis.XP.rotationDegrees(rotationX));
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationY));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotationZ));

        VertexConsumer vertexconsumer = buffer.getBuffer(RenderType.entityCutout(
                this.getTextureLocation(entity)));
        // Drawn at the given light level with no hurt overlay and an all-ones ARGB colour, which
        // leaves the texture untinted.
        this.model.renderToBuffer(poseStack, vertexconsumer, packedLight, OverlayTexture.NO_OVERLAY, -1);

        poseStack.popPose();
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(TrebuchetsBulletEntity entity) {
        // Every trebuchet bullet uses this one mod texture.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/trebuchets_bullet.png");
    }
}
