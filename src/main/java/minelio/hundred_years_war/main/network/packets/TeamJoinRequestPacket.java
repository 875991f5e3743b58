/*
 * Client-to-server request to apply for membership in a team identified by UUID. handlePacket runs
 * on the server work queue and does not make the player a member. It records a pending application
 * on the team's TeamRelationData after checking that the team exists, that the player is not a
 * member and that they have not applied already. After recording it, the handler confirms to the
 * applicant, alerts every online owner or admin and pushes refreshed team info through
 * TeamInfoRequestPacket.handlePacket; the early rejections skip that refresh.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamJoinRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_join");

    private final UUID teamUUID;

    public TeamJoinRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public TeamJoinRequestPacket(FriendlyByteBuf buf) {
        this.teamUUID = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
    }

    public static TeamJoinRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamJoinRequestPacket(buf);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public static void handle(TeamJoinRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamJoinRequestPacket packet) {
        UUID playerUUID = player.getUUID();
        UUID teamUUID = packet.getTeamUUID();

        // 获取队伍数据
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);

        // A UUID that matches no team ends the request here with a not-found message.
        if (teamData == null) {
            // 队伍不存在
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_not_found"));
            return;
        }

        // 检查玩家是否已经在队伍中
        if (teamData.isMember(playerUUID)) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.already_in_team"));
            return;
        }

        // 检查是否已申请
        if (teamData.hasApplication(playerUUID)) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.already_applied"));
            return;
        }

        // 添加申请
        teamData.addApplication(playerUUID);

        // The confirmation names the team by its stored name rather than by the UUID the client
        // sent.
        player.sendSystemMessage(Component.translatable("message.hundred_years_war.application_sent", teamData.getTeamName()));

        // 通知管理员有新申请
        for (Map.Entry<UUID, TeamRelationData.MemberType> entry : teamData.getAllMembers().entrySet()) {
            UUID memberUUID = entry.getKey();
            TeamRelationData.MemberType memberType = entry.getValue();

            // Only OWNER and ADMIN entries are alerted; plain members get no notice of the
            // application.
            if (memberType == TeamRelationData.MemberType.OWNER || memberType == TeamRelationData.MemberType.ADMIN) {
                // 尝试发送通知给在线的管理员
                ServerPlayer member = player.getServer().getPlayerList().getPlayer(memberUUID);
                // Owners and admins who are offline are skipped, and this handler stores no notice
                // for them.
                if (member != null) {
                    member.sendSystemMessage(Component.translatable("message.hundred_years_war.new_application",
                            player.getName().getString()));
                }
            }
        }

        // 刷新队伍信息
        TeamInfoRequestPacket.handlePacket(player);
    }
}
