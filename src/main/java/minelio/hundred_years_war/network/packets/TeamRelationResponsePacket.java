/*
 * Carries one team's relations from the server to the client as two tables keyed by UUID: outside
 * players with their names, and other teams with their names and member maps. Each entry stores
 * two relation values: the team's view of the target and the target's view of the team. The server
 * fills the tables through the add methods and then calls encode. The client rebuilds the same
 * maps with decode. Relation and member types are sent as enum names, so both sides must share the
 * same constant names.
 */
package minelio.hundred_years_war.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

public class TeamRelationResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_relation_response_packet");

    /**
     * Outside players, keyed by player UUID. Adding an entry for a UUID already present replaces
     * the old one.
     */
    private final Map<UUID, RelationInfo> relationInfoMap = new HashMap<>();
    /**
     * Other teams, keyed by team UUID. Repeated UUIDs overwrite the earlier entry in the same way.
     */
    private final Map<UUID, TeamInfo> teamInfoMap = new HashMap<>();
    private final UUID teamUUID;

    /**
     * Relation data for one outside player, stored without their UUID, which is the map key.
     */
    public static class RelationInfo {
        private final String playerName;
        private final RelationSystem.RelationType teamRelation;
        /**
         * The target's relation toward the team, as opposed to teamRelation, which is the team's
         * relation toward the target.
         */
        private final RelationSystem.RelationType theirRelation;


        public RelationInfo(String playerName, RelationSystem.RelationType teamRelation, RelationSystem.RelationType theirRelation) {
            this.playerName = playerName;
            this.teamRelation = teamRelation;
            this.theirRelation = theirRelation;
        }

        public String getPlayerName() {
            return playerName;
        }

        public RelationSystem.RelationType getTeamRelation() {
            return teamRelation;
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }
    }

    /**
     * Relation data for another team. It also holds that team's member map, which encode writes
     * out in full.
     */
    public static class TeamInfo {
        private final String teamName;
        private final RelationSystem.RelationType teamRelation;
        private final Map<UUID, TeamRelationData.MemberType> members;

        /**
         * This is the only field that can change after construction. It defaults to NEUTRAL when a
         * constructor without it is used.
         */
        private RelationSystem.RelationType theirRelation;


        /**
         * The shorter form assumes the other team is NEUTRAL toward this one.
         */
        public TeamInfo(String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members) {
            this(teamName, teamRelation, members, RelationSystem.RelationType.NEUTRAL);
        }

        public TeamInfo(String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members, RelationSystem.RelationType theirRelation) {
            this.teamName = teamName;
            this.teamRelation = teamRelation;
            this.members = members;
            this.theirRelation = theirRelation;
        }

        public String getTeamName() {
            return teamName;
        }

        public RelationSystem.RelationType getTeamRelation() {
            return teamRelation;
        }

        public Map<UUID, TeamRelationData.MemberType> getMembers() {
            return members;
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }

        public void setTheirRelation(RelationSystem.RelationType theirRelation) {
            this.theirRelation = theirRelation;
        }
    }

    public TeamRelationResponsePacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    /**
     * The reader expects the team UUID, then the player section, then the team section, each
     * section starting with an int count, which is the layout encode writes.
     */
    public static TeamRelationResponsePacket decode(class_2540 buf) {
        UUID teamUUID = buf.method_10790();
        TeamRelationResponsePacket packet = new TeamRelationResponsePacket(teamUUID);

        // Each player record is a UUID, a name, then the two relation names.
        int playerCount = buf.readInt();
        for (int i = 0; i < playerCount; i++) {
            UUID uuid = buf.method_10790();
            String playerName = buf.method_19772();
            // valueOf needs the exact constant name and throws IllegalArgumentException for
            // anything else. A renamed RelationType constant breaks decoding of data that still
            // uses the old name.
            RelationSystem.RelationType teamRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            packet.relationInfoMap.put(uuid, new RelationInfo(playerName, teamRelation, theirRelation));
        }

        // Each team record holds the same four fields as a player record, followed by its own
        // nested member list.
        int teamCount = buf.readInt();
        for (int i = 0; i < teamCount; i++) {
            UUID otherTeamUuid = buf.method_10790();
            String teamName = buf.method_19772();
            RelationSystem.RelationType teamRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            // A member count of 0 gives an empty map. Each member is then read as a UUID followed
            // by a MemberType name.
            int memberCount = buf.readInt();
            Map<UUID, TeamRelationData.MemberType> members = new HashMap<>();
            for (int j = 0; j < memberCount; j++) {
                UUID memberUuid = buf.method_10790();
                TeamRelationData.MemberType memberType = TeamRelationData.MemberType.valueOf(buf.method_19772());
                members.put(memberUuid, memberType);
            }
            packet.teamInfoMap.put(otherTeamUuid, new TeamInfo(teamName, teamRelation, members, theirRelation));
        }

        return packet;
    }

    /**
     * The two tables are written in HashMap iteration order. The decoder rebuilds maps, so order
     * does not matter, but the counts must match the entries that follow.
     */
    public void encode(class_2540 buf) {
        buf.method_10797(this.teamUUID);
        buf.writeInt(this.relationInfoMap.size());
        for (Map.Entry<UUID, RelationInfo> entry : this.relationInfoMap.entrySet()) {
            buf.method_10797(entry.getKey());
            buf.method_10814(entry.getValue().getPlayerName());
            // Relations are sent by name(), not ordinal, so adding or reordering constants does
            // not change what decodes. Only renames do.
            buf.method_10814(entry.getValue().getTeamRelation().name());
            buf.method_10814(entry.getValue().getTheirRelation().name());
        }
        buf.writeInt(this.teamInfoMap.size());
        for (Map.Entry<UUID, TeamInfo> entry : this.teamInfoMap.entrySet()) {
            buf.method_10797(entry.getKey());
            buf.method_10814(entry.getValue().getTeamName());
            buf.method_10814(entry.getValue().getTeamRelation().name());
            // A team entry always has a theirRelation value to write, because every constructor
            // path sets one, NEUTRAL by default.
            buf.method_10814(entry.getValue().getTheirRelation().name());
            Map<UUID, TeamRelationData.MemberType> members = entry.getValue().getMembers();
            buf.writeInt(members.size());
            for (Map.Entry<UUID, TeamRelationData.MemberType> memberEntry : members.entrySet()) {
                buf.method_10797(memberEntry.getKey());
                buf.method_10814(memberEntry.getValue().name());
            }
        }
    }

    public void addRelationInfo(UUID uuid, String playerName, RelationSystem.RelationType teamRelation, RelationSystem.RelationType theirRelation) {
        this.relationInfoMap.put(uuid, new RelationInfo(playerName, teamRelation, theirRelation));
    }

    /**
     * Overload for callers that do not know how the other team sees this one. It records NEUTRAL.
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members) {
        addTeamInfo(teamUuid, teamName, teamRelation, members, RelationSystem.RelationType.NEUTRAL);
    }

    /**
     * The member map is stored as passed, not copied, and is read again only when encode runs.
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType teamRelation, Map<UUID, TeamRelationData.MemberType> members, RelationSystem.RelationType theirRelation) {
        this.teamInfoMap.put(teamUuid, new TeamInfo(teamName, teamRelation, members, theirRelation));
    }

    /**
     * These getters return the live maps, so a caller that changes a returned map changes what
     * encode would send.
     */
    public Map<UUID, RelationInfo> getRelationInfoMap() {
        return relationInfoMap;
    }

    public Map<UUID, TeamInfo> getTeamInfoMap() {
        return teamInfoMap;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }
}
