/*
 * Carries a request for the client to upload the skin of one entity. The request holds a transfer
 * UUID, an entity id, a skin id and the expected image size. The constructor clamps the skin id,
 * and encode and decode write and read the fields in one fixed order. handle runs only on the
 * client side, where it passes the packet to the client handler on the work queue.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class EntitySkinUploadRequestPacket {
    /**
     * This limit is used both by the constructor's clamping and by writeUtf and readUtf, so an id
     * that has been clamped always fits within the encoded length.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final UUID transferId;
    private final int entityId;
    private final String skinId;
    private final int expectedWidth;
    private final int expectedHeight;

    public EntitySkinUploadRequestPacket(UUID transferId, int entityId, String skinId,
                                         int expectedWidth, int expectedHeight) {
        this.transferId = transferId;
        this.entityId = entityId;
        this.skinId = clampSkinId(skinId);
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getSkinId() {
        return skinId;
    }

    public int getExpectedWidth() {
        return expectedWidth;
    }

    public int getExpectedHeight() {
        return expectedHeight;
    }

    public static void encode(EntitySkinUploadRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.transferId);
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        // Width and height are sent as VarInts, while entityId is a fixed four-byte int. decode
        // must read them in exactly this order and with the same encodings.
        buf.writeVarInt(packet.expectedWidth);
        buf.writeVarInt(packet.expectedHeight);
    }

    public static EntitySkinUploadRequestPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinUploadRequestPacket(
                buf.readUUID(), buf.readInt(), buf.readUtf(MAX_SKIN_ID_LENGTH),
                buf.readVarInt(), buf.readVarInt()
        );
    }

    public static void handle(EntitySkinUploadRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The nested supplier keeps the client handler call inside a lambda that only runs when
        // the distribution is the client.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onEntitySkinUploadRequest(packet)));
        context.setPacketHandled(true);
    }

    /**
     * A null id becomes an empty string, and a 600-character id is cut to its first 512
     * characters. Shorter ids pass through unchanged.
     */
    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }
}
