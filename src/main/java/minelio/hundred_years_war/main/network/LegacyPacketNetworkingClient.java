/*
 * Client side of the same channel. init, effective only on its first call, registers the payload
 * types, points the shared client sender at ClientPlayNetworking.send and installs one global
 * receiver. That receiver dispatches incoming payloads to clientbound handlers by id. sendToServer
 * works only after init has run.
 */
package minelio.hundred_years_war.main.network;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class LegacyPacketNetworkingClient {
    private static volatile boolean initialized;
    private static volatile boolean receiverRegistered;

    private LegacyPacketNetworkingClient() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;

        LegacyPacketNetworking.registerPayloadTypes();
        LegacyPacketNetworking.configureClientNetworking(ClientPlayNetworking::send);
        registerReceiver();
    }

    private static void registerReceiver() {
        if (receiverRegistered) return;
        receiverRegistered = true;

        ClientPlayNetworking.registerGlobalReceiver(LegacyPacketPayload.TYPE, (payload, context) -> {
            LegacyPacketNetworking.ClientboundHandler handler = LegacyPacketNetworking.getClientboundHandler(payload.packetId());
            // Ids with no clientbound handler are ignored.
            if (handler == null) return;

            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
            try {
                // The buffer is released in the finally even if the handler throws, so a handler
                // must read what it needs before returning, not inside work it passes to the
                // executor.
                handler.handle(class_310.method_1551()::execute, null, buf, null);
            } finally {
                buf.release();
            }
        });
    }
}
