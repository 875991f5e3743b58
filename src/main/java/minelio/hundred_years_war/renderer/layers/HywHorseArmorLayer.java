/*
 * Overlays horse armor on HywHorseEntity mobs whose getHorseArmor() stack holds a class_4059 item.
 * A private second HywHorseModel copies the parent model's properties, takes the current pose and
 * hides its eight leg parts. It then draws with the armor item's texture, tinted by the class_4058
 * color or left white. Around that draw the body is lifted, moved along Z and scaled up by 5%, and
 * its six saved values are written back afterwards, because one model instance serves every entity
 * and frame.
 */
package minelio.hundred_years_war.renderer.layers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4058;
import net.minecraft.class_4059;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.models.HywHorseModel;

@Environment(EnvType.CLIENT)
public class HywHorseArmorLayer extends class_3887<BaseCombatEntity, HywHorseModel> {

    /**
     * Built from the class_5602.field_27603 layer rather than taken from the parent, and reused
     * for every entity this layer draws.
     */
    private final HywHorseModel model;

    public HywHorseArmorLayer(class_3883<BaseCombatEntity, HywHorseModel> renderLayerParent, class_5599 entityModelSet) {
        super(renderLayerParent);
        this.model = new HywHorseModel(entityModelSet.method_32072(class_5602.field_27603));
    }

    public void method_4199(class_4587 poseStack, class_4597 multiBufferSource, int packedLight, BaseCombatEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Any other BaseCombatEntity gets no armor pass at all.
        if (entity instanceof HywHorseEntity rideableHorse){
            // 获取马甲物品
            class_1799 itemStack = rideableHorse.getHorseArmor();

            // 检查是否有有效的马甲物品
            if (itemStack != null && itemStack.method_7909() instanceof class_4059 horseArmorItem) {
                // 复制当前模型的属性到新模型
                this.method_17165().copyPropertiesTo(this.model);

                // 设置模型动画角度
                this.model.method_2819(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

                // 隐藏前后腿
                this.model.getLeftFrontLeg().field_3665 = false;
                this.model.getRightFrontLeg().field_3665 = false;
                this.model.getLeftHindLeg().field_3665 = false;
                this.model.getRightHindLeg().field_3665 = false;
                // The baby-leg parts are hidden too, and nothing here turns any of the eight back
                // on, so this model keeps them hidden from the first armored draw onward.
                this.model.getLeftFrontBabyLeg().field_3665 = false;
                this.model.getRightFrontBabyLeg().field_3665 = false;
                this.model.getLeftHindBabyLeg().field_3665 = false;
                this.model.getRightHindBabyLeg().field_3665 = false;

                float red, green, blue;

                // 检查马甲是否为可染色类型
                if (horseArmorItem instanceof class_4058 dyeableHorseArmorItem) {
                    // 获取马甲的颜色
                    int color = dyeableHorseArmorItem.method_7800(itemStack);
                    // Each channel is one byte of the packed RGB int, scaled to 0..1: 0x336699
                    // gives 51/255 = 0.2 red, 102/255 = 0.4 green and 153/255 = 0.6 blue.
                    red = (float) (color >> 16 & 255) / 255.0F;
                    green = (float) (color >> 8 & 255) / 255.0F;
                    blue = (float) (color & 255) / 255.0F;
                } else {
                    // 默认为白色
                    red = 1.0F;
                    green = 1.0F;
                    blue = 1.0F;
                }

                // 记录身体原始的位置和大小
                float originalBodyX = this.model.getBody().field_3657;
                // All six values are saved before any change, so the exact originals can be
                // written back after rendering.
                float originalBodyY = this.model.getBody().field_3656;
                float originalBodyZ = this.model.getBody().field_3655;
                float originalBodyXScale = this.model.getBody().field_37938;
                float originalBodyYScale = this.model.getBody().field_37939;
                float originalBodyZScale = this.model.getBody().field_37940;

                // 调整身体的位置和大小
                this.model.getBody().field_3657 = originalBodyX;
                // X keeps its value while Y gains 0.4 and Z gains 0.2, so a body at Y 11.0 draws
                // at 11.4.
                this.model.getBody().field_3656 = originalBodyY+0.4F;
                this.model.getBody().field_3655 = originalBodyZ+0.2F;
                // The scales are multiplied rather than set, so a body at 1.0 becomes 1.05 and one
                // already at 1.2 becomes 1.26.
                this.model.getBody().field_37938 = originalBodyXScale * 1.05F; // 轻微增加尺寸
                this.model.getBody().field_37939 = originalBodyYScale * 1.05F; // 轻微增加尺寸
                this.model.getBody().field_37940 = originalBodyZScale * 1.05F; // 轻微增加尺寸

                // 获取用于渲染盔甲的顶点消费者
                class_4588 vertexConsumer = multiBufferSource.getBuffer(class_1921.method_23578(horseArmorItem.method_18454()));

                // 渲染盔甲
                this.model.method_2828(poseStack, vertexConsumer, packedLight, class_4608.field_21444, red, green, blue, 1.0F);

                // 恢复原始身体属性
                this.model.getBody().field_3657 = originalBodyX;
                // Restoring limits the offsets and the 5% growth to this one draw call, since the
                // model is shared and leaving them in place could carry them into later renders.
                this.model.getBody().field_3656 = originalBodyY;
                this.model.getBody().field_3655 = originalBodyZ;
                this.model.getBody().field_37938 = originalBodyXScale;
                this.model.getBody().field_37939 = originalBodyYScale;
                this.model.getBody().field_37940 = originalBodyZScale;
            }
        }
    }
}
