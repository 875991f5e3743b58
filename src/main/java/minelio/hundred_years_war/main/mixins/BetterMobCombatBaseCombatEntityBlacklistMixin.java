/*
 * Hooks the blacklist check of an external combat configuration helper so that every
 * BaseCombatEntity is reported as blacklisted, answering true before the helper's own logic runs.
 * Any other entity keeps the helper's own result.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Pseudo
@Mixin(targets = "me/Thelnfamous1/bettermobcombat/config/BMCServerConfigHelper", remap = false)
public class BetterMobCombatBaseCombatEntityBlacklistMixin {

    @Inject(method = "isBlacklistedForBetterCombat", at = @At("HEAD"), cancellable = true)
    private static void hundredYearsWar$blacklistBaseCombatEntity(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof BaseCombatEntity) {
            cir.setReturnValue(true);
        }
    }

}
