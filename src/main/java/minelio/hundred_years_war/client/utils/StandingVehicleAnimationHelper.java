/*
 * Adjusts humanoid model poses for riders of standing seats and siege engines.
 * shouldUseStandingPose decides whether a rider stands, from a slamming boss vehicle or from the
 * pose of its seat. For engineers, prepareEngineerPose sets the arm-pose enums and the crouch flag
 * that the model reads. finalizeEngineerPose then writes the spyglass arm's rotations directly
 * from the head's current rotation, so it needs the head already posed. applyStandingVehicleMotion
 * adds arm and leg swing, driven by the vehicle's walking or turning, to riders of standing
 * engineer seats.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;

public final class StandingVehicleAnimationHelper {
    /**
     * Yaw offset, in radians, between the spyglass arm and the head; it is subtracted for the
     * right arm and added for the left.
     */
    private static final float SPYGLASS_ROT_Y = 0.2617994F;
    /**
     * Pitch offset subtracted from the head pitch for the crouched spyglass arm;
     * SPYGLASS_CROUCH_EXTRA_X adds nothing while it is 0.
     */
    private static final float SPYGLASS_ROT_X = 1.9198622F;
    private static final float SPYGLASS_CROUCH_EXTRA_X = 0.0F;

    private StandingVehicleAnimationHelper() {
    }

    public static boolean shouldUseStandingPose(LivingEntity livingEntity) {
        // The passenger of a slamming boss stands regardless of seats.
        if (isBossSlamPassenger(livingEntity)) {
            return true;
        }

        Entity vehicle = livingEntity.getVehicle();
        if (vehicle instanceof MultiSeatVehicle multiSeatVehicle) {
            // A rider with no seat record defaults to SITTING, so it does not count as standing.
            return multiSeatVehicle.getSeatForEntity(livingEntity)
                .map(MultiSeatVehicle.Seat::getPose)
                .orElse(MultiSeatVehicle.SeatPose.SITTING) == MultiSeatVehicle.SeatPose.STANDING;
        }

        return false;
    }

    public static boolean isBossSlamPassenger(LivingEntity livingEntity) {
        Entity vehicle = livingEntity.getVehicle();
        return vehicle instanceof DesertRaiderBossEntity boss && boss.isSlamming();
    }

    /**
     * Does nothing unless a spyglass is in use. The arm is chosen from the used hand and the
     * entity's main arm.
     */
    public static void applySpyglassArmPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!entity.isUsingItem()) {
            return;
        }

        InteractionHand usedHand = entity.getUsedItemHand();
        ItemStack usedItem = entity.getItemInHand(usedHand);
        if (!usedItem.is(Items.SPYGLASS)) {
            return;
        }

        HumanoidArm usedArm = getUsedArm(entity, usedHand);
        if (usedArm == HumanoidArm.RIGHT) {
            model.rightArmPose = HumanoidModel.ArmPose.SPYGLASS;
        } else {
            model.leftArmPose = HumanoidModel.ArmPose.SPYGLASS;
        }
    }

    public static void prepareEngineerPose(HumanoidModel<?> model, LivingEntity entity) {
        // Both arm poses are reset to EMPTY first, so any pose from held items is discarded and
        // only the spyglass arm gets a pose back below.
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        model.crouching = shouldUseEngineerCrouchPose(entity);

        applySpyglassArmPose(model, entity);
    }

    public static void finalizeEngineerPose(HumanoidModel<?> model, LivingEntity entity) {
        // Only a crouched engineer using a spyglass is adjusted; in every other case the model's
        // rotations are kept.
        if (!(shouldUseEngineerCrouchPose(entity) && entity.isUsingItem() && entity.getUseItem().is(Items.SPYGLASS))) {
            return;
        }

        // Example: a head xRot of 0.3 gives 0.3 - 1.9198622 = -1.62, which lies inside -2.4..3.3;
        // a head pitch below about -0.48 is clamped to -2.4.
        float headPitch = Mth.clamp(
            model.head.xRot - SPYGLASS_ROT_X - SPYGLASS_CROUCH_EXTRA_X,
            -2.4F,
            3.3F
        );

        HumanoidArm usedArm = getUsedArm(entity, entity.getUsedItemHand());
        if (usedArm == HumanoidArm.RIGHT) {
            model.rightArm.xRot = headPitch;
            // The right arm takes the head yaw minus the offset and the left arm the head yaw plus
            // it, which mirrors the pose across the body.
            model.rightArm.yRot = model.head.yRot - SPYGLASS_ROT_Y;
            return;
        }

        model.leftArm.xRot = headPitch;
        model.leftArm.yRot = model.head.yRot + SPYGLASS_ROT_Y;
    }

    public static void applyStandingVehicleMotion(HumanoidModel<?> model, LivingEntity livingEntity, float ageInTicks) {
        if (!shouldAnimateStandingSeatMotion(livingEntity)) {
            return;
        }

        Entity vehicle = livingEntity.getVehicle();
        if (!(vehicle instanceof LivingEntity mountedLivingEntity)) {
            return;
        }

        // walkAmount is the vehicle's walk speed held within 0..1, and limbSwing starts from the
        // vehicle's walk position.
        float walkAmount = Mth.clamp(mountedLivingEntity.walkAnimation.speed(), 0.0F, 1.0F);
        float limbSwing = mountedLivingEntity.walkAnimation.position();
        float yawDelta = Mth.wrapDegrees(vehicle.getYRot() - vehicle.yRotO);
        // Turning also drives motion. A yaw change of 6 degrees since the last tick gives 6/75 =
        // 0.08; the value is capped at 0.18, which is reached at 13.5 degrees.
        float turnAmount = Mth.clamp(Math.abs(yawDelta) / 75.0F, 0.0F, 0.18F);
        float motionAmount = Math.max(walkAmount, turnAmount);
        // Below 0.01 the vehicle counts as still and no swing is added.
        if (motionAmount < 0.01F) {
            return;
        }

        // When turning clearly outweighs walking, the phase comes from ageInTicks times
        // motionAmount instead of the walk position, so turning in place still produces a moving
        // swing.
        if (turnAmount > walkAmount + 0.01F) {
            limbSwing = ageInTicks * motionAmount;
        }

        // The right arm and left leg share a phase that is PI away from the left arm and right
        // leg, which gives the alternating stride. Arms swing with amplitude motionAmount (2*0.5)
        // and legs with 1.4*motionAmount.
        float rightArmSwing = Mth.cos(limbSwing * 0.6662F + Mth.PI) * 2.0F * motionAmount * 0.5F;
        float leftArmSwing = Mth.cos(limbSwing * 0.6662F) * 2.0F * motionAmount * 0.5F;
        float rightLegSwing = Mth.cos(limbSwing * 0.6662F) * 1.4F * motionAmount;
        float leftLegSwing = Mth.cos(limbSwing * 0.6662F + Mth.PI) * 1.4F * motionAmount;

        // The right arm is not swung while a main-hand spyglass is in use, and the left arm is not
        // swung for an off-hand one.
        if (!isUsingMainhandSpyglass(livingEntity)) {
            // The swing is added to the rotations already on the model, not written over them.
            model.rightArm.xRot += rightArmSwing;
        }
        if (!isUsingOffhandSpyglass(livingEntity)) {
            model.leftArm.xRot += leftArmSwing;
        }
        model.rightLeg.xRot += rightLegSwing;
        model.leftLeg.xRot += leftLegSwing;
    }

    private static boolean isUsingMainhandSpyglass(LivingEntity entity) {
        return entity.isUsingItem()
            && entity.getUsedItemHand() == InteractionHand.MAIN_HAND
            && entity.getMainHandItem().is(Items.SPYGLASS);
    }

    private static boolean isUsingOffhandSpyglass(LivingEntity entity) {
        return entity.isUsingItem()
            && entity.getUsedItemHand() == InteractionHand.OFF_HAND
            && entity.getOffhandItem().is(Items.SPYGLASS);
    }

    private static HumanoidArm getUsedArm(LivingEntity entity, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            return entity.getMainArm();
        }
        // The off hand maps to the opposite of the main arm; for example, an entity whose main arm
        // is LEFT gets RIGHT.
        return entity.getMainArm() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * All four conditions must hold: the entity is a SiegeEngineer, it rides an
     * EngineerOperatedSiegeEntity, it is using an item, and that item is a spyglass.
     */
    private static boolean shouldUseEngineerCrouchPose(LivingEntity entity) {
        return entity instanceof SiegeEngineer
            && entity.getVehicle() instanceof EngineerOperatedSiegeEntity
            && entity.isUsingItem()
            && entity.getUseItem().is(Items.SPYGLASS);
    }

    private static boolean shouldAnimateStandingSeatMotion(LivingEntity entity) {
        Entity vehicle = entity.getVehicle();
        if (!(vehicle instanceof MultiSeatVehicle multiSeatVehicle)) {
            return false;
        }

        // Only a seat that is both STANDING and ENGINEER animates; a missing vehicle or seat
        // yields false.
        return multiSeatVehicle.getSeatForEntity(entity)
            .map(seat -> seat.getPose() == MultiSeatVehicle.SeatPose.STANDING
                && seat.getType() == MultiSeatVehicle.SeatType.ENGINEER)
            .orElse(false);
    }
}
