// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.registration.PayloadRegistrar: only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types of one version, each with its codec and handler, in the NetworkRegistry. */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public String getVersion() {
        return version;
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // The handler is stored and later called exactly as given. NeoForge's own registrar by
        // default wraps it so that it runs on the main game thread, and this stub does not.
        NetworkRegistry.register(new PayloadRegistration<>(type, codec, handler, Optional.of(PacketFlow.CLIENTBOUND), version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new PayloadRegistration<>(type, codec, handler, Optional.of(PacketFlow.SERVERBOUND), version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new PayloadRegistration<>(type, codec, handler, Optional.empty(), version, optional));
        return this;
    }
}
