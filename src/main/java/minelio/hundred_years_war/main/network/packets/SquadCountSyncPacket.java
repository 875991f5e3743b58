/*
 * Carries squad-number-to-member-count pairs from the server to client-side handling. Pairs are
 * written as an int size followed by key/value ints, and decode rebuilds them into a LinkedHashMap
 * so the order of the pairs is kept. handle defers a call that passes the packet to
 * ClientPacketHandler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class SquadCountSyncPacket {
    private final Map<Integer, Integer> squadCounts;

    public SquadCountSyncPacket(Map<Integer, Integer> squadCounts) {
        // Copies the given map into a LinkedHashMap so the packet keeps the caller's iteration
        // order and is unaffected by later changes to the caller's map.
        this.squadCounts = new LinkedHashMap<>(squadCounts);
    }

    public Map<Integer, Integer> getSquadCounts() {
        return squadCounts;
    }

    public static void encode(SquadCountSyncPacket packet, FriendlyByteBuf buf) {
        // Size first, then each pair with the key before the value, which is the order decode
        // reads them in.
        buf.writeInt(packet.squadCounts.size());
        for (Map.Entry<Integer, Integer> entry : packet.squadCounts.entrySet()) {
            buf.writeInt(entry.getKey());
            buf.writeInt(entry.getValue());
        }
    }

    public static SquadCountSyncPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        Map<Integer, Integer> squadCounts = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the first int read is the key and the
            // second is the value; a repeated key keeps its last value.
            squadCounts.put(buf.readInt(), buf.readInt());
        }
        return new SquadCountSyncPacket(squadCounts);
    }

    public static void handlePacket(SquadCountSyncPacket packet) {
        ClientPacketHandler.onSquadCountSync(packet);
    }

    public static void handle(SquadCountSyncPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        // Unlike the server-bound packets, this handler needs no sender, so it does not check for
        // one.
        context.enqueueWork(() -> handlePacket(packet));
        context.setPacketHandled(true);
    }
}
