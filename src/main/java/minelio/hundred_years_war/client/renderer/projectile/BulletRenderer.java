/*
 * Draws a bullet with its own model instead of the arrow drawing that ArrowRenderer supplies,
 * because render is overridden without calling super. The model is turned to face along the
 * current velocity, shrunk to a tenth of its size and drawn with the cannonball texture.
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

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.client.models.projectile.BulletModel;

public class BulletRenderer extends ArrowRenderer<BulletEntity> {

    private final BulletModel<BulletEntity> model;

    public BulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new BulletModel<>(context.bakeLayer(BulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(BulletEntity entity, float entityYaw, float partialTicks,
                            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose(); // push

        // 根据速度方向旋转
        Vec3 velocity = entity.getDeltaMovement();
        // When the squared speed is at or below 1.0E-7 (a speed of about 0.0003 blocks per tick),
        // both rotations are skipped and the model keeps its unrotated pose.
        if (velocity.lengthSqr() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            // Pitch is the climb angle above the horizontal: velocity (1, 1, 0) gives atan2(1, 1)
            // = 45 degrees, and a falling (1, -1, 0) gives -45.
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, horizontalDistance));
            // atan2(z, x) is measured from +X, so subtracting it from 90 lines it up with +Z.
            // Velocity (0, 0, 1) gives 90 - 90 = 0, and (1, 0, 0) gives 90.
            float yaw = 90.0F - (float) Math.toDegrees(Math.atan2(velocity.z, velocity.x));

            // Yaw is applied before pitch, so the pitch turns about the already-yawed X axis;
            // swapping the two calls gives a different orientation.
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        }

        // 缩放到0.1倍
        poseStack.scale(0.1F, 0.1F, 0.1F);

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity)));
        // The final -1 is the packed color with every bit set, which draws the texture untinted
        // and opaque.
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight,
                OverlayTexture.NO_OVERLAY, -1);

        // Balances the push at the start so the rotation and the 0.1 scale do not carry over into
        // whatever the caller draws next.
        poseStack.popPose(); // pop
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BulletEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
