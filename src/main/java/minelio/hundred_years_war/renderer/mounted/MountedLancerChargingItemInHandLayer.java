package minelio.hundred_years_war.renderer.mounted;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_989;

import minelio.hundred_years_war.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.utils.ChargeWeaponHelper;

/**
 * Draws a charge weapon in a rider's hands with a lowered couching pose while charging. Ordinary
 * items are left to the normal held-item layer.
 */
@Environment(EnvType.CLIENT)
class MountedLancerChargingItemInHandLayer extends class_989<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> {

  private final class_759 itemInHandRenderer;

  public MountedLancerChargingItemInHandLayer(class_3883<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> renderLayerParent, class_759 itemInHandRenderer) {
    super(renderLayerParent, itemInHandRenderer);
    this.itemInHandRenderer = itemInHandRenderer;
  }

  @Override
  public void method_17162(class_4587 poseStack, class_4597 bufferSource, int packedLight, MountedLancerRiderEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {

    // Stacks are mapped to physical sides by main arm, so for a left-handed rider the main hand
    // item is drawn on the right arm.
    boolean mainHandRight = entity.method_6068() == class_1306.field_6183;
    class_1799 leftHandStack = mainHandRight ? entity.method_6079() : entity.method_6047();
    class_1799 rightHandStack = mainHandRight ? entity.method_6047() : entity.method_6079();

    // 只检查手持物品是否满足渲染条件
    if ((!rightHandStack.method_7960() && ChargeWeaponHelper.isChargeWeapon(rightHandStack)) ||
        (!leftHandStack.method_7960() && ChargeWeaponHelper.isChargeWeapon(leftHandStack))) {

      poseStack.method_22903();

      // For the baby model this applies the half-scale, raised body transform; the local scale
      // variable is not used.
      if (this.method_17165().field_3448) {
        float scale = 0.5F;
        poseStack.method_46416(0.0F, 0.75F, 0.0F);
        poseStack.method_22905(0.5F, 0.5F, 0.5F);
      }

      // 渲染右手物品
      if (!rightHandStack.method_7960() && ChargeWeaponHelper.isChargeWeapon(rightHandStack)) {
        renderItemInHand(entity, rightHandStack, class_811.field_4320, class_1306.field_6183, poseStack, bufferSource, packedLight);
      }

      // 渲染左手物品
      if (!leftHandStack.method_7960() && ChargeWeaponHelper.isChargeWeapon(leftHandStack)) {
        renderItemInHand(entity, leftHandStack, class_811.field_4323, class_1306.field_6182, poseStack, bufferSource, packedLight);
      }

      poseStack.method_22909();
    }
  }

  private void renderItemInHand(MountedLancerRiderEntity entity, class_1799 stack,
      class_811 transformType,
      class_1306 arm, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
    if (!stack.method_7960()) {
      poseStack.method_22903();

      // Moves the pose into the model's arm frame before the held-item offsets are applied.
      this.method_17165().method_2803(arm, poseStack);

      poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
      poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
      boolean leftHand = arm == class_1306.field_6182;
      // Offset of one sixteenth to the side, mirrored per arm: -0.0625 for the left hand and
      // +0.0625 for the right.
      poseStack.method_46416((float)(leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

      // Only the right arm gets the charging pose; the left hand item always keeps the normal
      // grip.
      if(entity.isCharging() && arm == class_1306.field_6183){
        // The lance is detected by a substring of the item's string form, so any item whose text
        // contains "chivalrylance" gets the -75 degree pose.
        boolean isMagistuarmoryLance = stack.method_7909().toString().contains("chivalrylance");
        if(isMagistuarmoryLance){
          poseStack.method_22907(class_7833.field_40714.rotationDegrees(-75.0F));
          poseStack.method_46416(0.0F, 0.4F, 0.4F);
        }else{
          poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
        }
        // Runs for both lance branches; after the +0.4 shift, the net offset for the chivalry
        // lance is zero along those axes.
        poseStack.method_46416(0.0F, -0.4F, -0.4F);
      }

      this.itemInHandRenderer.method_3233(entity, stack, transformType, leftHand, poseStack, bufferSource, packedLight);
      poseStack.method_22909();
    }
  }
}
