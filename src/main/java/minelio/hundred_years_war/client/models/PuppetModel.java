/*
 * Poses the three puppet entity kinds on top of the player model by setting arm poses before the
 * base animation and, for crossbows, overwriting arm rotations after it. Other living entities get
 * the plain player animation. Every path ends with the shared defensive block pose, so that step
 * gets the last word on the pose.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;

public class PuppetModel<T extends LivingEntity> extends PlayerModel<T> {

    public PuppetModel(ModelPart modelPart, boolean slim) {
        super(modelPart, slim);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {


        // Arm poses are fields on the model and persist between calls, so each branch sets them
        // before super.setupAnim, which reads them to rotate the arms.
        if (entity instanceof MeleePuppetEntity) {
            if (entity.isUsingItem()) {
                // Melee puppets only ever change the left arm here; the right arm pose keeps
                // whatever value it already holds.
                this.leftArmPose = HumanoidModel.ArmPose.BLOCK;
            } else {
                this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            }
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        } else if (entity instanceof BowPuppetEntity bowPuppet) {
            // When getUseAngle returns 0 during use, headPitch is forced to -45 before the base
            // animation applies it to the head; a nonzero angle keeps the real pitch.
            if (bowPuppet.isUsingItem() && bowPuppet.getUseAngle() == 0) {
                headPitch = -45f;
            }
            if (bowPuppet.isUsingItem()) {
                this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
                this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else {
                this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
                this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            }

            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        } else if (entity instanceof CrossbowPuppetEntity) {
            // The charge pose is set only while using an item; when idle, the poses are not
            // touched here, and the base animation's arm rotations are overwritten just below.
            if (entity.isUsingItem()) {
                this.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                this.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            }

            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

            // When idle, arm rotations left by the base animation are zeroed so
            // animateCrossbowHold starts from a neutral pose; its boolean is true for a right main
            // arm and false for a left one.
            if (!entity.isUsingItem()) {
                this.rightArm.xRot = 0.0F;
                this.rightArm.yRot = 0.0F;
                this.leftArm.xRot = 0.0F;
                this.leftArm.yRot = 0.0F;

                boolean isRightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
                if (isRightHanded) {
                    AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, true);
                } else {
                    AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, false);
                }
                // Sleeves must be copied again because their rotations were taken from the arms
                // inside super.setupAnim, before the crossbow hold changed them.
                this.rightSleeve.copyFrom(this.rightArm);
                this.leftSleeve.copyFrom(this.leftArm);
            }
        } else {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }
        // Runs after every branch, including other entities, so it can override any arm angle set
        // above.
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }
}
