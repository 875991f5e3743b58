/*
 * Answers a payload-free client request with the pending join applications of the sender's team.
 * handle queues handlePacket on the server thread. handlePacket takes the first team listed for
 * the player and, if the player is its OWNER or ADMIN, builds one Application per pending
 * applicant. Each path ends by sending a TeamApplicationsResponsePacket to the sender, which is
 * empty when the player has no team, the team data is missing or the role is insufficient.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationData;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * 团队加入申请列表请求封包
 * 客户端发送给服务器以请求加入申请列表
 */
public class TeamApplicationsRequestPacket {
    /**
     * Identifier of this packet type in the mod's namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_applications_request");
    
    public TeamApplicationsRequestPacket() {}
    
    /**
     * Reads nothing because the packet has no payload; this must stay in step with encode, which
     * writes nothing.
     */
    public TeamApplicationsRequestPacket(FriendlyByteBuf buffer) {
    }
    
    public void encode(FriendlyByteBuf buffer) {
    }
    
    public static TeamApplicationsRequestPacket decode(FriendlyByteBuf buffer) {
        return new TeamApplicationsRequestPacket(buffer);
    }
    
    public static void handlePacket(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);
        
        if (!playerTeams.isEmpty()) {
            // Only the first team is used, so a player in several teams sees applications for that
            // one alone.
            UUID teamUUID = playerTeams.get(0);
            TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
            
            if (teamData != null) {
                // 检查玩家是否为团队管理员或所有者
                TeamRelationData.MemberType memberType = teamData.getMemberType(playerUUID);
                // Any other member type falls through to the empty response.
                if (memberType == TeamRelationData.MemberType.OWNER || memberType == TeamRelationData.MemberType.ADMIN) {
                    // 构建申请列表
                    List<TeamApplicationsResponsePacket.Application> applications = new java.util.ArrayList<>();
                    for (UUID applicantUUID : teamData.getPendingApplications()) {
                        // 通过RelationUUID获取玩家信息
                        RelationData relationData = RelationSystem.getRelationData(applicantUUID);
                        String applicantName;
                        if (relationData instanceof PlayerRelationData) {
                            applicantName = ((PlayerRelationData) relationData).getPlayerName();
                        } else {
                            applicantName = Optional.ofNullable(player.getServer().getPlayerList().getPlayer(applicantUUID))
                                    .map(p -> p.getName().getString())
                                    .orElse("Unknown");
                        }
                        
                        // 没有存储申请时间，使用当前时间作为占位
                        long applyTime = System.currentTimeMillis();
                        applications.add(new TeamApplicationsResponsePacket.Application(applicantName, applicantUUID, applyTime));
                    }
                    
                    // 发送响应
                    TeamApplicationsResponsePacket responsePacket = new TeamApplicationsResponsePacket(applications);
                    // The reply goes to the requesting player alone.
                    ServerPacketHandler.sendToPlayer(responsePacket, player);
                    System.out.println("发送团队申请列表给玩家 " + player.getName().getString() + "，申请数量: " + applications.size());
                } else {
                    // 不是管理员，返回空列表
                    sendEmptyTeamApplicationsResponse(player);
                }
            } else {
                // 没有团队数据，返回空列表
                sendEmptyTeamApplicationsResponse(player);
            }
        } else {
            // 没有团队，返回空列表
            sendEmptyTeamApplicationsResponse(player);
        }
    }
    
    /**
     * Shared by the three refusal branches so the client always receives a list, even an empty
     * one.
     */
    private static void sendEmptyTeamApplicationsResponse(ServerPlayer player) {
        TeamApplicationsResponsePacket responsePacket = new TeamApplicationsResponsePacket(new java.util.ArrayList<>());
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }
    
    /**
     * The sender is read inside the queued task, and a null sender gets no reply.
     */
    public static void handle(TeamApplicationsRequestPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
    }
}
