/*
 * Lets freecam code make the server's per-entity tracker re-check one player. It forwards the
 * bridge method to ChunkMap.TrackedEntity's own updatePlayer.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import minelio.hundred_years_war.main.utils.FreecamTrackedEntityBridge;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityFreecamAccessMixin implements FreecamTrackedEntityBridge {

    @Shadow
    public abstract void updatePlayer(ServerPlayer player);

    @Override
    public void hyw$updatePlayer(ServerPlayer player) {
        this.updatePlayer(player);
    }
}
