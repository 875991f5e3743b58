/*
 * Sends packets of many ids, each a class_2960, over one payload type that is registered for both
 * directions. Handlers sit in two concurrent maps, one per direction. Registering the first
 * serverbound handler also installs a single global server receiver, which finds the handler by
 * the payload's id and hands it a buffer over the payload bytes. Sending copies the buffer's
 * readable bytes together with the id. Client sends need a sender set through
 * configureClientNetworking beforehand, and every public entry point registers the payload types
 * first.
 */
package minelio.hundred_years_war.main.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LegacyPacketNetworking {
    private static final Map<class_2960, ClientboundHandler> CLIENTBOUND_HANDLERS = new ConcurrentHashMap<>();
    private static final Map<class_2960, ServerboundHandler> SERVERBOUND_HANDLERS = new ConcurrentHashMap<>();
    /**
     * Set before the matching registration runs, so later calls return at once and each
     * registration happens a single time.
     */
    private static volatile boolean payloadTypesRegistered;
    private static volatile boolean serverReceiverRegistered;
    /**
     * Stays null until configureClientNetworking runs, and sendToServer throws while it is null.
     */
    private static volatile ClientPacketSender clientPacketSender;

    private LegacyPacketNetworking() {
    }

    public static void registerPayloadTypes() {
        if (payloadTypesRegistered) return;
        payloadTypesRegistered = true;

        // Both directions use the same type and codec, so one receiver per side can serve every
        // id.
        PayloadTypeRegistry.playC2S().register(LegacyPacketPayload.TYPE, LegacyPacketPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(LegacyPacketPayload.TYPE, LegacyPacketPayload.STREAM_CODEC);
    }

    public static void registerClientbound(class_2960 packetId, ClientboundHandler handler) {
        registerPayloadTypes();
        // Registering the same id again replaces the earlier handler.
        CLIENTBOUND_HANDLERS.put(packetId, handler);
    }

    public static void registerServerbound(class_2960 packetId, ServerboundHandler handler) {
        registerPayloadTypes();
        SERVERBOUND_HANDLERS.put(packetId, handler);
        // The receiver comes after the map entry, so ids registered later reach it through the map
        // lookup without another registration.
        ensureServerReceiver();
    }

    public static void sendToServer(class_2960 packetId, class_2540 buf) {
        registerPayloadTypes();
        // Reads the volatile field once, so the null check and the send use the same sender.
        ClientPacketSender sender = clientPacketSender;
        if (sender == null) {
            throw new IllegalStateException("Client packet sender is not initialized");
        }
        sender.send(toPayload(packetId, buf));
    }

    public static void sendToClient(class_3222 player, class_2960 packetId, class_2540 buf) {
        registerPayloadTypes();
        ServerPlayNetworking.send(player, toPayload(packetId, buf));
    }

    private static void ensureServerReceiver() {
        if (serverReceiverRegistered) return;
        serverReceiverRegistered = true;
        ServerPlayNetworking.registerGlobalReceiver(LegacyPacketPayload.TYPE, (payload, context) -> {
            ServerboundHandler handler = SERVERBOUND_HANDLERS.get(payload.packetId());
            // Payloads whose id has no serverbound handler are dropped without error.
            if (handler == null) return;

            class_3222 player = context.player();
            MinecraftServer server = context.server();
            // Wraps the payload's byte array instead of copying it.
            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
            // Handlers on this path always get null for the listener and the channel context.
            handler.handle(server, player, null, buf, null);
        });
    }

    /**
     * Read by the client-side receiver to dispatch incoming payloads.
     */
    static ClientboundHandler getClientboundHandler(class_2960 packetId) {
        return CLIENTBOUND_HANDLERS.get(packetId);
    }

    static void configureClientNetworking(ClientPacketSender sender) {
        clientPacketSender = sender;
    }

    // Copies the readable bytes without moving the buffer's reader index.
    static LegacyPacketPayload toPayload(class_2960 packetId, class_2540 buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.method_52952(buf.readerIndex(), data);
        return new LegacyPacketPayload(packetId, data);
    }

    @FunctionalInterface
    public interface ServerboundHandler {
        void handle(MinecraftServer server, class_3222 player, Object packetListener, class_2540 buf, Object channelHandlerContext);
    }

    @FunctionalInterface
    public interface ClientboundHandler {
        /**
         * The executor lets a handler move work to the client's own execution.
         */
        void handle(ClientExecutor executor, Object packetListener, class_2540 buf, Object channelHandlerContext);
    }

    @FunctionalInterface
    public interface ClientExecutor {
        void execute(Runnable runnable);
    }

    @FunctionalInterface
    interface ClientPacketSender {
        void send(LegacyPacketPayload payload);
    }
}
