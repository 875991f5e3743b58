/*
 * Passes knockback on a player riding an IPuppet that is also a living entity on to that puppet,
 * with the same strength and direction, and cancels it for the player. Any other entity, or a
 * player with another vehicle or none, is knocked back as usual.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.entity.entities.puppets.IPuppet;

@Mixin(class_1309.class)
public class LivingEntityKnockbackMixin {

    @Inject(method = "knockback(DDD)V", at = @At("HEAD"), cancellable = true)
    private void redirectKnockbackToPuppet(double strength, double x, double z, CallbackInfo ci) {
        class_1309 entity = (class_1309)(Object)this;

        if (entity instanceof class_1657 player) {
            if (player.method_5765() && player.method_5854() instanceof IPuppet puppet) {
                class_1297 puppetEntity = (class_1297)puppet;
                if (puppetEntity instanceof class_1309 livingPuppet) {
                    livingPuppet.method_6005(strength, x, z);
                    ci.cancel();
                }
            }
        }
    }
}
