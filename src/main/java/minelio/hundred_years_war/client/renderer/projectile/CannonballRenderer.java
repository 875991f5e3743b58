/*
 * Draws a cannonball with its own model, pointed along its velocity and kept at model size, with a
 * fixed cannonball texture. As in BulletRenderer, render never calls super, so ArrowRenderer's own
 * drawing is not used.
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

import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.client.models.projectile.CannonballModel;

public class CannonballRenderer extends ArrowRenderer<CannonballEntity> {

    private final CannonballModel<CannonballEntity> model;

    public CannonballRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new CannonballModel<>(context.bakeLayer(CannonballModel.LAYER_LOCATION));
    }

    @Override
    public void render(CannonballEntity entity, float entityYaw, float partialTicks,
                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose(); // push

        // 根据速度方向旋转
        Vec3 velocity = entity.getDeltaMovement();
        if (velocity.lengthSqr() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, horizontalDistance));
            // Yaw is the heading measured from +X, minus 90: velocity (0, 0, 1) gives 0, (1, 0, 0)
            // gives -90, and (-1, 0, 0) gives 180 - 90 = 90.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.z, velocity.x)) - 90.0F;

            // Yaw comes before pitch, so the pitch tilts the model about its already-turned X
            // axis.
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        }

        // 缩放到合适的大小（1.0倍，保持原始大小）
        poseStack.scale(1.0F, 1.0F, 1.0F);

        // 渲染模型
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity)));
        // The scale applied just above is 1 on every axis and leaves the model unchanged; raising
        // all three values together would resize it evenly about the entity origin.
        this.model.renderToBuffer(poseStack, vertexConsumer, packedLight,
                OverlayTexture.NO_OVERLAY, -1);

        // Undoes the push at the start so the rotation stays local to this model.
        poseStack.popPose(); // pop
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(CannonballEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
