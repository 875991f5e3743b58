/*
 * Skips Sodium's visit of a chunk section when HiddenChunkClientState asks to cull that section's
 * column in the current client level. The target may be absent, because require = 0 lets the
 * injection go unapplied.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.client.render.ShaderPackCompat;

/**
 * Removes hidden chunk sections in Sodium's section collector.
 * <p>
 * This is intentionally narrow: it only runs while a shader pack is active.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/lists/TreeSectionCollector", remap = false)
public abstract class HiddenChunkSodiumTreeSectionCollectorMixin {

    @Inject(method = "visit(III)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void hyw$cullHiddenShaderSection(int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        Level level = Minecraft.getInstance().level;
        // Section coordinates times 16 plus 8 give the block at the column's centre; for example,
        // sectionX 3 becomes block 56. sectionY is not used, so every section in a column gets the
        // same answer.
        int blockX = (sectionX << 4) + 8;
        int blockZ = (sectionZ << 4) + 8;
        // The shader check comes first, so the cull state is never queried when no shader pack is
        // active.
        if (ShaderPackCompat.isShaderPackInUse()
                && HiddenChunkClientState.getInstance().shouldCullSection(level, blockX, blockZ)) {
            ci.cancel();
        }
    }
}
