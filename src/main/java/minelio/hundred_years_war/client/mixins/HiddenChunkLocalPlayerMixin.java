package minelio.hundred_years_war.client.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import minelio.hundred_years_war.client.collision.HiddenChunkBarrierCollisionHelper;

/**
 * Client-side barrier: the player's movement vector is replaced before it is applied.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_746.class)
public class HiddenChunkLocalPlayerMixin {
    /**
     * Runs at the head of move so the helper's adjusted vector is what vanilla collision then
     * handles.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true, require = 0)
    private class_243 hyw$collideWithHiddenChunkBarrier(class_243 movement) {
        return HiddenChunkBarrierCollisionHelper.collide((class_746) (Object) this, movement);
    }
}
