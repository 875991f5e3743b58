/*
 * Switches off Epic Fight's TargetChasingGoal for BaseCombatEntity mobs while Epic Fight is
 * active, by making canUse and canContinueToUse both return false at their heads. The hook sits on
 * MeleeAttackGoal, so it runs for every melee goal. shouldDisableEpicFightTargetChasing then
 * narrows it down by mob type, integration state and the goal's runtime class. Plain
 * MeleeAttackGoal instances and the goals of other mobs are left untouched.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;

@Mixin(MeleeAttackGoal.class)
public abstract class EpicFightTargetChasingGoalDisableMixin {
    /**
     * Compared by name, so this class needs no compile-time reference to Epic Fight.
     */
    private static final String EPIC_FIGHT_TARGET_CHASING_GOAL_CLASS = "yesman.epicfight.world.entity.ai.goal.TargetChasingGoal";

    @Shadow protected PathfinderMob mob;

    @Inject(method = "canUse()Z", at = @At("HEAD"), cancellable = true)
    private void hyw$disableEpicFightTargetChasingCanUse(CallbackInfoReturnable<Boolean> cir) {
        if (shouldDisableEpicFightTargetChasing()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canContinueToUse()Z", at = @At("HEAD"), cancellable = true)
    private void hyw$disableEpicFightTargetChasingCanContinue(CallbackInfoReturnable<Boolean> cir) {
        if (shouldDisableEpicFightTargetChasing()) {
            cir.setReturnValue(false);
        }
    }

    private boolean shouldDisableEpicFightTargetChasing() {
        if (!(mob instanceof BaseCombatEntity)) {
            return false;
        }
        if (!EpicFightIntegration.isActivated()) {
            return false;
        }
        // getClass() yields the goal's runtime class, because this mixin code runs inside
        // MeleeAttackGoal instances.
        return isEpicFightTargetChasingGoal(getClass());
    }

    private static boolean isEpicFightTargetChasingGoal(Class<?> goalClass) {
        // Walks the superclasses, so subclasses of TargetChasingGoal match as well.
        for (Class<?> current = goalClass; current != null; current = current.getSuperclass()) {
            if (EPIC_FIGHT_TARGET_CHASING_GOAL_CLASS.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }
}
