/*
 * Asks the server to dismount every unit the sending player has selected. The packet carries no
 * data, so encode writes nothing and decode just makes a new instance; handle queues the work on
 * the server and marks the packet handled. On the server, the sender's selection is read from
 * SelectionSystem and each UUID is resolved to an entity within a radius of 200 around the player
 * before its leave-vehicle action runs.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

/**
 * Client -> Server
 *
 * 下马包
 * 让玩家选中的单位下马
 */
public class DismountSelectedPacket {

    public static void encode(DismountSelectedPacket packet, FriendlyByteBuf buf) {
    }

    public static DismountSelectedPacket decode(FriendlyByteBuf buf) {
        return new DismountSelectedPacket();
    }

    public static void handle(DismountSelectedPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, DismountSelectedPacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) {
            return;
        }

        List<UUID> entityUUIDs = selection.getEntityUUIDs();
        for (UUID uuid : entityUUIDs) {
            // UUIDs that resolve to nothing within that radius, or to an entity that is not a
            // BaseCombatEntity, are skipped without error.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);

            if (entity instanceof BaseCombatEntity combatEntity) {
                combatEntity.leaveVehicleAction();
            }
        }
    }
}
