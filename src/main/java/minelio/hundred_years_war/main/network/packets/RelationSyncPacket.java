/*
 * Builds, for one server player, two UUID sets: the players that player marks HOSTILE, and the
 * players who mark that player CONTROL. It sends them to the player's client, where handle passes
 * the decoded packet to the client handler. On the wire each set is an int count followed by that
 * many UUIDs, enemies first, then shared control. encode and decode must keep that order.
 */
package minelio.hundred_years_war.main.network.packets;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * 关系同步数据包
 * 用于将服务器的关系数据同步到客户端
 */
public class RelationSyncPacket {
    public static final ResourceLocation RELATION_SYNC_PACKET_ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "relation_sync_packet");

    // 敌对关系玩家UUID集合
    private final Set<UUID> enemyUUIDs;

    // 共管关系玩家UUID集合
    private final Set<UUID> sharedControlUUIDs;

    /**
     * Both sets are stored by reference; decode passes in sets it has just built.
     */
    public RelationSyncPacket(Set<UUID> enemyUUIDs, Set<UUID> sharedControlUUIDs) {
        this.enemyUUIDs = enemyUUIDs;
        this.sharedControlUUIDs = sharedControlUUIDs;
    }

    /**
     * 获取敌对关系玩家UUID集合
     */
    public Set<UUID> getEnemyUUIDs() {
        return enemyUUIDs;
    }

    /**
     * 获取共管关系玩家UUID集合
     */
    public Set<UUID> getSharedControlUUIDs() {
        return sharedControlUUIDs;
    }

    /**
     * 将数据包编码到字节缓冲区
     */
    public static void encode(RelationSyncPacket packet, FriendlyByteBuf buf) {
        // 写入敌对关系UUID集合
        buf.writeInt(packet.enemyUUIDs.size());
        // HashSet iteration order is unspecified, which is fine because decode rebuilds a set and
        // does not depend on order.
        for (UUID uuid : packet.enemyUUIDs) {
            buf.writeUUID(uuid);
        }

        // 写入共管关系UUID集合
        buf.writeInt(packet.sharedControlUUIDs.size());
        for (UUID uuid : packet.sharedControlUUIDs) {
            buf.writeUUID(uuid);
        }
    }

    /**
     * 从字节缓冲区解码数据包
     */
    public static RelationSyncPacket decode(FriendlyByteBuf buf) {
        // 读取敌对关系UUID集合
        int enemySize = buf.readInt();
        // Read into a HashSet, so a UUID sent twice appears only once.
        Set<UUID> enemyUUIDs = new HashSet<>();
        for (int i = 0; i < enemySize; i++) {
            enemyUUIDs.add(buf.readUUID());
        }

        // 读取共管关系UUID集合
        int sharedControlSize = buf.readInt();
        Set<UUID> sharedControlUUIDs = new HashSet<>();
        for (int i = 0; i < sharedControlSize; i++) {
            sharedControlUUIDs.add(buf.readUUID());
        }

        return new RelationSyncPacket(enemyUUIDs, sharedControlUUIDs);
    }

    /**
     * 发送关系同步数据包到客户端
     */
    public static void sendToClient(ServerPlayer player) {
        // The result depends on who calls: the sets are computed from this player's point of view.
        UUID playerUUID = player.getUUID();

        // 获取敌对关系玩家
        Set<UUID> enemyUUIDs = new HashSet<>();
        // Covers the player's own relations toward others, playerUUID to target, and keeps only
        // the keys. They are copied into a new set so the packet does not hold a view of the map.
        enemyUUIDs.addAll(RelationSystem.getRelationsByType(playerUUID, RelationSystem.RelationType.HOSTILE).keySet());

        // 获取共管关系玩家（他将我设为共管）
        Set<UUID> sharedControlUUIDs = new HashSet<>();
        // 遍历所有已知的关系数据
        for (UUID otherUUID : RelationSystem.getAllRelationData().keySet()) {
            // The loop checks the reverse direction, other to me, so the set lists those who gave
            // this player CONTROL, not those this player gave it to. For example, if A gives B
            // CONTROL, B's packet lists A but A's packet does not list B. The player is skipped
            // here.
            if (otherUUID.equals(playerUUID)) {
                continue; // 跳过自己
            }

            // 检查他对我的关系是否为共管
            if (RelationSystem.getRelation(otherUUID, playerUUID) == RelationSystem.RelationType.CONTROL) {
                sharedControlUUIDs.add(otherUUID);
            }
        }


        // 创建数据包
        RelationSyncPacket packet = new RelationSyncPacket(enemyUUIDs, sharedControlUUIDs);

        // 编码
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        RelationSyncPacket.encode(packet, buf);

        // The packet object itself is handed to the send helper.
        ServerPacketHandler.sendToPlayer(packet, player);
    }

    /**
     * 处理客户端接收到的数据包
     */
    public void handle(Supplier<PacketContext> context) {
        // The client handler call is queued and wrapped for Dist.CLIENT, the same way as in the
        // other client-bound packets.
        context.get().enqueueWork(() -> {
            // 将同步数据转发到客户端包处理器
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandler.onRelationSync(this));
        });

        // Marked as handled right away, before the queued work has run.
        context.get().setPacketHandled(true);
    }
}
