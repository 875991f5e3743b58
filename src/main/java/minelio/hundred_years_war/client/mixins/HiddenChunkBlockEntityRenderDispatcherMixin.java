package minelio.hundred_years_war.client.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2586;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;

/**
 * Skips drawing any block entity whose position the shared hidden-chunk state reports as hidden,
 * so contents of hidden chunks stay invisible.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public class HiddenChunkBlockEntityRenderDispatcherMixin {
    /**
     * require = 0 lets the game load even if the render target is not found; hiding then silently
     * stops.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private <E extends class_2586> void hyw$hideBlockEntity(E blockEntity, float tickDelta, class_4587 poseStack,
                                                            class_4597 multiBufferSource, CallbackInfo ci) {
        // The null check guards the level and position lookups; a null entity is passed through to
        // normal rendering.
        if (blockEntity != null && HiddenChunkClientState.getInstance()
                .isBlockHidden(blockEntity.method_10997(), blockEntity.method_11016())) {
            ci.cancel();
        }
    }
}
