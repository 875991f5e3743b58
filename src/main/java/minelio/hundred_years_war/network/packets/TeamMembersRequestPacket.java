/*
 * Answers a client's request for a team's member list by building a TeamMembersResponsePacket and
 * sending it back to the same player. Each member's role comes from the team record. Each name
 * comes from the stored player relation data first, then from the online player list, and falls
 * back to "Unknown". A team UUID that is not found still gets a reply, with the name "Unknown
 * Team" and no members, so the client always receives a response.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * 团队成员请求数据包
 */
public class TeamMembersRequestPacket {
    /**
     * Channel identifier for the request. The reply uses TeamMembersResponsePacket.ID.
     */
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_members_request");

    private final UUID teamUUID;

    public TeamMembersRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    /**
     * Reads only the team UUID, matching the single field written by encode.
     */
    public TeamMembersRequestPacket(class_2540 buf) {
        this.teamUUID = buf.method_10790();
    }

    public void encode(class_2540 buf) {
        buf.method_10797(teamUUID);
    }

    public static TeamMembersRequestPacket decode(class_2540 buf) {
        return new TeamMembersRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    /**
     * Takes the team UUID directly rather than the packet object. Any player may ask about any
     * team, because the code checks no membership here.
     */
    public static void handle(class_3222 player, UUID teamUUID) {
        // 获取团队数据
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        // The response is built and sent by the same steps in both branches, so the client gets a
        // TeamMembersResponsePacket whether the team exists or not.
        if (teamData != null) {
            // 收集团队成员信息
            List<TeamMembersResponsePacket.Member> members = new ArrayList<>();

            // 获取团队名称
            String teamName = teamData.getTeamName();

            // 获取团队成员
            Map<UUID, TeamRelationData.MemberType> allMembers = teamData.getAllMembers();
            // The members are listed in the map's iteration order. The join time sent for each one
            // is the server clock at the time of this request, read once per entry, not a stored
            // join date.
            for (Map.Entry<UUID, TeamRelationData.MemberType> entry : allMembers.entrySet()) {
                UUID memberUUID = entry.getKey();
                TeamRelationData.MemberType memberType = entry.getValue();

                // 获取成员名称
                RelationData relationData = RelationSystem.getRelationData(memberUUID);
                String memberName;
                // When the relation entry is missing or is not a player record, the name is looked
                // up among players who are online now. An offline player without a
                // PlayerRelationData entry is sent as "Unknown".
                if (relationData instanceof PlayerRelationData) {
                    memberName = ((PlayerRelationData) relationData).getPlayerName();
                } else {
                    // 这里使用在线玩家获取玩家名称
                    memberName = Optional.ofNullable(player.method_5682().method_3760().method_14602(memberUUID))
                            .map(p -> p.method_5477().getString())
                            .orElse("Unknown");
                }

                // 转换成员类型
                TeamMembersResponsePacket.Member.Role role;
                // The team's member types are mapped onto the response packet's own Role enum, so
                // the wire format does not depend on TeamRelationData.
                switch (memberType) {
                    case OWNER:
                        role = TeamMembersResponsePacket.Member.Role.OWNER;
                        break;
                    case ADMIN:
                        role = TeamMembersResponsePacket.Member.Role.ADMIN;
                        break;
                    default:
                        // Any type other than OWNER or ADMIN is sent as MEMBER.
                        role = TeamMembersResponsePacket.Member.Role.MEMBER;
                        break;
                }

                // 获取加入时间（这里使用当前时间）
                long joinTime = System.currentTimeMillis();

                // 添加成员信息
                members.add(new TeamMembersResponsePacket.Member(memberName, memberUUID, role, joinTime));
            }

            // 创建并发送响应数据包
            TeamMembersResponsePacket responsePacket = new TeamMembersResponsePacket(teamUUID, teamName, members);
            // The buffer is filled through the response packet's encode, so the byte layout is
            // defined in one place.
            class_2540 responseBuf = PacketByteBufs.create();
            responsePacket.encode(responseBuf);
            ServerPlayNetworking.send(player, TeamMembersResponsePacket.ID, responseBuf);
        } else {
            // 如果团队不存在，创建空响应
            List<TeamMembersResponsePacket.Member> emptyList = new ArrayList<>();
            // Missing team: the empty list encodes as a member count of 0.
            TeamMembersResponsePacket responsePacket = new TeamMembersResponsePacket(teamUUID, "Unknown Team", emptyList);
            class_2540 responseBuf = PacketByteBufs.create();
            responsePacket.encode(responseBuf);
            ServerPlayNetworking.send(player, TeamMembersResponsePacket.ID, responseBuf);
        }
    }
}
