package minelio.hundred_years_war.client.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_1923;
import net.minecraft.class_310;
import net.minecraft.class_761;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;

/**
 * Only the compiled data read during layer drawing is swapped, so the section itself stays built
 * and reappears immediately when unhidden.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class HiddenChunkVanillaLevelRendererMixin {
    @Unique
    private static class_846.class_849 hyw$hiddenRenderLayerChunk;

    /**
     * Swaps the compiled section read inside renderSectionLayer; other callers of getCompiled are
     * unaffected.
     */
    @Redirect(
            method = "renderSectionLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;getCompiled()Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$CompiledSection;"
            ),
            require = 0
    )
    private class_846.class_849 hyw$hideChunkLayersOnlyDuringDraw(class_846.class_851 renderChunk) {
        if (renderChunk == null || class_310.method_1551().field_1687 == null) {
            return renderChunk == null ? hyw$getHiddenRenderLayerChunk() : renderChunk.method_3677();
        }
        if (HiddenChunkClientState.getInstance()
                .isChunkHidden(class_310.method_1551().field_1687, new class_1923(renderChunk.method_3670()))) {
            return hyw$getHiddenRenderLayerChunk();
        }
        return renderChunk.method_3677();
    }

    /**
     * Lazily created shared compiled section that reports every layer as empty.
     */
    @Unique
    private static class_846.class_849 hyw$getHiddenRenderLayerChunk() {
        if (hyw$hiddenRenderLayerChunk == null) {
            hyw$hiddenRenderLayerChunk = new class_846.class_849() {
                @Override
                public boolean method_3641(class_1921 renderType) {
                    // True means "this layer is empty", so no geometry is drawn for any render
                    // type.
                    return true;
                }
            };
        }
        return hyw$hiddenRenderLayerChunk;
    }
}
