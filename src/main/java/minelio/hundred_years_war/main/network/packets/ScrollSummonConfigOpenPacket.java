/*
 * Server-to-client packet that sends a ScrollSummonConfig so the client handler can open it.
 * Serialisation is handed over entirely to ScrollSummonConfig.encode and decode, so the wire
 * layout is defined there, not in this class.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

/**
 * 在客户端打开卷轴召唤配置的网络包。
 */
public class ScrollSummonConfigOpenPacket {
    private final ScrollSummonConfig config;

    public ScrollSummonConfigOpenPacket(ScrollSummonConfig config) {
        this.config = config;
    }

    public ScrollSummonConfig getConfig() {
        return config;
    }

    public static void encode(ScrollSummonConfigOpenPacket packet, FriendlyByteBuf buf) {
        // Writes nothing of its own; the buffer contents are exactly what the config writes.
        packet.config.encode(buf);
    }

    public static ScrollSummonConfigOpenPacket decode(FriendlyByteBuf buf) {
        return new ScrollSummonConfigOpenPacket(ScrollSummonConfig.decode(buf));
    }

    public static void handle(ScrollSummonConfigOpenPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The client handler call is queued and wrapped for Dist.CLIENT. The packet is marked
        // handled before the queued work runs.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }

    private static void handlePacket(ScrollSummonConfigOpenPacket packet) {
        ClientPacketHandler.onScrollSummonConfigOpen(packet);
    }
}
