/*
 * Provides static pose helpers that models call after their base animation, writing arm rotations
 * in radians directly into a HumanoidModel. The axe ready pose and the defensive block pose apply
 * only to BaseCombatEntity instances. Both return early while a Better Combat attack animation is
 * playing. Because they overwrite part rotations, they must run after super.setupAnim or the base
 * pass would erase them. The crossed and skill-charge poses apply unconditionally.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public final class HywHumanoidModelAnimations {
    private HywHumanoidModelAnimations() {
    }

    /**
     * Raises the axe arm while a combat entity has a target and holds an axe-like main-hand item.
     * It skips entities that are swinging or are in the defensive block pose, so blocking wins
     * over readiness.
     */
    public static void applyAxeReadyPose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isDefensiveBlockPoseActive()) {
            return;
        }
        if (!(entity instanceof BaseCombatEntity combatEntity) || !combatEntity.getHasTarget() || entity.swinging) {
            return;
        }
        ItemStack mainHandItem = entity.getMainHandItem();
        if (mainHandItem.isEmpty() || !WeaponTypeHelper.isAxeLikeWeapon(mainHandItem)) {
            return;
        }
        if (BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
            return;
        }

        // attackTime is fixed at 1.0, so both sines are sin of pi, about 0. The swing terms
        // therefore add nearly nothing, and the pose rests on the raised base angle.
        float attackTime = 1.0F;
        float swingSine = Mth.sin(attackTime * (float) Math.PI);
        float easedSwingSine = Mth.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * (float) Math.PI);
        model.rightArm.zRot = 0.0F;
        // The arm is yawed by 0.15707964 radians, which is pi over 20 or 9 degrees.
        model.rightArm.yRot = 0.15707964F;
        HumanoidArm mainArm = entity.getMainArm();
        if (mainArm == HumanoidArm.RIGHT) {
            // An xRot of -1.8849558 radians, about -108 degrees, lifts the arm forward above
            // shoulder height. The cosine adds a 0.15 radian sway that repeats roughly every 70
            // ticks.
            model.rightArm.xRot = -1.8849558F + Mth.cos(ageInTicks * 0.09F) * 0.15F;
            model.rightArm.xRot += swingSine * 2.2F - easedSwingSine * 0.4F;
        } else {
            // A left-handed entity raises the axe in the left arm and sways the right arm by up to
            // 0.5 radians.
            model.rightArm.xRot = Mth.cos(ageInTicks * 0.19F) * 0.5F;
            model.rightArm.xRot += swingSine * 1.2F - easedSwingSine * 0.4F;
            // This mirrors the right-handed raise onto the left arm, with the yaw sign flipped.
            model.leftArm.zRot = 0.0F;
            model.leftArm.yRot = -0.15707964F;
            model.leftArm.xRot = -1.8849558F + Mth.cos(ageInTicks * 0.09F) * 0.15F;
            model.leftArm.xRot += swingSine * 2.2F - easedSwingSine * 0.4F;
        }

        // The vanilla idle bob is added on top of the ready pose.
        AnimationUtils.bobArms(model.rightArm, model.leftArm, ageInTicks);
    }

    /**
     * Applies the block pose only when the entity's defensive block flag is set. It does not apply
     * if the entity is already blocking with a shield-like offhand item in use, because the
     * vanilla block arm pose handles that case. It also does not apply during a Better Combat
     * attack.
     */
    public static void applyDefensiveBlockPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof BaseCombatEntity combatEntity) || !combatEntity.isDefensiveBlockPoseActive()) {
            return;
        }
        if (entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem())) {
            return;
        }
        if (BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
            return;
        }

        ItemStack offhandItem = entity.getOffhandItem();
        // An empty or shield-like offhand counts as single-weapon, and only the right arm is
        // posed. Any other offhand item counts as dual wielding, and both arms cross.
        boolean dualWield = !offhandItem.isEmpty() && !WeaponTypeHelper.isShieldLikeItem(offhandItem);
        if (dualWield) {
            applyDualWieldBlockPose(model);
        } else {
            applySingleWeaponBlockPose(model);
        }
    }

    /**
     * Lets callers force the crossed two-arm pose without the entity checks in
     * applyDefensiveBlockPose.
     */
    public static void applyCrossedBlockPose(HumanoidModel<?> model) {
        applyDualWieldBlockPose(model);
    }

    /**
     * This is a steeper crossed pose than the dual-wield block: xRot is -1.25, and the yaw and
     * roll are plus or minus 0.95 and 0.55, mirrored between the arms.
     */
    public static void applySkillChargeCrossedPose(HumanoidModel<?> model) {
        model.rightArm.xRot = -1.25F;
        model.rightArm.yRot = -0.95F;
        model.rightArm.zRot = 0.55F;
        model.leftArm.xRot = -1.25F;
        model.leftArm.yRot = 0.95F;
        model.leftArm.zRot = -0.55F;
    }

    /**
     * Only the right arm is rewritten; the left arm keeps whatever the earlier animation pass gave
     * it.
     */
    private static void applySingleWeaponBlockPose(HumanoidModel<?> model) {
        model.rightArm.xRot = -1.05F;
        model.rightArm.yRot = -0.65F;
        model.rightArm.zRot = 0.25F;
    }

    /**
     * The left arm mirrors the right: both arms share the same xRot, while yRot and zRot are
     * negated.
     */
    private static void applyDualWieldBlockPose(HumanoidModel<?> model) {
        model.rightArm.xRot = -1.05F;
        model.rightArm.yRot = -0.55F;
        model.rightArm.zRot = 0.35F;
        model.leftArm.xRot = -1.05F;
        model.leftArm.yRot = 0.55F;
        model.leftArm.zRot = -0.35F;
    }
}
