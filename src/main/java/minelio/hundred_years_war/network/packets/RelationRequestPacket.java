/*
 * Handles a client's request for its relation overview and replies with a RelationResponsePacket.
 * The request carries no payload: encode writes nothing and the buffer constructor reads nothing.
 * handle walks every entry in RelationSystem.getAllRelationData and separates players from teams
 * by their data class. For each it records the relation in both directions, then encodes and sends
 * the whole response to the requesting player.
 */
package minelio.hundred_years_war.network.packets;

import java.util.List;
import java.util.Map;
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

public class RelationRequestPacket {
    public static final class_2960 RELATION_REQUEST_PACKET_ID = new class_2960("hundred_years_war", "relation_request_packet");

    public RelationRequestPacket() {
    }

    public RelationRequestPacket(class_2540 buf) {
    }

    public void encode(class_2540 buf) {
    }

    public static RelationRequestPacket decode(class_2540 buf) {
        return new RelationRequestPacket(buf);
    }

    public static void handle(class_3222 player) {
        RelationResponsePacket responsePacket = new RelationResponsePacket();
        class_2540 responseBuf = PacketByteBufs.create();

        UUID playerUUID = player.method_5667();
        // Ensures the requester has relation data registered under its current name before the map
        // is walked. The returned data is not used here.
        RelationSystem.getOrCreatePlayerRelationData(playerUUID, player.method_5477().getString());

        // The requester's teams are looked up once and attached unchanged to every team entry.
        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);

        for (Map.Entry<UUID, RelationData> entry : RelationSystem.getAllRelationData().entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationData relationData = entry.getValue();

            if (relationData instanceof PlayerRelationData) {
                PlayerRelationData targetPlayerData = (PlayerRelationData) relationData;

                // Only player entries skip the requester itself. Team entries are never skipped,
                // including teams the requester belongs to.
                if (targetUUID.equals(playerUUID)) {
                    continue;
                }

                // 获取自己对目标玩家的关系
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(playerUUID, targetUUID);
                // 获取目标玩家对自己的关系
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, playerUUID);

                // Each direction is queried with its own getRelation call, the requester's view
                // first and the target's second, and both are stored in the entry.
                responsePacket.addRelationInfo(targetUUID, targetPlayerData.getPlayerName(), myRelation, theirRelation);

            } else if (relationData instanceof TeamRelationData) {
                TeamRelationData teamData = (TeamRelationData) relationData;

                // 获取自己对目标队伍的关系
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(playerUUID, targetUUID);
                // 获取目标队伍对自己的关系
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, playerUUID);

                // Team entries also carry the team's full member map from getAllMembers, alongside
                // both relation directions.
                responsePacket.addTeamInfo(targetUUID, teamData.getTeamName(), myRelation, teamData.getAllMembers(), playerTeams, theirRelation);
            }
        }

        responsePacket.encode(responseBuf);
        ServerPlayNetworking.send(player, RelationResponsePacket.RELATION_RESPONSE_PACKET_ID, responseBuf);
    }
}
