/*
 * Keeps every guard, the young-model handling and isRangedWeapon from ItemInBackLayer, and only
 * overrides renderItemOnBack. The override uses the same offsets, rotation angles and display
 * modes as the parent. It draws through its own itemInHandRenderer field, which the constructor
 * fills with the same instance handed to the superclass.
 */
package minelio.hundred_years_war.renderer.layers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;

@Environment(EnvType.CLIENT)
public class SkeletonItemInBackLayer<T extends class_1309, M extends class_583<T> & class_3881> extends ItemInBackLayer<T, M> {

    /**
     * Holds the same class_759 instance the superclass received, so both draw through one
     * renderer.
     */
    private final class_759 itemInHandRenderer;

    public SkeletonItemInBackLayer(class_3883<T, M> renderLayerParent, class_759 itemInHandRenderer) {
        super(renderLayerParent, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }


    /**
     * Called by the inherited method_4199 only after the BackItemHolder checks pass and inside its
     * pose push.
     */
    @Override
    protected void renderItemOnBack(class_1309 livingEntity, class_1799 itemStack, class_4587 poseStack, class_4597 multiBufferSource, int packedLight) {
        if (!itemStack.method_7960()) {
            // Paired with the method_22909 call at the end, so each call leaves the pose as it
            // found it.
            poseStack.method_22903();  // 保存变换状态

            // 判断是否为远程武器，双手可持握的（如弓、枪）特殊处理
            boolean isRangedWeapon = isRangedWeapon(itemStack);

            // 设置物品在背上的位置
            poseStack.method_46416(0.0F, 0.0F, 0.2F);

            // 根据武器类型调整方向
            if (isRangedWeapon) {
                // 远程武器 - 使其斜向上方，像从左侧肖肩处拿出
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(85.0F));
                // Ranged items rotate 85°, 45° and 85° in this order, then shift by (0.1, -0.15,
                // -0.4) in the rotated frame.
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(45.0F));
                poseStack.method_22907(class_7833.field_40718.rotationDegrees(85.0F));

                poseStack.method_46416(0.1F, -0.15F, -0.4F);
            } else {
                // 单手武器 - 使其像挂在肩膀上
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
                // Other items rotate 90°, -135° and 90°, then shift by (0, -0.1, 0.2).
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(-135.0F));
                poseStack.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
                poseStack.method_46416(0.0F, -0.1F, 0.2F);
            }


            // field_4323 is used for ranged items and field_4320 otherwise, as in the parent.
            class_811 transformMode;
            if (isRangedWeapon) {
                transformMode = class_811.field_4323; // 斜向上， 弓类物品
            } else {
                transformMode = class_811.field_4320;
            }
            // The hand flag is false for every back item.
            this.itemInHandRenderer.method_3233(livingEntity, itemStack, transformMode, false, poseStack, multiBufferSource, packedLight);

            poseStack.method_22909();  // 恢复变换状态
        }
    }

}
