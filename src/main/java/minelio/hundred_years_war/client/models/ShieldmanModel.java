/*
 * Switches the off-hand arm to the vanilla BLOCK pose while the entity is using an item that
 * WeaponTypeHelper accepts as shield-like, then runs the shared humanoid animation, which turns
 * the chosen arm poses into rotations. The off hand follows from the main arm, so a left-handed
 * shieldman blocks with its right arm.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Shieldman model: the shield arm is raised to block while the shield is in use.
 */
public class ShieldmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "shieldman"), "main");

    public ShieldmanModel(ModelPart root) {
        this(root, false);
    }

    public ShieldmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both tests must pass; an item in use that isShieldLikeItem rejects leaves both arm poses
        // untouched.
        if (entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getUseItem())) {
            // The shield is in the off hand, which is the left arm for a right-handed entity.
            if (entity.getMainArm() == HumanoidArm.RIGHT) {
                this.leftArmPose = HumanoidModel.ArmPose.BLOCK;
            } else {
                // Left-handed case: the main arm is LEFT, so the off hand is the right arm.
                this.rightArmPose = HumanoidModel.ArmPose.BLOCK;
            }
        }
        // Runs after the pose is chosen because HumanoidModel.setupAnim reads rightArmPose and
        // leftArmPose when it positions the arms.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
