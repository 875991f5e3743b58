/*
 * Mirrors vanilla scoreboard team changes into RelationSystem. A successful addPlayerToTeam joins
 * the online player as a MEMBER of the UUID cached for the team name. Leaving needs two hooks: the
 * HEAD hook captures the player's team before removal, since it can no longer be looked up
 * afterwards, and the RETURN hook passes that team to RelationSystem.leaveTeam and clears the
 * captured value.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerManager;
import minelio.hundred_years_war.main.utils.TeamRelationData;
import minelio.hundred_years_war.main.utils.VanillaTeamUuidCache;

@Mixin(Scoreboard.class)
public abstract class ScoreboardMixin {

    // 移除前记录玩家所在队伍，移除后已无法再查到
    @Unique
    private PlayerTeam hyw$leavingTeam;

    /**
     * 加入队伍
     * 注入到 addPlayerToTeam 的返回处，当返回值为 true (成功加入) 时执行逻辑
     */
    @Inject(method = "addPlayerToTeam(Ljava/lang/String;Lnet/minecraft/world/scores/PlayerTeam;)Z",
            at = @At("RETURN"), cancellable = false)
    private void hyw_onJoin(String playerName, PlayerTeam team, CallbackInfoReturnable<Boolean> cir) {

        // 仅当插入成功时才触发 (防止对已在队伍中的玩家重复触发)
        if (!cir.getReturnValueZ()) return;

        // 获取玩家实体
        ServerPlayer player = ServerManager.getPlayerByName(playerName);
        // When no server player matches the name, the join is not mirrored.
        if (player == null) return;

        // RelationSystem identifies the team by the UUID cached for its name, not by the
        // PlayerTeam object.
        UUID teamUuid = VanillaTeamUuidCache.get(team.getName());

        RelationSystem.joinTeam(player.getUUID(), teamUuid, TeamRelationData.MemberType.MEMBER);
    }

    @Inject(method = "removePlayerFromTeam(Ljava/lang/String;)Z",
            at = @At("HEAD"))
    private void hyw_beforeQuit(String playerName, CallbackInfoReturnable<Boolean> cir) {
        // Overwritten on every removal call, so each RETURN hook sees the team captured by its own
        // call.
        this.hyw$leavingTeam = ((Scoreboard) (Object) this).getPlayersTeam(playerName);
    }

    /**
     * 离开队伍
     * 注入到 removePlayerFromTeam 的返回处，当返回值为 true (成功离开) 时执行逻辑
     */
    @Inject(method = "removePlayerFromTeam(Ljava/lang/String;)Z",
            at = @At("RETURN"))
    private void hyw_onQuit(String playerName, CallbackInfoReturnable<Boolean> cir) {

        // 仅当移除成功时才触发
        if (!cir.getReturnValueZ()) return;

        // 获取玩家实体
        ServerPlayer player = ServerManager.getPlayerByName(playerName);
        if (player == null) return;

        PlayerTeam team = this.hyw$leavingTeam;
        // Cleared before use so this team cannot carry over to a later removal.
        this.hyw$leavingTeam = null;

        if (team == null) return;

        UUID teamUuid = VanillaTeamUuidCache.get(team.getName());
        RelationSystem.leaveTeam(player.getUUID(), teamUuid);
    }
}
