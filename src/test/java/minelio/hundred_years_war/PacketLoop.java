package minelio.hundred_years_war;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import minelio.hundred_years_war.main.network.LegacyPacketPayload;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * The mod's packet table and payload type registered as the mod registers them; payloads sent to
 * players are kept, and a payload can be delivered to the server as if a player had sent it.
 */
public final class PacketLoop {
    /** Payloads sent to players since the last {@link #reset()}. */
    public static final List<LegacyPacketPayload> SENT = new ArrayList<>();

    static {
        // Runs once for each class loader that initializes this class; the payload type is
        // registered only if ModRegistration has not done it already.
        ServerPacketHandler.register();
        if (NetworkRegistry.getRegistration(LegacyPacketPayload.ID) == null) {
            ServerPacketHandler.register(new RegisterPayloadHandlersEvent());
        }
    }

    private PacketLoop() {
    }

    public static void reset() {
        SENT.clear();
        // Replaces real delivery. Every reset installs a fresh sink and empties SENT.
        PacketDistributor.setSink(new PacketDistributor.Sink() {
            @Override
            public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
                // Only LegacyPacketPayload is expected here; any other payload throws
                // ClassCastException.
                SENT.add((LegacyPacketPayload) payload);
            }
        });
    }

    /** The payload passed through its stream codec, as it crosses the wire. */
    public static LegacyPacketPayload overTheWire(LegacyPacketPayload payload) {
        // With RegistryAccess.EMPTY the codec has no registry entries to resolve against.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        LegacyPacketPayload.STREAM_CODEC.encode(buf, payload);
        return LegacyPacketPayload.STREAM_CODEC.decode(buf);
    }

    /** Encodes a packet as the mod does when sending, by sending it to the player and taking the payload. */
    public static LegacyPacketPayload encode(Object packet, ServerPlayer anyPlayer) {
        // The payload this send adds lands at index before. It is removed so SENT stays unchanged;
        // if nothing is added, remove throws IndexOutOfBoundsException.
        int before = SENT.size();
        ServerPacketHandler.sendToPlayer(packet, anyPlayer);
        return SENT.remove(before);
    }

    /** The last payload sent with the packet id of the given class, decoded by that packet's decoder. */
    public static <T> T lastSent(Class<T> type, Function<FriendlyByteBuf, T> decoder) {
        // Matching relies on the id path equalling the lowercased simple name, e.g.
        // RelationResponsePacket gives "relationresponsepacket". Locale.ROOT keeps the result the
        // same in every locale.
        String path = type.getSimpleName().toLowerCase(java.util.Locale.ROOT);
        // Searches newest first, so the most recent match wins; returns null when nothing matches.
        for (int i = SENT.size() - 1; i >= 0; i--) {
            LegacyPacketPayload payload = SENT.get(i);
            if (payload.packetId().getPath().equals(path)) {
                return decoder.apply(new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data())));
            }
        }
        return null;
    }

    /** Delivers a packet from the player to the server: encoded, over the wire, then to the registered handler. */
    public static void sendToServer(Object packet, ServerPlayer sender) {
        LegacyPacketPayload payload = overTheWire(encode(packet, sender));
        // false means no handler is registered for the payload type.
        if (!NetworkRegistry.handle(payload, context(sender, PacketFlow.SERVERBOUND))) {
            throw new IllegalStateException("payload type not registered");
        }
    }

    public static IPayloadContext context(Player player, PacketFlow flow) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task at once on the caller's thread, so the handler's effects are
                // visible when sendToServer returns and its exceptions propagate directly.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
                return CompletableFuture.completedFuture(task.get());
            }

            // Replies and disconnects are dropped.
            @Override
            public void reply(CustomPacketPayload payload) {
            }

            @Override
            public void disconnect(Component reason) {
            }
        };
    }
}
