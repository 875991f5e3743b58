package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * Packet sent from the server to the client to update the selection.
 * It contains the list of UUIDs of entities that should be selected.
 */
public class SquadPacket {

    /**
     * Kept in the order the server listed them, and the client receives them in that same order.
     */
    private final List<UUID> entityUUIDs;

    public SquadPacket(List<UUID> entityUUIDs) {
        this.entityUUIDs = entityUUIDs;
    }

    public List<UUID> getEntityUUIDs() {
        return entityUUIDs;
    }

    /**
     * Encodes the packet data into the buffer.
     */
    public static void encode(SquadPacket packet, FriendlyByteBuf buf) {
        // Layout is an int count followed by that many UUIDs. decode must read the same layout in
        // the same order.
        buf.writeInt(packet.entityUUIDs.size());
        for (UUID uuid : packet.entityUUIDs) {
            buf.writeUUID(uuid);
        }
    }

    /**
     * Decodes the packet data from the buffer.
     */
    public static SquadPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<UUID> entityUUIDs = new ArrayList<>();
        // A zero or negative count yields an empty list.
        for (int i = 0; i < size; i++) {
            entityUUIDs.add(buf.readUUID());
        }
        return new SquadPacket(entityUUIDs);
    }

    /**
     * Handles the packet when received on the client side.
     */
    public static void handle(SquadPacket packet, java.util.function.Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Ensure the packet is only processed on the correct side
        if (context.getDirection().getReceptionSide().isClient()) {
            // Work is queued only when the packet is received on the client. On any other side it
            // is still marked handled but ignored.
            context.enqueueWork(packet::handlePacket);
        }
        context.setPacketHandled(true);
    }

    /**
     * Processes the packet on the client side, updating the selection system.
     */
    private void handlePacket() {
        ClientPacketHandler.onSquad(this);
    }
}
