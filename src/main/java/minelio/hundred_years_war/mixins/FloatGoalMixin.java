/*
 * Lets a combat unit riding a class_1496 leave floating to its mount: the float goal still belongs
 * to the rider, but canUse and tick act on the mount instead. getTargetMob picks the mount when
 * the rider is a BaseCombatEntity on a class_1496. Like the constructor hook, every call to it
 * also calls method_6354(true) on the mount's navigation.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1308;
import net.minecraft.class_1347;
import net.minecraft.class_1496;
import net.minecraft.class_3486;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

@Mixin(class_1347.class)
public class FloatGoalMixin {
    @Shadow @Final private class_1308 field_6429;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void onInit(class_1308 mob, CallbackInfo ci) {
        if (mob instanceof BaseCombatEntity && mob.method_5854() instanceof class_1496) {
            class_1496 horse = (class_1496)mob.method_5854();
            horse.method_5942().method_6354(true);
        }
    }

    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        class_1308 targetMob = getTargetMob();
        // The goal only takes over when the mount was chosen; otherwise the original check runs
        // unchanged on the rider.
        if (targetMob != this.field_6429) {
            boolean result = targetMob.method_5799() && targetMob.method_5861(class_3486.field_15517) > targetMob.method_29241()
                    || targetMob.method_5771();
            cir.setReturnValue(result);
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void onTick(CallbackInfo ci) {
        class_1308 targetMob = getTargetMob();
        if (targetMob != this.field_6429) {
            // With a uniform random float below 0.8, method_6233 is called on the mount's
            // method_5993 on about four ticks in five.
            if (targetMob.method_6051().method_43057() < 0.8F) {
                targetMob.method_5993().method_6233();
            }
            // Cancelling stops the original tick from also acting on the rider.
            ci.cancel();
        }
    }

    // 骑马的战斗单位由坐骑代替自身执行漂浮
    private class_1308 getTargetMob() {
        if (this.field_6429 instanceof BaseCombatEntity && this.field_6429.method_5854() instanceof class_1496) {
            class_1496 horse = (class_1496)this.field_6429.method_5854();
            horse.method_5942().method_6354(true);
            return horse;
        }
        return this.field_6429;
    }
}
