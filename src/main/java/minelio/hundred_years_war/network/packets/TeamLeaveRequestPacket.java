/*
 * Lets a client leave a team given by UUID; handle checks that the team exists and that the player
 * belongs to it, then hands the removal to RelationSystem.leaveTeam. Role, team name and member
 * count are read before leaveTeam runs, so the messages describe the team as it was before the
 * change. An owner gets a disbanded or owner-left message depending on the count, and the
 * remaining members are notified. Once both checks pass, the handler always ends by sending the
 * player a fresh team info response.
 */
package minelio.hundred_years_war.network.packets;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

/**
 * 队伍离开请求数据包 - 客户端到服务器
 * 用于离开队伍或解散队伍（如果是所有者）
 */
public class TeamLeaveRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_leave");
    private final UUID teamUUID;

    public TeamLeaveRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public TeamLeaveRequestPacket(class_2540 buf) {
        this.teamUUID = buf.method_10790();
    }

    public void encode(class_2540 buf) {
        buf.method_10797(this.teamUUID);
    }

    public static TeamLeaveRequestPacket decode(class_2540 buf) {
        return new TeamLeaveRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return this.teamUUID;
    }

    public static void handle(class_3222 player, TeamLeaveRequestPacket packet) {
        UUID playerUUID = player.method_5667();
        UUID teamUUID = packet.getTeamUUID();

        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        if (teamData == null) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.team_not_found"));
            return;
        }

        if (!teamData.isMember(playerUUID)) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.not_in_team"));
            return;
        }

        // Captured before leaveTeam because the removal may change the member's type and the
        // member map.
        boolean isOwner = teamData.getMemberType(playerUUID) == TeamRelationData.MemberType.OWNER;
        String teamName = teamData.getTeamName();
        // Counts members of every type including the owner, so a value of 1 means the owner was
        // alone.
        int memberCount = teamData.getAllMembers().size();

        // 尝试离开队伍
        boolean success = RelationSystem.leaveTeam(playerUUID, teamUUID);

        if (success) {
            // 通知玩家
            if (isOwner) {
                // For example, an owner alone has memberCount 1 and gets the disbanded message;
                // with three members the count is 3 and the others are told the owner left.
                if (memberCount == 1) {
                    player.method_43496(class_2561.method_43469("message.hundred_years_war.disbanded_team", teamName));
                } else {
                    player.method_43496(class_2561.method_43469("message.hundred_years_war.left_team_as_owner", teamName));

                    // 通知其他成员所有者已离开
                    for (UUID memberUUID : teamData.getAllMembers().keySet()) {
                        if (!memberUUID.equals(playerUUID)) {
                            class_3222 member = player.method_5682().method_3760().method_14602(memberUUID);
                            if (member != null) {
                                member.method_43496(class_2561.method_43469("message.hundred_years_war.owner_left",
                                        player.method_5477().getString()));
                            }
                        }
                    }
                }
            } else {
                player.method_43496(class_2561.method_43469("message.hundred_years_war.left_team", teamName));

                // 通知其他成员有人离开
                for (UUID memberUUID : teamData.getAllMembers().keySet()) {
                    class_3222 member = player.method_5682().method_3760().method_14602(memberUUID);
                    if (member != null) {
                        member.method_43496(class_2561.method_43469("message.hundred_years_war.member_left",
                                player.method_5477().getString()));
                    }
                }
            }
        } else {
            // Reached when the team and membership checks passed but leaveTeam returned false.
            player.method_43496(class_2561.method_43471("message.hundred_years_war.leave_failed"));
        }

        // The early returns above skip this refresh; it runs whether or not leaveTeam succeeded.
        TeamInfoRequestPacket.handle(player);
    }
}
