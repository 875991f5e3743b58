// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.registration.PayloadRegistration: only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** One registered payload type: its codec, its handler, the ways it may travel (empty for both) and the version. */
public record PayloadRegistration<T extends CustomPacketPayload>(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler,
        Optional<PacketFlow> flow,
        String version,
        boolean optional) {
}
