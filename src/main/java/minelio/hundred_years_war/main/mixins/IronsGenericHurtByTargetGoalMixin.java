/*
 * Cancels the hurt-by-target goal's alertOther at its start for non-combat units, and for magic
 * summons whose relation to the target is protected; in every other case the original method runs.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Pseudo
@Mixin(targets = "io/redspace/ironsspellbooks/entity/mobs/goals/GenericHurtByTargetGoal", remap = false)
public abstract class IronsGenericHurtByTargetGoalMixin {
    @Inject(method = "alertOther", at = @At("HEAD"), cancellable = true, remap = false)
    private void hyw$ignoreInvalidAlertTarget(Mob mob, LivingEntity target, CallbackInfo ci) {
        // Being a NonCombatUnit is enough on its own, while a magic summon is blocked only when
        // ServerRelationHelper reports the mob-target relation as protected.
        if (mob instanceof NonCombatUnit
                || (CombatTargetingHelper.isMagicSummonEntity(mob)
                && ServerRelationHelper.isRelationProtected(mob, target))) {
            ci.cancel();
        }
    }
}
