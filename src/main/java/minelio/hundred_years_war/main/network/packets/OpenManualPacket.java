/*
 * Carries an empty server-to-client message that opens the manual on the receiving client. send
 * builds a new instance and dispatches it to one player. encode writes nothing and decode returns
 * a fresh instance. handle defers handlePacket through the context's work queue, then marks the
 * packet handled.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenManualPacket {
    public static void encode(OpenManualPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenManualPacket decode(FriendlyByteBuf buf) {
        return new OpenManualPacket();
    }

    public static void handlePacket() {
        // 客户端逻辑：打开手册
        ClientPacketHandler.onOpenManual();
    }

    /**
     * No sender or direction check is made here, so whichever side receives this packet queues the
     * ClientPacketHandler call.
     */
    public static void handle(OpenManualPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(OpenManualPacket::handlePacket);
        context.setPacketHandled(true);
    }

    public static void send(ServerPlayer player) {
        ServerPacketHandler.sendToPlayer(new OpenManualPacket(), player);
    }
}
