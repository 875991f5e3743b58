/*
 * Turns mounted mode on or off for the units the sender has selected. handlePacket looks up each
 * selected UUID for the player. For units that are both a BaseCombatEntity and
 * CavalryMountToggleable, it calls setHorseEnabled with the requested value, and clears the unit's
 * patrol points when that call returns true.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class HorseModeTogglePacket {
    private final boolean horseEnabled;

    public HorseModeTogglePacket(boolean horseEnabled) {
        this.horseEnabled = horseEnabled;
    }

    public static void encode(HorseModeTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.horseEnabled);
    }

    public static HorseModeTogglePacket decode(FriendlyByteBuf buf) {
        return new HorseModeTogglePacket(buf.readBoolean());
    }

    public static void handle(HorseModeTogglePacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, HorseModeTogglePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // With no selection there is nothing to change, and the packet has no other effect.
        if (selection == null) {
            return;
        }

        List<UUID> entityUUIDs = selection.getEntityUUIDs();
        for (UUID uuid : entityUUIDs) {
            // Lookups use a radius of 200 around the player; a UUID that does not resolve to a
            // matching entity fails the checks below.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (entity instanceof BaseCombatEntity combatEntity
                    && entity instanceof CavalryMountToggleable toggleable
                    && toggleable.setHorseEnabled(packet.horseEnabled)) {
                combatEntity.clearPatrolPoints();
            }
        }
    }
}
