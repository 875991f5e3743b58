/*
 * Lets CombatTargetingHelper veto vanilla retaliation. When the helper says the mob's last
 * attacker should be ignored, canUse returns false; otherwise the vanilla check runs.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.CombatTargetingHelper;

@Mixin(HurtByTargetGoal.class)
public abstract class HurtByTargetGoalMixin {

    @Inject(method = "canUse()Z", at = @At("HEAD"), cancellable = true)
    private void hyw$ignoreInvalidRetaliation(CallbackInfoReturnable<Boolean> cir) {
        // The mob is read through TargetGoalAccessor because the field belongs to the TargetGoal
        // superclass.
        Mob mob = ((TargetGoalAccessor) this).getMob();
        // May be null if nothing has hurt the mob; the helper receives the value unchanged.
        LivingEntity attacker = mob.getLastHurtByMob();
        if (CombatTargetingHelper.shouldIgnoreHurtByTargetRetaliation(mob, attacker)) {
            cir.setReturnValue(false);
        }
    }
}
