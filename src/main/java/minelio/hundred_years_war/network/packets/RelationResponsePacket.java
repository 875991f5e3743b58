/*
 * Holds the relation overview the server sends to a client and converts it to and from bytes.
 * Players and teams are kept in two maps keyed by UUID. These are filled through addRelationInfo
 * and addTeamInfo on the sending side, or by decode on the receiving side. encode writes the
 * player section and then the team section, each prefixed by its entry count, and decode reads
 * them back in the same order. Relation and member types travel as their enum constant names, so
 * both sides need the same constants.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

public class RelationResponsePacket {
    public static final class_2960 RELATION_RESPONSE_PACKET_ID = new class_2960("hundred_years_war", "relation_response_packet");
    /**
     * Keyed by the other player's UUID. Adding the same UUID again replaces the earlier entry, so
     * each player appears once.
     */
    private final Map<UUID, RelationInfo> relationInfoMap = new HashMap<>();
    /**
     * Keyed by team UUID, with the same replace-on-duplicate behavior as the player map.
     */
    private final Map<UUID, TeamInfo> teamInfoMap = new HashMap<>();

    /**
     * A read-only record of one other player: its name and the relation in each direction.
     */
    public static class RelationInfo {
        private final String playerName;
        private final RelationSystem.RelationType myRelation;     // 自己对该玩家的关系
        private final RelationSystem.RelationType theirRelation;  // 该玩家对自己的关系

        public RelationInfo(String playerName, RelationSystem.RelationType myRelation, RelationSystem.RelationType theirRelation) {
            this.playerName = playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
        }

        public String getPlayerName() { return playerName; }
        public RelationSystem.RelationType getMyRelation() { return myRelation; }
        public RelationSystem.RelationType getTheirRelation() { return theirRelation; }
    }

    /**
     * Describes one team as seen by the receiving player. theirRelation is the only field that can
     * change after construction.
     */
    public static class TeamInfo {
        private final String teamName;
        private final RelationSystem.RelationType myRelation;        // 自己对该队伍的关系
        private final Map<UUID, TeamRelationData.MemberType> members;
        /**
         * Holds the receiving player's own team UUIDs, which are carried with every team entry.
         */
        private final List<UUID> myTeams;
        private RelationSystem.RelationType theirRelation;         // 该队伍对自己的关系

        public TeamInfo(String teamName, RelationSystem.RelationType myRelation, Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams) {
            // When the team's relation toward the player is not given, it defaults to NEUTRAL.
            this(teamName, myRelation, members, myTeams, RelationSystem.RelationType.NEUTRAL);
        }

        public TeamInfo(String teamName, RelationSystem.RelationType myRelation, Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams, RelationSystem.RelationType theirRelation) {
            this.teamName = teamName;
            this.myRelation = myRelation;
            this.members = members;
            this.myTeams = myTeams;
            this.theirRelation = theirRelation;
        }

        public String getTeamName() { return teamName; }
        public RelationSystem.RelationType getMyRelation() { return myRelation; }
        public Map<UUID, TeamRelationData.MemberType> getMembers() { return members; }
        public List<UUID> getMyTeams() { return myTeams; }
        public RelationSystem.RelationType getTheirRelation() { return theirRelation; }
        public void setTheirRelation(RelationSystem.RelationType theirRelation) { this.theirRelation = theirRelation; }
    }

    public static RelationResponsePacket decode(class_2540 buf) {
        RelationResponsePacket packet = new RelationResponsePacket();

        int playerCount = buf.readInt();
        for (int i = 0; i < playerCount; i++) {
            // Each player entry is read as UUID, name, my relation and their relation, in that
            // order.
            UUID uuid = buf.method_10790();
            String playerName = buf.method_19772();
            // valueOf rebuilds the enum from its name and throws IllegalArgumentException when the
            // name is not a RelationType constant.
            RelationSystem.RelationType myRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            packet.addRelationInfo(uuid, playerName, myRelation, theirRelation);
        }

        int teamCount = buf.readInt();
        for (int i = 0; i < teamCount; i++) {
            UUID teamUuid = buf.method_10790();
            String teamName = buf.method_19772();
            RelationSystem.RelationType myRelation = RelationSystem.RelationType.valueOf(buf.method_19772());
            RelationSystem.RelationType theirRelation = RelationSystem.RelationType.valueOf(buf.method_19772());

            // Members are read into a fresh HashMap, so their order on the wire does not matter.
            int memberCount = buf.readInt();
            Map<UUID, TeamRelationData.MemberType> members = new HashMap<>();
            for (int j = 0; j < memberCount; j++) {
                UUID memberUuid = buf.method_10790();
                TeamRelationData.MemberType memberType = TeamRelationData.MemberType.valueOf(buf.method_19772());
                members.put(memberUuid, memberType);
            }

            // myTeams is read once per team entry. A player with two teams and three team entries
            // therefore receives those two UUIDs three times.
            int myTeamsCount = buf.readInt();
            List<UUID> myTeams = new ArrayList<>();
            for (int j = 0; j < myTeamsCount; j++) {
                myTeams.add(buf.method_10790());
            }

            packet.addTeamInfo(teamUuid, teamName, myRelation, members, myTeams, theirRelation);
        }

        return packet;
    }

    public void encode(class_2540 buf) {
        // Each count is taken from the map's size right before its loop, so it matches the number
        // of entries written after it.
        buf.writeInt(relationInfoMap.size());
        for (Map.Entry<UUID, RelationInfo> entry : relationInfoMap.entrySet()) {
            buf.method_10797(entry.getKey());
            buf.method_10814(entry.getValue().getPlayerName());
            // name() is called on both relations, so an entry must not hold a null relation when
            // it is encoded.
            buf.method_10814(entry.getValue().getMyRelation().name());
            buf.method_10814(entry.getValue().getTheirRelation().name());
        }

        buf.writeInt(teamInfoMap.size());
        for (Map.Entry<UUID, TeamInfo> entry : teamInfoMap.entrySet()) {
            buf.method_10797(entry.getKey());
            buf.method_10814(entry.getValue().getTeamName());
            buf.method_10814(entry.getValue().getMyRelation().name());
            // The team section writes their relation before the member map, which is the same
            // position decode reads it from.
            buf.method_10814(entry.getValue().getTheirRelation().name());

            Map<UUID, TeamRelationData.MemberType> members = entry.getValue().getMembers();
            buf.writeInt(members.size());
            for (Map.Entry<UUID, TeamRelationData.MemberType> memberEntry : members.entrySet()) {
                buf.method_10797(memberEntry.getKey());
                buf.method_10814(memberEntry.getValue().name());
            }

            // The list's size is written directly, so myTeams must be non-null for every team
            // entry.
            List<UUID> myTeams = entry.getValue().getMyTeams();
            buf.writeInt(myTeams.size());
            for (UUID teamUuid : myTeams) {
                buf.method_10797(teamUuid);
            }
        }
    }

    public void addRelationInfo(UUID uuid, String playerName, RelationSystem.RelationType myRelation, RelationSystem.RelationType theirRelation) {
        relationInfoMap.put(uuid, new RelationInfo(playerName, myRelation, theirRelation));
    }

    /**
     * Shorthand that records the team's relation toward the player as NEUTRAL.
     */
    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType myRelation, Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams) {
        addTeamInfo(teamUuid, teamName, myRelation, members, myTeams, RelationSystem.RelationType.NEUTRAL);
    }

    public void addTeamInfo(UUID teamUuid, String teamName, RelationSystem.RelationType myRelation, Map<UUID, TeamRelationData.MemberType> members, List<UUID> myTeams, RelationSystem.RelationType theirRelation) {
        teamInfoMap.put(teamUuid, new TeamInfo(teamName, myRelation, members, myTeams, theirRelation));
    }

    public Map<UUID, RelationInfo> getRelationInfoMap() { return relationInfoMap; }
    public Map<UUID, TeamInfo> getTeamInfoMap() { return teamInfoMap; }
}
