/*
 * When a BaseCombatEntity rides a horse, this goal keeps the horse afloat instead of the rider.
 * getTargetMob returns the horse for such a rider and enables floating on the horse's navigation
 * on each call. canUse then tests the horse's water and lava state, and tick makes the horse jump
 * and skips the vanilla tick. For any other mob, getTargetMob returns the mob itself, and vanilla
 * behaviour is unchanged.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(FloatGoal.class)
public class FloatGoalMixin {
    @Shadow @Final private Mob mob;

    @Inject(method = "<init>(Lnet/minecraft/world/entity/Mob;)V", at = @At("TAIL"))
    private void onInit(Mob mob, CallbackInfo ci) {
        // Only covers a rider that is already mounted when the goal is built; later mounts are
        // handled by getTargetMob.
        if (mob instanceof BaseCombatEntity && mob.getVehicle() instanceof AbstractHorse horse) {
            horse.getNavigation().setCanFloat(true);
        }
    }

    @Inject(method = "canUse()Z", at = @At("HEAD"), cancellable = true)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        Mob targetMob = getTargetMob();
        if (targetMob != this.mob) {
            // Same test as vanilla, applied to the horse: it is in water deeper than its jump
            // threshold, or it is in lava.
            boolean result = targetMob.isInWater() && targetMob.getFluidHeight(
                FluidTags.WATER) > targetMob.getFluidJumpThreshold() ||
                targetMob.isInLava();
            cir.setReturnValue(result);
        }
    }

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void onTick(CallbackInfo ci) {
        Mob targetMob = getTargetMob();
        if (targetMob != this.mob) {
            // The horse jumps on about 80% of ticks. Cancelling stops the vanilla tick from making
            // the rider jump instead.
            if (targetMob.getRandom().nextFloat() < 0.8F) {
                targetMob.getJumpControl().jump();
            }
            ci.cancel();
        }
    }

    private Mob getTargetMob() {
        if (this.mob instanceof BaseCombatEntity && this.mob.getVehicle() instanceof AbstractHorse horse) {
            horse.getNavigation().setCanFloat(true);
            return horse;
        }
        return this.mob;
    }
}
