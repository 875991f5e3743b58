/*
 * Before Epic Fight's mob-patch reload listener applies its loaded JSON, removes every entry in
 * the hundred_years_war namespace whenever the server config disables Epic Fight compatibility.
 * Other namespaces are untouched, and nothing is removed while compatibility is enabled.
 */
package minelio.hundred_years_war.main.mixins;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.config.ServerModConfig;

/**
 * Filters hundred_years_war mob-patch definitions when the server compatibility flag is disabled.
 */
@Pseudo
@Mixin(targets = "yesman/epicfight/api/data/reloader/MobPatchReloadListener", remap = false)
public abstract class EpicFightMobPatchReloadListenerMixin {

    /**
     * Runs at HEAD, so the map is filtered before Epic Fight reads any entry.
     */
    @Inject(method = "apply", at = @At("HEAD"), require = 0)
    private void hyw$filterMobPatchWhenCompatDisabled(Map<ResourceLocation, JsonElement> objectIn, ResourceManager resourceManager, ProfilerFiller profilerIn, CallbackInfo ci) {
        if (ServerModConfig.INSTANCE.isEnableEpicFightCompat()) {
            return;
        }
        // A null or empty map has nothing to filter.
        if (objectIn == null || objectIn.isEmpty()) {
            return;
        }
        // Edits the passed map in place, so the removal only takes effect if that map is mutable.
        objectIn.entrySet().removeIf(entry -> "hundred_years_war".equals(entry.getKey().getNamespace()));
    }
}
