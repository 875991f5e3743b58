/*
 * Lets a team's admin or owner set how the team relates to other players or teams, then returns
 * the refreshed relation view. The client builds the packet with a team UUID and a target→relation
 * map and encodes it. The server decodes it, and `handle` queues `handlePacket`. That method
 * checks the sender's role, writes relations at team and member level through `RelationSystem`,
 * and then reuses `TeamRelationRequestPacket.handlePacket` to send the new state back.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * 队伍关系更新数据包
 * 任何人发送到服务器，用于更新队伍关系
 */
public class TeamRelationUpdatePacket {
    // 统一的资源位置标识符
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "team_relation_update_packet");

    private final UUID teamUUID;
    /**
     * Target UUID to the new relation; adding the same target again overwrites the earlier value.
     */
    private final Map<UUID, RelationSystem.RelationType> relationUpdates;

    public TeamRelationUpdatePacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
        this.relationUpdates = new HashMap<>();
    }
    
    public void addRelationUpdate(UUID targetUUID, RelationSystem.RelationType relationType) {
        relationUpdates.put(targetUUID, relationType);
    }
    
    /**
     * Relation types go out as ordinals, not names as in the response packet, so both sides must
     * share the same constant order in `RelationType`.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(teamUUID);
        buf.writeInt(relationUpdates.size());
        
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : relationUpdates.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeInt(entry.getValue().ordinal());
        }
    }
    
    public static TeamRelationUpdatePacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        TeamRelationUpdatePacket packet = new TeamRelationUpdatePacket(teamUUID);
        
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            UUID targetUUID = buf.readUUID();
            // An ordinal outside `values()` throws `ArrayIndexOutOfBoundsException` and aborts
            // decoding.
            RelationSystem.RelationType relationType = RelationSystem.RelationType.values()[buf.readInt()];
            packet.addRelationUpdate(targetUUID, relationType);
        }
        
        return packet;
    }
    
    /**
     * Only ADMIN or OWNER may continue; every other member type, including a null result for a
     * non-member, returns without any reply.
     */
    public static void handlePacket(ServerPlayer player, TeamRelationUpdatePacket packet) {
        UUID playerUUID = player.getUUID();
        UUID teamUUID = packet.getTeamUUID();
        
        // 验证玩家是否有权限修改这个队伍的关系
        TeamRelationData teamData = RelationSystem.getTeamRelationData(teamUUID);
        if (teamData == null) {
            return; // 队伍未注册
        }
        
        // 检查玩家权限（必须是队伍管理员或拥有者）
        TeamRelationData.MemberType memberType = teamData.getMemberType(playerUUID);
        if (memberType != TeamRelationData.MemberType.ADMIN && memberType != TeamRelationData.MemberType.OWNER) {
            return; // 无权限
        }
        
        // 应用所有关系更新
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationSystem.RelationType relationType = entry.getValue();
            
            // 设置队伍间关系
            RelationSystem.setRelation(teamUUID, targetUUID, relationType);
            
            // 获取当前队伍的所有成员UUID
            Set<UUID> ourTeamMembers = teamData.getAllMembers().keySet();
            
            // 获取目标的所有成员UUID
            TeamRelationData targetTeamData = RelationSystem.getTeamRelationData(targetUUID);
            // A target with team data counts as a team and gets member→team plus member→member
            // pairs; anything else is treated as a player. For example, a 3-member team targeting
            // a 4-member team makes 1 + 3 + 12 = 16 `setRelation` calls. Only our side's outgoing
            // direction is written; the target's own view is not touched here.
            if (targetTeamData != null) {
                // 目标是队伍
                Set<UUID> theirTeamMembers = targetTeamData.getAllMembers().keySet();
                
                // 建立队伍成员与目标队伍成员之间的关系
                for (UUID ourMemberUUID : ourTeamMembers) {
                    // 建立队伍成员与另一个队伍之间的关系
                    RelationSystem.setRelation(ourMemberUUID, targetUUID, relationType);
                    
                    // 建立队伍成员与另一个队伍成员之间的关系
                    for (UUID theirMemberUUID : theirTeamMembers) {
                        RelationSystem.setRelation(ourMemberUUID, theirMemberUUID, relationType);
                    }
                }
            } else {
                // 目标是玩家
                for (UUID memberUUID : ourTeamMembers) {
                    RelationSystem.setRelation(memberUUID, targetUUID, relationType);
                }
            }
        }
        
        // 发送更新后的关系信息
        TeamRelationRequestPacket.handlePacket(player, teamUUID);
    }

    public static void handle(TeamRelationUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Deferred through the context's queue; packets without a sending player change nothing.
        context.enqueueWork(() -> {
            // 仅在服务端执行
            if (context.getSender() != null) {
                handlePacket(context.getSender(), packet);
            }
        });
        context.setPacketHandled(true);
    }
    
    public UUID getTeamUUID() {
        return teamUUID;
    }
    
    public Map<UUID, RelationSystem.RelationType> getRelationUpdates() {
        return relationUpdates;
    }
}
