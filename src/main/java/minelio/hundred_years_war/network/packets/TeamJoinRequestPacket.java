/*
 * Lets a client apply to join a team identified by a UUID, which is the packet's only field. On
 * the server, handle rejects the request with a message if the team is unknown, the player is
 * already a member or an application is already pending. Otherwise it records the application,
 * tells the player and notifies the owner and admins who can be found. Finally it sends the player
 * a refreshed team info response.
 */
package minelio.hundred_years_war.network.packets;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;
import minelio.hundred_years_war.utils.TeamRelationData;

/**
 * 队伍加入请求数据包 - 客户端到服务器
 * 用于申请加入队伍
 */
public class TeamJoinRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_join");
    private final UUID teamUUID;

    public TeamJoinRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    /**
     * Reads the single UUID that encode writes.
     */
    public TeamJoinRequestPacket(class_2540 buf) {
        this.teamUUID = buf.method_10790();
    }

    public void encode(class_2540 buf) {
        buf.method_10797(this.teamUUID);
    }

    public static TeamJoinRequestPacket decode(class_2540 buf) {
        return new TeamJoinRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return this.teamUUID;
    }

    /**
     * The three checks run in order and each returns early, so at most one error message is sent
     * and addApplication runs only when all pass.
     */
    public static void handle(class_3222 player, TeamJoinRequestPacket packet) {
        UUID playerUUID = player.method_5667();
        UUID teamUUID = packet.getTeamUUID();

        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        if (teamData == null) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.team_not_found"));
            return;
        }

        if (teamData.isMember(playerUUID)) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.already_in_team"));
            return;
        }

        // Blocks a second application from the same player while one is pending.
        if (teamData.hasApplication(playerUUID)) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.already_applied"));
            return;
        }

        teamData.addApplication(playerUUID);

        player.method_43496(class_2561.method_43469("message.hundred_years_war.application_sent", teamData.getTeamName()));

        for (Map.Entry<UUID, TeamRelationData.MemberType> entry : teamData.getAllMembers().entrySet()) {
            UUID memberUUID = entry.getKey();
            TeamRelationData.MemberType memberType = entry.getValue();

            // Only OWNER and ADMIN members are told; plain members are not, and anyone whose
            // lookup yields null gets no message.
            if (memberType == TeamRelationData.MemberType.OWNER ||
                    memberType == TeamRelationData.MemberType.ADMIN) {
                class_3222 member = player.method_5682().method_3760().method_14602(memberUUID);
                if (member != null) {
                    member.method_43496(class_2561.method_43469("message.hundred_years_war.new_application",
                            player.method_5477().getString()));
                }
            }
        }

        // Refreshes the applicant's own team view, which reports the applicant's first team rather
        // than the one applied to.
        TeamInfoRequestPacket.handle(player);
    }
}
