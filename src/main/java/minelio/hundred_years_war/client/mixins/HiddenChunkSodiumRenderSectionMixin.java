/*
 * Hooks getFlags of the RenderSection class in the me.jellysquid package and returns 0 there for
 * sections in chunks that HiddenChunkClientState marks hidden for the current level. getChunkX and
 * getChunkZ are resolved reflectively on first use and cached in static fields for all instances.
 * Any reflective, cast or security failure sets a static flag, after which positions read as
 * unknown and getFlags is left alone. @Pseudo and require = 0 keep the mixin from failing if this
 * class or method does not exist.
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
@Mixin(targets = "me/jellysquid/mods/sodium/client/render/chunk/RenderSection", remap = false)
public class HiddenChunkSodiumRenderSectionMixin {
    /**
     * Long.MIN_VALUE stands for an unreadable position and disables the hidden check for that
     * call.
     */
    private static final long HYW_UNKNOWN_CHUNK = Long.MIN_VALUE;
    private static Method hyw$getChunkXMethod;
    private static Method hyw$getChunkZMethod;
    private static boolean hyw$chunkAccessorsUnavailable;

    // Sections inside hidden chunks report no render flags.
    @Inject(method = "getFlags", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void hyw$hideHiddenChunkSectionFlags(CallbackInfoReturnable<Integer> cir) {
        ClientLevel level = Minecraft.getInstance().level;
        long chunkPos = hyw$getChunkPos(this);
        if (level != null
                && chunkPos != HYW_UNKNOWN_CHUNK
                && HiddenChunkClientState.getInstance().isChunkHidden(level, chunkPos)) {
            // Setting a return value on the cancellable callback skips the original method body.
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
            // The lookup runs only until both methods are cached, using the runtime class of the
            // current section.
            if (getChunkX == null || getChunkZ == null) {
                Class<?> renderSectionClass = renderSection.getClass();
                getChunkX = renderSectionClass.getMethod("getChunkX");
                getChunkZ = renderSectionClass.getMethod("getChunkZ");
                hyw$getChunkXMethod = getChunkX;
                hyw$getChunkZMethod = getChunkZ;
            }
            int chunkX = (Integer) getChunkX.invoke(renderSection);
            int chunkZ = (Integer) getChunkZ.invoke(renderSection);
            // x fills the low half and z the high half of the long, so (3, -1) gives
            // 0xFFFFFFFF00000003.
            return ChunkPos.asLong(chunkX, chunkZ);
        } catch (ReflectiveOperationException | ClassCastException | SecurityException ignored) {
            // Later calls return the sentinel at once instead of retrying.
            hyw$chunkAccessorsUnavailable = true;
            return HYW_UNKNOWN_CHUNK;
        }
    }
}
