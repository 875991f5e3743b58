package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

/**
 * 建筑建造任务
 * 负责渐进式建造：逐tick放置方块，逐tick放置实体
 * Entity 的 pitch 不做旋转处理，保留模板保存的原始值
 */
public class BuildingTask {
    private final String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private long totalBuildTime;
    private final boolean generateConnectionLayer;
    private final boolean useBuildTime;
    private HywStructureTemplate template;
    private List<BlockPlacement> pendingPlacements;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    private int currentEntityIndex = 0;
    private long elapsedTime = 0L;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private boolean instantCompletion = false;
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private int connectionLayerActualPositions = 0;
    private int connectionLayerMaxDepthReached = 0;
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    private boolean connectionLayerStored = false;
    private boolean coveredBlocksStored = false;
    private boolean postPlacementProcessed = false;
    private AsyncBuildResult asyncBuildResult;
    private int asyncPlacementApplyIndex = 0;
    private long[] asyncPostProcessPositions = new long[0];
    private int asyncPostProcessIndex = 0;
    private long[] asyncTileDataPositions = new long[0];
    private int asyncTileDataIndex = 0;
    private boolean asyncApplicationMetadataStored = false;
    private int asyncConnectionHistoryIndex = 0;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    private boolean finalLightBarrierInitialized;
    private int naturalCoveredHistoryRecords;
    private boolean waterSurfaceValidationReady = true;
    private boolean burialValidationReady = true;
    private UUID registeredBuildingId = null;

    /**
     * 单个方块的放置信息
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData; // Block entity data, null if no tile entity
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;
        
        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer,
                boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    private static final class EntityPlacementContext {
        final BlockPos size;
        final BlockPos offset;
        final int totalRotation;
        final Rotation rotationValue;

        private EntityPlacementContext(BlockPos size, BlockPos offset, int totalRotation, Rotation rotationValue) {
            this.size = size;
            this.offset = offset;
            this.totalRotation = totalRotation;
            this.rotationValue = rotationValue;
        }
    }

    /**
     * Resumable across ticks: each phase keeps its cursor in a field, so a call that runs out of
     * budget returns false and the next call continues where it stopped. A null budget means no
     * limit, so everything runs in one call.
     */
    private boolean finishAsyncBuildApplication(ServerLevel level, AsyncBuildResult result, BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only support-sensitive, non-air blocks are reshaped. The chunk key is recorded only when
        // the state actually changed, so the final light pass covers just those chunks.
        while (this.asyncPostProcessIndex < this.asyncPostProcessPositions.length && (workBudget == null || workBudget.tryAcquireOperation())) {
            pos.set(this.asyncPostProcessPositions[this.asyncPostProcessIndex++]);
            BlockState currentState = level.getBlockState(pos);
            if (!currentState.isAir() && BlockCleanupUtil.isSupportSensitiveBlock(currentState)) {
                BlockState updatedState = Block.updateFromNeighbourShapes(currentState, level, pos);
                if (!updatedState.equals(currentState)) {
                    // Flag value 50 is passed straight to setBlock. The neighbour update is sent
                    // separately on the next line and goes out even when the shape did not change.
                    level.setBlock(pos, updatedState, 50);
                    this.postProcessLightChunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
                }
                level.blockUpdated(pos, updatedState.getBlock());
            }
        }

        // The tile-data phase must not start until every post-process position has been visited.
        // Otherwise block entities could be written before their shapes settle.
        if (this.asyncPostProcessIndex < this.asyncPostProcessPositions.length) {
            return false;
        }

        // Set before the tile-data loop so that postProcessPlacedBlocks becomes a no-op for this
        // task once the async path has reached this point.
        this.postPlacementProcessed = true;
        while (this.asyncTileDataIndex < this.asyncTileDataPositions.length && (workBudget == null || workBudget.tryAcquireOperation())) {
            long packedPos = this.asyncTileDataPositions[this.asyncTileDataIndex++];
            pos.set(packedPos);
            BlockState state = level.getBlockState(pos);
            // The placement is rebuilt from the live world state rather than the async result's
            // state. A position missing from tileDataByPos gets null tile data.
            BlockPlacement placement = new BlockPlacement(pos.immutable(), state, result.tileDataByPos.get(packedPos));
            applyTileData(level, pos, placement);
        }
        if (this.asyncTileDataIndex < this.asyncTileDataPositions.length) {
            return false;
        }
        if (!awaitFinalLightPass(level, result, workBudget)) {
            return false;
        }

        // This guard makes repeated calls after completion cheap. Without it, the metadata below
        // would be copied again and would reset the stored flags to false.
        if (this.asyncApplicationMetadataStored) {
            return true;
        }

        // Result metadata is copied only after the light pass finishes. The coveredBlocksStored
        // and connectionLayerStored flags are reset so that storeAsyncPlacementHistory hands this
        // data to the registry exactly once.
        this.asyncCoveredBlockStorage = result.coveredBlockStorage;
        this.naturalCoveredHistoryRecords = this.asyncCoveredBlockStorage.size();
        this.coveredBlocksStored = false;
        this.placedBlocks = result.placedBlocks;
        this.failedBlocks = result.failedBlocks;
        this.connectionPlacements = result.connectionPlacements;
        this.connectionLayerStored = false;
        this.connectionLayerActualPositions = result.connectionLayerActualPositions;
        this.connectionLayerMaxDepthReached = result.connectionLayerMaxDepthReached;
        this.connectionLayerReady = true;
        this.connectionLayerFailed = false;
        this.terrainTransitionApplied = true;
        this.preCleaned = true;
        this.waterSurfaceValidationReady = true;
        this.burialValidationReady = true;
        this.asyncApplicationMetadataStored = true;
        return true;
    }

    /**
     * Returns true only when no earlier light work is outstanding and every chunk touched by
     * post-processing has had its barrier queued and drained. Every other path returns false,
     * including the call that queues barriers.
     */
    private boolean awaitFinalLightPass(ServerLevel level, AsyncBuildResult result, BuildingWorkBudget workBudget) {
        // The chunk set is seeded once. Later additions to postProcessLightChunks are not picked
        // up after this point.
        if (!this.finalLightBarrierInitialized) {
            this.pendingFinalLightBarrierChunks.addAll(this.postProcessLightChunks);
            this.finalLightBarrierInitialized = true;
        }

        // Wait until all earlier light work has drained before queueing the final barriers
        if (!this.pendingLightTaskBarriers.isEmpty()
                || !this.relitChunks.isEmpty()
                || !this.pendingLightPacketChunks.isEmpty()
                || !this.pendingChunkLightUpdates.isEmpty()) {
            return false;
        }
        if (this.pendingFinalLightBarrierChunks.isEmpty()) {
            return true;
        }

        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        ThreadedLevelLightEngineExtension extension = (ThreadedLevelLightEngineExtension) lightEngine;
        int queued = 0;
        // Takes the chunks in any order, one budget operation per chunk. Each chunk is removed
        // before its barrier is added, so it is queued only once even if the budget runs out
        // partway.
        while (!this.pendingFinalLightBarrierChunks.isEmpty() && (workBudget == null || workBudget.tryAcquireOperation())) {
            long chunkKey = this.pendingFinalLightBarrierChunks.iterator().nextLong();
            this.pendingFinalLightBarrierChunks.remove(chunkKey);
            this.pendingLightTaskBarriers.add(extension.hyw$waitForPendingTasks(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
            // Also marking the chunk as relit keeps the drain check above non-empty until that
            // chunk's relight is handled.
            this.relitChunks.add(chunkKey);
            queued++;
        }
        // The light engine is woken only when at least one barrier was queued this call, so that
        // the new tasks get processed.
        if (queued > 0) {
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
        }
        // Always false here: the queued barriers still have to drain, and a later call finds the
        // sets empty and returns true.
        return false;
    }

    /**
     * Returns false while connection-layer records are still being converted. The conversion is
     * capped at 4096 records per call and also limited by the work budget. Covered-block storage
     * is handed over in a single step once that finishes.
     */
    private boolean storeAsyncPlacementHistory(ServerLevel level, BuildingWorkBudget workBudget) {
        int recordsProcessed = 0;
        if (!this.connectionLayerStored) {
            // Nothing needs storing when the layer is disabled, the building was never registered,
            // or there are no placements. The layer is marked stored so the step is skipped from
            // then on.
            if (!this.generateConnectionLayer || this.registeredBuildingId == null || this.connectionPlacements.isEmpty()) {
                this.connectionLayerStored = true;
            } else {
                if (this.asyncConnectionHistoryBlocks == null) {
                    this.asyncConnectionHistoryBlocks = new ArrayList<>(this.connectionPlacements.size());
                }
                while (this.asyncConnectionHistoryIndex < this.connectionPlacements.size()
                        && recordsProcessed < 4096
                        && (workBudget == null || workBudget.tryAcquireOperation())) {
                    BlockPlacement placement = this.connectionPlacements.get(this.asyncConnectionHistoryIndex++);
                    recordsProcessed++;
                    // Air and null states are counted toward the 4096 cap but are not recorded as
                    // connection blocks.
                    if (placement.state != null && !placement.state.isAir()) {
                        this.asyncConnectionHistoryBlocks.add(new PlacedBuilding.ConnectionBlock(
                                placement.worldPos,
                                NbtUtils.writeBlockState(placement.state)
                        ));
                    }
                }
                if (this.asyncConnectionHistoryIndex < this.connectionPlacements.size()) {
                    return false;
                }

                // The registry receives the built list, and the field is cleared so this task does
                // not keep a reference to it.
                PlacedBuildingRegistry.get(level).takeConnectionLayer(this.registeredBuildingId, this.asyncConnectionHistoryBlocks);
                this.asyncConnectionHistoryBlocks = null;
                this.connectionLayerStored = true;
            }
        }

        if (!this.coveredBlocksStored) {
            if (this.registeredBuildingId != null && !this.asyncCoveredBlockStorage.isEmpty()) {
                PlacedBuildingRegistry.get(level).takeCoveredBlockStorage(this.registeredBuildingId, this.asyncCoveredBlockStorage);
            }
            // Reset to empty whether or not it was handed over, so the storage is released and not
            // passed twice.
            this.asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
            this.coveredBlocksStored = true;
        }
        return true;
    }

    private int getTotalAsyncWorldChangeCount() {
        if (this.asyncBuildResult == null) {
            return 0;
        }
        return this.asyncBuildResult.totalWorldChanges;
    }

    private int getAppliedAsyncWorldChangeCount() {
        return this.asyncPlacementApplyIndex;
    }

    /**
     * Spreads the async world changes linearly over totalBuildTime. For example, 1000 changes over
     * 200 ticks at elapsedTime 49 gives placementTick 50 and a target of 250. The last tick always
     * returns the full count, which covers any floor rounding.
     */
    private int calculateTargetAsyncWorldChanges() {
        int totalChanges = getTotalAsyncWorldChangeCount();
        // With no build time, a non-positive duration, or instant completion, every change is due
        // at once.
        if (totalChanges <= 0 || !this.useBuildTime || this.totalBuildTime <= 0 || this.instantCompletion) {
            return totalChanges;
        }

        // Clamped to the range 1 to totalBuildTime, so at least one tick's share is due on the
        // first call.
        long placementTick = Math.min(this.totalBuildTime, Math.max(1L, this.elapsedTime + 1L));
        int target = (int) Math.floor((double) totalChanges * (double) placementTick / (double) this.totalBuildTime);
        return placementTick >= this.totalBuildTime ? totalChanges : Math.min(totalChanges, target);
    }

    private LongOpenHashSet collectPlacedPositionsFromPendingPlacements() {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (this.pendingPlacements == null || this.pendingPlacements.isEmpty()) {
            return positions;
        }

        for (BlockPlacement placement : this.pendingPlacements) {
            if (placement.state == null || placement.state.isAir()) continue;
            positions.add(placement.worldPos.asLong());
        }
        return positions;
    }

    /**
     * Only non-air, non-null states are kept. The result is a compact section-based set, not a
     * plain hash set.
     */
    private static LongSet collectPlacedPositionsFromChanges(Long2ObjectOpenHashMap<BlockState> changes) {
        CompactSectionPositionSet positions = new CompactSectionPositionSet();
        if (changes == null || changes.isEmpty()) {
            return positions;
        }

        LongIterator iterator = changes.keySet().iterator();
        while (iterator.hasNext()) {
            long packedPos = iterator.nextLong();
            BlockState state = changes.get(packedPos);
            if (state == null || state.isAir()) continue;
            positions.add(packedPos);
        }
        return positions;
    }

    private void postProcessPlacedBlocks(ServerLevel level, LongOpenHashSet positions) {
        // Runs at most once per task. The flag is set before the empty check, so an empty call
        // also uses up that single run.
        if (this.postPlacementProcessed || level == null) {
            return;
        }
        this.postPlacementProcessed = true;
        
        if (positions == null || positions.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (long packedPos : positions) {
            pos.set(packedPos);
            BlockState currentState = level.getBlockState(pos);
            if (currentState.isAir() || !BlockCleanupUtil.isSupportSensitiveBlock(currentState)) {
                continue;
            }

            BlockState updatedState = Block.updateFromNeighbourShapes(currentState, level, pos);
            if (!updatedState.equals(currentState)) {
                level.setBlock(pos, updatedState, 50);
            }
            level.blockUpdated(pos, updatedState.getBlock());
        }
    }

    /**
     * Entities with null data, or any entity when no placement context exists, still advance the
     * index and count as processed. This keeps the index moving and the loop from stalling.
     */
    private int placeTemplateEntities(ServerLevel level, int maxOperations, BuildingWorkBudget workBudget) {
        if (level == null || maxOperations <= 0) {
            return 0;
        }

        int totalEntities = getTotalEntityOperationCount();
        if (totalEntities <= 0 || this.currentEntityIndex >= totalEntities) {
            return 0;
        }

        // The context is built once per call rather than per entity. It is null when the template
        // has no entities or no size.
        EntityPlacementContext context = createEntityPlacementContext();
        int processed = 0;
        while (processed < maxOperations
                && this.currentEntityIndex < totalEntities
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            HywStructureTemplate.EntityData entityData = this.pendingEntities.get(this.currentEntityIndex);
            if (context != null && entityData != null) {
                placeSingleTemplateEntity(level, context, entityData);
            }
            this.currentEntityIndex++;
            processed++;
        }
        return processed;
    }

    private EntityPlacementContext createEntityPlacementContext() {
        if (this.template == null || this.position == null || !this.template.includesEntities()) {
            return null;
        }

        int totalRotation = resolveTotalRotation();
        BlockPos size = this.template.getSize();
        if (size == null) {
            return null;
        }

        // The template's entrance, after rotation, lands on this.position. Every entity is shifted
        // by the same offset.
        BlockPos entrance = this.template.getEntrance() == null ? BlockPos.ZERO : this.template.getEntrance();
        BlockPos transformedEntrance = transformPosition(entrance, size, totalRotation);
        BlockPos offset = this.position.subtract(transformedEntrance);
        // Maps 90 to counterclockwise and 270 to clockwise. Entity facing therefore turns the
        // opposite way from these degree labels, to match transformEntityPosition.
        Rotation rotationValue = switch (totalRotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return new EntityPlacementContext(size, offset, totalRotation, rotationValue);
    }

    private void placeSingleTemplateEntity(ServerLevel level, EntityPlacementContext context, HywStructureTemplate.EntityData entityData) {
        try {
            // The template NBT is copied so that repeated builds never change the stored template.
            CompoundTag entityTag = entityData.nbt != null ? entityData.nbt.copy() : new CompoundTag();
            if (entityData.entityType != null && !entityData.entityType.isEmpty()) {
                entityTag.putString("id", entityData.entityType);
            }
            // Entities without an id cannot be loaded, so they are skipped silently.
            if (!entityTag.contains("id")) {
                return;
            }

            BlockPos relativeBlockPos = entityData.relativePos == null ? BlockPos.ZERO : entityData.relativePos;
            BlockPos transformedBlockPos = transformPosition(relativeBlockPos, context.size, context.totalRotation).offset(context.offset);
            Vec3 relativePos = resolveEntityRelativePos(entityData);
            Vec3 transformedPos = transformEntityPosition(relativePos, context.size, context.totalRotation);
            Vec3 worldPos = transformedPos.add(context.offset.getX(), context.offset.getY(), context.offset.getZ());

            ListTag posTag = new ListTag();
            posTag.add(DoubleTag.valueOf(worldPos.x));
            posTag.add(DoubleTag.valueOf(worldPos.y));
            posTag.add(DoubleTag.valueOf(worldPos.z));
            entityTag.put("Pos", posTag);
            // Runtime UUIDs are removed so each build spawns new entities instead of clashing with
            // ones already in the world.
            TemplateEntityNbtHelper.removeRuntimeUuids(entityTag);
            updateEntityAnchorPositionTags(entityTag, transformedBlockPos);

            Entity entity = EntityType.loadEntityRecursive(entityTag, level, loaded -> loaded);
            if (entity == null) {
                return;
            }

            // Only yaw is rotated. Pitch is kept from the template, as noted in the class comment.
            float rotatedYaw = entity.rotate(context.rotationValue);
            entity.moveTo(worldPos.x, worldPos.y, worldPos.z, rotatedYaw, entity.getXRot());
            entity.getSelfAndPassengers().forEach(loaded -> {
                if (loaded instanceof TemplateVehicleAware vehicleAware && loaded.getVehicle() != null) {
                    vehicleAware.restoreTemplateVehicle(loaded.getVehicle());
                }
            });

            if (!level.tryAddFreshEntityWithPassengers(entity)) {
                logWarn("Failed to place entity tree from template {} because a runtime UUID is already present", this.templateId);
            }
        } catch (Exception e) {
            logWarn("Failed to place entity from template {}: {}", this.templateId, e.getMessage());
        }
    }

    private static void updateEntityAnchorPositionTags(CompoundTag entityTag, BlockPos worldBlockPos) {
        if (entityTag == null || worldBlockPos == null) {
            return;
        }
        // Anchor tags are rewritten only when the entity already carries at least one of them.
        // When it does, all three are set to the transformed block position.
        if (entityTag.contains("TileX", Tag.TAG_ANY_NUMERIC)
                || entityTag.contains("TileY", Tag.TAG_ANY_NUMERIC)
                || entityTag.contains("TileZ", Tag.TAG_ANY_NUMERIC)) {
            entityTag.putInt("TileX", worldBlockPos.getX());
            entityTag.putInt("TileY", worldBlockPos.getY());
            entityTag.putInt("TileZ", worldBlockPos.getZ());
        }
    }

    /**
     * Uses the block-relative position plus the fractional part of the saved Pos. Without a usable
     * Pos, the entity is centred on the block in x and z. For example, relativePos (2,0,3) with
     * saved Pos (10.25, 64.0, -5.75) gives (2.25, 0.0, 3.25).
     */
    private static Vec3 resolveEntityRelativePos(HywStructureTemplate.EntityData entityData) {
        BlockPos basePos = entityData.relativePos == null ? BlockPos.ZERO : entityData.relativePos;
        double x = basePos.getX() + 0.5D;
        double y = basePos.getY();
        double z = basePos.getZ() + 0.5D;

        CompoundTag nbt = entityData.nbt;
        if (nbt != null && nbt.contains("Pos", Tag.TAG_LIST)) {
            ListTag posTag = nbt.getList("Pos", Tag.TAG_DOUBLE);
            if (posTag.size() >= 3) {
                x = basePos.getX() + (posTag.getDouble(0) - Math.floor(posTag.getDouble(0)));
                y = basePos.getY() + (posTag.getDouble(1) - Math.floor(posTag.getDouble(1)));
                z = basePos.getZ() + (posTag.getDouble(2) - Math.floor(posTag.getDouble(2)));
            }
        }
        return new Vec3(x, y, z);
    }

    /**
     * Each 90-degree step maps (x,z) to (z, sizeX − x) and swaps the size's x and z. Size is not
     * reduced by one here, since entity positions are continuous.
     */
    private static Vec3 transformEntityPosition(Vec3 pos, BlockPos size, int rotation) {
        Vec3 result = pos;
        BlockPos currentSize = size;

        for (int i = 0; i < rotation / 90; i++) {
            double newX = result.z;
            double newZ = currentSize.getX() - result.x;
            result = new Vec3(newX, result.y, newZ);
            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }
        
        return result;
    }

    /**
     * Combines the requested rotation with the quarter-turn nearest to the difference between the
     * saved yaw and the current player yaw. Without a template, only the requested rotation is
     * used.
     */
    private int resolveTotalRotation() {
        if (this.template == null) {
            return normalizeRotation(this.rotation);
        }

        float savedYaw = this.template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - this.currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        return normalizeRotation(this.rotation + relativeRotation);
    }

}
