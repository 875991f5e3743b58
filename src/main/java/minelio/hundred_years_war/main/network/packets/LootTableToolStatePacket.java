/*
 * Carries the server's view of one targeted block and its loot-table settings to the client, where
 * it is handed to ClientPacketHandler. The constructor snapshots every field, and encode and
 * decode move the fields over the wire in one fixed order. Two values are optional on the wire, so
 * each is preceded by a boolean presence flag, and the table list is preceded by its count. handle
 * queues the client callback on the context's work queue, and the getters expose the received
 * state read-only.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class LootTableToolStatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "loot_table_tool_state");

    private final BlockPos targetPos;
    private final boolean supportedContainer;
    private final String blockDisplayName;
    private final String blockId;
    @Nullable
    private final ResourceLocation currentLootTableId;
    private final long lootTableSeed;
    private final boolean currentLootTableExists;
    private final boolean currentLootTableChestCompatible;
    @Nullable
    private final String messageKey;
    private final List<ResourceLocation> availableLootTables;

    public LootTableToolStatePacket(
            BlockPos targetPos,
            boolean supportedContainer,
            String blockDisplayName,
            String blockId,
            @Nullable ResourceLocation currentLootTableId,
            long lootTableSeed,
            boolean currentLootTableExists,
            boolean currentLootTableChestCompatible,
            @Nullable String messageKey,
            List<ResourceLocation> availableLootTables
    ) {
        this.targetPos = targetPos;
        this.supportedContainer = supportedContainer;
        this.blockDisplayName = blockDisplayName;
        this.blockId = blockId;
        this.currentLootTableId = currentLootTableId;
        this.lootTableSeed = lootTableSeed;
        this.currentLootTableExists = currentLootTableExists;
        this.currentLootTableChestCompatible = currentLootTableChestCompatible;
        this.messageKey = messageKey;
        // List.copyOf takes an immutable snapshot, so later edits to the caller's list do not
        // reach the packet, and it throws NullPointerException if any element is null.
        this.availableLootTables = List.copyOf(availableLootTables);
    }

    public static void encode(LootTableToolStatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.targetPos);
        buf.writeBoolean(packet.supportedContainer);
        buf.writeUtf(packet.blockDisplayName);
        buf.writeUtf(packet.blockId);
        // Presence flag: decode reads this boolean first and reads an identifier only when it is
        // true, so the flag and the conditional write must stay paired.
        buf.writeBoolean(packet.currentLootTableId != null);
        if (packet.currentLootTableId != null) {
            buf.writeResourceLocation(packet.currentLootTableId);
        }
        buf.writeLong(packet.lootTableSeed);
        buf.writeBoolean(packet.currentLootTableExists);
        buf.writeBoolean(packet.currentLootTableChestCompatible);
        // Null and empty keys both write false and no string, so an empty key comes back from
        // decode as null; for example, "" is sent as a single false byte.
        buf.writeBoolean(packet.messageKey != null && !packet.messageKey.isEmpty());
        if (packet.messageKey != null && !packet.messageKey.isEmpty()) {
            buf.writeUtf(packet.messageKey);
        }
        // The count is written as a VarInt, so a list of up to 127 entries costs one byte, and
        // decode reads exactly this many identifiers afterward.
        buf.writeVarInt(packet.availableLootTables.size());
        for (ResourceLocation id : packet.availableLootTables) {
            buf.writeResourceLocation(id);
        }
    }

    public static LootTableToolStatePacket decode(FriendlyByteBuf buf) {
        // Reads must mirror encode's write order exactly, because a mismatch in one field shifts
        // every later field.
        BlockPos targetPos = buf.readBlockPos();
        boolean supportedContainer = buf.readBoolean();
        String blockDisplayName = buf.readUtf();
        String blockId = buf.readUtf();
        ResourceLocation currentLootTableId = buf.readBoolean() ? buf.readResourceLocation() : null;
        long lootTableSeed = buf.readLong();
        boolean currentLootTableExists = buf.readBoolean();
        boolean currentLootTableChestCompatible = buf.readBoolean();
        String messageKey = buf.readBoolean() ? buf.readUtf() : null;
        // A count of zero yields an empty list; a negative count makes the ArrayList constructor
        // throw IllegalArgumentException.
        int size = buf.readVarInt();
        List<ResourceLocation> availableLootTables = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            availableLootTables.add(buf.readResourceLocation());
        }
        return new LootTableToolStatePacket(
                targetPos,
                supportedContainer,
                blockDisplayName,
                blockId,
                currentLootTableId,
                lootTableSeed,
                currentLootTableExists,
                currentLootTableChestCompatible,
                messageKey,
                availableLootTables
        );
    }

    /**
     * The work is queued through the context rather than run inline, and the packet is marked
     * handled right after queueing, before that work runs. ClientPacketHandler is referenced only
     * inside the innermost lambda, which is reached only through unsafeRunWhenOn with Dist.CLIENT.
     */
    public static void handle(LootTableToolStatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandler.onLootTableToolState(packet)
        ));
        context.setPacketHandled(true);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isSupportedContainer() {
        return supportedContainer;
    }

    public String getBlockDisplayName() {
        return blockDisplayName;
    }

    public String getBlockId() {
        return blockId;
    }

    @Nullable
    public ResourceLocation getCurrentLootTableId() {
        return currentLootTableId;
    }

    public long getLootTableSeed() {
        return lootTableSeed;
    }

    public boolean isCurrentLootTableExists() {
        return currentLootTableExists;
    }

    public boolean isCurrentLootTableChestCompatible() {
        return currentLootTableChestCompatible;
    }

    @Nullable
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * The stored list is already immutable from List.copyOf, so callers get a read-only view in
     * either case.
     */
    public List<ResourceLocation> getAvailableLootTables() {
        return Collections.unmodifiableList(availableLootTables);
    }
}
