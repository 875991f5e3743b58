/*
 * Sends a full structure template from server to client. The public constructor captures size,
 * entrance and yaw as separate fields, and serializes the whole template into a byte payload
 * through `TemplateSerializer`. `decode` rebuilds those fields with the private constructor. On
 * the client, `handlePacket` deserializes the payload, flattens its chunks into a map of non-air
 * blocks, and hands the result to `ClientPacketHandler`. When deserialization fails, it falls back
 * to the separately sent metadata.
 */
package minelio.hundred_years_war.main.network.packets;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateSerializer;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 模板数据响应包
 * 服务器发送到客户端，包含完整的模板数据
 */
public class TemplateDataResponsePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "template_data_response");
    
    private final String templateId;
    /**
     * The reported size, entrance and yaw travel outside the payload so the client still has them
     * when the payload cannot be deserialized.
     */
    private final BlockPos reportedSize;
    private final BlockPos reportedEntrance;
    private final float reportedYaw;
    private final byte[] payload;

    public TemplateDataResponsePacket(String templateId, HywStructureTemplate template) {
        this.templateId = templateId;
        this.reportedSize = template.getSize();
        // A missing entrance becomes `BlockPos.ZERO`, so `encode` always has a position to write.
        this.reportedEntrance = template.getEntrance() != null ? template.getEntrance() : BlockPos.ZERO;
        this.reportedYaw = template.getPlayerYaw();
        try {
            this.payload = TemplateSerializer.serializeToBytes(template);
        } catch (IOException e) {
            // Serialization errors are rethrown unchecked, so `create` fails at construction time
            // rather than producing a packet without a payload.
            throw new RuntimeException("Failed to serialize template " + templateId, e);
        }
    }

    /**
     * Used by `decode` to take already-read fields directly, without going through a template.
     */
    private TemplateDataResponsePacket(String templateId, BlockPos reportedSize, BlockPos reportedEntrance, float reportedYaw, byte[] payload) {
        this.templateId = templateId;
        this.reportedSize = reportedSize;
        this.reportedEntrance = reportedEntrance;
        this.reportedYaw = reportedYaw;
        this.payload = payload;
    }

    public static TemplateDataResponsePacket create(String templateId, HywStructureTemplate template) {
        return new TemplateDataResponsePacket(templateId, template);
    }

    /**
     * Order: id, size, entrance, yaw, length-prefixed payload; `decode` reads them back in the
     * same order.
     */
    public static void encode(TemplateDataResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.templateId);
        buf.writeBlockPos(packet.reportedSize);
        buf.writeBlockPos(packet.reportedEntrance);
        buf.writeFloat(packet.reportedYaw);
        buf.writeByteArray(packet.payload);
    }

    public static TemplateDataResponsePacket decode(FriendlyByteBuf buf) {
        String templateId = buf.readUtf();
        BlockPos reportedSize = buf.readBlockPos();
        BlockPos reportedEntrance = buf.readBlockPos();
        float reportedYaw = buf.readFloat();
        byte[] payload = buf.readByteArray();
        return new TemplateDataResponsePacket(templateId, reportedSize, reportedEntrance, reportedYaw, payload);
    }

    public static void handle(TemplateDataResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)
        ));
        context.setPacketHandled(true);
    }

    private static void handlePacket(TemplateDataResponsePacket packet) {
        try {
            HywStructureTemplate template = TemplateSerializer.deserializeFromBytes(packet.payload);
            Map<BlockPos, BlockState> blocks = extractBlocks(template);
            // Values inside the deserialized template win, and the reported ones are used only
            // where the template holds null; yaw always comes from the template here.
            BlockPos size = template.getSize() != null ? template.getSize() : packet.reportedSize;
            BlockPos entrance = template.getEntrance() != null ? template.getEntrance() : packet.reportedEntrance;
            float yaw = template.getPlayerYaw();
            ClientPacketHandler.onTemplateDataResponse(packet.templateId, size, entrance, blocks, yaw);
        } catch (Exception e) {
            System.err.println("Failed to deserialize template " + packet.templateId + ": " + e.getMessage());
            e.printStackTrace();
            ClientPacketHandler.onTemplateDataResponse(
                packet.templateId,
                packet.reportedSize,
                packet.reportedEntrance,
                new HashMap<>(),
                packet.reportedYaw
            );
        }
    }

    /**
     * Each chunk is scanned as a 16×16×16 local grid; null and air cells are skipped so only real
     * blocks enter the map.
     */
    public static Map<BlockPos, BlockState> extractBlocks(HywStructureTemplate template) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state == null || state.isAir()) {
                            continue;
                        }
                        // Absolute position is chunk coordinate × 16 + local offset; chunk (1, 0,
                        // -1) with local (2, 3, 4) gives (18, 3, -12).
                        BlockPos pos = new BlockPos(
                            chunkPos.x * 16 + x,
                            chunkPos.y * 16 + y,
                            chunkPos.z * 16 + z
                        );
                        blocks.put(pos, state);
                    }
                }
            }
        }
        return blocks;
    }
}
