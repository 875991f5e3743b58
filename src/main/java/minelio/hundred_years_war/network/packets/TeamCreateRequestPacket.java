/*
 * Carries a requested team name and, in handle, validates it and creates the team with the
 * player's UUID as creator. Blank names, names shorter than 3 or longer than 20 characters, and
 * names equal to an existing team's name are each rejected with a TeamCreateResponsePacket whose
 * message is a short key. After a creation attempt the player gets a chat message and
 * TeamInfoRequestPacket.handle refreshes their team info; the earlier rejections return before
 * that refresh.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

public class TeamCreateRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_create");
    private final String teamName;

    public TeamCreateRequestPacket(String teamName) {
        this.teamName = teamName;
    }

    public TeamCreateRequestPacket(class_2540 buf) {
        this.teamName = buf.method_19772();
    }

    public void encode(class_2540 buf) {
        buf.method_10814(teamName);
    }

    public static TeamCreateRequestPacket decode(class_2540 buf) {
        return new TeamCreateRequestPacket(buf);
    }

    public String getTeamName() {
        return teamName;
    }

    public static void handle(class_3222 player, TeamCreateRequestPacket packet) {
        String teamName = packet.getTeamName();
        
        // 检查团队名称是否为空
        if (teamName == null || teamName.trim().isEmpty()) {
            sendTeamCreateResponse(player, false, "team_name_empty", null);
            return;
        }
        
        // 检查团队名称长度
        if (teamName.length() < 3) {
            sendTeamCreateResponse(player, false, "team_name_too_short", null);
            return;
        }
        
        // A 21-character name fails here; exactly 20 passes.
        if (teamName.length() > 20) {
            sendTeamCreateResponse(player, false, "team_name_too_long", null);
            return;
        }
        
        // 检查团队名称是否已存在
        boolean nameExists = false;
        // equals compares exactly and is case-sensitive, so "Lions" and "lions" count as different
        // names.
        for (UUID existingTeamUUID : RelationSystem.getAllTeams().keySet()) {
            if (RelationSystem.getTeamRelationData(existingTeamUUID).getTeamName().equals(teamName)) {
                nameExists = true;
                break;
            }
        }
        
        if (nameExists) {
            sendTeamCreateResponse(player, false, "team_name_exists", null);
            // 发送提示消息给玩家
            player.method_43496(class_2561.method_43471("message.hundred_years_war.team_name_exists"));
            return;
        }
        
        // 创建团队
        TeamRelationData teamData = RelationSystem.createTeam(teamName, player.method_5667());
        
        // A null result from createTeam is reported with the same key and chat message as a
        // duplicate name.
        if (teamData != null) {
            // 团队创建成功
            UUID teamUUID = teamData.getUUID();
            
            // 发送成功响应给客户端
            sendTeamCreateResponse(player, true, "team_create_success", teamUUID);
            
            // 发送提示消息给玩家
            player.method_43496(class_2561.method_43469("message.hundred_years_war.team_created", teamName));
        } else {
            // 团队创建失败
            sendTeamCreateResponse(player, false, "team_name_exists", null);
            player.method_43496(class_2561.method_43471("message.hundred_years_war.team_name_exists"));
        }
        
        // 刷新团队信息并发送给玩家
        TeamInfoRequestPacket.handle(player);
    }
    
    /**
     * 发送团队创建响应
     */
    private static void sendTeamCreateResponse(class_3222 player, boolean success, String message, UUID teamUUID) {
        TeamCreateResponsePacket responsePacket = new TeamCreateResponsePacket(success, message, teamUUID);
        class_2540 responseBuf = PacketByteBufs.create();
        responsePacket.encode(responseBuf);
        ServerPlayNetworking.send(player, TeamCreateResponsePacket.ID, responseBuf);
    }
}
