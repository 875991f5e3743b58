/*
 * Carries the server's list of template metadata and an optional preferred template id to the
 * client, where it goes to the client packet handler. encode writes the preferred id, a count,
 * then each record field by field, and decode must read the same fields in exactly the same order
 * because the buffer carries no field tags. Most nullable strings travel as empty strings and come
 * back as null, nullable positions carry a presence flag, and custom attributes travel as JSON
 * text. handle queues the work and reaches the client callback only on the client dist.
 */
package minelio.hundred_years_war.main.network.packets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 模板列表响应数据包 - 服务端 → 客户端
 * 发送所有可用模板的元数据列表
 */
public final class TemplateListResponsePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "template_list_response");
    /**
     * HTML escaping is off, so characters such as < > & = in attribute values are written
     * literally rather than as unicode escapes; decode re-parses this text with JsonParser.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final List<TemplateMetadata> metadataCollection;
    private final String preferredTemplateId;

    public TemplateListResponsePacket(Collection<TemplateMetadata> metadataCollection) {
        this(metadataCollection, "");
    }

    public TemplateListResponsePacket(Collection<TemplateMetadata> metadataCollection, String preferredTemplateId) {
        // Copies the incoming collection into a new list, so later changes to the caller's
        // collection do not change what gets encoded; null becomes an empty list, which encodes as
        // count 0.
        this.metadataCollection = metadataCollection == null ? new ArrayList<>() : new ArrayList<>(metadataCollection);
        // writeUtf needs a non-null string, so null becomes ""; the one-argument constructor also
        // passes "".
        this.preferredTemplateId = preferredTemplateId == null ? "" : preferredTemplateId;
    }

    public static void encode(TemplateListResponsePacket packet, FriendlyByteBuf buf) {
        // The write order from here on is the wire format; any field added here must be read at
        // the same point in decode.
        buf.writeUtf(packet.preferredTemplateId);
        buf.writeVarInt(packet.metadataCollection.size());
        for (TemplateMetadata metadata : packet.metadataCollection) {
            // decode turns an empty id back into null, so a null id and an empty id look the same
            // after transport.
            buf.writeUtf(metadata.getTemplateId() == null ? "" : metadata.getTemplateId());
            buf.writeUtf(nullToEmpty(metadata.getName()));
            buf.writeUtf(nullToEmpty(metadata.getCategory()));
            buf.writeUtf(nullToEmpty(metadata.getDescription()));
            // Each position is preceded by a boolean presence flag, so a null size or entrance
            // survives as null.
            writeNullableBlockPos(buf, metadata.getSize());
            writeNullableBlockPos(buf, metadata.getEntrance());
            buf.writeUtf(nullToEmpty(metadata.getAuthor()));
            buf.writeLong(metadata.getCreatedTime());
            buf.writeVarInt(metadata.getTotalBlocks());
            buf.writeFloat(metadata.getPlayerYaw());
            // fileName uses a presence flag instead of the empty-string rule, so an empty file
            // name arrives as empty, not null.
            buf.writeBoolean(metadata.getFileName() != null);
            if (metadata.getFileName() != null) {
                buf.writeUtf(metadata.getFileName());
            }
            buf.writeLong(metadata.getFileSize());
            buf.writeBoolean(metadata.isResourceTemplate());
            buf.writeUtf(metadata.getTemplateDirectory());
            Map<String, Integer> blockCount = metadata.getBlockCount();
            // A null block-count map is sent as size 0, so the client always builds a non-null,
            // possibly empty, map.
            buf.writeVarInt(blockCount != null ? blockCount.size() : 0);
            if (blockCount != null) {
                for (Map.Entry<String, Integer> entry : blockCount.entrySet()) {
                    buf.writeUtf(entry.getKey());
                    buf.writeVarInt(entry.getValue());
                }
            }
            buf.writeBoolean(metadata.isGenerationEnabled());
            buf.writeVarInt(metadata.getGenerationWeight());
            buf.writeVarInt(metadata.getConnectionLayerDepth());
            buf.writeVarInt(metadata.getMinGenerationHeight());
            buf.writeVarInt(metadata.getMaxGenerationHeight());
            buf.writeBoolean(metadata.isGenerateOnSurface());
            Map<String, JsonElement> attributes = metadata.getCustomAttributes();
            buf.writeVarInt(attributes.size());
            for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
                buf.writeUtf(entry.getKey());
                // Each JsonElement is sent as compact JSON text, e.g. the number 3 as "3", and
                // parsed back into an element on decode.
                buf.writeUtf(GSON.toJson(entry.getValue()));
            }
        }
    }

    public static TemplateListResponsePacket decode(FriendlyByteBuf buf) {
        String preferredTemplateId = buf.readUtf();
        int count = buf.readVarInt();
        List<TemplateMetadata> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String templateId = buf.readUtf();
            // emptyToNull reverses nullToEmpty, so a name sent as "" arrives as null.
            String name = emptyToNull(buf.readUtf());
            String category = emptyToNull(buf.readUtf());
            String description = emptyToNull(buf.readUtf());
            BlockPos size = readNullableBlockPos(buf);
            BlockPos entrance = readNullableBlockPos(buf);
            String author = emptyToNull(buf.readUtf());
            long createdTime = buf.readLong();
            int totalBlocks = buf.readVarInt();
            float playerYaw = buf.readFloat();
            String fileName = null;
            if (buf.readBoolean()) {
                fileName = buf.readUtf();
            }
            long fileSize = buf.readLong();
            boolean resourceTemplate = buf.readBoolean();
            String templateDirectory = buf.readUtf();
            int blockCountSize = buf.readVarInt();
            // LinkedHashMap keeps the entries in the order they were read, which is the sender's
            // iteration order.
            Map<String, Integer> blockCount = new LinkedHashMap<>(blockCountSize);
            for (int j = 0; j < blockCountSize; j++) {
                String key = buf.readUtf();
                int value = buf.readVarInt();
                blockCount.put(key, value);
            }
            // Only these fields go through the constructor; id, resource flag, directory,
            // generation settings and custom attributes are applied by setters afterwards.
            TemplateMetadata metadata = new TemplateMetadata(name, category, description, size, entrance, author, createdTime, totalBlocks, blockCount, fileName, fileSize, playerYaw);
            metadata.setTemplateId(templateId.isEmpty() ? null : templateId);
            metadata.setResourceTemplate(resourceTemplate);
            metadata.setTemplateDirectory(templateDirectory);
            // The generation fields are read here, after the constructor call, because encode
            // writes them straight after the block counts.
            boolean enableGeneration = buf.readBoolean();
            metadata.setGenerationEnabled(enableGeneration);
            metadata.setGenerationWeight(buf.readVarInt());
            metadata.setConnectionLayerDepth(buf.readVarInt());
            metadata.setMinGenerationHeight(buf.readVarInt());
            metadata.setMaxGenerationHeight(buf.readVarInt());
            metadata.setGenerateOnSurface(buf.readBoolean());
            int attributeCount = buf.readVarInt();
            Map<String, JsonElement> customAttributes = new LinkedHashMap<>(attributeCount);
            for (int j = 0; j < attributeCount; j++) {
                String key = buf.readUtf();
                String json = buf.readUtf();
                customAttributes.put(key, JsonParser.parseString(json));
            }
            metadata.setCustomAttributes(customAttributes);
            list.add(metadata);
        }
        return new TemplateListResponsePacket(list, preferredTemplateId);
    }

    public static void handle(TemplateListResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The client handler is wrapped in a supplier of a runnable and reached only when the
        // current dist is CLIENT.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        // Marked handled at once, before the queued work runs.
        context.setPacketHandled(true);
    }

    private static void handlePacket(TemplateListResponsePacket packet) {
        ClientPacketHandler.onTemplateListResponse(packet.getMetadataCollection(), packet.getPreferredTemplateId());
    }

    public List<TemplateMetadata> getMetadataCollection() {
        return metadataCollection;
    }

    public String getPreferredTemplateId() {
        return preferredTemplateId;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String emptyToNull(String value) {
        // Expects a non-null value; readUtf gives a string, which is empty when nullToEmpty
        // replaced a null.
        return value.isEmpty() ? null : value;
    }

    /**
     * Writes a boolean flag, then the position only when it is present; readNullableBlockPos reads
     * them in the same order.
     */
    private static void writeNullableBlockPos(FriendlyByteBuf buf, BlockPos pos) {
        if (pos == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.writeBlockPos(pos);
        }
    }

    private static BlockPos readNullableBlockPos(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) {
            return null;
        }
        return buf.readBlockPos();
    }
}
