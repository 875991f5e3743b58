/*
 * Client-to-server request to leave a given team. On the server thread, handlePacket checks that
 * the team exists and that the player belongs to it. It then records owner status, team name and
 * member count before calling RelationSystem.leaveTeam, and uses those values to pick the
 * messages. An owner who was the only member gets a disband message; an owner leaving others
 * behind triggers owner-left notices, and a plain member triggers member-left notices. Refreshed
 * team info is sent to the player afterwards, even when leaving fails.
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

public class TeamLeaveRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_leave");

    private final UUID teamUUID;

    public TeamLeaveRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public TeamLeaveRequestPacket(FriendlyByteBuf buf) {
        this.teamUUID = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
    }

    public static TeamLeaveRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamLeaveRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public static void handle(TeamLeaveRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamLeaveRequestPacket packet) {
        UUID playerUUID = player.getUUID();
        UUID teamUUID = packet.getTeamUUID();

        // 获取队伍数据
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);

        if (teamData == null) {
            // A UUID that matches no team ends the request with a not-found message.
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_not_found"));
            return;
        }

        if (!teamData.isMember(playerUUID)) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.not_in_team"));
            return;
        }

        // 检查是否是拥有者
        boolean isOwner = teamData.getMemberType(playerUUID) == TeamRelationData.MemberType.OWNER;
        // Name and count are taken before leaveTeam runs, so the messages describe the team as it
        // was before the call.
        String teamName = teamData.getTeamName();
        int memberCount = teamData.getAllMembers().size();

        // 离开队伍
        boolean success = RelationSystem.leaveTeam(playerUUID, teamUUID);

        if (success) {
            if (isOwner) {
                // 如果是拥有者离开且是最后一个成员，会解散队伍
                if (memberCount == 1) {
                    player.sendSystemMessage(Component.translatable("message.hundred_years_war.disbanded_team", teamName));
                } else {
                    player.sendSystemMessage(Component.translatable("message.hundred_years_war.left_team_as_owner", teamName));

                    // 通知其他成员拥有者已离开
                    for (UUID memberUUID : teamData.getAllMembers().keySet()) {
                        // The loop reads teamData after leaveTeam and skips the leaver by UUID, so
                        // only other listed members who are online are told.
                        if (!memberUUID.equals(playerUUID)) {
                            ServerPlayer member = player.getServer().getPlayerList().getPlayer(memberUUID);
                            if (member != null) {
                                member.sendSystemMessage(Component.translatable("message.hundred_years_war.owner_left",
                                        player.getName().getString()));
                            }
                        }
                    }
                }
            } else {
                player.sendSystemMessage(Component.translatable("message.hundred_years_war.left_team", teamName));

                // 通知其他队员
                for (UUID memberUUID : teamData.getAllMembers().keySet()) {
                    ServerPlayer member = player.getServer().getPlayerList().getPlayer(memberUUID);
                    if (member != null) {
                        member.sendSystemMessage(Component.translatable("message.hundred_years_war.member_left",
                                player.getName().getString()));
                    }
                }
            }
        } else {
            // A false return from leaveTeam gives a generic failure message, and the info refresh
            // below still runs.
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.leave_failed"));
        }

        // 刷新队伍信息
        TeamInfoRequestPacket.handlePacket(player);
    }
}
