/*
 * For entities that implement BackItemHolder, report shouldRenderBackItem, and hold a non-empty
 * getBackItem, this layer places the stack on the back and draws it through the stored class_759
 * with method_3233. method_4199 runs the guards and the optional half-size offset.
 * renderItemOnBack then picks one of two fixed pose sequences and display modes from
 * isRangedWeapon. renderItemOnBack is protected and isRangedWeapon is package-visible, so
 * subclasses can replace the placement while reusing the ranged test.
 */
package minelio.hundred_years_war.renderer.layers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3881;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import minelio.hundred_years_war.entity.utils.BackItemHolder;

@Environment(EnvType.CLIENT)
public class ItemInBackLayer<T extends class_1309, M extends class_583<T> & class_3881> extends class_3887<T, M> {

    private final class_759 itemInHandRenderer;

    public ItemInBackLayer(class_3883<T, M> renderLayerParent, class_759 itemInHandRenderer) {
        super(renderLayerParent);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void method_4199(class_4587 poseStack, class_4597 multiBufferSource, int packedLight, T livingEntity,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch
    ) {
        // The guards run in order: type, then the holder's own render flag, then the stack; a
        // failure at any step draws nothing and pushes no pose.
        if (!(livingEntity instanceof BackItemHolder))
            return;
        BackItemHolder backItemHolder = (BackItemHolder) livingEntity;
        if (!backItemHolder.shouldRenderBackItem())
            return;
        class_1799 backItemStack = backItemHolder.getBackItem();
        if (!backItemStack.method_7960()) {
            // Paired with method_22909 below, so the optional half-size offset stays inside this
            // layer.
            poseStack.method_22903();

            // When field_3448 is set, the pose is lifted 0.75 and then halved, with the lift in
            // unscaled units.
            if (this.method_17165().field_3448) {
                poseStack.method_46416(0.0F, 0.75F, 0.0F);
                poseStack.method_22905(0.5F, 0.5F, 0.5F);
            }

            renderItemOnBack(livingEntity, backItemStack, poseStack, multiBufferSource, packedLight);

            poseStack.method_22909();
        }
    }

    protected void renderItemOnBack(class_1309 livingEntity, class_1799 itemStack, class_4587 poseStack, class_4597 multiBufferSource, int packedLight) {
        if (!itemStack.method_7960()) {
            // isRangedWeapon is true for class_1802.field_8102 or field_8399, or when the item's
            // method_7876 string contains "bow", "gun", "handgonne" or "musket" anywhere. The
            // match is a case-sensitive substring test.
            poseStack.method_22903();  // 保存变换状态

            // 判断是否为远程武器，双手可持握的（如弓、枪）特殊处理
            boolean isRangedWeapon = isRangedWeapon(itemStack);

            // 设置物品在背上的位置
            poseStack.method_46416(0.0F, 0.0F, 0.2F);

            // 根据武器类型调整方向
            if (isRangedWeapon) {
                // 远程武器 - 使其斜向上方，像从左侧肖肩处拿出
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(85.0F));
                // Ranged items rotate 85°, 45° and 85° about the three class_7833 axes in that
                // order; each rotation turns the frame the next one uses, so reordering them
                // changes the result.
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(45.0F));
                poseStack.method_22907(class_7833.field_40718.rotationDegrees(85.0F));

                // This offset is applied in the rotated frame, after the common (0, 0, 0.2) shift
                // made before the rotations.
                poseStack.method_46416(0.1F, -0.15F, -0.4F);
            } else {
                // 单手武器 - 使其像挂在肩膀上
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
                // Other items use 90°, -135° and 90°, then shift by (0, -0.1, 0.2) in the rotated
                // frame.
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(-135.0F));
                poseStack.method_22907(class_7833.field_40718.rotationDegrees(90.0F));
                poseStack.method_46416(0.0F, -0.1F, 0.2F);
            }


            // The display mode follows the same ranged test: field_4323 for ranged items and
            // field_4320 for the rest.
            class_811 transformMode;
            if (isRangedWeapon) {
                transformMode = class_811.field_4323; // 斜向上， 弓类物品
            } else {
                transformMode = class_811.field_4320;
            }
            // The hand flag is always false, whatever the item.
            itemInHandRenderer.method_3233(livingEntity, itemStack, transformMode, false, poseStack, multiBufferSource, packedLight);

            // Restores the pose saved at the start of this method, so the caller's own pop matches
            // its own push.
            poseStack.method_22909();  // 恢复变换状态
        }
    }


    /**
     * 判断物品是否为远程武器
     */
    boolean isRangedWeapon(class_1799 itemStack) {
        // 检查是否为弓或弩
        return itemStack.method_31574(class_1802.field_8102) || itemStack.method_31574(class_1802.field_8399)
                || itemStack.method_7909().method_7876().contains("bow")
                || itemStack.method_7909().method_7876().contains("gun")
                || itemStack.method_7909().method_7876().contains("handgonne")
                || itemStack.method_7909().method_7876().contains("musket");
    }
}
