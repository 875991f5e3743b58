/*
 * Client mixin on a helper class from an optional animation library; marked pseudo so it is
 * skipped when that class is absent, and otherwise it cuts short the helper's animation lookup for
 * this mod's combat entities.
 */
package minelio.hundred_years_war.client.mixins;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Pseudo
@Mixin(targets = "me/Thelnfamous1/mobplayeranimator/api/PlayerAnimatorHelper", remap = false)
public abstract class MobPlayerAnimatorBaseCombatEntityMixin {
    @Inject(method = "getAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hyw$skipExternalMobPlayerAnimator(LivingEntity entity, CallbackInfoReturnable<AnimationApplier> cir) {
        // Setting the return value cancels the helper, so its own lookup never runs for these
        // mobs; other entities pass through untouched.
        if (entity instanceof BaseCombatEntity) {
            cir.setReturnValue(null);
        }
    }
}
