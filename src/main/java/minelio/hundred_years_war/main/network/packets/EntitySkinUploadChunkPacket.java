/*
 * Carries one piece of a skin image from a client to the server, mirroring the download chunk
 * packet but without the expected width and height. Each piece repeats the transfer id, entity id,
 * skin id, chunk index, total chunk count and total byte size with its bytes; all pieces of one
 * upload share a transfer id. handle queues handlePacket when a sender is present, and
 * handlePacket passes the packet straight to EntitySkinSyncServerManager, which reads the fields
 * through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 客户端 -> 服务端：联机皮肤分块上传。
 */
public class EntitySkinUploadChunkPacket {

    /**
     * Used by clampSkinId, writeUtf and readUtf, so all three agree.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final UUID transferId;
    private final int entityId;
    private final String skinId;
    private final int chunkIndex;
    private final int totalChunks;
    private final int totalSize;
    /**
     * Stored by reference, and getChunkData hands out that same array.
     */
    private final byte[] chunkData;

    public EntitySkinUploadChunkPacket(UUID transferId, int entityId, String skinId, int chunkIndex, int totalChunks,
                                       int totalSize, byte[] chunkData) {
        this.transferId = transferId;
        this.entityId = entityId;
        this.skinId = clampSkinId(skinId);
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.totalSize = totalSize;
        // Null data becomes an empty array, so encode writes a zero-length chunk instead of
        // failing.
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

    /**
     * Field order here must match decode exactly.
     */
    public static void encode(EntitySkinUploadChunkPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.transferId);
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        // VarInt fields are compact for small non-negative values; negatives take five bytes.
        buf.writeVarInt(packet.chunkIndex);
        buf.writeVarInt(packet.totalChunks);
        buf.writeVarInt(packet.totalSize);
        // The length prefix written with the bytes lets decode read exactly this chunk.
        buf.writeByteArray(packet.chunkData);
    }

    public static EntitySkinUploadChunkPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinUploadChunkPacket(
                buf.readUUID(),
                buf.readInt(),
                buf.readUtf(MAX_SKIN_ID_LENGTH),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readByteArray()
        );
    }

    /**
     * Marked handled right after queuing, before the work runs.
     */
    public static void handle(EntitySkinUploadChunkPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, EntitySkinUploadChunkPacket packet) {
        // All checks and reassembly are left to the manager; this class only carries the data.
        EntitySkinSyncServerManager.handleSkinUploadChunk(player, packet);
    }

    /**
     * Null becomes "", and ids over 512 characters are cut to their first 512.
     */
    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }
}
