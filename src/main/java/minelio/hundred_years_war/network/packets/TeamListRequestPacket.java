/*
 * Answers a client's request for every team; the request has no payload, so handle does the work.
 * It builds one TeamListResponsePacket entry per team from RelationSystem.getAllTeams, encodes it
 * into a new buffer and sends it to the requesting player. Each entry carries the team name,
 * member count, owner name and the team's relation to that player.
 */
package minelio.hundred_years_war.network.packets;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

/**
 * 队伍列表请求数据包 - 客户端到服务器
 * 请求所有队伍列表
 */
public class TeamListRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_list_request");

    public TeamListRequestPacket() {
    }

    public TeamListRequestPacket(class_2540 buf) {
    }

    public void encode(class_2540 buf) {
    }

    public static TeamListRequestPacket decode(class_2540 buf) {
        return new TeamListRequestPacket(buf);
    }

    public static void handle(class_3222 player) {
        TeamListResponsePacket responsePacket = new TeamListResponsePacket();

        Map<UUID, TeamRelationData> allTeams = RelationSystem.getAllTeams();
        RelationSystem.getPlayerTeamUUID(player.method_5667());

        for (Map.Entry<UUID, TeamRelationData> entry : allTeams.entrySet()) {
            UUID teamUUID = entry.getKey();
            TeamRelationData teamData = entry.getValue();

            UUID ownerUUID = null;

            // Takes the first OWNER in iteration order; with none, or when the lookup yields null,
            // the owner name is Unknown.
            for (Map.Entry<UUID, TeamRelationData.MemberType> memberEntry : teamData.getAllMembers().entrySet()) {
                if (memberEntry.getValue() == TeamRelationData.MemberType.OWNER) {
                    ownerUUID = memberEntry.getKey();
                    break;
                }
            }

            String ownerName = ownerUUID != null ?
                    Optional.ofNullable(player.method_5682().method_3760().method_14602(ownerUUID))
                            .map(onlinePlayer -> onlinePlayer.method_5477().getString())
                            .orElse("Unknown") : "Unknown";

            // Counts members of every type, so an owner plus two members reports 3.
            int memberCount = teamData.getAllMembers().size();

            // The relation is computed for the requesting player, so different players can get
            // different relations for the same team.
            RelationSystem.RelationType relation = RelationSystem.getPlayerRelationWithTeam(player.method_5667(),teamUUID);

            responsePacket.addTeam(teamUUID, teamData.getTeamName(), memberCount, ownerName, relation);
        }

        class_2540 responseBuf = PacketByteBufs.create();

        responsePacket.encode(responseBuf);

        ServerPlayNetworking.send(player, TeamListResponsePacket.ID, responseBuf);
    }
}
