/*
 * Requests that one combat unit, chosen by entity id, leave its vehicle. The int id is encoded
 * alone; handle queues the server-side step, which looks the entity up in the sender's level,
 * drops the request unless it is a BaseCombatEntity the player controls, runs its leave-vehicle
 * action and then sends the updated control-screen state back to that player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class EntityDismountPacket {
    private final int entityId;

    public EntityDismountPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(EntityDismountPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
    }

    public static EntityDismountPacket decode(FriendlyByteBuf buf) {
        return new EntityDismountPacket(buf.readInt());
    }

    public static void handle(EntityDismountPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntityDismountPacket packet) {
        Entity entity = player.level().getEntity(packet.entityId);
        if (!(entity instanceof BaseCombatEntity combatEntity)) {
            return;
        }
        if (!ServerRelationHelper.hasControlOver(player, combatEntity)) {
            return;
        }

        combatEntity.leaveVehicleAction();
        // Sent after the action, so the state it carries is read once the dismount has run.
        EntityControlScreenPacket.send(player, combatEntity, false);
    }
}
