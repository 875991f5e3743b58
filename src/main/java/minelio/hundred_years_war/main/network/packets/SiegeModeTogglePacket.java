/*
 * Turns siege mode on or off for the siege-capable entities in a player's selection. A single
 * boolean is written and read, and the deferred handler walks the selected UUIDs, resolving each
 * to an entity within radius 200 of the player. For each SiegeMode entity it clears patrol points
 * when the entity is a BaseCombatEntity and then sets the flag.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class SiegeModeTogglePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "siege_mode_toggle");

    private final boolean siegeModeActive;

    public SiegeModeTogglePacket(boolean siegeModeActive) {
        this.siegeModeActive = siegeModeActive;
    }

    public boolean isSiegeModeActive() {
        return siegeModeActive;
    }

    /**
     * Unlike decode, this is an instance method that writes from this packet's own field, so the
     * registration must call it on the packet.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(siegeModeActive);
    }

    public static SiegeModeTogglePacket decode(FriendlyByteBuf buffer) {
        boolean siegeModeActive = buffer.readBoolean();
        return new SiegeModeTogglePacket(siegeModeActive);
    }

    public static void handlePacket(ServerPlayer player, SiegeModeTogglePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);

        // A player with no selection changes nothing.
        if(selection != null) {
            List<UUID> uuids = selection.getEntityUUIDs();
            for(UUID uuid : uuids) {
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
                // Entities that do not implement SiegeMode, and UUIDs that resolve to nothing, are
                // passed over.
                if(entity instanceof SiegeMode) {
                    if(entity instanceof BaseCombatEntity baseCombatEntity) {
                        // Patrol points are cleared on every toggle, for both enabling and
                        // disabling, before the flag changes.
                        baseCombatEntity.clearPatrolPoints();
                    }
                    ((SiegeMode) entity).setSiegeModeEnabled(packet.siegeModeActive);
                }
            }
        }
    }

    public static void handle(SiegeModeTogglePacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
