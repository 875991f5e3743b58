/*
 * Carries a rename request for one combat entity, identified by its network id, from a player to
 * the server and applies it there. The id and a name of at most 64 characters are written and read
 * in the same order. handle defers handlePacket to the context's work queue. handlePacket checks
 * the entity's type and the sender's control, sets or clears the name, then sends the entity back
 * to the sender through EntityControlScreenPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 更新实体自定义名称的网络数据包
 */
public class EntityNameUpdatePacket {

    /**
     * One limit for both writing and reading, so both sides agree on the longest name.
     */
    private static final int MAX_NAME_LENGTH = 64;

    private final int entityId;
    private final String customName;

    public EntityNameUpdatePacket(int entityId, String customName) {
        this.entityId = entityId;
        this.customName = customName;
    }

    public static void encode(EntityNameUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        // Unlike the skin packets, the name is not clamped in the constructor, so this limit on
        // write and read is the only bound on its length.
        buf.writeUtf(packet.customName, MAX_NAME_LENGTH);
    }

    public static EntityNameUpdatePacket decode(FriendlyByteBuf buf) {
        return new EntityNameUpdatePacket(
            buf.readInt(),
            buf.readUtf(MAX_NAME_LENGTH)
        );
    }

    public static void handle(EntityNameUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityNameUpdatePacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        // An unknown id or any other kind of entity is ignored without a reply.
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        
        // 检查所有权
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }

        // Trimming first means a name such as "   " becomes empty and clears the name instead of
        // setting a blank one.
        String trimmedName = packet.customName.trim();
        if (trimmedName.isEmpty()) {
            // 清除自定义名称
            combatEntity.setCustomName(null);
        } else {
            // 设置自定义名称
            combatEntity.setCustomName(Component.literal(trimmedName));
        }

        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
