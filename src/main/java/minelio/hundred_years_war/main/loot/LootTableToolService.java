/*
 * Server-side logic for a held tool that reads, binds and clears the loot table of chest-like
 * block entities, and builds the packets the client shows. The mutating calls, bind and unbind,
 * check reach, block type and table, then write and sync the container, and always answer with a
 * fresh inspect packet carrying a message key, so the client gets the state that results. The loot
 * table id and seed are read by saving the block entity to NBT, while clearing writes private
 * fields found once by reflection in the static initializer. Details combine a registry lookup,
 * the raw JSON from the resource manager and a one-off random roll of the table.
 */
package minelio.hundred_years_war.main.loot;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.item.LootTableToolItem;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolStatePacket;

public final class LootTableToolService {
    /**
     * The limit is 200 blocks, kept squared (40000) so it can be compared with a squared distance
     * without taking a root.
     */
    private static final double MAX_USE_DISTANCE_SQR = 200.0D * 200.0D;
    /**
     * Null when the reflective lookup failed, in which case clearLootTable reports failure instead
     * of throwing.
     */
    private static final Field LOOT_TABLE_FIELD;
    private static final Field LOOT_TABLE_SEED_FIELD;

    static {
        Field lootTableField = null;
        Field lootTableSeedField = null;
        // If the first lookup succeeds and the second throws, the seed field stays null;
        // clearLootTable checks both fields, so a partial lookup still counts as unavailable.
        try {
            lootTableField = RandomizableContainerBlockEntity.class.getDeclaredField("lootTable");
            lootTableField.setAccessible(true);
            lootTableSeedField = RandomizableContainerBlockEntity.class.getDeclaredField("lootTableSeed");
            lootTableSeedField.setAccessible(true);
        } catch (ReflectiveOperationException ignored) {
        }
        LOOT_TABLE_FIELD = lootTableField;
        LOOT_TABLE_SEED_FIELD = lootTableSeedField;
    }

    private LootTableToolService() {
    }

    /**
     * True when either hand holds the tool.
     */
    public static boolean isHoldingLootTableTool(Player player) {
        return player.getMainHandItem().getItem() instanceof LootTableToolItem
                || player.getOffhandItem().getItem() instanceof LootTableToolItem;
    }

    /**
     * With a null key, a container gets no message and any other block gets
     * not_supported_container.
     */
    public static LootTableToolStatePacket inspect(ServerPlayer player, BlockPos targetPos) {
        return inspect(player, targetPos, null);
    }

    /**
     * The chest-table list is filled in on every path, and the block name and id whenever the
     * target chunk is loaded, even for unsupported or distant targets. A container always gets the caller's
     * messageKey, which may be null. A non-container falls back to not_supported_container when no
     * key is given.
     */
    public static LootTableToolStatePacket inspect(ServerPlayer player, BlockPos targetPos, @Nullable String messageKey) {
        ServerLevel level = player.serverLevel();
        // When the chunk is not loaded, the block name and id are left as empty strings.
        boolean chunkLoaded = level.hasChunkAt(targetPos);
        String blockDisplayName = chunkLoaded ? level.getBlockState(targetPos).getBlock().getName().getString() : "";
        String blockId = chunkLoaded ? BuiltInRegistries.BLOCK.getKey(level.getBlockState(targetPos).getBlock()).toString() : "";
        // Computed before the reach check so that every returned packet, including too_far,
        // carries the full list; it walks the whole loot table registry on each call.
        List<ResourceLocation> availableLootTables = collectAvailableLootTables(player.server);

        // The too_far key replaces any key the caller passed, so a distant target never reports
        // bound or unbound.
        if (isTargetOutOfReach(player, targetPos)) {
            return new LootTableToolStatePacket(
                    targetPos,
                    false,
                    blockDisplayName,
                    blockId,
                    null,
                    0L,
                    false,
                    false,
                    "message.hundred_years_war.loot_table_tool.too_far",
                    availableLootTables
            );
        }

        BlockEntity blockEntity = level.getBlockEntity(targetPos);
        if (blockEntity instanceof RandomizableContainerBlockEntity container) {
            ResourceLocation currentLootTableId = readLootTableId(container);
            // Reads as 0 when the saved tag has no seed entry.
            long lootTableSeed = readLootTableSeed(container);

            boolean currentLootTableExists = false;
            boolean currentLootTableChestCompatible = false;
            // An id whose table is not in the registry gives exists=false, and a table with a
            // non-chest parameter set gives exists=true with compatible=false.
            if (currentLootTableId != null) {
                LootTable lootTable = player.server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, currentLootTableId));
                currentLootTableExists = lootTable != null;
                currentLootTableChestCompatible = lootTable != null && lootTable.getParamSet() == LootContextParamSets.CHEST;
            }

            return new LootTableToolStatePacket(
                    targetPos,
                    true,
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

        return new LootTableToolStatePacket(
                targetPos,
                false,
                blockDisplayName,
                blockId,
                null,
                0L,
                false,
                false,
                messageKey != null ? messageKey : "message.hundred_years_war.loot_table_tool.not_supported_container",
                availableLootTables
        );
    }

    /**
     * Checks run in order: reach, null id, block type, table existence, then chest parameter set.
     * The first check that fails picks the message, and nothing is changed until every check
     * passes.
     */
    public static LootTableToolStatePacket bind(ServerPlayer player, BlockPos targetPos, @Nullable ResourceLocation lootTableId) {
        if (isTargetOutOfReach(player, targetPos)) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.too_far");
        }
        if (lootTableId == null) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.missing_loot_table");
        }

        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.getBlockEntity(targetPos);
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.not_supported_container");
        }

        LootTable lootTable = player.server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootTableId));
        if (lootTable == null) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.missing_loot_table");
        }
        if (lootTable.getParamSet() != LootContextParamSets.CHEST) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.incompatible_loot_table");
        }

        // Empties the current items so that stored contents are not left alongside the newly bound
        // table.
        container.clearContent();
        // The stored seed is 0, so a following inspect reports a seed of 0.
        container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootTableId), 0L);
        // Marks the block entity dirty and pushes a block update, so the change is saved and
        // reaches clients before the state is read back.
        syncContainer(level, targetPos, container);
        return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.bound");
    }

    public static LootTableToolStatePacket unbind(ServerPlayer player, BlockPos targetPos) {
        if (isTargetOutOfReach(player, targetPos)) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.too_far");
        }

        ServerLevel level = player.serverLevel();
        BlockEntity blockEntity = level.getBlockEntity(targetPos);
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.not_supported_container");
        }
        // Fails only when the reflective fields are missing or access is denied, and in that case
        // the container is left untouched.
        if (!clearLootTable(container)) {
            return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.clear_failed");
        }
        syncContainer(level, targetPos, container);
        return inspect(player, targetPos, "message.hundred_years_war.loot_table_tool.unbound");
    }

    /**
     * The preview is rolled only when the table is chest-compatible and the chunk is loaded. Any
     * exception thrown while rolling leaves an empty list with previewGenerated=false. The JSON is
     * read whether or not the table is registered.
     */
    public static LootTableToolDetailsPacket inspectDetails(ServerPlayer player, BlockPos targetPos, ResourceLocation lootTableId) {
        LootTable lootTable = player.server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootTableId));
        boolean exists = lootTable != null;
        boolean chestCompatible = exists && lootTable.getParamSet() == LootContextParamSets.CHEST;
        LootTableJsonData jsonData = readLootTableJson(player.server, lootTableId);
        boolean previewGenerated = false;
        List<ItemStack> previewItems = List.of();
        if (chestCompatible && player.serverLevel().hasChunkAt(targetPos)) {
            try {
                previewItems = generatePreview(player, targetPos, lootTable);
                previewGenerated = true;
            } catch (Exception ignored) {
                previewGenerated = false;
                previewItems = List.of();
            }
        }
        return new LootTableToolDetailsPacket(
                targetPos,
                lootTableId,
                exists,
                chestCompatible,
                previewGenerated,
                jsonData.sourcePackId(),
                jsonData.jsonContent(),
                previewItems
        );
    }

    /**
     * Scans a cube of (2r+1)^3 positions around the player, so radius 8 checks 17^3 = 4913
     * positions, and a negative radius gives an empty map. Unloaded chunks are skipped, and the
     * LinkedHashMap keeps the x, y, z scan order.
     */
    public static Map<BlockPos, ResourceLocation> collectRenderTargets(ServerPlayer player, int radius) {
        Map<BlockPos, ResourceLocation> result = new LinkedHashMap<>();
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    mutablePos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    if (!level.hasChunkAt(mutablePos)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.getBlockEntity(mutablePos);
                    if (blockEntity instanceof RandomizableContainerBlockEntity container) {
                        ResourceLocation lootTableId = readLootTableId(container);
                        if (lootTableId != null) {
                            // immutable() is needed because the mutable position is reused on
                            // every iteration; storing it directly would leave one shared, moving
                            // key.
                            result.put(mutablePos.immutable(), lootTableId);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps only tables whose parameter set is CHEST, sorted by namespace and then path, so "a:z"
     * comes before "b:a".
     */
    private static List<ResourceLocation> collectAvailableLootTables(MinecraftServer server) {
        List<ResourceLocation> result = new ArrayList<>();
        for (ResourceLocation id : server.reloadableRegistries().getKeys(Registries.LOOT_TABLE)) {
            LootTable lootTable = server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
            if (lootTable != null && lootTable.getParamSet() == LootContextParamSets.CHEST) {
                result.add(id);
            }
        }
        result.sort(Comparator
                .comparing(ResourceLocation::getNamespace)
                .thenComparing(ResourceLocation::getPath));
        return result;
    }

    @Nullable
    private static ResourceLocation readLootTableId(RandomizableContainerBlockEntity container) {
        // Reads the id from saved NBT, so it is seen only when the container writes a LootTable
        // entry; 8 is the NBT string tag type.
        CompoundTag tag = container.saveWithoutMetadata(container.getLevel().registryAccess());
        if (!tag.contains("LootTable", 8)) {
            return null;
        }
        try {
            // A string that does not parse as a resource location is treated as no table.
            return ResourceLocation.parse(tag.getString("LootTable"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static long readLootTableSeed(RandomizableContainerBlockEntity container) {
        CompoundTag tag = container.saveWithoutMetadata(container.getLevel().registryAccess());
        // Unlike the id lookup, this checks only that the key exists, not its tag type.
        if (!tag.contains("LootTableSeed")) {
            return 0L;
        }
        return tag.getLong("LootTableSeed");
    }

    private static boolean clearLootTable(RandomizableContainerBlockEntity container) {
        if (LOOT_TABLE_FIELD == null || LOOT_TABLE_SEED_FIELD == null) {
            return false;
        }
        try {
            // Writes null and 0 straight into the fields, which removes the binding without adding
            // a new one.
            LOOT_TABLE_FIELD.set(container, null);
            LOOT_TABLE_SEED_FIELD.setLong(container, 0L);
            return true;
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    private static void syncContainer(ServerLevel level, BlockPos targetPos, RandomizableContainerBlockEntity container) {
        container.setChanged();
        // The old and new states are the same block state, so this call only pushes the block
        // entity data; flag 3 notifies neighbours and sends the update to clients.
        level.sendBlockUpdated(targetPos, container.getBlockState(), container.getBlockState(), 3);
    }

    private static LootTableJsonData readLootTableJson(MinecraftServer server, ResourceLocation lootTableId) {
        // Maps an id such as "ns:chests/foo" to the resource path "ns:loot_table/chests/foo.json".
        ResourceLocation resourcePath = ResourceLocation.fromNamespaceAndPath(
                lootTableId.getNamespace(),
                "loot_table/" + lootTableId.getPath() + ".json"
        );
        Optional<Resource> resource = server.getResourceManager().getResource(resourcePath);
        if (resource.isEmpty()) {
            // When no pack provides the file, the source pack and JSON text are both empty
            // strings.
            return LootTableJsonData.EMPTY;
        }
        try (BufferedReader reader = resource.get().openAsReader()) {
            // Lines are joined with "\n", so the original line endings are normalised and there is
            // no trailing newline.
            String jsonContent = reader.lines().collect(Collectors.joining("\n"));
            return new LootTableJsonData(resource.get().sourcePackId(), jsonContent);
        } catch (IOException ignored) {
            return LootTableJsonData.EMPTY;
        }
    }

    private static List<ItemStack> generatePreview(ServerPlayer player, BlockPos targetPos, LootTable lootTable) {
        // Builds CHEST-context parameters: the origin is the block centre, the player is the
        // optional this-entity, and the player's luck is applied.
        LootParams lootParams = new LootParams.Builder(player.serverLevel())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(targetPos))
                .withOptionalParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);

        List<ItemStack> previewItems = new ArrayList<>();
        // The seed comes from the player's random source, so each preview is a new roll unrelated
        // to the container's stored seed; empty stacks are dropped and copies are kept.
        for (ItemStack itemStack : lootTable.getRandomItems(lootParams, player.getRandom().nextLong())) {
            if (!itemStack.isEmpty()) {
                previewItems.add(itemStack.copy());
            }
        }
        return previewItems;
    }

    private static boolean isTargetOutOfReach(ServerPlayer player, BlockPos targetPos) {
        // An unloaded chunk counts as out of reach. Otherwise, a player 150 blocks away gives
        // 22500, which is within 40000, while 201 blocks gives 40401, which is out of reach.
        return !player.serverLevel().hasChunkAt(targetPos)
                || player.position().distanceToSqr(Vec3.atCenterOf(targetPos)) > MAX_USE_DISTANCE_SQR;
    }

    /**
     * The same EMPTY value is returned for a missing file and for a read error, so the packet
     * cannot tell the two apart.
     */
    private record LootTableJsonData(String sourcePackId, String jsonContent) {
        private static final LootTableJsonData EMPTY = new LootTableJsonData("", "");
    }
}
