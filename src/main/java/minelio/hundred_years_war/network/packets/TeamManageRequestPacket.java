/*
 * Handles a team-management request that a member sends to the server: it checks the sender's rank
 * in the team, then accepts or rejects a join application, promotes or demotes a member, or
 * removes one. The team record from RelationSystem holds the membership state that each action
 * changes, and RelationSystem is also told about joins and removals. Each action that completes
 * sends the sender a result message, notifies the target if they are online, and then re-sends the
 * team info through TeamInfoRequestPacket. Any check that fails replies with an error and returns
 * at once, so no refresh is sent.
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
 * 团队管理请求数据包
 */
public class TeamManageRequestPacket {
    /**
     * Channel identifier that the sender and the receiving handler must both use for this packet.
     */
    public static final class_2960 ID = new class_2960("hundred_years_war", "team_manage");

    private final UUID teamUUID;
    private final String actionType; // "accept", "reject", "promote", "demote", "remove"
    private final UUID targetUUID;

    public TeamManageRequestPacket(UUID teamUUID, String actionType, UUID targetUUID) {
        this.teamUUID = teamUUID;
        this.actionType = actionType;
        this.targetUUID = targetUUID;
    }

    /**
     * Reads the fields in the order encode writes them: team UUID, action string, target UUID. If
     * the order changes on one side it must change on the other.
     */
    public TeamManageRequestPacket(class_2540 buf) {
        this.teamUUID = buf.method_10790();
        this.actionType = buf.method_19772();
        this.targetUUID = buf.method_10790();
    }

    /**
     * Writes the same three fields in the order the buffer constructor reads them.
     */
    public void encode(class_2540 buf) {
        buf.method_10797(teamUUID);
        buf.method_10814(actionType);
        buf.method_10797(targetUUID);
    }

    public static TeamManageRequestPacket decode(class_2540 buf) {
        return new TeamManageRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getActionType() {
        return actionType;
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    /**
     * Runs on the server for the player who sent the packet. The sender's rank comes from the team
     * record, not from the packet. Only the team UUID, action and target are taken from the
     * client.
     */
    public static void handle(class_3222 player, TeamManageRequestPacket packet) {
        UUID playerUUID = player.method_5667();
        UUID teamUUID = packet.getTeamUUID();
        String actionType = packet.getActionType();
        UUID targetUUID = packet.getTargetUUID();

        // 获取团队数据
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        // Unknown team: reply with an error and stop before any rank check or change.
        if (teamData == null) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.team_not_found"));
            return;
        }

        // A sender who is not in the team fails the OWNER/ADMIN test below in the same way as a
        // plain member.
        TeamRelationData.MemberType playerMemberType = teamData.getMemberType(playerUUID);
        // 检查权限（OWNER或ADMIN）
        if (playerMemberType != TeamRelationData.MemberType.OWNER && playerMemberType != TeamRelationData.MemberType.ADMIN) {
            player.method_43496(class_2561.method_43471("message.hundred_years_war.no_permission"));
            return;
        }
        // Every case that reaches the break sets a key. Unknown actions and refused actions send
        // their own message and return early.
        String messageKey = "";
        boolean success = false;

        // 处理不同的操作类型
        switch (actionType) {
            case "accept":
                // 检查是否有申请
                if (teamData.hasApplication(targetUUID)) {
                    // The applicant always joins as MEMBER. The "accepted" key below is chosen
                    // before success is known, so the sender gets it even when approveApplication
                    // returns false.
                    success = teamData.approveApplication(targetUUID, TeamRelationData.MemberType.MEMBER);
                    messageKey = "message.hundred_years_war.application_accepted";
                    if (success) {
                        // 更新玩家的团队关系
                        RelationSystem.joinTeam(targetUUID, teamUUID, TeamRelationData.MemberType.MEMBER);
                        // 通知目标玩家
                        class_3222 targetPlayer = player.method_5682().method_3760().method_14602(targetUUID);
                        // The lookup only finds players who are online. A null result means the
                        // target is not connected, so they get no direct notice.
                        if (targetPlayer != null) {
                            targetPlayer.method_43496(class_2561.method_43469("message.hundred_years_war.join_accepted", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.no_application";
                }
                break;

            case "reject":
                // 检查是否有申请
                if (teamData.hasApplication(targetUUID)) {
                    // The team record drops the application. Unlike accept, no RelationSystem call
                    // follows, so the player's relations are left as they were.
                    success = teamData.rejectApplication(targetUUID);
                    messageKey = "message.hundred_years_war.application_rejected";
                    if (success) {
                        // 通知目标玩家
                        class_3222 targetPlayer = player.method_5682().method_3760().method_14602(targetUUID);
                        if (targetPlayer != null) {
                            targetPlayer.method_43496(class_2561.method_43469("message.hundred_years_war.join_rejected", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.no_application";
                }
                break;

            case "promote":
                // 只有OWNER可以升权
                if (playerMemberType != TeamRelationData.MemberType.OWNER) {
                    // Admins may accept, reject and remove, but rank changes are for the owner
                    // only.
                    player.method_43496(class_2561.method_43471("message.hundred_years_war.owner_only"));
                    return;
                }
                // 检查目标玩家是否是成员
                if (teamData.isMember(targetUUID)) {
                    // Any current member can be promoted, including one who is already ADMIN.
                    // Whether that counts as success is up to updateMemberType.
                    success = teamData.updateMemberType(targetUUID, TeamRelationData.MemberType.ADMIN);
                    messageKey = "message.hundred_years_war.promote_success";
                    if (success) {
                        // 通知目标玩家
                        class_3222 targetPlayer = player.method_5682().method_3760().method_14602(targetUUID);
                        if (targetPlayer != null) {
                            targetPlayer.method_43496(class_2561.method_43469("message.hundred_years_war.promoted", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.not_a_member";
                }
                break;

            case "demote":
                // 只有OWNER可以降权
                if (playerMemberType != TeamRelationData.MemberType.OWNER) {
                    player.method_43496(class_2561.method_43471("message.hundred_years_war.owner_only"));
                    return;
                }
                // 检查目标玩家是否是管理员
                if (teamData.isMember(targetUUID) && teamData.getMemberType(targetUUID) == TeamRelationData.MemberType.ADMIN) {
                    // Demotion needs the target to be a member of exactly ADMIN rank. For an OWNER
                    // or a plain MEMBER the sender gets "not_admin".
                    success = teamData.updateMemberType(targetUUID, TeamRelationData.MemberType.MEMBER);
                    messageKey = "message.hundred_years_war.demote_success";
                    if (success) {
                        // 通知目标玩家
                        class_3222 targetPlayer = player.method_5682().method_3760().method_14602(targetUUID);
                        if (targetPlayer != null) {
                            targetPlayer.method_43496(class_2561.method_43469("message.hundred_years_war.demoted", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.not_admin";
                }
                break;

            case "remove":
                // 管理员不能移除其他管理员
                if (playerMemberType == TeamRelationData.MemberType.ADMIN) {
                    // 检查目标玩家是否是管理员
                    if (teamData.isMember(targetUUID) && teamData.getMemberType(targetUUID) == TeamRelationData.MemberType.ADMIN) {
                        // An admin trying to remove another admin, or themselves, stops here. The
                        // owner skips this check.
                        player.method_43496(class_2561.method_43471("message.hundred_years_war.cannot_remove_admin"));
                        return;
                    }
                }
                // 检查目标玩家是否是所有者
                if (teamData.isMember(targetUUID) && teamData.getMemberType(targetUUID) == TeamRelationData.MemberType.OWNER) {
                    // No one can remove the owner, and that includes the owner removing
                    // themselves.
                    player.method_43496(class_2561.method_43471("message.hundred_years_war.cannot_remove_owner"));
                    return;
                }
                // 检查目标玩家是否是成员
                if (teamData.isMember(targetUUID)) {
                    // A target who is not a member falls through to "not_a_member" without any
                    // change.
                    success = teamData.removeMember(targetUUID);
                    messageKey = "message.hundred_years_war.remove_success";
                    if (success) {
                        // 设置关系为中立
                        RelationSystem.setRelation(targetUUID, teamUUID, RelationSystem.RelationType.NEUTRAL);
                        // 通知目标玩家
                        class_3222 targetPlayer = player.method_5682().method_3760().method_14602(targetUUID);
                        // When removal succeeds, the target's relation to the team has already
                        // been set to NEUTRAL above, so they stop counting as aligned with it in
                        // RelationSystem.
                        if (targetPlayer != null) {
                            targetPlayer.method_43496(class_2561.method_43469("message.hundred_years_war.removed_from_team", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.not_a_member";
                }
                break;

            default:
                // An action string outside the five cases returns before the result message and
                // before the refresh.
                player.method_43496(class_2561.method_43471("message.hundred_years_war.unknown_action"));
                return;
        }

        // 发送操作结果消息
        if (!messageKey.isEmpty()) {
            // The refresh call that follows only runs on this path. Early returns for permission
            // or rule errors leave the client's team view as it was.
            player.method_43496(class_2561.method_43471(messageKey));
        }

        // 发送更新的团队信息给客户端
        TeamInfoRequestPacket.handle(player);
    }
}
