/*
 * Reshapes LivingEntity.knockback for two cases: BaseCombatSupport entities get a short immunity
 * window, and players riding a living puppet pass the push to their mount. The HEAD hook refuses
 * knockback while the shared counter is above 10, and the RETURN hook starts a 20-tick window
 * after each applied knockback, which the hurt mixin then counts down each tick.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.KnockbackImmunityTracker;

@Mixin(LivingEntity.class)
public class LivingEntityKnockbackMixin {

    @Inject(
            method = "knockback(DDD)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void redirectKnockbackToPuppet(double strength, double x, double z,
                                           CallbackInfo ci) {
        LivingEntity entity = (LivingEntity)(Object)this;
        //击退免疫期间拒绝击退
        if (entity instanceof BaseCombatSupport && entity instanceof KnockbackImmunityTracker tracker) {
            // Example: right after a knockback the counter is 20 and falls by one per tick, so for
            // about the next 10 ticks further knockback is dropped, then accepted again once it
            // reaches 10.
            if (tracker.hyw$getKnockbackImmunityTicks() > 10) {
                ci.cancel();
                return;
            }
        }
        //骑乘玩家把击退转移到载具傀儡上
        if (entity instanceof Player player &&
                player.isPassenger() &&
                player.getVehicle() instanceof IPuppet puppet) {
            Entity puppetEntity = (Entity) puppet;

            // If the puppet vehicle is not a LivingEntity, the player takes the knockback
            // normally.
            if (puppetEntity instanceof LivingEntity livingPuppet) {

                // 傀儡处理击退
                livingPuppet.knockback(strength, x, z);
                ci.cancel();
            }
        }
    }

    @Inject(
            method = "knockback(DDD)V",
            at = @At("RETURN")
    )
    private void startKnockbackImmunity(double strength, double x, double z, CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!(entity instanceof BaseCombatSupport) || !(entity instanceof KnockbackImmunityTracker tracker)) {
            return;
        }
        // Zero or negative strength is no real push, so it neither marks the hurt sound nor starts
        // immunity.
        if (strength <= 0.0D) {
            return;
        }

        tracker.hyw$setPendingKnockbackHurtSound(true);
        // A counter still above 10 is left alone, so an ongoing window is not extended.
        if (tracker.hyw$getKnockbackImmunityTicks() <= 10) {
            tracker.hyw$setKnockbackImmunityTicks(20);
        }
    }

}
