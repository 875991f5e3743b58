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

import minelio.hundred_years_war.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.models.projectile.SpringaldBulletModel;

/**
 * 连弩炮弹实体渲染器
 *
 * 渲染连弩炮弹模型，支持方向旋转
 */
@Environment(EnvType.CLIENT)
public class SpringaldBulletRenderer extends class_876<SpringaldBulletEntity> {

    /**
     * Unlike the ball renderers, this uses its own yaw and pitch convention and a different render
     * layer.
     */
    private final SpringaldBulletModel<SpringaldBulletEntity> model;

    public SpringaldBulletRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new SpringaldBulletModel<>(context.method_32167(SpringaldBulletModel.LAYER_LOCATION));
    }

    @Override
    public void method_3875(SpringaldBulletEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {
        // The transforms are scoped to this draw by the push and pop.
        poseStack.method_22903(); // push

        // 根据速度方向旋转
        class_243 velocity = entity.method_18798();
        // When the bolt is stationary, no heading is applied.
        if (velocity.method_1027() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
            // atan2(x, z) measures the angle from +Z directly, so no offset is needed; velocity
            // (0, 0, 1) gives 0 degrees.
            float yaw = (float) (Math.atan2(velocity.field_1352, velocity.field_1350) * 180.0 / Math.PI);
            // The pitch is negated, so a rising bolt tilts the opposite way from the ball
            // renderers' convention.
            float pitch = (float) (-Math.atan2(velocity.field_1351, horizontalDistance) * 180.0 / Math.PI);

            // Yaw, then pitch, then the 180-degree flip; all three together decide which end of
            // the model leads.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));

            // 绕Y轴再旋转180度
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        }

        // 不缩放，使用原始大小
        poseStack.method_22905(1.0F, 1.0F, 1.0F);

        // 渲染模型
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23580(this.method_3931(entity)));
        // The buffer comes from a different render layer than the balls; keep it paired with this
        // texture.
        this.model.method_2828(poseStack, vertexConsumer, packedLight,
                class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);

        poseStack.method_22909(); // pop
    }

    @Override
    @NotNull
    public class_2960 method_3931(SpringaldBulletEntity entity) {
        // Has its own texture file.
        return new class_2960("hundred_years_war", "textures/entity/springald_bullet.png");
    }
}
