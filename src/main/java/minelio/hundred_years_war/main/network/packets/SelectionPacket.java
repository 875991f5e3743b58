/*
 * Replaces a player's server-side entity selection with a list of entity UUIDs. The list goes on
 * the wire as an int count followed by one UUID per entry, and decode rebuilds it in the same
 * order. In the deferred handler the player's current selection is cleared first, and the received
 * UUIDs are then added through SelectionSystem.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;

    public class SelectionPacket {
        private final List<UUID> selectedEntityIds;

        public SelectionPacket(List<UUID> selectedEntityIds) {
            this.selectedEntityIds = selectedEntityIds;
        }

        /**
         * The count has to come before the UUIDs because decode reads it first to know how many
         * UUIDs follow.
         */
        public static void encode(SelectionPacket msg, FriendlyByteBuf buf) {
            buf.writeInt(msg.selectedEntityIds.size());
            for (UUID uuid : msg.selectedEntityIds) {
                buf.writeUUID(uuid);
            }
        }

        public static SelectionPacket decode(FriendlyByteBuf buf) {
            int size = buf.readInt();
            List<UUID> selectedEntityIds = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                selectedEntityIds.add(buf.readUUID());
            }
            return new SelectionPacket(selectedEntityIds);
        }

        public static void handle(SelectionPacket msg, Supplier<PacketContext> ctx) {
            PacketContext context = ctx.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if(player ==null)return;
                // getSelection may return null, so Optional wraps it and clear runs only when a
                // selection exists.
                Optional
                        .ofNullable(SelectionSystem.getSelection(player))
                        .ifPresent(SelectionSystem.Selection::clear);
                // An empty list therefore acts as "deselect all": the selection is cleared and
                // nothing is added.
                if(!msg.selectedEntityIds.isEmpty())
                    SelectionSystem.addEntitiesToSelection(player, msg.selectedEntityIds);
            });
            context.setPacketHandled(true);
        }
    }
