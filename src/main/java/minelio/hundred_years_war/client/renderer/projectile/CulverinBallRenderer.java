/*
 * Draws the culverin ball by reusing CannonballModel and the cannonball texture at half size. It
 * is oriented along its velocity with the same yaw and pitch formulas as CannonballRenderer.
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

import minelio.hundred_years_war.main.entity.entities.projectile.CulverinBallEntity;
import minelio.hundred_years_war.client.models.projectile.CannonballModel;

/**
 * 蛇炮炮弹实体渲染器
 *
 * 复用CannonballModel和炮弹贴图
 */
public class CulverinBallRenderer extends ArrowRenderer<CulverinBallEntity> {

    /**
     * Typed to CulverinBallEntity but baked from CannonballModel's layer, so a change to that
     * shared layer alters the cannonball, the great cannonball and the culverin ball alike.
     */
    private final CannonballModel<CulverinBallEntity> model;

    public CulverinBallRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new CannonballModel<>(context.bakeLayer(CannonballModel.LAYER_LOCATION));
    }

    @Override
    public void render(CulverinBallEntity entity, float entityYaw, float partialTicks,
                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose(); // push

        // 根据速度方向旋转
        Vec3 velocity = entity.getDeltaMovement();
        // When the ball is at or near rest, this test fails and no rotation is applied, so only
        // the half-size scale takes effect.
        if (velocity.lengthSqr() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            // For a ball moving (0, -1, 1) the horizontal distance is 1, so the pitch is atan2(-1,
            // 1) = -45 degrees.
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, horizontalDistance));
            // 与CannonballRenderer一致
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.z, velocity.x)) - 90.0F;

            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        }

        // 缩放到合适的大小（蛇炮球比普通炮弹小，0.5倍）
        poseStack.scale(0.5F, 0.5F, 0.5F);

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity)));
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight,
                OverlayTexture.NO_OVERLAY, -1);

        // Balances the push at the start; without it the rotation and the half scale would stay on
        // the stack for later draws.
        poseStack.popPose(); // pop
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(CulverinBallEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
