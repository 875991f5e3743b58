/*
 * Hooks the server player's trackChunk at its head and at its tail. Before the chunk is handled,
 * chunks in generation scope make the level's visibility manager sync this player. Afterwards,
 * chunks that are in scope and visible to the player are marked as observed in the nearby
 * structure generation manager. The head hook therefore runs before the tail's visibility check
 * for the same chunk.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;

@Mixin(ServerPlayer.class)
public class ServerPlayerChunkVisibilityMixin {

    @Inject(method = "trackChunk", at = @At("HEAD"))
    private void hyw$syncVisibilityBoundsBeforeChunk(ChunkPos pos, Packet<?> packet, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not declared as a subtype of
        // ServerPlayer.
        ServerPlayer _this = (ServerPlayer) (Object) this;
        ServerLevel level = _this.serverLevel();

        if (!GenerationScope.shouldAffectWorldChunk(level, pos)) {
            return;
        }
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        visibilityManager.ensurePlayerSynced(_this);
    }

    @Inject(method = "trackChunk", at = @At("TAIL"))
    private void hyw$recordVisibleChunkAfterSend(ChunkPos pos, Packet<?> packet, CallbackInfo ci) {
        ServerPlayer _this = (ServerPlayer) (Object) this;
        ServerLevel level = _this.serverLevel();
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        // The tail hook uses the same scope check as the head hook, and chunks that are not
        // visible to the player are left unmarked.
        if (!GenerationScope.shouldAffectWorldChunk(level, pos)
                || !visibilityManager.isChunkVisibleToPlayer(_this, pos)) {
            return;
        }
        NearbyStructureGenerationManager.get(level).markChunkObserved(pos);
    }
}
