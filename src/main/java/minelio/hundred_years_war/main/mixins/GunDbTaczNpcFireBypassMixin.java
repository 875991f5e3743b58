/*
 * Skips the GunDurability handler for gun fire events whose shooter is a BaseTaczCombatEntity, so
 * this mod's TaCZ NPCs fire without going through that handler. Events from any other shooter, and
 * a null event, still reach it. With require = 0 on a @Pseudo target, the game still loads when
 * that mod is absent.
 */
package minelio.hundred_years_war.main.mixins;

import com.tacz.guns.api.event.common.GunFireEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;

@Pseudo
@Mixin(targets = "mod/cdv/gdb/GunDurability", remap = false)
public class GunDbTaczNpcFireBypassMixin {
    @Inject(
            method = "fireEvent(Lcom/tacz/guns/api/event/common/GunFireEvent;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void hyw$ignoreHywTaczNpcFire(GunFireEvent gunEvent, CallbackInfo ci) {
        if (gunEvent != null && gunEvent.getShooter() instanceof BaseTaczCombatEntity) {
            ci.cancel();
        }
    }
}
