/*
 * Draws a mounted lancer's held items only while at least one hand holds a stack that
 * ChargeWeaponHelper.isChargeWeapon accepts. render maps the main and off hands onto right and
 * left, applies the young-model offset once, then calls renderItemInHand for each qualifying hand
 * inside one pushPose/popPose pair. renderItemInHand moves to the model's hand, applies a fixed
 * base orientation plus a charging tilt for the right hand, and draws through the stored
 * ItemInHandRenderer.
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

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.main.utils.ChargeWeaponHelper;

class MountedLancerChargingItemInHandLayer extends ItemInHandLayer<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> {

  /**
   * The same renderer passed to the superclass, kept here so renderItemInHand can draw through it.
   */
  private final ItemInHandRenderer itemInHandRenderer;

  public MountedLancerChargingItemInHandLayer(RenderLayerParent<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> renderLayerParent, ItemInHandRenderer itemInHandRenderer) {
    super(renderLayerParent, itemInHandRenderer);
    this.itemInHandRenderer = itemInHandRenderer;
  }

  /**
   * Never calls super.render, so this layer only draws stacks that pass the charge-weapon test.
   */
  @Override
  public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, MountedLancerRiderEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {

    // A right main arm makes the main hand the right hand; a left-handed entity swaps them, so its
    // main-hand stack becomes leftHandStack.
    boolean mainHandRight = entity.getMainArm() == HumanoidArm.RIGHT;
    ItemStack leftHandStack = mainHandRight ? entity.getOffhandItem() : entity.getMainHandItem();
    ItemStack rightHandStack = mainHandRight ? entity.getMainHandItem() : entity.getOffhandItem();

    // 只检查手持物品是否满足渲染条件
    if ((!rightHandStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(rightHandStack)) ||
        (!leftHandStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(leftHandStack))) {

      // One push covers both hands and is popped at the end, so the young-model scale applies to
      // both items and is undone for later layers.
      poseStack.pushPose();

      // Translating before scaling keeps the 0.75 lift in unscaled units; the items are then drawn
      // at half size.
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
   * Each call pushes its own pose, so the first hand's transforms are popped before the second
   * hand is drawn.
   */
  private void renderItemInHand(MountedLancerRiderEntity entity, ItemStack stack,
      ItemDisplayContext transformType,
      HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    if (!stack.isEmpty()) {
      poseStack.pushPose();

      // Must come first: every rotation and offset below is relative to the hand position this
      // sets.
      this.getParentModel().translateToHand(arm, poseStack);

      poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
      poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
      boolean leftHand = arm == HumanoidArm.LEFT;
      // The x offset mirrors by hand: +1/16 = 0.0625 for the right hand and -0.0625 for the left.
      poseStack.translate((float)(leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

      // Only the right arm gets the charging tilt; a left-hand charge weapon keeps the base pose
      // even while charging.
      if(entity.isCharging() && arm == HumanoidArm.RIGHT){
        boolean isMagistuarmoryLance = stack.getItem().toString().contains("chivalrylance");
        if(isMagistuarmoryLance){
          poseStack.mulPose(Axis.XP.rotationDegrees(-75.0F));
          poseStack.translate(0.0F, 0.4F, 0.4F);
        }else{
          poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        }
        // Runs in both branches. For a chivalrylance item it cancels the (0, 0.4, 0.4) shift just
        // before it, leaving only the -75° tilt; any other item gets -90° and then this (0, -0.4,
        // -0.4) shift.
        poseStack.translate(0.0F, -0.4F, -0.4F);
      }

      this.itemInHandRenderer.renderItem(entity, stack, transformType, leftHand, poseStack, bufferSource, packedLight);
      poseStack.popPose();
    }
  }
}
