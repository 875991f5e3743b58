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

import minelio.hundred_years_war.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.models.projectile.CannonballModel;

/**
 * 攻城炮炮弹渲染器
 *
 * 复用CannonballModel，但放大3倍
 */
@Environment(EnvType.CLIENT)
public class GreatCannonBallRenderer extends class_876<GreatCannonBallEntity> {

    /**
     * The model is shared with the cannonball and scaled up at render time instead of having its
     * own geometry.
     */
    private final CannonballModel<GreatCannonBallEntity> model;

    public GreatCannonBallRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new CannonballModel<>(context.method_32167(CannonballModel.LAYER_LOCATION));
    }

    @Override
    public void method_3875(GreatCannonBallEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {
        // The scale of 3 must be undone by the pop, or every entity rendered after this one would
        // be drawn three times too large.
        poseStack.method_22903(); // push

        // 根据速度方向旋转
        class_243 velocity = entity.method_18798();
        // Near-zero velocity leaves the orientation unrotated instead of computing an angle from a
        // zero vector.
        if (velocity.method_1027() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.field_1351, horizontalDistance));
            // The same -90 offset as the other ball renderers, so the same velocity gives the same
            // heading.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.field_1350, velocity.field_1352)) - 90.0F;

            poseStack.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        }

        // 缩放3倍
        poseStack.method_22905(3.0F, 3.0F, 3.0F);

        // 渲染模型
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23576(this.method_3931(entity)));
        // The scale is applied after the rotation, and it is uniform, so the order does not change
        // the direction.
        this.model.method_2828(poseStack, vertexConsumer, packedLight,
                class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);

        poseStack.method_22909(); // pop
    }

    @Override
    @NotNull
    public class_2960 method_3931(GreatCannonBallEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
