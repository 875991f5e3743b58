/*
 * Client-to-server request to create a team with a given name. handle defers to the server work
 * queue, and handlePacket then checks the name: not blank, 3 to 20 characters, and not used by any
 * existing team. A valid name goes to RelationSystem.createTeam with the sender as creator. Every
 * outcome is answered with a TeamCreateResponsePacket holding a status key and, on success, the
 * new team UUID. Validation failures return early, while a creation attempt ends by reusing
 * TeamInfoRequestPacket.handlePacket to push refreshed team info to the player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamCreateRequestPacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_create");

    private final String teamName;

    public TeamCreateRequestPacket(String teamName) {
        this.teamName = teamName;
    }

    public TeamCreateRequestPacket(FriendlyByteBuf buf) {
        this.teamName = buf.readUtf();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(teamName);
    }

    public static TeamCreateRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamCreateRequestPacket(buf);
    }

    public String getTeamName() {
        return teamName;
    }

    /**
     * The sender is looked up inside the queued task; when no player is attached, the request is
     * dropped without a response.
     */
    public static void handle(TeamCreateRequestPacket packet, Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamCreateRequestPacket packet) {
        String teamName = packet.getTeamName();

        // 检查输入是否为空
        if (teamName == null || teamName.trim().isEmpty()) {
            sendTeamCreateResponse(player, false, "team_name_empty", null);
            return;
        }

        // 验证队伍名称
        if (teamName.length() < 3) {
            sendTeamCreateResponse(player, false, "team_name_too_short", null);
            return;
        }

        if (teamName.length() > 20) {
            sendTeamCreateResponse(player, false, "team_name_too_long", null);
            return;
        }

        // 检查队伍名称是否已存在
        boolean nameExists = false;
        // Scans every team and compares names exactly and case-sensitively, so "Red" is not
        // treated as a duplicate of "red".
        for (UUID existingTeamUUID : RelationSystem.getAllTeams().keySet()) {
            TeamRelationData existingTeamData = RelationSystem.getTeamRelationData(existingTeamUUID);
            if (existingTeamData.getTeamName().equals(teamName)) {
                nameExists = true;
                break;
            }
        }

        if (nameExists) {
            // This case sends both a response packet for the client screen and a chat message.
            sendTeamCreateResponse(player, false, "team_name_exists", null);
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_name_exists"));
            return;
        }

        // 创建队伍
        TeamRelationData teamData = RelationSystem.createTeam(teamName, player.getUUID());

        // 获取实际创建的队伍UUID
        if (teamData != null) {
            UUID teamUUID = teamData.getUUID();
            // The response carries the UUID that RelationSystem assigned to the team, not one
            // chosen in this handler.
            sendTeamCreateResponse(player, true, "team_create_success", teamUUID);
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_created", teamName));
        } else {
            // A null result from createTeam is reported with the same name-exists key and chat
            // message as the duplicate check.
            sendTeamCreateResponse(player, false, "team_name_exists", null);
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_name_exists"));
        }

        // 刷新队伍信息
        TeamInfoRequestPacket.handlePacket(player);
    }

    /**
     * Failure paths pass a null teamUUID; the response constructor turns that into a real UUID so
     * encode can write it.
     */
    private static void sendTeamCreateResponse(ServerPlayer player, boolean success, String message, UUID teamUUID) {
        TeamCreateResponsePacket responsePacket = new TeamCreateResponsePacket(success, message, teamUUID);
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }
}
