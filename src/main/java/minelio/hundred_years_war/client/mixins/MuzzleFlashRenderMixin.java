/*
 * Adds a step after the stock muzzle-flash renderer finishes: the same light, overlay, flash data
 * and timestamp passed to doRender are handed on to the compat helper's mirrored NPC muzzle-flash
 * routine.
 */
package minelio.hundred_years_war.client.mixins;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;
import com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.HywTaczNpcNativeEffectsCompat;

@Mixin(MuzzleFlashRender.class)
public class MuzzleFlashRenderMixin {

    @Inject(method = "doRender(IILcom/tacz/guns/client/resource/pojo/display/gun/MuzzleFlash;J)V", at = @At("TAIL"), remap = false)
    private static void hyw$renderMirroredNpcMuzzleFlash(int light, int overlay,
                                                         MuzzleFlash muzzleFlash, long time,
                                                         CallbackInfo ci) {
        // TAIL targets the method's final return, so any early exit from doRender skips this call,
        // and the stock flash drawing itself is never altered.
        HywTaczNpcNativeEffectsCompat.renderMirroredNpcMuzzleFlash(light, overlay, muzzleFlash, time);
    }
}
