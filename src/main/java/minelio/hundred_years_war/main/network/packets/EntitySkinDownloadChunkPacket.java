/*
 * Carries one piece of a skin image from the server to a client, tagged with a transfer id so the
 * client can tell which download a piece belongs to. Each packet repeats the entity id, skin id,
 * expected width and height, chunk index, total chunk count and total byte size alongside its
 * slice of bytes, and the getters expose these to the client handler. handle queues a call that
 * reaches ClientPacketHandler only when running on the client distribution.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 服务端 -> 客户端：皮肤分块下载。
 */
public class EntitySkinDownloadChunkPacket {

    /**
     * Applied by clampSkinId, writeUtf and readUtf alike.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final UUID transferId;
    private final int entityId;
    private final String skinId;
    private final int expectedWidth;
    private final int expectedHeight;
    private final int chunkIndex;
    private final int totalChunks;
    private final int totalSize;
    /**
     * The array is stored by reference, not copied, and getChunkData returns that same array.
     */
    private final byte[] chunkData;

    public EntitySkinDownloadChunkPacket(UUID transferId, int entityId, String skinId, int expectedWidth,
                                         int expectedHeight,
                                         int chunkIndex, int totalChunks, int totalSize, byte[] chunkData) {
        this.transferId = transferId;
        this.entityId = entityId;
        this.skinId = clampSkinId(skinId);
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.totalSize = totalSize;
        // Null data becomes an empty array, so encode always has an array to write and the client
        // receives a zero-length chunk.
        this.chunkData = chunkData == null ? new byte[0] : chunkData;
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

    public int getChunkIndex() {
        return chunkIndex;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public byte[] getChunkData() {
        return chunkData;
    }

    public static void encode(EntitySkinDownloadChunkPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.transferId);
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        // Sizes and counts are sent as VarInts, which are short for small non-negative values; a
        // negative value would take five bytes.
        buf.writeVarInt(packet.expectedWidth);
        buf.writeVarInt(packet.expectedHeight);
        buf.writeVarInt(packet.chunkIndex);
        buf.writeVarInt(packet.totalChunks);
        buf.writeVarInt(packet.totalSize);
        // writeByteArray prefixes the bytes with their length, so decode knows where the chunk
        // ends.
        buf.writeByteArray(packet.chunkData);
    }

    /**
     * Fields are read back in exactly the order encode wrote them; changing one side without the
     * other corrupts every later field.
     */
    public static EntitySkinDownloadChunkPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinDownloadChunkPacket(
                buf.readUUID(),
                buf.readInt(),
                buf.readUtf(MAX_SKIN_ID_LENGTH),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readByteArray()
        );
    }

    public static void handle(EntitySkinDownloadChunkPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The nested supplier keeps the reference to the client-only handler inside a lambda that
        // is only invoked on the client side.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.onEntitySkinDownloadChunk(packet)
        ));
        context.setPacketHandled(true);
    }

    /**
     * Null becomes the empty string, and ids longer than the limit keep their first 512
     * characters.
     */
    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }
}
