/*
 * Opens the recruitment screen on the client and tells it whether recruiting is enabled. When a
 * copy arrives with a sender, the server answers through send with a new packet whose flag comes
 * from ServerModConfig. When a copy arrives with no sender, the client path passes the decoded
 * flag to ClientPacketHandler. The flag carried by an incoming client request is never read on the
 * server.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenRecruitmentPacket {
    /**
     * This is the packet's only payload, written by encode as a single boolean.
     */
    private final boolean recruitSystemEnabled;

    /**
     * Defaults the flag to true; a server receiving this packet ignores the value anyway.
     */
    public OpenRecruitmentPacket() {
        this(true);
    }

    public OpenRecruitmentPacket(boolean recruitSystemEnabled) {
        this.recruitSystemEnabled = recruitSystemEnabled;
    }

    public static void encode(OpenRecruitmentPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.recruitSystemEnabled);
    }

    public static OpenRecruitmentPacket decode(FriendlyByteBuf buf) {
        return new OpenRecruitmentPacket(buf.readBoolean());
    }

    public static void handlePacket(OpenRecruitmentPacket msg) {
        ClientPacketHandler.onOpenRecruitment(msg.isRecruitSystemEnabled());
    }

    /**
     * msg is not consulted; the reply reflects the server config at the moment of sending, not
     * anything the client sent.
     */
    public static void handlePacket(ServerPlayer player, OpenRecruitmentPacket msg) {
        send(player);
    }

    public static void handle(OpenRecruitmentPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Sender presence picks the side: non-null replies from the server, null opens the screen
        // on the client.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, msg);
            } else {
                handlePacket(msg);
            }
        });
        context.setPacketHandled(true);
    }

    public boolean isRecruitSystemEnabled() {
        return recruitSystemEnabled;
    }

    public static void send(ServerPlayer player) {
        // The config is read on each send, so a changed setting shows up the next time the screen
        // is requested.
        ServerPacketHandler.sendToPlayer(new OpenRecruitmentPacket(ServerModConfig.INSTANCE.isEnableRecruitSystem()), player);
    }

}
