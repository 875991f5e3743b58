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

import minelio.hundred_years_war.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.models.projectile.CannonballModel;

/**
 * Draws the cannonball at its model size, turned to face its direction of travel.
 */
@Environment(EnvType.CLIENT)
public class CannonballRenderer extends class_876<CannonballEntity> {

    private final CannonballModel<CannonballEntity> model;

    public CannonballRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new CannonballModel<>(context.method_32167(CannonballModel.LAYER_LOCATION));
    }

    @Override
    public void method_3875(CannonballEntity entity, float entityYaw, float partialTicks,
                          class_4587 poseStack, class_4597 buffer, int packedLight) {
        // The push and pop must pair up so this entity's transforms don't reach the next render.
        poseStack.method_22903(); // push

        // 根据速度方向旋转
        class_243 velocity = entity.method_18798();
        // At near-zero speed the heading is undefined, so the ball keeps the default orientation.
        if (velocity.method_1027() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.field_1351, horizontalDistance));
            // The -90 offset turns the angle measured from +X into one measured from +Z. For
            // example, velocity (1, 0, 0) gives 0 - 90 = -90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.field_1350, velocity.field_1352)) - 90.0F;

            // Order matters: yaw first, then pitch about the turned frame.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        }

        // 缩放到合适的大小（1.0倍，保持原始大小）
        poseStack.method_22905(1.0F, 1.0F, 1.0F);

        // 渲染模型
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23576(this.method_3931(entity)));
        this.model.method_2828(poseStack, vertexConsumer, packedLight,
                class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);

        poseStack.method_22909(); // pop
    }

    /**
     * The culverin and great cannon renderers use this same texture path.
     */
    @Override
    @NotNull
    public class_2960 method_3931(CannonballEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
