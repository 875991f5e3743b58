/*
 * Routes every local player movement through the hidden-chunk barrier helper before the player's
 * move logic uses it.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import minelio.hundred_years_war.client.collision.HiddenChunkBarrierCollisionHelper;

@Mixin(LocalPlayer.class)
public class HiddenChunkLocalPlayerMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true, require = 0)
    private Vec3 hyw$collideWithHiddenChunkBarrier(Vec3 movement) {
        // The returned vector replaces the movement argument, so move works only with the helper's
        // value.
        return HiddenChunkBarrierCollisionHelper.collide((LocalPlayer) (Object) this, movement);
    }
}
