/*
 * Keeps a set of Mob methods carrying the bettermobcombat$ prefix, plus getCurrentAttack, from
 * doing their work when the mob is a BaseCombatEntity, and leaves every other mob untouched. Each
 * void hook injects at the head of its target and passes its CallbackInfo to one shared helper,
 * which cancels the call only for BaseCombatEntity instances. getCurrentAttack is forced to return
 * null instead. Every injection sets remap = false and require = 0, so targets are looked up by
 * their literal names, and a target that is absent is skipped instead of failing mixin
 * application.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.function.BiConsumer;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.WeaponAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(Mob.class)
public abstract class BetterMobCombatBaseCombatEntityMobLogicMixin {
    @Inject(method = "bettermobcombat$startUpswingIfDelayed", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipStartUpswingIfDelayed(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$cancelSwingIfNeeded", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipCancelSwingIfNeeded(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$cancelWeaponSwing", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipCancelWeaponSwing(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$attackFromUpswingIfNeeded", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipAttackFromUpswingIfNeeded(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$performAttack", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipPerformAttack(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$resetComboIfNeeded", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipResetComboIfNeeded(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$updateDualWieldingSpeedBoost", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipUpdateDualWieldingSpeedBoost(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    /**
     * The handler's leading parameters repeat the target's own parameter list, WeaponAttributes
     * and the damage BiConsumer, before the CallbackInfo, because Mixin matches a handler to its
     * target by that signature.
     */
    @Inject(method = "bettermobcombat$startUpswing", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipStartUpswing(WeaponAttributes attributes, BiConsumer<Mob, Entity> customDamageApplicator, CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    @Inject(method = "bettermobcombat$cancelUpswing", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipCancelUpswing(CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    /**
     * Like the other hooks, this takes the target's Runnable argument first so the signature
     * matches, and it ignores that argument.
     */
    @Inject(method = "bettermobcombat$setDelayedUpswing", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipSetDelayedUpswing(Runnable runnable, CallbackInfo ci) {
        hyw$cancelForBaseCombatEntity(ci);
    }

    /**
     * Because the target returns an AttackHand, this hook takes a CallbackInfoReturnable, and
     * setting the return value also cancels the rest of the method.
     */
    @Inject(method = "getCurrentAttack", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$skipCurrentAttack(CallbackInfoReturnable<AttackHand> cir) {
        // The cast to Object is needed because the mixin class is unrelated to BaseCombatEntity at
        // compile time, while at runtime this is the Mob instance.
        if ((Object) this instanceof BaseCombatEntity) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Shared by every void hook, so the rule "cancel only for BaseCombatEntity" lives in one
     * place.
     */
    private void hyw$cancelForBaseCombatEntity(CallbackInfo ci) {
        if ((Object) this instanceof BaseCombatEntity) {
            ci.cancel();
        }
    }
}
