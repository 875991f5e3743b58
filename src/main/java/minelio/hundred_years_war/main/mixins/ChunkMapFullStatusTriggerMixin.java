/*
 * Forwards each chunk whose full status changes to exactly FULL to the nearby-structure generation
 * manager and then the materialization manager, both looked up for this chunk map's level and
 * given one shared game-time stamp.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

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
@Mixin(ChunkMap.class)
public class ChunkMapFullStatusTriggerMixin {
    /**
     * Shadowed so the injected handler can reach the chunk map's own level.
     */
    @Shadow @Final private ServerLevel level;

    /**
     * Runs after the vanilla status change; require = 0 lets the mixin apply without error if the
     * target is absent.
     */
    @Inject(method = "onFullChunkStatusChange", at = @At("TAIL"), require = 0)
    private void hyw$onFullChunkStatusChange(ChunkPos chunkPos, FullChunkStatus fullChunkStatus, CallbackInfo ci) {
        // Only FULL passes; ticking statuses such as BLOCK_TICKING also return here.
        if (fullChunkStatus != FullChunkStatus.FULL) {
            return;
        }

        // Read once so both managers see the same tick.
        long now = this.level.getGameTime();
        NearbyStructureGenerationManager.get(this.level).onChunkBecameFull(this.level, chunkPos, now);
        StructureMaterializationManager.get(this.level).onChunkBecameFull(chunkPos, now);
    }
}
