/*
 * Sends a player two UUID sets: the keys returned by RelationSystem.getRelationsByType for that
 * player and HOSTILE, and the UUIDs whose relation toward the player is CONTROL. sendToClient
 * builds both sets from RelationSystem, encodes them and sends them to that one player. decode
 * rebuilds the sets in the same order, enemy set first.
 */
package minelio.hundred_years_war.network.packets;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import minelio.hundred_years_war.utils.RelationSystem;

public class RelationSyncPacket {
    public static final class_2960 RELATION_SYNC_PACKET_ID = new class_2960("hundred_years_war", "relation_sync_packet");
    
    // 敌对玩家UUID列表
    private final Set<UUID> enemyUUIDs;
    // 共享控制权的玩家UUID列表
    private final Set<UUID> sharedControlUUIDs;
    
    public RelationSyncPacket(Set<UUID> enemyUUIDs, Set<UUID> sharedControlUUIDs) {
        this.enemyUUIDs = enemyUUIDs;
        this.sharedControlUUIDs = sharedControlUUIDs;
    }
    
    public Set<UUID> getEnemyUUIDs() {
        return enemyUUIDs;
    }
    
    public Set<UUID> getSharedControlUUIDs() {
        return sharedControlUUIDs;
    }
    
    // 将关系列表写入PacketByteBuf
    public static void encode(RelationSyncPacket packet, class_2540 buf) {
        // Each set is written as a count followed by its UUIDs. The enemy set must come first
        // because decode reads it first.
        buf.writeInt(packet.enemyUUIDs.size());
        for (UUID uuid : packet.enemyUUIDs) {
            buf.method_10797(uuid);
        }
        
        buf.writeInt(packet.sharedControlUUIDs.size());
        for (UUID uuid : packet.sharedControlUUIDs) {
            buf.method_10797(uuid);
        }
    }
    
    // 从PacketByteBuf读取关系列表
    public static RelationSyncPacket decode(class_2540 buf) {
        // HashSets drop any repeated UUID, so a decoded set can be smaller than the count that
        // preceded it.
        int enemySize = buf.readInt();
        Set<UUID> enemyUUIDs = new HashSet<>();
        for (int i = 0; i < enemySize; i++) {
            enemyUUIDs.add(buf.method_10790());
        }
        
        int sharedControlSize = buf.readInt();
        Set<UUID> sharedControlUUIDs = new HashSet<>();
        for (int i = 0; i < sharedControlSize; i++) {
            sharedControlUUIDs.add(buf.method_10790());
        }
        
        return new RelationSyncPacket(enemyUUIDs, sharedControlUUIDs);
    }
    
    // 发送关系列表到客户端
    public static void sendToClient(class_3222 player) {
        UUID playerUUID = player.method_5667();
        // Only the keys of the hostile relation map are kept, and its values are not sent.
        Set<UUID> enemyUUIDs = new HashSet<>();
        
        // 获取所有敌对玩家
        enemyUUIDs.addAll(RelationSystem.getRelationsByType(playerUUID, RelationSystem.RelationType.HOSTILE).keySet());
        
        // 获取所有给自己开控制权的玩家
        Set<UUID> sharedControlUUIDs = new HashSet<>();
        // 遍历所有关系数据
        for (UUID otherUUID : RelationSystem.getAllRelationData().keySet()) {
            // The direction is reversed here: an entry joins the set when getRelation(other,
            // player) is CONTROL. The loop does not filter by data class, so every UUID in the
            // relation data is checked.
            if (otherUUID.equals(playerUUID)) continue;
            
            // 检查给自己开控制权的没
            if (RelationSystem.getRelation(otherUUID, playerUUID) == RelationSystem.RelationType.CONTROL) {
                sharedControlUUIDs.add(otherUUID);
            }
        }
        
        RelationSyncPacket packet = new RelationSyncPacket(enemyUUIDs, sharedControlUUIDs);
        class_2540 buf = PacketByteBufs.create();
        encode(packet, buf);
        
        ServerPlayNetworking.send(player, RELATION_SYNC_PACKET_ID, buf);
    }
}
