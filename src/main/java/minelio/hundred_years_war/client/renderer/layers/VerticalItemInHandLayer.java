/*
 * Renders a spearman's held items, one per arm, reusing the vanilla in-hand draw call. The
 * entity's main arm decides which stack goes on which arm, and each arm's pose is isolated so one
 * arm's transforms never reach the other. A pike or lance in the right arm is tilted further and
 * lifted when the entity asks to hold its weapon vertically.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;

public class VerticalItemInHandLayer extends ItemInHandLayer<SpearManEntity, SpearManModel<SpearManEntity>> {

    /**
     * Kept as a separate field because renderItemInHand calls it directly.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    public VerticalItemInHandLayer(RenderLayerParent<SpearManEntity, SpearManModel<SpearManEntity>> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, SpearManEntity entity, float partialTick, float walkAnimationSpeed, float yaw, float pitch, float headYRot, float headXRot) {
        // For a left-handed entity the stacks swap, so mainHandStack really means "right-arm
        // stack": its main-hand item is drawn on the left arm.
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack offHandStack = rightHanded ? entity.getOffhandItem() : entity.getMainHandItem();
        ItemStack mainHandStack = rightHanded ? entity.getMainHandItem() : entity.getOffhandItem();

        // Both stacks empty means nothing is drawn, and the pose push is skipped.
        if (!mainHandStack.isEmpty() || !offHandStack.isEmpty()) {
            poseStack.pushPose();

            // Rendu de l'arme de la main droite
            renderItemInHand(entity, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffer, packedLight);

            // Rendu de l'arme de la main gauche
            renderItemInHand(entity, offHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffer, packedLight);

            poseStack.popPose();
        }
    }

    /**
     * An empty stack draws nothing, and an item only ever changes the pose inside its own push and
     * pop.
     */
    private void renderItemInHand(SpearManEntity entity, ItemStack itemStack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!itemStack.isEmpty()) {
            poseStack.pushPose();

            // Transformer la pose pour le bras
            this.getParentModel().translateToHand(arm, poseStack);
            // Together with the 180 degree Y turn, this points the hand-local frame so the item
            // extends out of the fist.
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));

            boolean isLeftHand = arm == HumanoidArm.LEFT;
            // The X offset is plus or minus 1/16, so 0.0625 for the right arm and -0.0625 for the
            // left, with 0.125 up and 0.625 forward.
            poseStack.translate((float)(isLeftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

            // Ajustements spécifiques pour le SpearManEntity
            boolean isSpearOrLance = itemStack.getItem().toString().contains("pike") || itemStack.getItem().toString().contains("lance");
            // The match is on the item's string form. The tilt applies only on the right arm, so a
            // pike held on the left is never raised.
            if (entity.shouldHoldWeaponVertically() && arm == HumanoidArm.RIGHT && isSpearOrLance) {
                // Rotation supplémentaire pour maintenir verticalement
                poseStack.mulPose(Axis.XP.rotationDegrees(45.0F)); // Angle ajouté pour tenir l'arme
                // This translation runs after the 45 degree tilt, so it moves along the tilted
                // axis.
                poseStack.translate(0.0F, 0.5F, 0.0F); // Déplace vers le haut
            }

            // Rendu de l'item dans la main
            this.itemInHandRenderer.renderItem(entity, itemStack, displayContext, isLeftHand, poseStack, buffer, packedLight);

            poseStack.popPose();
        }
    }
}
