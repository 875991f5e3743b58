/*
 * Sends the client the details of a loot table for a target block: whether the table exists,
 * whether it suits chests, whether a preview was generated, the source pack id, the JSON text and
 * a list of preview stacks. encode and decode walk these fields in the same fixed order. The item
 * list goes out as a var-int count followed by each stack through LegacyItemStackBuffer. The
 * constructor copies every stack, so the packet owns its list. handle queues a Dist.CLIENT-gated
 * call to ClientPacketHandler.onLootTableToolDetails, which reads the data through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class LootTableToolDetailsPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "loot_table_tool_details"
    );

    /**
     * This cap is passed to both writeUtf and readUtf for the JSON text; 262,144 is 256 × 1024
     * characters. A longer string fails to encode, and the reader rejects a declared length above
     * the cap, so both sides must share this value.
     */
    private static final int MAX_JSON_LENGTH = 262_144;

    private final BlockPos targetPos;
    private final ResourceLocation lootTableId;
    private final boolean exists;
    private final boolean chestCompatible;
    private final boolean previewGenerated;
    private final String sourcePackId;
    private final String jsonContent;
    /**
     * The packet's own copies of the stacks, kept separate from the list the caller passed in.
     */
    private final List<ItemStack> previewItems;

    public LootTableToolDetailsPacket(BlockPos targetPos,
                                      ResourceLocation lootTableId,
                                      boolean exists,
                                      boolean chestCompatible,
                                      boolean previewGenerated,
                                      String sourcePackId,
                                      String jsonContent,
                                      List<ItemStack> previewItems) {
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
        this.exists = exists;
        this.chestCompatible = chestCompatible;
        this.previewGenerated = previewGenerated;
        this.sourcePackId = sourcePackId;
        this.jsonContent = jsonContent;

        // Each stack is copied, so later edits to the caller's stacks do not change the packet. An
        // empty input list yields an empty copy.
        List<ItemStack> previewCopy = new ArrayList<>(previewItems.size());
        for (ItemStack stack : previewItems) {
            previewCopy.add(stack.copy());
        }
        this.previewItems = previewCopy;
    }

    public static void encode(LootTableToolDetailsPacket msg, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(msg.targetPos);
        buffer.writeResourceLocation(msg.lootTableId);
        buffer.writeBoolean(msg.exists);
        buffer.writeBoolean(msg.chestCompatible);
        buffer.writeBoolean(msg.previewGenerated);
        // sourcePackId uses writeUtf's default length cap, unlike jsonContent, which uses
        // MAX_JSON_LENGTH.
        buffer.writeUtf(msg.sourcePackId);
        buffer.writeUtf(msg.jsonContent, MAX_JSON_LENGTH);
        // The count is written first so decode knows how many stacks follow. For example, three
        // stacks write 3 and then three item records.
        buffer.writeVarInt(msg.previewItems.size());
        for (ItemStack stack : msg.previewItems) {
            LegacyItemStackBuffer.writeItem(buffer, stack);
        }
    }

    public static LootTableToolDetailsPacket decode(FriendlyByteBuf buffer) {
        BlockPos targetPos = buffer.readBlockPos();
        ResourceLocation lootTableId = buffer.readResourceLocation();
        boolean exists = buffer.readBoolean();
        boolean chestCompatible = buffer.readBoolean();
        boolean previewGenerated = buffer.readBoolean();
        String sourcePackId = buffer.readUtf();
        String jsonContent = buffer.readUtf(MAX_JSON_LENGTH);
        int previewCount = buffer.readVarInt();
        List<ItemStack> previewItems = new ArrayList<>(previewCount);
        // Reads exactly previewCount stacks in the order they were written; the constructor then
        // copies them once more into the packet's own list.
        for (int i = 0; i < previewCount; i++) {
            previewItems.add(LegacyItemStackBuffer.readItem(buffer));
        }

        return new LootTableToolDetailsPacket(
                targetPos,
                lootTableId,
                exists,
                chestCompatible,
                previewGenerated,
                sourcePackId,
                jsonContent,
                previewItems
        );
    }

    public static void handle(LootTableToolDetailsPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.onLootTableToolDetails(msg)
        ));
        context.setPacketHandled(true);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public boolean exists() {
        return exists;
    }

    public boolean isChestCompatible() {
        return chestCompatible;
    }

    public boolean isPreviewGenerated() {
        return previewGenerated;
    }

    public String getSourcePackId() {
        return sourcePackId;
    }

    public String getJsonContent() {
        return jsonContent;
    }

    public List<ItemStack> getPreviewItems() {
        // Returns a read-only view over the owned list. The stacks themselves are not copied
        // again, so changing one of them changes the packet's copy.
        return Collections.unmodifiableList(previewItems);
    }
}
