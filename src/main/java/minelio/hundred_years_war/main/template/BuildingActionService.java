/*
 * Server-side operations on a placed building, each of which rebuilds the building's block list
 * from its stored template. Demolish clears that list top-down, repair places it bottom-up and
 * then restores the connection layer, and calculateCompletion measures how many template blocks
 * are still present. collectTemplatePlacements turns template chunks into world positions. It adds
 * the building's stored rotation to the difference between the template's saved yaw and the
 * building's current yaw, rounded to a quarter turn, then shifts the blocks so the rotated
 * template entrance lands on the building entrance. Placeholder blocks become air unless
 * preserved, and resolveFoundationY decides which layer demolition keeps.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.PlaceholderBlock;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

public final class BuildingActionService {
    /**
     * Notifies clients without UPDATE_NEIGHBORS, and UPDATE_KNOWN_SHAPE skips neighbor shape
     * updates, so setting one block does not update the blocks around it.
     */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private BuildingActionService() {
    }

    /**
     * Order of layers by world Y, applied by sortPlacements; descending serves demolition, while
     * ascending serves repair and completion checks.
     */
    enum PlacementOrder {
        ASCENDING,
        DESCENDING
    }

    /**
     * Returns false only when the template cannot be loaded. Otherwise it clears the building's
     * blocks top-down, so upper layers go before the layers under them.
     */
    public static boolean demolish(ServerLevel level, PlacedBuilding building) {
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(building.getTemplateId());
        if (template == null) {
            return false;
        }

        List<BlockPlacement> placements = collectTemplatePlacements(
                template,
                building.getEntrancePos(),
                building.getRotation(),
                building.getCurrentPlayerYaw(),
                false,
                PlacementOrder.DESCENDING
        );

        int foundationY = resolveFoundationY(template, building.getEntrancePos());

        LongOpenHashSet connectionPositions = new LongOpenHashSet();
        // Positions are stored as packed longs, so the per-block check below is a set lookup.
        for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
            connectionPositions.add(block.getPos().asLong());
        }

        for (BlockPlacement placement : placements) {
            // Skips placeholders, which collectTemplatePlacements turned into air.
            if (placement.state != null && placement.state.isAir()) {
                continue;
            }

            BlockPos pos = placement.worldPos;
            // Connection layer blocks stay in the world.
            if (connectionPositions.contains(pos.asLong())) {
                continue;
            }

            // The foundation layer stays too; resolveFoundationY picks either the entrance level
            // or the level above it.
            if (pos.getY() == foundationY) {
                continue;
            }

            BlockCleanupUtil.clearTargetPosition(level, pos, level.getBlockState(pos));
        }
        return true;
    }

    /**
     * Places every template block bottom-up, leaving blocks already in the wanted state alone
     * apart from their tile data, then restores the recorded connection layer. Failed placements
     * are ignored, so true only means the template loaded.
     */
    public static boolean repair(ServerLevel level, PlacedBuilding building) {
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(building.getTemplateId());
        if (template == null) {
            return false;
        }

        List<BlockPlacement> placements = collectTemplatePlacements(
                template,
                building.getEntrancePos(),
                building.getRotation(),
                building.getCurrentPlayerYaw(),
                false,
                PlacementOrder.ASCENDING
        );

        for (BlockPlacement placement : placements) {
            placeBlock(level, template, placement);
        }

        placeConnectionLayer(level, building);
        return true;
    }

    /**
     * Clears every recorded connection position, whatever it now holds.
     */
    private static void clearConnectionLayer(ServerLevel level, PlacedBuilding building) {
        for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
            BlockPos pos = block.getPos();
            BlockCleanupUtil.clearTargetPosition(level, pos, level.getBlockState(pos));
        }
    }

    /**
     * Only positions that are now air receive the recorded state, decoded from its NBT tag with
     * the level's block registry; anything else built there is kept.
     */
    private static void placeConnectionLayer(ServerLevel level, PlacedBuilding building) {
        if (building.getConnectionLayerBlocks().isEmpty()) {
            return;
        }

        HolderGetter<Block> holderGetter = level.holderLookup(Registries.BLOCK);
        for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
            BlockPos pos = block.getPos();
            BlockState state = NbtUtils.readBlockState(holderGetter, block.getStateTag());
            BlockState currentState = level.getBlockState(pos);
            if (!currentState.isAir()) {
                continue;
            }
            if (currentState.equals(state)) {
                continue;
            }
            level.setBlock(pos, state, PLACE_FLAGS);
        }
    }

    /**
     * Returns the share of non-air template blocks whose world position is not air; a block of
     * another kind still counts as present. Example: 200 template blocks with 50 air positions
     * give 1 - 50/200 = 0.75. A missing template, or one with no blocks, counts as complete (1.0).
     */
    public static float calculateCompletion(ServerLevel level, PlacedBuilding building) {
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(building.getTemplateId());
        if (template == null) {
            return 1.0f;
        }

        List<BlockPlacement> placements = collectTemplatePlacements(
                template,
                building.getEntrancePos(),
                building.getRotation(),
                building.getCurrentPlayerYaw(),
                false,
                PlacementOrder.ASCENDING
        );

        int total = 0;
        int missing = 0;

        for (BlockPlacement placement : placements) {
            // Placeholders, already turned into air, are not counted.
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            total++;
            BlockState current = level.getBlockState(placement.worldPos);
            if (current.isAir()) {
                missing++;
            }
        }

        if (total == 0) {
            return 1.0f;
        }

        float completion = 1.0f - ((float) missing / (float) total);
        return Math.max(0.0f, Math.min(1.0f, completion));
    }

    /**
     * Reads the template's damage_threshold attribute and clamps it to 0..1, so 1.4 becomes 1.0. A
     * missing building, missing metadata or missing attribute gives 0.
     */
    public static float resolveDamageThreshold(PlacedBuilding building) {
        if (building == null) {
            return 0.0f;
        }

        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(building.getTemplateId());
        if (metadata == null || metadata.getCustomAttributes() == null) {
            return 0.0f;
        }

        double threshold = TemplateAttributes.getDoubleOrDefault(metadata.getCustomAttributes(), "damage_threshold", 0.0);
        return (float) Mth.clamp(threshold, 0.0, 1.0);
    }

    /**
     * Returns the world Y of the layer that demolish keeps. If the template's entrance layer holds
     * any block other than air or a placeholder, that is the entrance Y itself, otherwise the
     * layer above it. Rotation never changes Y, and the placement offset maps the template
     * entrance onto entrancePos, so the template's entrance layer lands at entrancePos's Y. A null
     * template gives the entrance Y, and a null entrance gives 0.
     */
    static int resolveFoundationY(HywStructureTemplate template, BlockPos entrancePos) {
        if (template == null || entrancePos == null) {
            return entrancePos == null ? 0 : entrancePos.getY();
        }

        BlockPos templateEntrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        int sourceY = templateEntrance.getY();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            if (chunk == null || chunk.isEmpty()) {
                continue;
            }

            // Row of the entrance layer within this 16-high chunk. With entrance Y 20 and chunk y
            // 1 it is 4, while chunks that do not cover Y 20 are skipped.
            int localY = sourceY - entry.getKey().y * 16;
            if (localY < 0 || localY >= 16) {
                continue;
            }

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = chunk.getBlock(x, localY, z);
                    if (state == null || state.isAir() || state.getBlock() instanceof PlaceholderBlock) {
                        continue;
                    }
                    return entrancePos.getY();
                }
            }
        }

        return entrancePos.getY() + 1;
    }

    /**
     * Builds one placement per non-air template block, in the given layer order.
     * preserveAllPlaceholders keeps placeholder blocks and their tile data; otherwise they become
     * air placements without tile data.
     */
    static List<BlockPlacement> collectTemplatePlacements(
            HywStructureTemplate template,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            boolean preserveAllPlaceholders,
            PlacementOrder order
    ) {
        List<BlockPlacement> placements = new ArrayList<>();

        float savedYaw = template.getPlayerYaw();
        // Counts quarter turns between the yaw saved with the template and the current yaw. Saved
        // 100 and current 10 give 90; saved 10 and current 350 give -340, normalized to 20, which
        // rounds to 0.
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);

        // Example: a stored rotation of 270 plus a relative 180 gives 450, normalized to 90.
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        BlockPos entrance = template.getEntrance();
        if (entrance == null) {
            entrance = BlockPos.ZERO;
        }

        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        // Offset that puts the rotated template entrance on the given position; every block shifts
        // by the same amount.
        BlockPos offset = position.subtract(transformedEntrance);

        // Each distinct state is rotated only once per call.
        Map<BlockState, BlockState> rotationCache = new HashMap<>();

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

                        // Template-local coordinates are chunk coordinates times 16 plus the
                        // offset inside the chunk.
                        BlockPos relativePos = new BlockPos(
                                chunkPos.x * 16 + x,
                                chunkPos.y * 16 + y,
                                chunkPos.z * 16 + z
                        );

                        BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                        BlockPos worldPos = offset.offset(transformedPos);

                        boolean isPlaceholder = state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                        BlockState transformedState;
                        CompoundTag tileData = null;
                        boolean removePlaceholder = isPlaceholder && !preserveAllPlaceholders;
                        if (removePlaceholder) {
                            transformedState = Blocks.AIR.defaultBlockState();
                        } else {
                            transformedState = rotationCache.computeIfAbsent(state, s -> transformBlockState(s, totalRotation));
                            tileData = chunk.getTileData(x, y, z);
                        }

                        placements.add(new BlockPlacement(worldPos, transformedState, tileData));
                    }
                }
            }
        }

        sortPlacements(placements, order);
        return placements;
    }

    /**
     * Bucket sort by world Y, with one list per Y from minY to maxY, for example 4 buckets for Y
     * 60..63. Blocks in the same layer keep their collection order, and the list is rewritten in
     * place.
     */
    static void sortPlacements(List<BlockPlacement> placements, PlacementOrder order) {
        if (placements.isEmpty()) {
            return;
        }

        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPlacement placement : placements) {
            int y = placement.worldPos.getY();
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        @SuppressWarnings("unchecked")
        List<BlockPlacement>[] buckets = (List<BlockPlacement>[]) new List[maxY - minY + 1];
        for (BlockPlacement placement : placements) {
            int index = placement.worldPos.getY() - minY;
            List<BlockPlacement> bucket = buckets[index];
            if (bucket == null) {
                buckets[index] = bucket = new ArrayList<>();
            }
            bucket.add(placement);
        }

        List<BlockPlacement> merged = new ArrayList<>(placements.size());
        if (order == PlacementOrder.DESCENDING) {
            for (int i = buckets.length - 1; i >= 0; i--) {
                List<BlockPlacement> bucket = buckets[i];
                if (bucket != null) {
                    merged.addAll(bucket);
                }
            }
        } else {
            for (List<BlockPlacement> bucket : buckets) {
                if (bucket != null) {
                    merged.addAll(bucket);
                }
            }
        }

        placements.clear();
        placements.addAll(merged);
    }

    /**
     * Returns false when the old block cannot be cleared or setBlock refuses the new state, and in
     * both cases no tile data is applied. A position already in the wanted state keeps its block
     * and only gets tile data.
     */
    private static boolean placeBlock(ServerLevel level, HywStructureTemplate template, BlockPlacement placement) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = level.getBlockState(pos);

        if (currentState.equals(desiredState)) {
            applyTileData(level, pos, placement, template);
            return true;
        }

        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }

        if (!level.setBlock(pos, desiredState, PLACE_FLAGS)) {
            return false;
        }
        applyTileData(level, pos, placement, template);
        return true;
    }

    /**
     * Tile data loads only when the template includes block data or the block entity is a spawn
     * point, and the tag goes through TemplateLootTableHelper both before and after loading. Spawn
     * points are marked changed and synced even without tile data.
     */
    private static void applyTileData(ServerLevel level, BlockPos pos, BlockPlacement placement, HywStructureTemplate template) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && placement.tileData != null) {
            boolean allowTileLoad = (template != null && template.includesBlockData())
                    || blockEntity instanceof SpawnPointBlockEntity;
            if (allowTileLoad) {
                CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(placement.tileData);
                blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                TemplateLootTableHelper.finishLootTableContainerPlacement(level, pos, blockEntity, tagCopy);
            }
        }
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.setChanged();
            spawnPoint.sync();
        }
    }

    /**
     * True for air, any state holding fluid, replaceable states and states that do not block
     * motion; a waterlogged stair, for example, counts through its fluid.
     */
    private static boolean canReplaceForConnectionLayer(BlockState state) {
        if (state.isAir()) {
            return true;
        }

        FluidState fluidState = state.getFluidState();
        if (!fluidState.isEmpty()) {
            return true;
        }

        if (state.canBeReplaced()) {
            return true;
        }

        return !state.blocksMotion();
    }

    /**
     * Each quarter turn maps (x, z) to (z, sizeX - 1 - x) and swaps the X and Z sizes for the next
     * turn. With size X = 5, (0, y, 0) becomes (0, y, 4). Rotation is a normalized multiple of 90,
     * so 0 leaves the position unchanged, and Y never changes.
     */
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;
        for (int i = 0; i < rotation / 90; i++) {
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), currentSize.getX());
        }
        return result;
    }

    /**
     * Applies the block's own rotation to its properties. Values other than 90, 180 and 270,
     * including 0, leave the state as it is.
     */
    private static BlockState transformBlockState(BlockState state, int rotation) {
        Rotation blockRotation = switch (rotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(blockRotation);
    }

    /**
     * Brings an angle into -180..180 by whole turns, so 540 becomes 180.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0f) {
            angle -= 360.0f;
        }
        while (angle < -180.0f) {
            angle += 360.0f;
        }
        return angle;
    }

    /**
     * Brings a rotation into 0..359, so -90 becomes 270.
     */
    private static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }

    /**
     * One block to set: its world position, the rotated state (air for a removed placeholder), and
     * the tile NBT or null.
     */
    static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;

        private BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
        }
    }
}
