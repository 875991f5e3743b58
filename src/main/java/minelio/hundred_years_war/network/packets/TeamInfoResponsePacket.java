/*
 * Carries one player's team details from server to client as a boolean flag. Only when the flag is
 * true does it add the team name, team UUID, owner name and three length-prefixed string lists for
 * members, admins and pending applicants. The server builds it with the field constructor and
 * calls encode, and the buffer constructor, reached through decode, rebuilds the same fields on
 * the client. encode and the buffer constructor must handle fields in the same order, or every
 * later field is misread.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * 队伍信息响应数据包 - 服务器到客户端
 * 发送当前玩家的队伍信息
 */
public class TeamInfoResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_info_response");

    private final boolean isInTeam;
    private final String teamName;
    private final UUID teamUUID;
    private final String teamOwnerName;
    private final List<String> teamMembers;
    private final List<String> teamAdmins;
    private final List<String> pendingApplications;

    /**
     * Keeps the given lists as they are, without copying, so the getters hand back these same list
     * objects and changes through them alter the packet.
     */
    public TeamInfoResponsePacket(boolean isInTeam, String teamName, UUID teamUUID,
                                String teamOwnerName, List<String> teamMembers,
                                List<String> teamAdmins, List<String> pendingApplications) {
        this.isInTeam = isInTeam;
        this.teamName = teamName;
        this.teamUUID = teamUUID;
        this.teamOwnerName = teamOwnerName;
        this.teamMembers = teamMembers;
        this.teamAdmins = teamAdmins;
        this.pendingApplications = pendingApplications;
    }

    /**
     * Mirrors encode field by field: flag, name, UUID, owner name, then a count and that many
     * strings for members, admins and pending, in that order.
     */
    public TeamInfoResponsePacket(class_2540 buf) {
        this.isInTeam = buf.readBoolean();
        if (this.isInTeam) {
            this.teamName = buf.method_19772();
            this.teamUUID = buf.method_10790();
            this.teamOwnerName = buf.method_19772();

            int membersCount = buf.method_10816();
            // The decoded count doubles as initial capacity; a count of zero gives an empty list
            // and skips the loop.
            this.teamMembers = new ArrayList<>(membersCount);
            for (int i = 0; i < membersCount; i++) {
                this.teamMembers.add(buf.method_19772());
            }

            int adminsCount = buf.method_10816();
            this.teamAdmins = new ArrayList<>(adminsCount);
            for (int i = 0; i < adminsCount; i++) {
                this.teamAdmins.add(buf.method_19772());
            }

            int pendingCount = buf.method_10816();
            this.pendingApplications = new ArrayList<>(pendingCount);
            for (int i = 0; i < pendingCount; i++) {
                this.pendingApplications.add(buf.method_19772());
            }
        } else {
            // Nothing else was written for a false flag, so no further bytes are read and the
            // fields get empty values.
            this.teamName = "";
            this.teamUUID = new UUID(0, 0);
            this.teamOwnerName = "";
            this.teamMembers = new ArrayList<>();
            this.teamAdmins = new ArrayList<>();
            this.pendingApplications = new ArrayList<>();
        }
    }

    /**
     * For a team with members [C, D], no admins and one applicant E, the lists are written as
     * count 2, C, D, count 0, count 1, E.
     */
    public void encode(class_2540 buf) {
        buf.writeBoolean(isInTeam);

        if (isInTeam) {
            buf.method_10814(teamName);
            buf.method_10797(teamUUID);
            buf.method_10814(teamOwnerName);

            buf.method_10804(teamMembers.size());
            for (String member : teamMembers) {
                buf.method_10814(member);
            }

            buf.method_10804(teamAdmins.size());
            for (String admin : teamAdmins) {
                buf.method_10814(admin);
            }

            buf.method_10804(pendingApplications.size());
            for (String pending : pendingApplications) {
                buf.method_10814(pending);
            }
        }
    }

    public static TeamInfoResponsePacket decode(class_2540 buf) {
        return new TeamInfoResponsePacket(buf);
    }

    public boolean isInTeam() {
        return isInTeam;
    }

    public String getTeamName() {
        return teamName;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getTeamOwnerName() {
        return teamOwnerName;
    }

    public List<String> getTeamMembers() {
        return teamMembers;
    }

    public List<String> getTeamAdmins() {
        return teamAdmins;
    }

    public List<String> getPendingApplications() {
        return pendingApplications;
    }
}
