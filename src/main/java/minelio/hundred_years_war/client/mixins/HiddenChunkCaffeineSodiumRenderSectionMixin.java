/*
 * Injects at the start of the targeted RenderSection's getFlags so that sections whose chunk is
 * hidden in the current client level report zero flags. The chunk position comes from the
 * section's getChunkX and getChunkZ methods. These are looked up by reflection once and kept in
 * static fields shared by every section. If a lookup or call fails, a static flag turns the check
 * off and getFlags runs unchanged from then on. @Pseudo and require = 0 let the mixin load without
 * error when the target class or method is absent.
 */
package minelio.hundred_years_war.client.mixins;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSection", remap = false)
public class HiddenChunkCaffeineSodiumRenderSectionMixin {
    /**
     * Sentinel for a position that could not be read; callers skip the hidden check when they see
     * it.
     */
    private static final long HYW_UNKNOWN_CHUNK = Long.MIN_VALUE;
    private static Method hyw$getChunkXMethod;
    private static Method hyw$getChunkZMethod;
    private static boolean hyw$chunkAccessorsUnavailable;

    // Sections inside hidden chunks report no render flags.
    @Inject(method = "getFlags", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$hideHiddenChunkSectionFlags(CallbackInfoReturnable<Integer> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        // Resolved before the level check, so the first call caches the accessors even when no
        // level is loaded.
        long chunkPos = hyw$getChunkPos(this);
        if (level != null
                && chunkPos != HYW_UNKNOWN_CHUNK
                && HiddenChunkClientState.getInstance().isChunkHidden(level, chunkPos)) {
            // Cancels the original getFlags and returns 0 in its place.
            cir.setReturnValue(0);
        }
    }

    private static long hyw$getChunkPos(Object renderSection) {
        if (hyw$chunkAccessorsUnavailable) {
            return HYW_UNKNOWN_CHUNK;
        }
        try {
            Method getChunkX = hyw$getChunkXMethod;
            Method getChunkZ = hyw$getChunkZMethod;
            // Only the first successful call does the lookup, on the runtime class of that
            // section, and every later section reuses those methods.
            if (getChunkX == null || getChunkZ == null) {
                Class<?> renderSectionClass = renderSection.getClass();
                getChunkX = renderSectionClass.getMethod("getChunkX");
                getChunkZ = renderSectionClass.getMethod("getChunkZ");
                hyw$getChunkXMethod = getChunkX;
                hyw$getChunkZMethod = getChunkZ;
            }
            int chunkX = (Integer) getChunkX.invoke(renderSection);
            int chunkZ = (Integer) getChunkZ.invoke(renderSection);
            // Packs x into the low 32 bits and z into the high 32 bits, e.g. chunk (1, 2) becomes
            // 0x0000000200000001.
            return ChunkPos.asLong(chunkX, chunkZ);
        } catch (ReflectiveOperationException | ClassCastException | SecurityException ignored) {
            // The flag is never cleared here, so one failure stops all later reflection attempts.
            hyw$chunkAccessorsUnavailable = true;
            return HYW_UNKNOWN_CHUNK;
        }
    }
}
