/*
 * Client-to-server request that sets the sender's relation toward one or more targets. The client
 * fills the map with addRelationUpdate and encode writes a count followed by UUID and ordinal
 * pairs. On the server, decode rebuilds the map and handle runs handleUpdate on the main thread
 * for the sender. handleUpdate sets the relation toward each target and, when a target is a team,
 * toward each of its members. It then calls RelationRequestPacket.handlePacket once for the
 * player.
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
 * 关系更新数据包
 * 用于客户端向服务器发送关系更新请求
 */
public class RelationUpdatePacket {
    public static final ResourceLocation RELATION_UPDATE_PACKET_ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "relation_update_packet");
    
    // 关系更新映射：目标UUID -> 关系类型
    private final Map<UUID, RelationSystem.RelationType> relationUpdates = new HashMap<>();
    
    public RelationUpdatePacket() {
        // 默认构造函数，用于解码
    }
    
    /**
     * 添加关系更新
     */
    public void addRelationUpdate(UUID targetUUID, RelationSystem.RelationType relationType) {
        relationUpdates.put(targetUUID, relationType);
    }
    
    /**
     * 将数据包编码到字节缓冲区
     */
    public void encode(FriendlyByteBuf buf) {
        // 写入更新数量
        buf.writeInt(relationUpdates.size());
        
        // 写入每个更新条目
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : relationUpdates.entrySet()) {
            buf.writeUUID(entry.getKey());
            // Sent as an ordinal, unlike the other relation packets, so both sides must declare
            // the RelationType constants in the same order.
            buf.writeInt(entry.getValue().ordinal());
        }
    }
    
    /**
     * 从字节缓冲区解码数据包
     */
    public static RelationUpdatePacket decode(FriendlyByteBuf buf) {
        RelationUpdatePacket packet = new RelationUpdatePacket();
        
        // 读取更新数量
        int count = buf.readInt();
        
        // 读取每个更新条目
        for (int i = 0; i < count; i++) {
            UUID targetUUID = buf.readUUID();
            // Indexes values() with the received int; a value outside 0 to values().length - 1
            // throws ArrayIndexOutOfBoundsException and aborts decoding.
            RelationSystem.RelationType relationType = RelationSystem.RelationType.values()[buf.readInt()];
            packet.addRelationUpdate(targetUUID, relationType);
        }
        
        return packet;
    }

    /**
     * 处理服务器接收到的更新请求
     */
    public static void handleUpdate(ServerPlayer player, RelationUpdatePacket packet) {
        // Every relation is set with the sender as the source; the packet carries only targets, so
        // a client can change only its own outgoing relations.
        UUID playerUUID = player.getUUID();

        // 处理每个目标的关系更新
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            UUID targetUUID = entry.getKey();
            RelationSystem.RelationType relationType = entry.getValue();

            // 设置玩家对目标的关系
            RelationSystem.setRelation(playerUUID, targetUUID, relationType);

            // 检查目标是否是团体ID，如果是团体ID，需要更新团体内每个玩家的关系
            TeamRelationData targetTeamData = RelationSystem.getTeamRelationData(targetUUID);
            // A null result means the target is not a team, so only the direct relation above
            // applies. For a team T with members A and B set to HOSTILE, setRelation runs three
            // times: for T, A and B.
            if (targetTeamData != null) {
                // 获取团体成员
                Set<UUID> teamMembers = targetTeamData.getAllMembers().keySet();

                // 更新玩家对团体内每个成员的关系
                for (UUID memberUUID : teamMembers) {
                    RelationSystem.setRelation(playerUUID, memberUUID, relationType);
                }
            }
        }
        // Runs once, after every update in the packet has been applied, so it sees the new
        // relations.
        RelationRequestPacket.handlePacket(player);
    }
    
    /**
     * 处理从客户端接收到的数据包
     */
    public void handle(Supplier<PacketContext> context) {
        context.get().enqueueWork(() -> {
            // 获取发送者
            ServerPlayer sender = context.get().getSender();
            // A packet with no sender is ignored.
            if (sender != null) {
                // 处理更新
                handleUpdate(sender, this);
            }
        });
        // Marked as handled immediately; the update itself runs later on the queued task.
        context.get().setPacketHandled(true);
    }
}
