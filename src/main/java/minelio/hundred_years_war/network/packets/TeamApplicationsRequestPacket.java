/*
 * Lets a player ask for their team's pending join applications and answers with a
 * TeamApplicationsResponsePacket. The request carries no data, so encode and the buffer
 * constructor do nothing. handle uses only the first team in the player's team list. It replies
 * with an empty list when the player has no team, the team data is missing, or the player is
 * neither OWNER nor ADMIN; otherwise it builds one Application for each pending applicant and
 * sends them.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.PlayerRelationData;
import minelio.hundred_years_war.utils.RelationData;
import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

/**
 * 客户端请求团队申请列表的数据包
 */
public class TeamApplicationsRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_applications_request");

    public TeamApplicationsRequestPacket() {
    }
    
    public TeamApplicationsRequestPacket(class_2540 buf) {
        // 无需读取数据
    }
    
    public void encode(class_2540 buf) {
        // 无需写入数据
    }
    
    public static TeamApplicationsRequestPacket decode(class_2540 buf) {
        return new TeamApplicationsRequestPacket(buf);
    }
    
    /**
     * 服务端处理玩家请求团队申请列表的数据包
     */
    public static void handle(class_3222 player) {
        // 获取玩家所在的团队
        UUID playerUUID = player.method_5667();
        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);
        
        // Each early exit still sends a response, so the client gets an answer either way.
        if (playerTeams.isEmpty()) {
            sendEmptyTeamApplicationsResponse(player);
            return;
        }
        
        // 获取玩家所在的第一个团队数据
        UUID teamUUID = playerTeams.get(0);
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        
        if (teamData == null) {
            sendEmptyTeamApplicationsResponse(player);
            return;
        }
        
        // 检查玩家是否有权限查看申请（必须是团队拥有者或管理员）
        TeamRelationData.MemberType memberType = teamData.getMemberType(playerUUID);
        if (memberType != TeamRelationData.MemberType.OWNER && memberType != TeamRelationData.MemberType.ADMIN) {
            sendEmptyTeamApplicationsResponse(player);
            return;
        }
        
        // 获取团队的待处理申请列表
        List<TeamApplicationsResponsePacket.Application> applications = new ArrayList<>();
        
        // Applications appear in the response in the iteration order of getPendingApplications.
        for (UUID applicantUUID : teamData.getPendingApplications()) {
            // 获取申请人信息
            RelationData relationData = RelationSystem.getRelationData(applicantUUID);
            // The name comes from stored PlayerRelationData when there is one. Otherwise it is
            // looked up through the player's server by UUID, and "Unknown" is used when that
            // lookup returns null.
            String applicantName;
            
            if (relationData instanceof PlayerRelationData) {
                applicantName = ((PlayerRelationData) relationData).getPlayerName();
            } else {
                // 尝试从服务器获取玩家名称
                applicantName = Optional.ofNullable(player.method_5682().method_3760().method_14602(applicantUUID))
                    .map(p -> p.method_5477().getString())
                    .orElse("Unknown");
            }
            
            // 无法获取真实的申请时间，使用当前时间作为默认值
            long applyTime = System.currentTimeMillis();
            
            // 添加到申请列表
            applications.add(new TeamApplicationsResponsePacket.Application(applicantName, applicantUUID, applyTime));
        }
        
        // 发送申请列表到客户端
        TeamApplicationsResponsePacket responsePacket = new TeamApplicationsResponsePacket(applications);
        class_2540 responseBuf = PacketByteBufs.create();
        responsePacket.encode(responseBuf);
        ServerPlayNetworking.send(player, TeamApplicationsResponsePacket.ID, responseBuf);
        
        // Logs the player's name and the number of applications sent to standard output.
        System.out.println("发送团队申请列表给玩家 " + player.method_5477().getString() + "，申请数量: " + applications.size());
    }
    
    /**
     * 发送空的申请列表响应
     */
    private static void sendEmptyTeamApplicationsResponse(class_3222 player) {
        // Builds the same response as handle's normal path, but with an empty list, so the client
        // sees zero applications.
        TeamApplicationsResponsePacket responsePacket = new TeamApplicationsResponsePacket(new ArrayList<>());
        class_2540 responseBuf = PacketByteBufs.create();
        responsePacket.encode(responseBuf);
        ServerPlayNetworking.send(player, TeamApplicationsResponsePacket.ID, responseBuf);
    }
}
