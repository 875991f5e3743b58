/*
 * Poses the desert raider shieldman's shield arm for blocking, then hands the rest of the
 * animation to HywHumanoidModel. The block pose requires the entity to be using its offhand while
 * that offhand holds a shield-like item. It goes on the arm opposite the entity's main arm, and
 * both arm poses are reassigned on every call so no stale pose remains.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderShieldmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_shieldman"), "main");

    public DesertRaiderShieldmanModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderShieldmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike the commander and warrior models, this check requires the item in use to be the
        // offhand one, so using a main-hand item while carrying a shield does not raise it.
        boolean blockPose = entity.isUsingItem()
            && entity.getUsedItemHand() == InteractionHand.OFF_HAND
            && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        // The offhand is drawn on the arm opposite the main arm. A left-handed raider has main arm
        // LEFT, so the shield arm is RIGHT, and only rightArmPose becomes BLOCK.
        HumanoidArm shieldArm = entity.getMainArm().getOpposite();
        this.leftArmPose = blockPose && shieldArm == HumanoidArm.LEFT ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        this.rightArmPose = blockPose && shieldArm == HumanoidArm.RIGHT ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        // Both poses are set first so the superclass pass reads them when rotating the arms.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
