/*
 * Draws the springald bullet with its own model and a translucent render type, textured with
 * springald_bullet.png. It is turned to face its velocity using a different yaw and pitch
 * convention from the cannonball renderers, followed by a final half turn about Y.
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

import minelio.hundred_years_war.main.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.client.models.projectile.SpringaldBulletModel;

/**
 * 连弩炮弹实体渲染器
 *
 * 渲染连弩炮弹模型，支持方向旋转
 */
public class SpringaldBulletRenderer extends ArrowRenderer<SpringaldBulletEntity> {

    private final SpringaldBulletModel<SpringaldBulletEntity> model;

    public SpringaldBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SpringaldBulletModel<>(context.bakeLayer(SpringaldBulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(SpringaldBulletEntity entity, float entityYaw, float partialTicks,
                            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose(); // push

        // 根据速度方向旋转
        Vec3 velocity = entity.getDeltaMovement();
        if (velocity.lengthSqr() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            // Yaw here is measured from +Z toward +X: velocity (0, 0, 1) gives 0, (1, 0, 0) gives
            // 90, and (0, 0, -1) gives 180.
            float yaw = (float) (Math.atan2(velocity.x, velocity.z) * 180.0 / Math.PI);
            // Because of the minus sign, a rising velocity (0, 1, 1) gives -45 degrees and a
            // falling (0, -1, 1) gives 45.
            float pitch = (float) (-Math.atan2(velocity.y, horizontalDistance) * 180.0 / Math.PI);

            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            // The half turn about Y that follows comes after this pitch, so it spins the model
            // about its own tilted Y axis, which differs from adding 180 to the yaw whenever the
            // pitch is not zero. It is skipped along with the other rotations when the bullet is
            // almost still.
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));

            // 绕Y轴再旋转180度
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        }

        // 不缩放，使用原始大小
        poseStack.scale(1.0F, 1.0F, 1.0F);

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucent(this.getTextureLocation(entity)));
        // The buffer comes from entityTranslucent, which blends partly transparent texture pixels,
        // unlike the cutout type the cannonball renderers use.
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight,
                OverlayTexture.NO_OVERLAY, -1);

        poseStack.popPose(); // pop
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(SpringaldBulletEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/springald_bullet.png");
    }
}
