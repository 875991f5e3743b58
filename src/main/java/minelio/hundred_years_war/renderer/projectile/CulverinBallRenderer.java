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

import minelio.hundred_years_war.entity.entities.projectile.CulverinBallEntity;
import minelio.hundred_years_war.models.projectile.CannonballModel;

/**
 * 蛇炮炮弹实体渲染器
 *
 * 复用CannonballModel和炮弹贴图
 */
@Environment(EnvType.CLIENT)
public class CulverinBallRenderer extends class_876<CulverinBallEntity> {

    /**
     * Uses the cannonball model layer rather than its own.
     */
    private final CannonballModel<CulverinBallEntity> model;

    public CulverinBallRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new CannonballModel<>(context.method_32167(CannonballModel.LAYER_LOCATION));
    }

    @Override
    public void method_3875(CulverinBallEntity entity, float entityYaw, float partialTicks,
                          class_4587 poseStack, class_4597 buffer, int packedLight) {
        // Keeps the transforms within this entity's draw.
        poseStack.method_22903(); // push

        // 根据速度方向旋转
        class_243 velocity = entity.method_18798();
        // Only orients when moving; the threshold is on the squared length, so the cutoff speed is
        // about 3.2e-4.
        if (velocity.method_1027() > 1.0E-7) {
            double horizontalDistance = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.field_1351, horizontalDistance));
            // 与CannonballRenderer一致
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.field_1350, velocity.field_1352)) - 90.0F;

            // Yaw and pitch are applied in the same order as the cannonball, so both shells point
            // the same way at the same velocity.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        }

        // 缩放到合适的大小（蛇炮球比普通炮弹小，0.5倍）
        poseStack.method_22905(0.5F, 0.5F, 0.5F);

        // 渲染模型
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23576(this.method_3931(entity)));
        // Drawn at 0.5 scale with white tint and full alpha, so the texture colours show
        // unchanged.
        this.model.method_2828(poseStack, vertexConsumer, packedLight,
                class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);

        poseStack.method_22909(); // pop
    }

    @Override
    @NotNull
    public class_2960 method_3931(CulverinBallEntity entity) {
        // Shares the cannonball texture, so changing that file changes all the ball renderers.
        return new class_2960("hundred_years_war", "textures/entity/cannon_ball.png");
    }
}
