/*
 * Mirrors class_269 team membership into RelationSystem. After a successful addPlayerToTeam, the
 * class_3222 that ServerManager finds by name joins the team's cached UUID as a MEMBER. For
 * removal, the player's team is read before removePlayerFromTeam runs and kept in hyw_removedTeam;
 * after a successful removal leaveTeam is called with that team's UUID. Names that ServerManager
 * cannot resolve are ignored.
 */
package minelio.hundred_years_war.mixins;

import java.util.UUID;

import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.ServerManager;
import minelio.hundred_years_war.utils.TeamRelationData;
import minelio.hundred_years_war.utils.VanillaTeamUuidCache;

@Mixin(class_269.class)
public abstract class ScoreboardMixin {

    @Inject(method = "addPlayerToTeam", at = @At("RETURN"), cancellable = false)
    private void hyw_onJoin(String playerName, class_268 team, CallbackInfoReturnable<Boolean> cir) {
        // Only a true return from the original method is mirrored.
        if (!cir.getReturnValueZ()) return;
        class_3222 player = ServerManager.getPlayerByName(playerName);
        if (player == null) return;
        // VanillaTeamUuidCache turns the value of method_1197 into the UUID that RelationSystem
        // keys teams by.
        UUID teamUuid = VanillaTeamUuidCache.get(team.method_1197());
        RelationSystem.joinTeam(player.method_5667(), teamUuid, TeamRelationData.MemberType.MEMBER);
    }

    @Unique
    private class_268 hyw_removedTeam;

    @Inject(method = "removePlayerFromTeam(Ljava/lang/String;)Z", at = @At("HEAD"))
    private void hyw_beforeQuit(String playerName, CallbackInfoReturnable<Boolean> cir) {
        // Captured at HEAD so the lookup sees the state before removePlayerFromTeam runs; the
        // field carries it to the RETURN injection of the same call and is overwritten by the next
        // removal.
        hyw_removedTeam = ((class_269) (Object) this).method_1164(playerName);
    }

    /**
     * The team is read before removal; if the lookup returned null the leave is not recorded.
     */
    @Inject(method = "removePlayerFromTeam(Ljava/lang/String;)Z", at = @At("RETURN"))
    private void hyw_onQuit(String playerName, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ()) return;
        class_3222 player = ServerManager.getPlayerByName(playerName);
        if (player == null) return;
        class_268 team = hyw_removedTeam;
        if (team == null) return;
        UUID teamUuid = VanillaTeamUuidCache.get(team.method_1197());
        RelationSystem.leaveTeam(player.method_5667(), teamUuid);
    }
}
