// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.PacketDistributor: only what this mod calls.
package net.neoforged.neoforge.network;

import java.util.Objects;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Sends payloads to the server or to players. Nothing goes over a network here: every payload is
 * handed to the sink, which drops it unless the host sets one.
 */
public final class PacketDistributor {
    private static volatile Sink sink = new Sink() {
    };

    private PacketDistributor() {
    }

    public static void setSink(Sink newSink) {
        sink = Objects.requireNonNull(newSink);
    }

    public static Sink getSink() {
        return sink;
    }

    /**
     * Nothing is encoded here, so a payload's codec never runs; NeoForge sends each payload over
     * the connection and encodes it with its registered codec.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.toServer(payload);
        for (CustomPacketPayload extra : payloads) {
            sink.toServer(extra);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.toPlayer(player, payload);
        for (CustomPacketPayload extra : payloads) {
            sink.toPlayer(player, extra);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.toPlayersTrackingEntity(entity, payload);
        for (CustomPacketPayload extra : payloads) {
            sink.toPlayersTrackingEntity(entity, extra);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.toAllPlayers(payload);
        for (CustomPacketPayload extra : payloads) {
            sink.toAllPlayers(extra);
        }
    }

    /** Where sent payloads go; each way does nothing unless overridden. */
    public interface Sink {
        default void toServer(CustomPacketPayload payload) {
        }

        default void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        }

        default void toPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        }

        default void toAllPlayers(CustomPacketPayload payload) {
        }
    }
}
