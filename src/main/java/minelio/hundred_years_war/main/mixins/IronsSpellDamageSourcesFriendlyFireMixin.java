/*
 * Lets the relation system mark an attacker-target pair as friendly fire inside the spell damage
 * helper.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Pseudo
@Mixin(targets = "io/redspace/ironsspellbooks/damage/DamageSources", remap = false)
public abstract class IronsSpellDamageSourcesFriendlyFireMixin {
    /**
     * The handler is static because its target method is static. Setting true at HEAD skips the
     * original check; when the helper returns false, the original friendly-fire logic still
     * decides.
     */
    @Inject(method = "isFriendlyFireBetween", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hyw$respectRelationSystem(
            Entity attacker,
            Entity target,
            CallbackInfoReturnable<Boolean> cir) {
        if (ServerRelationHelper.shouldCancelFriendlyDamage(attacker, target)) {
            cir.setReturnValue(true);
        }
    }
}
