/*
 * Serves a team member's request for how their team relates to every other known player and team.
 * After checking that the team exists and that the sender belongs to it, the handler walks all
 * entries in RelationSystem. It skips the team itself and its own members, and records both
 * directions of the relation for each remaining player or team. The results go into a
 * TeamRelationResponsePacket, which is encoded and sent back to the requesting player only.
 */
package minelio.hundred_years_war.network.packets;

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

public class TeamRelationRequestPacket {

    /**
     * Assigned in the static block below. The response uses its own identifier.
     */
    public static final class_2960 ID;
    private final UUID teamUUID;

    static {
        ID = new class_2960("hundred_years_war", "team_relation_request_packet");
    }

    public TeamRelationRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public void encode(class_2540 buf) {
        buf.method_10797(this.teamUUID);
    }

    public static TeamRelationRequestPacket decode(class_2540 buf) {
        UUID teamUUID = buf.method_10790();
        return new TeamRelationRequestPacket(teamUUID);
    }

    /**
     * Requests for a missing team, or from a player outside the team, are dropped without any
     * reply. The client gets no error either.
     */
    public static void handle(class_3222 player, UUID teamUUID) {
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        if (teamData == null) return;

        if (!teamData.isMember(player.method_5667())) return;

        class_2540 responseBuf = PacketByteBufs.create();
        TeamRelationResponsePacket responsePacket = new TeamRelationResponsePacket(teamUUID);

        // The loop covers every relation entry that RelationSystem knows, so the reply grows with
        // the total number of players and teams.
        Map<UUID, RelationData> allRelations = RelationSystem.getAllRelationData();

        for (Map.Entry<UUID, RelationData> entry : allRelations.entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationData relationData = entry.getValue();

            // The team's own entry and its current members are left out, so the reply only covers
            // outsiders.
            if (targetUUID.equals(teamUUID) || teamData.isMember(targetUUID)) continue;

            // The relation is read in both directions, team to player and player to team, and the
            // two may differ.
            if (relationData instanceof PlayerRelationData targetPlayerData) {
                RelationSystem.RelationType teamToPlayerRelation = RelationSystem.getRelation(teamUUID, targetUUID);
                RelationSystem.RelationType playerToTeamRelation = RelationSystem.getRelation(targetUUID, teamUUID);
                responsePacket.addRelationInfo(targetUUID, targetPlayerData.getPlayerName(), teamToPlayerRelation, playerToTeamRelation);
            } else if (relationData instanceof TeamRelationData otherTeamData) {
                // The relation is read the same way for other teams. That team's full member map
                // is also sent, so the client can see who belongs to it.
                RelationSystem.RelationType teamToTeamRelation = RelationSystem.getRelation(teamUUID, targetUUID);
                RelationSystem.RelationType otherTeamToTeamRelation = RelationSystem.getRelation(targetUUID, teamUUID);
                responsePacket.addTeamInfo(targetUUID, otherTeamData.getTeamName(), teamToTeamRelation, otherTeamData.getAllMembers(), otherTeamToTeamRelation);
            }
        }

        // Any entry that is neither a player nor a team record is skipped, so it never appears in
        // the encoded reply.
        responsePacket.encode(responseBuf);
        ServerPlayNetworking.send(player, TeamRelationResponsePacket.ID, responseBuf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }
}
