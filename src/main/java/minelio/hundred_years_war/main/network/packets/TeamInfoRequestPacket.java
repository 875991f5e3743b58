/*
 * Empty client-to-server request that makes the server send the sender a TeamInfoResponsePacket
 * describing their team. The create, join and leave handlers also call handlePacket directly to
 * push refreshed state after a change. It takes the first team RelationSystem lists for the player
 * and finds the owner by MemberType. It splits the other members into admins and plain members,
 * collects pending applicants and turns every UUID into a display name. With no team, or no data
 * for the listed team, it sends a response flagged as not in a team.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamInfoRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_info_request");

    public TeamInfoRequestPacket() {}

    /**
     * There is no payload: the buffer constructor and encode read and write nothing, and decode
     * ignores the buffer.
     */
    public TeamInfoRequestPacket(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public static TeamInfoRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamInfoRequestPacket();
    }

    public static void handle(TeamInfoRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player) {
        UUID playerUUID = player.getUUID();

        // 获取玩家所在的队伍
        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);

        // Only the first team listed for the player is reported, even if the player belongs to
        // several.
        if (!playerTeams.isEmpty()) {
            // 获取第一个队伍
            UUID teamUUID = playerTeams.get(0);
            TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
            sendTeamInfoResponse(player, teamData);
        } else {
            sendEmptyTeamInfoResponse(player);
        }
    }

    private static void sendTeamInfoResponse(ServerPlayer player, TeamRelationData teamData) {
        // A team UUID listed for the player but without stored data falls back to the not-in-team
        // response.
        if (teamData == null) {
            sendEmptyTeamInfoResponse(player);
            return;
        }

        UUID teamUUID = teamData.getUUID();
        String teamName = teamData.getTeamName();

        // 获取队伍所有者
        UUID ownerUUID = null;
        // The first OWNER found in map iteration order wins; if none exists, the owner name sent
        // is "Unknown".
        for (UUID memberUUID : teamData.getAllMembers().keySet()) {
            if (teamData.getAllMembers().get(memberUUID) == TeamRelationData.MemberType.OWNER) {
                ownerUUID = memberUUID;
                break;
            }
        }
        String ownerName = ownerUUID != null ? getPlayerName(player, ownerUUID) : "Unknown";

        // 获取队伍成员和管理员
        List<String> members = new ArrayList<>();
        List<String> admins = new ArrayList<>();
        List<String> pendingApplications = new ArrayList<>();

        for (UUID memberUUID : teamData.getAllMembers().keySet()) {
            // The owner is skipped so they appear only as the owner name; when ownerUUID is null,
            // equals returns false and no one is skipped.
            if (memberUUID.equals(ownerUUID)) continue; // 跳过拥有者

            TeamRelationData.MemberType type = teamData.getAllMembers().get(memberUUID);
            String memberName = getPlayerName(player, memberUUID);

            // Types other than MEMBER and ADMIN, such as a second OWNER entry, end up in neither
            // list.
            if (type == TeamRelationData.MemberType.MEMBER) {
                members.add(memberName);
            } else if (type == TeamRelationData.MemberType.ADMIN) {
                admins.add(memberName);
            }
        }

        // 获取待审批申请
        for (UUID applicantUUID : teamData.getPendingApplications()) {
            pendingApplications.add(getPlayerName(player, applicantUUID));
        }

        TeamInfoResponsePacket responsePacket = new TeamInfoResponsePacket(
                true, teamName, teamUUID, ownerName, members, admins, pendingApplications);
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }

    /**
     * Names resolve only for players online on this server; otherwise the result is "Player_" plus
     * the first 8 characters of the UUID string, so 123e4567-e89b-12d3-a456-426614174000 becomes
     * Player_123e4567.
     */
    private static String getPlayerName(ServerPlayer sender, UUID playerUUID) {
        if (sender.getServer() != null) {
            ServerPlayer player = sender.getServer().getPlayerList().getPlayer(playerUUID);
            if (player != null) {
                return player.getName().getString();
            }
        }
        return "Player_" + playerUUID.toString().substring(0, 8); // 如果找不到玩家，使用UUID缩写
    }

    /**
     * Because the flag is false, encode writes only that boolean, and the remaining arguments here
     * never reach the client.
     */
    private static void sendEmptyTeamInfoResponse(ServerPlayer player) {
        TeamInfoResponsePacket responsePacket = new TeamInfoResponsePacket(
                false, "", new UUID(0L, 0L), "", new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }
}
