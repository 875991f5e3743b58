/*
 * Carries the full team list from server to client as a map from team UUID to TeamInfo. The server
 * fills it with addTeam and calls encode, and the client rebuilds it through decode. On the wire
 * it is an int count followed, for each team, by the UUID, name, int member count, owner name and
 * the relation's enum name.
 */
package minelio.hundred_years_war.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

import minelio.hundred_years_war.utils.RelationSystem;

/**
 * 队伍列表响应数据包 - 服务器到客户端
 * 返回所有队伍的列表
 */
public class TeamListResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_list_response");

    /**
     * A HashMap, so teams are encoded in no fixed order and the decoded map has none either; one
     * entry per team UUID.
     */
    private final Map<UUID, TeamInfo> teams;

    /**
     * Display data for one team; the team UUID is the map key rather than a field here.
     */
    public static class TeamInfo {
        private final String teamName;
        private final int memberCount;
        private final String ownerName;
        private final RelationSystem.RelationType relation;

        public TeamInfo(String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
            this.teamName = teamName;
            this.memberCount = memberCount;
            this.ownerName = ownerName;
            this.relation = relation;
        }

        public String getTeamName() {
            return teamName;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public RelationSystem.RelationType getRelation() {
            return relation;
        }
    }

    public TeamListResponsePacket() {
        this.teams = new HashMap<>();
    }

    public TeamListResponsePacket(class_2540 buf) {
        this.teams = new HashMap<>();

        int teamCount = buf.readInt();

        for (int i = 0; i < teamCount; i++) {
            UUID teamUUID = buf.method_10790();
            String teamName = buf.method_19772();
            int memberCount = buf.readInt();
            String ownerName = buf.method_19772();
            // The relation travels as its enum constant name; valueOf throws
            // IllegalArgumentException if the name matches no RelationType constant.
            RelationSystem.RelationType relation = RelationSystem.RelationType.valueOf(buf.method_19772());

            this.teams.put(teamUUID, new TeamInfo(teamName, memberCount, ownerName, relation));
        }
    }

    public void encode(class_2540 buf) {
        // The count is the map size, so it equals the number of entries that follow.
        buf.writeInt(teams.size());

        for (Map.Entry<UUID, TeamInfo> entry : teams.entrySet()) {
            buf.method_10797(entry.getKey());
            buf.method_10814(entry.getValue().getTeamName());
            buf.writeInt(entry.getValue().getMemberCount());
            buf.method_10814(entry.getValue().getOwnerName());
            // The relation must not be null here, since name() is called on it.
            buf.method_10814(entry.getValue().getRelation().name());
        }
    }

    public static TeamListResponsePacket decode(class_2540 buf) {
        return new TeamListResponsePacket(buf);
    }

    /**
     * An entry with the same team UUID is replaced, so the last call wins.
     */
    public void addTeam(UUID teamUUID, String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
        this.teams.put(teamUUID, new TeamInfo(teamName, memberCount, ownerName, relation));
    }

    public Map<UUID, TeamInfo> getTeams() {
        return teams;
    }
}
