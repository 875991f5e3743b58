/*
 * Keeps blocks of hidden chunks off screen by replacing the compiled section that a layer draw
 * reads with one shared section that reports every layer empty. Only the getCompiled call inside
 * renderSectionLayer is redirected, so the section's own compiled data is left untouched and drawn
 * again once its chunk is no longer hidden.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;

@Mixin(LevelRenderer.class)
public class HiddenChunkVanillaLevelRendererMixin {
    /**
     * Built on first use and then shared by every hidden section; being static, one instance
     * serves all LevelRenderer objects.
     */
    @Unique
    private static SectionRenderDispatcher.CompiledSection hyw$hiddenRenderLayerChunk;

    @Redirect(
            method = "renderSectionLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;getCompiled()Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$CompiledSection;"
            ),
            require = 0
    )
    private SectionRenderDispatcher.CompiledSection hyw$hideChunkLayersOnlyDuringDraw(SectionRenderDispatcher.RenderSection renderChunk) {
        if (renderChunk == null || Minecraft.getInstance().level == null) {
            // A null section gets the empty section instead of being dereferenced. With no level,
            // hidden status can't be checked, so the real data is drawn.
            return renderChunk == null ? hyw$getHiddenRenderLayerChunk() : renderChunk.getCompiled();
        }
        // The section origin is a block position, so ChunkPos maps it to its column, and every
        // vertical section in that column is hidden together.
        if (HiddenChunkClientState.getInstance()
                .isChunkHidden(Minecraft.getInstance().level, new ChunkPos(renderChunk.getOrigin()))) {
            return hyw$getHiddenRenderLayerChunk();
        }
        return renderChunk.getCompiled();
    }

    @Unique
    private static SectionRenderDispatcher.CompiledSection hyw$getHiddenRenderLayerChunk() {
        if (hyw$hiddenRenderLayerChunk == null) {
            hyw$hiddenRenderLayerChunk = new SectionRenderDispatcher.CompiledSection() {
                @Override
                public boolean isEmpty(RenderType renderType) {
                    // Reporting every render type as empty gives the layer draw nothing to render
                    // for this section.
                    return true;
                }
            };
        }
        return hyw$hiddenRenderLayerChunk;
    }
}
