/*
 * Draws the two held item stacks of a SpearManEntity on its model's arms, adding a tilt for pike
 * or lance items when the entity asks for it. method_17162 chooses the stacks and wraps both draws
 * in one method_22903/method_22909 pair. renderItemInHand places each stack on its arm and hands
 * it to the stored class_759.
 */
package minelio.hundred_years_war.renderer.layers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_989;

import minelio.hundred_years_war.entity.entities.SpearManEntity;
import minelio.hundred_years_war.models.SpearManModel;

@Environment(EnvType.CLIENT)
public class VerticalItemInHandLayer extends class_989<SpearManEntity, SpearManModel<SpearManEntity>> {
    /**
     * The same instance passed to the superclass, kept so renderItemInHand can call method_3233 on
     * it.
     */
    private final class_759 itemInHandRenderer;

    public VerticalItemInHandLayer(class_3883<SpearManEntity, SpearManModel<SpearManEntity>> renderLayerParent,
            class_759 itemInHandRenderer) {
        super(renderLayerParent, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void method_17162(class_4587 poseStack, class_4597 bufferSource,
            int packedLight, SpearManEntity entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {

        boolean mainHandRight = entity.method_6068() == class_1306.field_6183;

        // When method_6068 is field_6183, mainHandStack comes from method_6047; otherwise the two
        // stacks swap. Either way, mainHandStack is drawn on arm field_6183.
        class_1799 offhandStack = mainHandRight ? entity.method_6079() : entity.method_6047();
        class_1799 mainHandStack = mainHandRight ? entity.method_6047() : entity.method_6079();

        // If method_7960 reports both stacks empty, nothing is pushed or drawn.
        if (!mainHandStack.method_7960() || !offhandStack.method_7960()) {
            poseStack.method_22903();

            renderItemInHand(entity, mainHandStack, class_811.field_4320,
                    class_1306.field_6183, poseStack, bufferSource, packedLight);

            renderItemInHand(entity, offhandStack, class_811.field_4323,
                    class_1306.field_6182, poseStack, bufferSource, packedLight);

            poseStack.method_22909();
        }
    }

    private void renderItemInHand(SpearManEntity entity, class_1799 stack, class_811 displayContext,
            class_1306 arm, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        if (!stack.method_7960()) {
            poseStack.method_22903();

            // Moves to the model's arm before the fixed turns of -90 degrees about field_40714 and
            // 180 degrees about field_40716.
            method_17165().method_2803(arm, poseStack);

            poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f));

            boolean leftHand = arm == class_1306.field_6182;
            // Example: the left arm gives x = -1/16 = -0.0625 and the right arm +0.0625, with y
            // 0.125 and z -0.625 for both.
            poseStack.method_46416((leftHand ? -1 : 1) / 16.0f, 0.125f, -0.625f);

            // This is a substring test on the item's string form, so any item whose text contains
            // "pike" or "lance" counts.
            boolean isPikeOrLance = stack.method_7909().toString().contains("pike")
                    || stack.method_7909().toString().contains("lance");
            // Only the field_6183 arm gets the extra 45 degree turn and 0.5 shift.
            if (entity.shouldHoldWeaponVertically() && arm == class_1306.field_6183 && isPikeOrLance) {
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(45.0f));
                poseStack.method_46416(0.0f, 0.5f, 0.0f);
            }

            itemInHandRenderer.method_3233(entity, stack, displayContext, leftHand,
                    poseStack, bufferSource, packedLight);

            poseStack.method_22909();
        }
    }

    // Forwards the untyped render call to the typed overload.
    public void method_4199(class_4587 poseStack, class_4597 bufferSource, int packedLight, class_1297 entity,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // The cast throws ClassCastException for any entity that is not a SpearManEntity.
        method_17162(poseStack, bufferSource, packedLight, (SpearManEntity) entity, limbSwing, limbSwingAmount,
                partialTicks, ageInTicks, netHeadYaw, headPitch);
    }
}
