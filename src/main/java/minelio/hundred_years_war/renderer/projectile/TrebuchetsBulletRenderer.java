/*
 * Draws the trebuchet stone at 1.5 times size, tumbling about X, Y and Z by angles built from
 * field_6012 plus partialTicks and its entity id rather than from its velocity. It is textured
 * with trebuchets_bullet.png. The spin math matches MangonelsBulletRenderer, and only the scale
 * and texture differ.
 */
package minelio.hundred_years_war.renderer.projectile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_876;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.models.projectile.TrebuchetsBulletModel;

@Environment(EnvType.CLIENT)
public class TrebuchetsBulletRenderer extends class_876<TrebuchetsBulletEntity> {

    private final TrebuchetsBulletModel<TrebuchetsBulletEntity> model;

    public TrebuchetsBulletRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new TrebuchetsBulletModel<>(context.method_32167(TrebuchetsBulletModel.LAYER_LOCATION));
    }

    @Override
    public void method_3875(TrebuchetsBulletEntity entity, float entityYaw, float partialTicks,
                            class_4587 poseStack, class_4597 buffer, int packedLight) {
        // The uniform 1.5 scale and the three rotations all sit between this push and the pop at
        // the end, so they affect only this model.
        poseStack.method_22903(); // push

        // 1. 放大一些（1.5倍）
        poseStack.method_22905(1.5F, 1.5F, 1.5F);

        // 2. 随机、杂乱、快速的旋转
        // 每个轴使用不同的频率和相位，让旋转更加随机和杂乱
        float ticksExisted = entity.field_6012 + partialTicks;

        // 使用实体ID生成随机因子（确保每个实体的旋转都不同）
        int entityId = entity.method_5628();
        // 使用多个质数来产生更随机的频率
        float randomFactor1 = (entityId * 31) % 20 / 10.0F + 0.5F;  // 0.5 ~ 2.4
        // For non-negative ids small enough that the products do not overflow, the factors depend
        // only on the id modulo 20, 15 and 18, so the set of three repeats every 180 ids. Id 12
        // gives 1.7, 1.7 and 1.2.
        float randomFactor2 = (entityId * 17) % 15 / 10.0F + 0.8F;  // 0.8 ~ 2.2
        float randomFactor3 = (entityId * 23) % 18 / 10.0F + 0.6F;  // 0.6 ~ 2.3

        // 添加一些正弦波动，让旋转更加不规则
        float wobbleX = class_3532.method_15374(ticksExisted * 0.05F) * 5.0F;
        float wobbleY = class_3532.method_15362(ticksExisted * 0.07F) * 5.0F;
        // Each wave is multiplied by 5 before it is added, so it nudges the steadily growing angle
        // rather than setting it.
        float wobbleZ = class_3532.method_15374(ticksExisted * 0.06F + 0.3F) * 5.0F;

        // 设置旋转速度，让旋转更快和随机
        float xRotation = (ticksExisted * 5.0F * randomFactor1) + wobbleX;
        float yRotation = (ticksExisted * 3.0F * randomFactor2) + wobbleY;
        // For id 12 at 20 ticks, the steady parts are 20 × 5 × 1.7 = 170, 20 × 3 × 1.7 = 102 and
        // 20 × 2 × 1.2 = 48 degrees, each growing linearly with age on top of its wobble.
        float zRotation = (ticksExisted * 2.0F * randomFactor3) + wobbleZ;

        // 3. 使用每个轴独立的动画变换
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(xRotation)); // X轴旋转
        // The order matters because each later axis has already been turned by the earlier
        // rotations.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(yRotation)); // Y轴旋转
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(zRotation)); // Z轴旋转

        // 4. 渲染模型
        class_4588 vertexConsumer = buffer.getBuffer(class_1921.method_23576(this.method_3931(entity)));
        this.model.method_2828(poseStack, vertexConsumer, packedLight,
                class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);

        // Pairs with the push at the start so the scale and spin stay local to this draw.
        poseStack.method_22909(); // pop
    }

    @Override
    @NotNull
    public class_2960 method_3931(TrebuchetsBulletEntity entity) {
        return new class_2960("hundred_years_war", "textures/entity/trebuchets_bullet.png");
    }
}
