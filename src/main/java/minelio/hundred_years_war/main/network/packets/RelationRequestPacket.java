/*
 * An empty request that makes the server build a RelationResponsePacket for the sending player and
 * send it back with ServerPacketHandler.sendToPlayer. The response starts with a CONTROL/CONTROL
 * entry for the player, then adds one entry per other player and per team found in
 * RelationSystem's relation data, each with relations in both directions. Last, it adds any of the
 * player's own teams the loop did not cover. encode and the buffer constructor carry no data, and
 * handle queues the work and returns true.
 */
package minelio.hundred_years_war.main.network.packets;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationData;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class RelationRequestPacket {

    public static final ResourceLocation RELATION_REQUEST_PACKET_ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "relation_request_packet");

    public RelationRequestPacket() {
    }

    /**
     * Reads nothing from the buffer, because the packet has no payload.
     */
    public RelationRequestPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public static RelationRequestPacket decode(FriendlyByteBuf buf) {
        return new RelationRequestPacket(buf);
    }

    public static boolean handle(RelationRequestPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
        // Returns true in every case, including when there is no sender.
        return true;
    }

    public static void handlePacket(ServerPlayer player) {

        RelationResponsePacket responsePacket = new RelationResponsePacket();
        FriendlyByteBuf responseBuf = new FriendlyByteBuf(Unpooled.buffer());

        UUID playerUUID = player.getUUID();

        // 构建我方CONTROL信息（我和我对我的关系）
        PlayerRelationData playerData = RelationSystem.getOrCreatePlayerRelationData(playerUUID, player.getName().getString());
        // The player's own entry uses CONTROL in both directions whatever relations are stored,
        // and the player's relation data is created if it does not exist yet.
        responsePacket.addRelationInfo(
                playerUUID,
                playerData.getPlayerName(),
                RelationSystem.RelationType.CONTROL,
                RelationSystem.RelationType.CONTROL
        );

        // 获取我的所有队伍
        List<UUID> playerTeams = RelationSystem.getPlayerTeams(playerUUID);

        // 构建与其他玩家和队伍的关系信息
        for (Map.Entry<UUID, RelationData> entry : RelationSystem.getAllRelationData().entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationData relationData = entry.getValue();

            // Entries that are neither player nor team relation data fall through both branches
            // and are left out of the response.
            if (relationData instanceof PlayerRelationData targetPlayerData) {
                // 跳过自己
                if (targetUUID.equals(playerUUID)) {
                    continue;
                }

                // 我对对方和对方对我的关系
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(playerUUID, targetUUID);
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, playerUUID);

                responsePacket.addRelationInfo(
                        targetUUID,
                        targetPlayerData.getPlayerName(),
                        myRelation,
                        theirRelation
                );
            } else if (relationData instanceof TeamRelationData teamData) {
                // 我对此队伍和此队伍对我的关系
                RelationSystem.RelationType myRelation = RelationSystem.getRelation(playerUUID, targetUUID);
                RelationSystem.RelationType theirRelation = RelationSystem.getRelation(targetUUID, playerUUID);

                // Team entries also carry the team's full member list and the requesting player's
                // own team UUIDs.
                responsePacket.addTeamInfo(
                        targetUUID,
                        teamData.getTeamName(),
                        myRelation,
                        teamData.getAllMembers(),
                        playerTeams,
                        theirRelation
                );
            }
        }

        // 补充我所属队伍的队伍信息（即使没有直接的队伍关系）
        for (UUID teamUUID : playerTeams) {
            // Only teams the first loop did not already add are filled in; a team with no
            // TeamRelationData is skipped.
            if (!responsePacket.getTeamInfoMap().containsKey(teamUUID)) {
                TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
                if (teamData != null) {
                    responsePacket.addTeamInfo(
                            teamUUID,
                            teamData.getTeamName(),
                            RelationSystem.getRelation(playerUUID, teamUUID),
                            teamData.getAllMembers(),
                            playerTeams,
                            RelationSystem.getRelation(teamUUID, playerUUID)
                    );
                }
            }
        }

        responsePacket.encode(responseBuf);
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }

}
