/*
 * Lets a client ask the server how one team stands toward every other player and team it knows of.
 * `handle` queues the work through the packet context and drops packets that have no sending
 * player. `handlePacket` then looks up the team and requires the requester to be a member. It then
 * walks every entry in `RelationSystem` and packs both relation directions into a
 * `TeamRelationResponsePacket` sent back to that player. `handlePacket` is public, and
 * `TeamRelationUpdatePacket` calls it to push a refreshed view after changes.
 */
package minelio.hundred_years_war.main.network.packets;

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

/**
 * 队伍关系请求数据包
 * 客户端发送到服务器，请求队伍关系数据
 */
public class TeamRelationRequestPacket  {
    // 统一的资源位置标识符
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_relation_request_packet");

    /**
     * The team whose relations are requested; it is the whole packet body, written and read as a
     * single UUID.
     */
    private final UUID teamUUID;
    
    public TeamRelationRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
    }
    
    public static TeamRelationRequestPacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        return new TeamRelationRequestPacket(teamUUID);
    }

    /**
     * The lookup is deferred through the context's work queue, while the packet is marked handled
     * immediately; when no sending player is available the queued task does nothing.
     */
    public static void handle(TeamRelationRequestPacket msg, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            // 仅在服务端执行
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, msg.getTeamUUID());
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Ends without any reply when the team is unknown or the player is not one of its members, so
     * in those cases the client receives no response packet at all.
     */
    public static void handlePacket(ServerPlayer player, UUID teamUUID) {
            // 获取队伍数据
            TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
            if (teamData == null) {
                return;
            }
            
            // 检查玩家是否是队伍成员
            if (!teamData.isMember(player.getUUID())) {
                return;
            }
            
            // 创建新的响应数据包
            TeamRelationResponsePacket responsePacket = new TeamRelationResponsePacket(teamUUID);
            
            // 直接处理所有关系信息，不需要额外的请求
            for (Map.Entry<UUID, RelationData> entry : RelationSystem.getAllRelationData().entrySet()) {
                UUID targetUUID = entry.getKey();
                RelationData relationData = entry.getValue();
                
                // 跳过自己的队伍和队员
                if (targetUUID.equals(teamUUID) || teamData.isMember(targetUUID)) {
                    continue;
                }
                
                // Entries that are neither player nor team relation data fall through both
                // branches and are left out of the response.
                if (relationData instanceof PlayerRelationData) {
                    PlayerRelationData targetPlayerData = (PlayerRelationData) relationData;
                    // 获取关系
                    RelationSystem.RelationType teamToPlayerRelation = RelationSystem.getRelation(teamUUID, targetUUID);
                    RelationSystem.RelationType playerToTeamRelation = RelationSystem.getRelation(targetUUID, teamUUID);
                    responsePacket.addRelationInfo(
                        targetUUID, 
                        targetPlayerData.getPlayerName(), 
                        teamToPlayerRelation, 
                        playerToTeamRelation
                    );
                } else if (relationData instanceof TeamRelationData) {
                    TeamRelationData otherTeamData = (TeamRelationData) relationData;
                    // 获取队伍间的关系
                    RelationSystem.RelationType teamToTeamRelation = RelationSystem.getRelation(teamUUID, targetUUID);
                    RelationSystem.RelationType otherTeamToTeamRelation = RelationSystem.getRelation(targetUUID, teamUUID);
                    // The other team's member map goes into the response as returned by
                    // `getAllMembers`, and it is later serialized member by member.
                    responsePacket.addTeamInfo(
                        targetUUID, 
                        otherTeamData.getTeamName(), 
                        teamToTeamRelation, 
                        otherTeamData.getAllMembers(),
                            otherTeamToTeamRelation
                        
                    );
                }
            }
            
            // 发送响应数据包给客户端
        ServerPacketHandler.sendToPlayer(responsePacket, player);
    }
    
    public UUID getTeamUUID() {
        return teamUUID;
    }
}
