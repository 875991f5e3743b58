/*
 * Skips drawing a block entity whose chunk the client state reports as hidden, by cancelling the
 * dispatcher's render call before any of it runs.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;

@Mixin(BlockEntityRenderDispatcher.class)
public class HiddenChunkBlockEntityRenderDispatcherMixin {
    /**
     * require = 0 makes this hook optional, so the game still loads if no matching render method
     * is found; the hook then does nothing.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private <E extends BlockEntity> void hyw$hideBlockEntity(E blockEntity, float tickDelta, PoseStack poseStack,
                                                            MultiBufferSource multiBufferSource, CallbackInfo ci) {
        // The chunk comes from the block position, and the entity's level is passed too. A null
        // block entity falls through to normal rendering.
        if (blockEntity != null && HiddenChunkClientState.getInstance()
                .isChunkHidden(blockEntity.getLevel(), new ChunkPos(blockEntity.getBlockPos()))) {
            // Cancelling at HEAD means none of the renderer runs, so nothing of this block entity
            // is drawn this frame.
            ci.cancel();
        }
    }
}
