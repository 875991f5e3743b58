/*
 * Carries any legacy packet over one custom payload channel by pairing an inner packet id with its
 * raw encoded bytes. The stream codec defines the wire layout that both sides must share. The
 * receiver uses the inner id to pick the decoder for the bytes.
 */
package minelio.hundred_years_war.main.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LegacyPacketPayload(ResourceLocation packetId, byte[] data) implements CustomPacketPayload {
    /**
     * Every legacy packet shares this one channel id; the per-packet identity travels inside the
     * payload.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "legacy_packet");

    public static final CustomPacketPayload.Type<LegacyPacketPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * The layout is the id as a UTF string followed by a length-prefixed byte array. The reader
     * must take them in that same order, and ResourceLocation.parse throws on a malformed id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LegacyPacketPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeUtf(payload.packetId().toString());
                        buf.writeByteArray(payload.data());
                    },
                    buf -> new LegacyPacketPayload(
                            ResourceLocation.parse(buf.readUtf()),
                            buf.readByteArray()
                    )
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
