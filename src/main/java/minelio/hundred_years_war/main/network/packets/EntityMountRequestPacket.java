/*
 * Asks the server to start the control screen's mount action for one combat unit. The entity id is
 * the only field; handle queues the server step, which looks up the entity in the sender's level
 * and ignores it unless it is a BaseCombatEntity the player controls.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityMountRequestPacket {
    private final int entityId;

    public EntityMountRequestPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(EntityMountRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
    }

    public static EntityMountRequestPacket decode(FriendlyByteBuf buf) {
        return new EntityMountRequestPacket(buf.readInt());
    }

    public static void handle(EntityMountRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityMountRequestPacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }

        // Unlike the dismount, follow, horse and strategy packets, no control-screen refresh is
        // sent from here; the player is passed on to the entity's own mount handler instead.
        combatEntity.handleEntityControlUiMount(player);
    }
}
