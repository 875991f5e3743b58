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

import minelio.hundred_years_war.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.utils.ChargeWeaponHelper;

/**
 * The light lancer version is the same as the lancer layer, except that only pike-type charge
 * weapons are tilted while charging.
 */
@Environment(EnvType.CLIENT)
class MountedLightLancerChargingItemInHandLayer extends class_989<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> {

  private final class_759 itemInHandRenderer;

  public MountedLightLancerChargingItemInHandLayer(class_3883<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> renderLayerParent, class_759 itemInHandRenderer) {
    super(renderLayerParent, itemInHandRenderer);
    this.itemInHandRenderer = itemInHandRenderer;
  }

  @Override
  public void method_17162(class_4587 poseStack, class_4597 bufferSource, int packedLight, MountedLightLancerRiderEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {

    // For a left-handed rider, main and off hand are swapped so each stack is drawn on the arm
    // where it is actually held.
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

  private void renderItemInHand(MountedLightLancerRiderEntity entity, class_1799 stack,
      class_811 transformType,
      class_1306 arm, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
    if (!stack.method_7960()) {
      poseStack.method_22903();

      this.method_17165().method_2803(arm, poseStack);

      poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
      poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
      boolean leftHand = arm == class_1306.field_6182;
      // Sideways offset of -1/16 for the left arm and +1/16 for the right, followed by fixed
      // forward and up offsets.
      poseStack.method_46416((float)(leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

      // Only the right arm is changed while charging; non-pike weapons keep the normal grip with
      // no tilt.
      if(entity.isCharging() && arm == class_1306.field_6183){
        boolean isPikeCharge = ChargeWeaponHelper.isPikeCharge(stack);
        if(isPikeCharge){
          poseStack.method_22907(class_7833.field_40714.rotationDegrees(-38.0F));
        }
      }

      this.itemInHandRenderer.method_3233(entity, stack, transformType, leftHand, poseStack, bufferSource, packedLight);
      poseStack.method_22909();
    }
  }

}
