/*
 * Draws a light lancer's held items only when a hand holds a stack that
 * ChargeWeaponHelper.isChargeWeapon accepts. The hands are resolved from the main arm, young
 * models get a half-size offset, and each qualifying hand is drawn by renderItemInHand inside one
 * shared push/pop. While the entity is charging, a right-hand item that
 * ChargeWeaponHelper.isPikeCharge accepts is tilted -38° on top of the fixed base pose; the rider
 * model type is shared with the heavy lancer.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ItemInHandRenderer;
import com.mojang.math.Axis;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.main.utils.ChargeWeaponHelper;

class MountedLightLancerChargingItemInHandLayer extends ItemInHandLayer<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> {

  /**
   * Kept alongside the superclass's copy so renderItemInHand can call renderItem directly.
   */
  private final ItemInHandRenderer itemInHandRenderer;

  public MountedLightLancerChargingItemInHandLayer(RenderLayerParent<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> renderLayerParent, ItemInHandRenderer itemInHandRenderer) {
    super(renderLayerParent, itemInHandRenderer);
    this.itemInHandRenderer = itemInHandRenderer;
  }

  /**
   * Replaces the parent behaviour without calling super.render; an empty stack or one that is not
   * a charge weapon is skipped.
   */
  @Override
  public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, MountedLightLancerRiderEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {

    // For a left-handed entity, the main-hand item lands in leftHandStack and the off-hand item in
    // rightHandStack.
    boolean mainHandRight = entity.getMainArm() == HumanoidArm.RIGHT;
    ItemStack leftHandStack = mainHandRight ? entity.getOffhandItem() : entity.getMainHandItem();
    ItemStack rightHandStack = mainHandRight ? entity.getMainHandItem() : entity.getOffhandItem();

    // 只检查手持物品是否满足渲染条件
    if ((!rightHandStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(rightHandStack)) ||
          (!leftHandStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(leftHandStack))) {

      // Popped at the end, so the young scaling below never leaks into the poses of other layers.
      poseStack.pushPose();

      // Lifts by 0.75 before halving, so the lift is measured in full-size units.
      if (this.getParentModel().young) {
        float scale = 0.5F;
        poseStack.translate(0.0F, 0.75F, 0.0F);
        poseStack.scale(0.5F, 0.5F, 0.5F);
      }

      // 渲染右手物品
      if (!rightHandStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(rightHandStack)) {
        renderItemInHand(entity, rightHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
      }

      // 渲染左手物品
      if (!leftHandStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(leftHandStack)) {
        renderItemInHand(entity, leftHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
      }

      poseStack.popPose();
    }
  }

  /**
   * Pushes its own pose per hand, so the right hand's tilt cannot affect the left item drawn
   * afterwards.
   */
  private void renderItemInHand(MountedLightLancerRiderEntity entity, ItemStack stack,
      ItemDisplayContext transformType,
      HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    if (!stack.isEmpty()) {
      poseStack.pushPose();

      // Sets the origin to the model's hand; the rotations below pivot about that point.
      this.getParentModel().translateToHand(arm, poseStack);

      poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
      poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
      boolean leftHand = arm == HumanoidArm.LEFT;
      // For the right hand this is an offset of (0.0625, 0.125, -0.625); the left hand uses
      // -0.0625 for x.
      poseStack.translate((float)(leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

      // The pike tilt needs all three: charging, the right arm, and isPikeCharge; every other case
      // keeps the base pose with no extra shift.
      if(entity.isCharging() && arm == HumanoidArm.RIGHT){
        boolean isPikeCharge = ChargeWeaponHelper.isPikeCharge(stack);
        if(isPikeCharge){
          poseStack.mulPose(Axis.XP.rotationDegrees(-38.0F));
        }
      }

      // leftHand tells the renderer which hand the stack belongs to, matching the display context
      // chosen by the caller.
      this.itemInHandRenderer.renderItem(entity, stack, transformType, leftHand, poseStack, bufferSource, packedLight);
      poseStack.popPose();
    }
  }

}
