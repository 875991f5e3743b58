/*
 * Carries a batch of relation changes for one team: entries are collected with addRelationUpdate,
 * written by encode as the team UUID, a count and UUID/ordinal pairs, and read back in the same
 * order by decode. handleUpdate applies them only when the player is an ADMIN or OWNER of that
 * team. It sets the team-level relation first, then the member-level relations, through
 * RelationSystem. It finally calls TeamRelationRequestPacket.handle for the same team.
 */
package minelio.hundred_years_war.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

public class TeamRelationUpdatePacket {

    /**
     * Identifier for this packet type, built from the hundred_years_war namespace and a path; both
     * sides must use the same value.
     */
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_relation_update_packet");

    private final UUID teamUUID;            // 要修改的队伍
    /**
     * Keyed by target UUID, so a second update for the same target replaces the first; HashMap
     * iteration order is arbitrary, and decode does not depend on it.
     */
    private final Map<UUID, RelationSystem.RelationType> relationUpdates = new HashMap<>();

    public TeamRelationUpdatePacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }


    public void addRelationUpdate(UUID targetUUID,
                                  RelationSystem.RelationType relationType) {
        this.relationUpdates.put(targetUUID, relationType);
    }


    public void encode(class_2540 buf) {
        buf.method_10797(teamUUID);
        // The count goes before the entries so decode knows how many UUID/ordinal pairs follow.
        buf.writeInt(relationUpdates.size());

        for (Map.Entry<UUID, RelationSystem.RelationType> entry : relationUpdates.entrySet()) {
            buf.method_10797(entry.getKey());
            // Relation types travel as enum ordinals, so reordering or inserting RelationType
            // constants changes the meaning of packets; decode rejects ordinals outside values().
            buf.writeInt(entry.getValue().ordinal());
        }
    }

    public static TeamRelationUpdatePacket decode(class_2540 buf) {
        UUID teamUUID = buf.method_10790();
        TeamRelationUpdatePacket packet = new TeamRelationUpdatePacket(teamUUID);

        // Example: with 40 readable bytes left after the count, at most 2 updates are accepted; a
        // count of 3, or any negative count, throws before the loop starts.
        int updatesSize = buf.readInt();
        // 每条更新占 16 字节 UUID + 4 字节关系序号
        if (updatesSize < 0 || updatesSize > buf.readableBytes() / 20) {
            throw new IllegalArgumentException("Invalid relation update count: " + updatesSize);
        }
        // values() is fetched once and reused as the ordinal lookup table for every entry.
        RelationSystem.RelationType[] relationTypes = RelationSystem.RelationType.values();
        for (int i = 0; i < updatesSize; i++) {
            UUID targetUUID = buf.method_10790();
            int ordinal = buf.readInt();
            if (ordinal < 0 || ordinal >= relationTypes.length) {
                throw new IllegalArgumentException("Invalid relation type: " + ordinal);
            }
            RelationSystem.RelationType type = relationTypes[ordinal];
            packet.addRelationUpdate(targetUUID, type);
        }
        return packet;
    }


    /**
     * Returns without doing anything when the team is unknown or the player is neither ADMIN nor
     * OWNER of it; no error reaches the caller.
     */
    public static void handleUpdate(class_3222 player,
                                    TeamRelationUpdatePacket packet) {

        UUID playerUUID = player.method_5667();
        UUID teamUUID = packet.getTeamUUID();
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);

        if (teamData == null) {
            return;
        }

        TeamRelationData.MemberType type = teamData.getMemberType(playerUUID);
        if (type != TeamRelationData.MemberType.ADMIN && type != TeamRelationData.MemberType.OWNER) {
            return;
        }


        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationSystem.RelationType relationType = entry.getValue();

            // 更新队伍之间关系
            RelationSystem.setRelation(teamUUID, targetUUID, relationType);

            // 获取队伍中的所有成员
            Set<UUID> ourTeamMembers = teamData.getAllMembers().keySet();
            // The target UUID is also looked up as a team. When it resolves, each of our members
            // gets a relation to the target team UUID and to every one of its members, so 3 of
            // ours against 4 of theirs means 3 + 12 calls plus the team-level call.
            TeamRelationData targetTeamData = RelationSystem.getTeamRelationData(targetUUID);

            if (targetTeamData != null) {

                Set<UUID> theirTeamMembers = targetTeamData.getAllMembers().keySet();

                for (UUID ourMemberUUID : ourTeamMembers) {
                    RelationSystem.setRelation(ourMemberUUID, targetUUID, relationType);

                    for (UUID theirMemberUUID : theirTeamMembers) {
                        RelationSystem.setRelation(ourMemberUUID, theirMemberUUID, relationType);
                    }
                }
            } else {
                // 否则只更新当前队伍成员与目标个体的关系
                for (UUID memberUUID : ourTeamMembers) {
                    RelationSystem.setRelation(memberUUID, targetUUID, relationType);
                }
            }
        }

        // Runs the request handler for the same team after all updates are applied, including when
        // the packet held no updates.
        TeamRelationRequestPacket.handle(player, teamUUID);

    }

    public UUID getTeamUUID() {
        return teamUUID;
    }


    public Map<UUID, RelationSystem.RelationType> getRelationUpdates() {
        // Returns the internal map itself, so changes made through it alter what encode writes.
        return relationUpdates;
    }
}
