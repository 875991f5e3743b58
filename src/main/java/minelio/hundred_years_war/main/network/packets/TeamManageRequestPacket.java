/*
 * Applies one membership action to a team on the server, on behalf of the player who sent the
 * packet. The packet carries a team UUID, an action string and a target player UUID, written and
 * read in that order. handlePacket looks the team up, requires the sender to be OWNER or ADMIN,
 * and then switches on the action. Accept and reject resolve a pending application, promote and
 * demote are owner-only role changes, and remove takes a member out while protecting the owner,
 * and protecting other admins from admins. Successful changes notify the target if they are
 * online, and any action that does not stop early ends with a result message and refreshed team
 * info for the sender.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * Packet for team management operations (accept, reject, promote, demote, remove)
 */
public class TeamManageRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_manage");
    private final UUID teamUUID;
    /**
     * Matched case-sensitively against the switch labels in handlePacket. Any other string falls
     * to the default branch and only produces unknown_action.
     */
    private final String actionType; // "accept", "reject", "promote", "demote", "remove"
    private final UUID targetUUID;

    public TeamManageRequestPacket(UUID teamUUID, String actionType, UUID targetUUID) {
        this.teamUUID = teamUUID;
        this.actionType = actionType;
        this.targetUUID = targetUUID;
    }

    /**
     * Field order must match encode exactly: team UUID, then action string, then target UUID.
     */
    public TeamManageRequestPacket(FriendlyByteBuf buf) {
        this.teamUUID = buf.readUUID();
        this.actionType = buf.readUtf();
        this.targetUUID = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
        buf.writeUtf(actionType);
        buf.writeUUID(targetUUID);
    }

    public static TeamManageRequestPacket decode(FriendlyByteBuf buf) {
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

    public static void handle(TeamManageRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender leaves no server player to act for, so the packet is dropped without
            // any reply.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // The handled flag is set right after queueing and does not depend on the queued work's
        // outcome.
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamManageRequestPacket packet) {
        UUID playerUUID = player.getUUID();
        UUID teamUUID = packet.getTeamUUID();
        String actionType = packet.getActionType();
        UUID targetUUID = packet.getTargetUUID();

        // Get team data
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        // An unknown team UUID ends handling with team_not_found, and nothing else is sent.
        if (teamData == null) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_not_found"));
            return;
        }

        // Check if player has permission to manage the team
        TeamRelationData.MemberType playerMemberType = teamData.getMemberType(playerUUID);
        // A sender outside the team gets whatever getMemberType returns for non-members. Any value
        // other than OWNER or ADMIN, including null, is refused here before any action is
        // considered.
        if (playerMemberType != TeamRelationData.MemberType.OWNER && playerMemberType != TeamRelationData.MemberType.ADMIN) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.no_permission"));
            return;
        }

        boolean success = false;
        // Every case either sets this key or returns early, so after the switch it names the
        // result shown to the acting player.
        String messageKey = "";

        // Handle different action types
        switch (actionType) {
            case "accept":
                if (teamData.hasApplication(targetUUID)) {
                    // New members always enter as MEMBER. The team data is updated first, and the
                    // relation system follows only when approveApplication reports success.
                    success = teamData.approveApplication(targetUUID, TeamRelationData.MemberType.MEMBER);
                    messageKey = "message.hundred_years_war.application_accepted";

                    // Update relation system
                    if (success) {
                        RelationSystem.joinTeam(targetUUID, teamUUID, TeamRelationData.MemberType.MEMBER);

                        // Notify target player if online
                        ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetUUID);
                        // Offline targets are simply not told, and the change itself still stands.
                        if (targetPlayer != null) {
                            targetPlayer.sendSystemMessage(Component.translatable("message.hundred_years_war.join_accepted", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.no_application";
                }
                break;

            case "reject":
                if (teamData.hasApplication(targetUUID)) {
                    // Rejecting changes only the team's application list, and no relation entry is
                    // written for the target.
                    success = teamData.rejectApplication(targetUUID);
                    messageKey = "message.hundred_years_war.application_rejected";

                    // Notify target player if online
                    if (success) {
                        ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetUUID);
                        if (targetPlayer != null) {
                            targetPlayer.sendSystemMessage(Component.translatable("message.hundred_years_war.join_rejected", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.no_application";
                }
                break;

            case "promote":
                // An ADMIN reaching this branch gets owner_only and returns at once, so they see
                // neither a result message nor refreshed team info.
                if (playerMemberType == TeamRelationData.MemberType.OWNER) {
                    if (teamData.isMember(targetUUID)) {
                        success = teamData.updateMemberType(targetUUID, TeamRelationData.MemberType.ADMIN);
                        messageKey = "message.hundred_years_war.promote_success";

                        // Notify target player if online
                        if (success) {
                            ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetUUID);
                            if (targetPlayer != null) {
                                targetPlayer.sendSystemMessage(Component.translatable("message.hundred_years_war.promoted", teamData.getTeamName()));
                            }
                        }
                    } else {
                        messageKey = "message.hundred_years_war.not_a_member";
                    }
                } else {
                    player.sendSystemMessage(Component.translatable("message.hundred_years_war.owner_only"));
                    return;
                }
                break;

            case "demote":
                if (playerMemberType == TeamRelationData.MemberType.OWNER) {
                    // Only a current ADMIN can be demoted. A plain MEMBER or the OWNER as target
                    // falls through to not_admin and is left unchanged.
                    if (teamData.isMember(targetUUID) && teamData.getMemberType(targetUUID) == TeamRelationData.MemberType.ADMIN) {
                        success = teamData.updateMemberType(targetUUID, TeamRelationData.MemberType.MEMBER);
                        messageKey = "message.hundred_years_war.demote_success";

                        // Notify target player if online
                        if (success) {
                            ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetUUID);
                            if (targetPlayer != null) {
                                targetPlayer.sendSystemMessage(Component.translatable("message.hundred_years_war.demoted", teamData.getTeamName()));
                            }
                        }
                    } else {
                        messageKey = "message.hundred_years_war.not_admin";
                    }
                } else {
                    player.sendSystemMessage(Component.translatable("message.hundred_years_war.owner_only"));
                    return;
                }
                break;

            case "remove":
                // Admins cannot remove other admins
                if (playerMemberType == TeamRelationData.MemberType.ADMIN && 
                    teamData.isMember(targetUUID) && 
                    teamData.getMemberType(targetUUID) == TeamRelationData.MemberType.ADMIN) {
                    player.sendSystemMessage(Component.translatable("message.hundred_years_war.cannot_remove_admin"));
                    return;
                }

                // Owner can't be removed
                if (teamData.isMember(targetUUID) && teamData.getMemberType(targetUUID) == TeamRelationData.MemberType.OWNER) {
                    player.sendSystemMessage(Component.translatable("message.hundred_years_war.cannot_remove_owner"));
                    return;
                }

                if (teamData.isMember(targetUUID)) {
                    success = teamData.removeMember(targetUUID);
                    messageKey = "message.hundred_years_war.remove_success";

                    // Update relation system - set to NEUTRAL when removed from team
                    if (success) {
                        // removeMember changes only the team data. This second call updates the
                        // relation system by setting the target's relation to this team to
                        // NEUTRAL.
                        RelationSystem.setRelation(targetUUID, teamUUID, RelationSystem.RelationType.NEUTRAL);

                        // Notify target player if online
                        ServerPlayer targetPlayer = player.getServer().getPlayerList().getPlayer(targetUUID);
                        if (targetPlayer != null) {
                            targetPlayer.sendSystemMessage(Component.translatable("message.hundred_years_war.removed_from_team", teamData.getTeamName()));
                        }
                    }
                } else {
                    messageKey = "message.hundred_years_war.not_a_member";
                }
                break;

            // Unrecognised actions return here, so like the other early returns they skip both the
            // result message and the team info refresh sent at the end.
            default:
                player.sendSystemMessage(Component.translatable("message.hundred_years_war.unknown_action"));
                return;
        }

        // Only send additional message if messageKey is not empty
        if (!messageKey.isEmpty()) {
            // Send result message
            player.sendSystemMessage(Component.translatable(messageKey));
        }

        // Send updated team info
        TeamInfoRequestPacket.handlePacket(player);
    }
}
