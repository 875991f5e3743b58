/*
 * Changes how held items are drawn on living entities. The normal per-arm draw skips the main-hand
 * stack when it is a charge weapon. For a SpearManEntity that holds its weapon vertically,
 * renderItemInHandForSpearman replaces the whole layer: it draws both arms with its own rotations
 * and tilts a pike or lance in the field_6183 arm.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.SpearManEntity;
import minelio.hundred_years_war.utils.ChargeWeaponHelper;

@Environment(EnvType.CLIENT)
@Mixin(class_989.class)
public class ItemInHandLayerMixin<T extends class_1309, M extends class_583<T> & class_3881> {
    /**
     * The renderer this layer draws held stacks with; renderItemInHandForSpearman uses it
     * directly.
     */
    @Shadow private class_759 field_38901;

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void onRenderArmWithItem(class_1309 livingEntity, class_1799 itemStack, class_811 itemDisplayContext, class_1306 humanoidArm, class_4587 poseStack, class_4597 multiBufferSource, int packedLight, CallbackInfo ci) {
        // The identity comparison skips only that exact main-hand stack, so an item in the other
        // hand is still drawn when the main hand holds a charge weapon.
        class_1799 mainHandItem = livingEntity.method_6047();

        // 如果是冲锋武器，在原版渲染中跳过此物品的渲染
        if (ChargeWeaponHelper.isChargeWeapon(mainHandItem) && itemStack == mainHandItem) {
            ci.cancel();
        }
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void onRender(class_4587 poseStack, class_4597 bufferSource, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (entity instanceof SpearManEntity) {
            SpearManEntity spearManEntity = (SpearManEntity)entity;
            if (spearManEntity.shouldHoldWeaponVertically()) {
                // Stacks are chosen by arm, not by hand: the first call always gets the stack held
                // in the field_6183 arm, whichever arm is the main one.
                boolean mainHandRight = spearManEntity.method_6068() == class_1306.field_6183;
                class_1799 offhandStack = mainHandRight ? spearManEntity.method_6079() : spearManEntity.method_6047();
                class_1799 mainHandStack = mainHandRight ? spearManEntity.method_6047() : spearManEntity.method_6079();

                // The outer push and pop keep both arm transforms from leaking into anything drawn
                // after this layer.
                poseStack.method_22903();
                renderItemInHandForSpearman(spearManEntity, mainHandStack, class_811.field_4320, class_1306.field_6183, poseStack, bufferSource, packedLight);
                renderItemInHandForSpearman(spearManEntity, offhandStack, class_811.field_4323, class_1306.field_6182, poseStack, bufferSource, packedLight);
                poseStack.method_22909();
                // Cancelling skips the original render, so the items are not drawn a second time.
                ci.cancel();
            }
        }
    }

    private void renderItemInHandForSpearman(SpearManEntity entity, class_1799 stack, class_811 displayContext, class_1306 arm, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // An empty stack draws nothing and leaves the pose stack untouched.
        if (!stack.method_7960()) {
            poseStack.method_22903();
            ((class_3881)((class_989)(Object)this).method_17165()).method_2803(arm, poseStack);
            // The -90 and 180 degree turns are applied in this order about two different axes;
            // swapping them gives a different orientation.
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            boolean leftHand = arm == class_1306.field_6182;
            // Shifts sideways by one sixteenth toward the arm's side: x is -0.0625 for the
            // field_6182 arm and 0.0625 otherwise, with 0.125 and -0.625 on the other two axes.
            poseStack.method_46416((float)(leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

            // Pike and lance are recognised by a substring match on the item's toString, so any
            // item whose string contains either word gets the tilt.
            boolean isPikeOrLance = stack.method_7909().toString().contains("pike") || stack.method_7909().toString().contains("lance");
            // Only the field_6183 arm gets the extra 45 degree tilt and the 0.5 lift. They come
            // after the base placement, so the tilt pivots around the already placed hand.
            if (entity.shouldHoldWeaponVertically() && arm == class_1306.field_6183 && isPikeOrLance) {
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(45.0F));
                poseStack.method_46416(0.0F, 0.5F, 0.0F);
            }

            // Draws with the accumulated transform; the pop that follows restores the state that
            // onRender set up.
            this.field_38901.method_3233(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
            poseStack.method_22909();
        }
    }
}
