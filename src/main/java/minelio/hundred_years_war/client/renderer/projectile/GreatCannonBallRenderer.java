/*
 * Draws the great cannonball as the shared cannonball model scaled up threefold. It is oriented
 * along its velocity with the cannonball yaw and pitch formulas and drawn with the shared
 * cannonball texture.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.entity.ArrowRenderer;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.client.models.projectile.CannonballModel;

/**
 * 攻城炮炮弹渲染器
 *
 * 复用CannonballModel，但放大3倍
 */
public class GreatCannonBallRenderer extends ArrowRenderer<GreatCannonBallEntity> {

    private final CannonballModel<GreatCannonBallEntity> model;

    public GreatCannonBallRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new CannonballModel<>(context.bakeLayer(CannonballModel.LAYER_LOCATION));
    }

    @Override
    public void render(GreatCannonBallEntity entity, float entityYaw, float partialTicks,
                            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose(); // push

        // 根据速度方向旋转
        Vec3 velocity = entity.getDeltaMovement();
        // Comparing the squared speed avoids a square root; the 1.0E-7 threshold matches a speed
        // of roughly 0.000316 blocks per tick.
        if (velocity.lengthSqr() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, horizontalDistance));
            // For velocity (1, 0, 1), atan2(1, 1) = 45 degrees, so the yaw is 45 - 90 = -45.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.z, velocity.x)) - 90.0F;

            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            // The 3x scale that follows is the same on all three axes, so it gives the same result
            // before or after these rotations; each model unit becomes three times as large in the
            // world.
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        }

        // 缩放3倍
        poseStack.scale(3.0F, 3.0F, 3.0F);

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity)));
        // The cutout render type keeps or drops each texture pixel rather than blending it, and
        // the color argument -1 leaves it untinted.
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight,
                OverlayTexture.NO_OVERLAY, -1);

        poseStack.popPose(); // pop
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(GreatCannonBallEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
