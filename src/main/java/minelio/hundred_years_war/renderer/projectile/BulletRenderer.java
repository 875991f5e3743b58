package minelio.hundred_years_war.renderer.projectile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_876;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.models.projectile.BulletModel;

/**
 * Draws the bullet with the cannon ball texture, shrunk to a tenth and pointed along its velocity.
 */
@Environment(EnvType.CLIENT)
public class BulletRenderer extends class_876<BulletEntity> {

    private final BulletModel<BulletEntity> model;

    public BulletRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new BulletModel<>(context.method_32167(BulletModel.LAYER_LOCATION));
    }

    @Override
    public void method_3875(BulletEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {
        // Every rotation and scale below must stay between this push and the matching pop, or they
        // would carry over into later entities.
        poseStack.method_22903(); // push

        // 根据速度方向旋转
        class_243 velocity = entity.method_18798();
        // Skip the rotation when the squared speed is almost zero, so a resting bullet does not
        // get an unstable heading from atan2 near (0, 0).
        if (velocity.method_1027() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.field_1351, horizontalDistance));
            // atan2(z, x) is measured from +X, so subtracting 90 lines it up with +Z. Velocity (0,
            // 0, 1) gives 90 - 90 = 0.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.field_1350, velocity.field_1352)) - 90.0F;

            // Yaw goes first and pitch second, so the pitch tilts the model about its
            // already-turned axis.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        }

        // 缩放到0.1倍
        poseStack.method_22905(0.1F, 0.1F, 0.1F);

        // 渲染模型
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23576(this.method_3931(entity)));
        this.model.method_2828(poseStack, vertexConsumer, packedLight,
                class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);

        poseStack.method_22909(); // pop
    }

    @Override
    @NotNull
    public class_2960 method_3931(BulletEntity entity) {
        // The same texture as the cannonball; only the model and the scale differ.
        return new class_2960("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
