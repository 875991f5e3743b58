package minelio.hundred_years_war.main.mixins;

import net.minecraft.class_1923;
import net.minecraft.class_3194;
import net.minecraft.class_3218;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;

/**
 * Hooks full chunk status changes to notify nearby structure generation
 * and structure materialization once a chunk becomes FULL.
 */
@Mixin(class_3898.class)
public class ChunkMapFullStatusTriggerMixin {
    /**
     * Shadowed server level of this chunk map, used for the game time and for the per-level
     * manager lookups.
     */
    @Shadow @Final private class_3218 field_17214;

    /**
     * TAIL runs after the vanilla status update, so the managers see the chunk already in its new
     * state.
     */
    @Inject(method = "onFullChunkStatusChange", at = @At("TAIL"), require = 0)
    private void hyw$onFullChunkStatusChange(class_1923 chunkPos, class_3194 fullChunkStatus, CallbackInfo ci) {
        // Only the transition into the full status matters; downgrades and other levels are
        // ignored.
        if (fullChunkStatus != class_3194.field_44855) {
            return;
        }

        // Both managers get the same timestamp so their scheduling stays consistent for this
        // event.
        long now = this.field_17214.method_8510();
        NearbyStructureGenerationManager.get(this.field_17214).onChunkBecameFull(this.field_17214, chunkPos, now);
        StructureMaterializationManager.get(this.field_17214).onChunkBecameFull(chunkPos, now);
    }
}
