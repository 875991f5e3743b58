/*
 * Carries a team's UUID, name and member list from the server to the client. The layout is the
 * team UUID, the name, an int count, then for each member a name, a UUID, a one-byte role ordinal
 * and a long join time. The buffer constructor reads the fields in the same order that encode
 * writes them.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * 团队成员响应数据包
 */
public class TeamMembersResponsePacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_members_response");

    private final UUID teamUUID;
    private final String teamName;
    /**
     * The list passed to the constructor is stored as given and returned as given by getMembers.
     */
    private final List<Member> members;

    /**
     * One row of the member list. The values are fixed at construction and have no setters.
     */
    public static class Member {
        private final String playerName;
        private final UUID playerUUID;
        private final Role role;
        private final long joinTime;

        /**
         * The role is sent as its ordinal. Adding or reordering constants here changes the wire
         * values, so both sides must use the same enum order.
         */
        public enum Role {
            OWNER, ADMIN, MEMBER
        }

        public Member(String playerName, UUID playerUUID, Role role, long joinTime) {
            this.playerName = playerName;
            this.playerUUID = playerUUID;
            this.role = role;
            this.joinTime = joinTime;
        }

        public String getPlayerName() {
            return playerName;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public Role getRole() {
            return role;
        }

        public long getJoinTime() {
            return joinTime;
        }
    }

    public TeamMembersResponsePacket(UUID teamUUID, String teamName, List<Member> members) {
        this.teamUUID = teamUUID;
        this.teamName = teamName;
        this.members = members;
    }

    /**
     * The count is read as a full int, matching writeInt in encode. It is used as the initial
     * capacity, then as the loop bound.
     */
    public TeamMembersResponsePacket(class_2540 buf) {
        this.teamUUID = buf.method_10790();
        this.teamName = buf.method_19772();
        // A count of 0 gives an empty list and reads nothing more.
        int size = buf.readInt();
        this.members = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String playerName = buf.method_19772();
            UUID playerUUID = buf.method_10790();
            // The byte indexes values() directly. For example, 1 gives ADMIN. A value outside 0 to
            // 2 throws an ArrayIndexOutOfBoundsException.
            Member.Role role = Member.Role.values()[buf.readByte()];
            long joinTime = buf.readLong();
            members.add(new Member(playerName, playerUUID, role, joinTime));
        }
    }

    /**
     * The fields are written in the order the buffer constructor reads them. The size is written
     * first, so the reader knows how many member records follow.
     */
    public void encode(class_2540 buf) {
        buf.method_10797(teamUUID);
        buf.method_10814(teamName);
        buf.writeInt(members.size());
        for (Member member : members) {
            buf.method_10814(member.getPlayerName());
            buf.method_10797(member.getPlayerUUID());
            // Because the ordinal is written as one byte, the role takes a single byte on the
            // wire.
            buf.writeByte(member.getRole().ordinal());
            buf.writeLong(member.getJoinTime());
        }
    }

    public static TeamMembersResponsePacket decode(class_2540 buf) {
        return new TeamMembersResponsePacket(buf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getTeamName() {
        return teamName;
    }

    public List<Member> getMembers() {
        return members;
    }
}
