/*
 * Carries a client's request to sync an online skin to the server: an entity id and a skin id
 * clamped to 512 characters. handle queues handlePacket when a sender is present, and every check
 * and response is left to EntitySkinSyncServerManager, which reads the fields through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 客户端 -> 服务端：请求同步联机皮肤。
 */
public class EntitySkinSyncRequestPacket {

    /**
     * Bound used by clampSkinId and by writeUtf and readUtf.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final int entityId;
    private final String skinId;

    public EntitySkinSyncRequestPacket(int entityId, String skinId) {
        this.entityId = entityId;
        // Clamping here means both client-built and decoded packets hold at most 512 characters,
        // with null turned into "".
        this.skinId = clampSkinId(skinId);
    }

    public int getEntityId() {
        return entityId;
    }

    public String getSkinId() {
        return skinId;
    }

    /**
     * Write order must match the read order in decode.
     */
    public static void encode(EntitySkinSyncRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
    }

    public static EntitySkinSyncRequestPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinSyncRequestPacket(
                buf.readInt(),
                buf.readUtf(MAX_SKIN_ID_LENGTH)
        );
    }

    public static void handle(EntitySkinSyncRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled immediately, even if the queued work later finds no sender.
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntitySkinSyncRequestPacket packet) {
        // No validation happens in this class; the manager receives the raw entity id and clamped
        // skin id.
        EntitySkinSyncServerManager.handleSkinSyncRequest(player, packet);
    }

    /**
     * Null becomes "", and ids longer than the limit keep their first 512 characters.
     */
    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }
}
