package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

public class BuildingTask {

    private final UUID taskId;
    private final String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private long totalBuildTime;
    private final String playerName;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean pauseAllSpawnPoints;
    private final boolean preserveAllPlaceholders;
    private final boolean generateRoads;
    private final boolean useBuildTime;
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;

    private HywStructureTemplate template;
    private int currentIndex = 0;
    private int currentEntityIndex = 0;

    private long startTime = -1;
    private long elapsedTime = 0;
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    /**
     * These flags are volatile because preparation may run on another thread while the tick thread
     * polls them.
     */
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;

    private int placedBlocks = 0;
    private int failedBlocks = 0;

    private boolean fastTrack = false;
    private boolean instantCompletion = false;

    /**
     * Maps each packed block position to the serialized state that was there before building, the
     * first one seen per position.
     */
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    private UUID registeredBuildingId = null;

    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(
            BlockPos worldPos,
            BlockState state,
            CompoundTag tileData,
            boolean isConnectionLayer,
            boolean isPlaceholderClear
        ) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * This holds the placements for one 16x16x16 section. Positions are stored as section-relative
     * shorts alongside parallel state and tile data arrays, and the tile data array exists only
     * when some entry has tile data.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        int size() {
            return this.relativePositions.length;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        boolean isEmpty() {
            return this.totalPlacements == 0;
        }
    }

    private void preCleanPreparedPlacementColumnsAsync(VirtualWorld world, PreparedPlacementData placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }

        CompactSectionPositionSet visited = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = world.getMaxBuildHeight();

        for (PreparedPlacementSection section : placements.sections) {
            // Shifting left by 4 turns section coordinates into block coordinates, since each
            // section is 16 blocks wide. The packed relative short then gives the offset inside
            // the section.
            int baseX = SectionPos.x(section.sectionKey) << 4;
            int baseY = SectionPos.y(section.sectionKey) << 4;
            int baseZ = SectionPos.z(section.sectionKey) << 4;

            for (int index = 0; index < section.size(); index++) {
                BlockState desired = section.states[index];
                // Air and empty placements need no ground cleared, so their columns are skipped.
                if (desired == null || desired.isAir()) {
                    continue;
                }

                short relativePos = section.relativePositions[index];
                cursor.set(
                    baseX + SectionPos.sectionRelativeX(relativePos),
                    baseY + SectionPos.sectionRelativeY(relativePos),
                    baseZ + SectionPos.sectionRelativeZ(relativePos)
                );
                // Each position is handled once even when several placements share a column. The
                // position set is filled in, not reset, as the cursor moves up.
                if (!visited.add(cursor.asLong())) {
                    continue;
                }

                BlockState baseState = world.getBlockState(cursor);
                if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                    clearTargetPositionAsync(world, cursor, baseState);
                }

                // Clear the stack of pre-clean candidates sitting on top of this position
                cursor.move(Direction.UP);
                // The walk stops at the first air block or the first block that is not a
                // candidate, and never goes past the world's build height.
                while (cursor.getY() < maxY) {
                    BlockState state = world.getBlockState(cursor);
                    if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                        break;
                    }
                    clearTargetPositionAsync(world, cursor, state);
                    cursor.move(Direction.UP);
                }
            }
        }
    }

    private boolean placePreparedBlockAsync(
        VirtualWorld world,
        BlockPos pos,
        BlockState desiredState,
        CompoundTag tileData,
        boolean placeholderClear,
        Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
        Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal
    ) {
        BlockState currentState = world.getBlockState(pos);

        long packedPos = pos.asLong();

        // A placeholder clear always succeeds and records what was there, even a block that cannot
        // be broken. This differs from the normal path below.
        if (placeholderClear) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, currentState);
            if (!currentState.isAir()) {
                world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }

        if (desiredState == null) {
            return false;
        }

        // Blocks with a destroy speed of -1 (unbreakable) are not recorded as covered. They are
        // still compared and cleared below, and the clear refuses them.
        if (!currentState.isAir() && currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) != -1.0F) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, currentState);
        }

        // An identical block is kept, and only its tile data is queued. Replacing it would drop
        // the block entity state it already has.
        if (currentState.equals(desiredState)) {
            if (tileData != null) {
                tileDataByPosLocal.put(packedPos, tileData);
            }
            return true;
        }

        if (!clearTargetPositionAsync(world, pos, currentState)) {
            return false;
        }

        world.setBlockState(pos, desiredState);
        if (tileData != null) {
            tileDataByPosLocal.put(packedPos, tileData);
        }
        return true;
    }

    private void preCleanPlacementColumnsAsync(VirtualWorld world, List<BlockPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }

        CompactSectionPositionSet visited = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = world.getMaxBuildHeight();

        for (BlockPlacement placement : placements) {
            // Air placements don't need room made for them, so their columns are left alone.
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }

            long key = placement.worldPos.asLong();
            if (!visited.add(key)) {
                continue;
            }

            BlockPos pos = placement.worldPos;
            BlockState baseState = world.getBlockState(pos);
            if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                clearTargetPositionAsync(world, pos, baseState);
            }

            // Clear the stack of pre-clean candidates sitting on top of this position
            cursor.set(pos.getX(), pos.getY() + 1, pos.getZ());
            while (cursor.getY() < maxY) {
                BlockState state = world.getBlockState(cursor);
                if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                    break;
                }
                clearTargetPositionAsync(world, cursor, state);
                cursor.move(Direction.UP);
            }
        }
    }

    private boolean placeBlockAsync(
        VirtualWorld world,
        BlockPlacement placement,
        Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
        Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal
    ) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = world.getBlockState(pos);

        if (placement.isPlaceholderClear) {
            recordCoveredBlockAsync(coveredBlockStatesLocal, placement, currentState);
            if (currentState.isAir()) {
                return true;
            }
            world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            return true;
        }

        // Under terrain checking, a block the rules forbid to replace fails the placement unless
        // it already matches the target. The check comes before recording, so a refused spot is
        // never listed as covered.
        if (terrainCheck && !placementRules.canReplace(currentState) && !currentState.equals(desiredState)) {
            return false;
        }

        recordCoveredBlockAsync(coveredBlockStatesLocal, placement, currentState);

        if (desiredState != null && currentState.equals(desiredState)) {
            if (placement.tileData != null) {
                tileDataByPosLocal.put(pos.asLong(), placement.tileData);
            }
            return true;
        }

        if (desiredState == null) {
            return false;
        }

        if (!clearTargetPositionAsync(world, pos, currentState)) {
            return false;
        }

        world.setBlockState(pos, desiredState);
        if (placement.tileData != null) {
            tileDataByPosLocal.put(pos.asLong(), placement.tileData);
        }
        return true;
    }

    public void enableFastTrack() {
        if (completed || failed) {
            return;
        }
        fastTrack = true;
    }

    /**
     * Instant completion also turns on fast track. Neither flag can be set once the task has
     * finished or failed.
     */
    public void enableInstantCompletion() {
        if (completed || failed) {
            return;
        }
        fastTrack = true;
        instantCompletion = true;
    }

    public boolean updateBuildTimeSeconds(long buildTimeSeconds, long currentTick) {
        // Seconds become ticks at 20 per second. A negative value is treated as 0 seconds.
        long newTotalBuildTime = Math.max(0L, buildTimeSeconds) * 20L;
        return updateBuildTimeTicks(newTotalBuildTime, currentTick);
    }

    private boolean updateBuildTimeTicks(long newTotalBuildTime, long currentTick) {
        // Finished or failed tasks keep their recorded timing.
        if (completed || failed) {
            return false;
        }

        // An unchanged total returns false, so callers can treat true as "the duration really
        // changed".
        if (newTotalBuildTime == totalBuildTime) {
            return false;
        }

        long oldTotal = totalBuildTime;
        totalBuildTime = newTotalBuildTime;

        // Keep the current progress fraction and shift the start time to match the new duration
        if (startTime >= 0L) {
            double progress;
            // Async builds measure progress by time alone. Sync builds prefer the count of
            // finished operations and fall back to elapsed time only when there are no operations.
            if (asyncWorldBuild) {
                progress = oldTotal > 0L ? (double) elapsedTime / oldTotal : 0.0D;
            } else if (getTotalOperationCount() > 0) {
                progress = (double) getCompletedOperationCount() / getTotalOperationCount();
            } else if (oldTotal > 0L) {
                progress = (double) elapsedTime / oldTotal;
            } else {
                progress = 0.0D;
            }
            // The fraction is clamped to 0..1, so overtime or a leftover elapsed value never sets
            // the start after the current tick.
            progress = Math.min(1.0D, Math.max(0.0D, progress));
            // The start is moved back so that elapsed / total keeps the old fraction under the new
            // total. With half the work done and the total changed from 200 to 400 ticks at tick
            // 1000, the start becomes 800 and the elapsed time 200. The start is clamped at 0, so
            // early in a long build the new elapsed time can come out short of the wanted
            // fraction.
            long adjustedStart = currentTick - Math.round(progress * newTotalBuildTime);
            startTime = Math.max(0L, adjustedStart);
            elapsedTime = Math.max(0L, currentTick - startTime);
        }
        return true;
    }

    private void logTaskStarted() {
    }

    private void logTaskCompleted() {
    }

    private void logTaskFailed() {
    }

    private boolean canReplaceForConnectionLayer(BlockState state) {
        if (terrainCheck) {
            return placementRules.canReplace(state);
        }

        return true;
    }

    private boolean placeBlock(ServerLevel level, BlockPlacement placement) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = level.getBlockState(pos);

        if (placement.isPlaceholderClear) {
            recordCoveredBlock(level, placement, currentState);
            if (currentState.isAir()) {
                return true;
            }
            // Flags 50 are passed straight to setBlock. The same value is used for the real
            // placement below.
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
        }

        // Same rule as the async path, so both paths refuse the same terrain.
        if (terrainCheck && !placementRules.canReplace(currentState) && !currentState.equals(desiredState)) {
            return false;
        }

        // Any double-plant column at the spot is removed before the non-air block goes in.
        // Otherwise half a plant would be left behind.
        if (desiredState != null && !desiredState.isAir()) {
            BlockCleanupUtil.clearDoublePlantColumn(level, pos, "building_place");
        }

        recordCoveredBlock(level, placement, currentState);

        // A block that already matches keeps its state. Only the tile data and sync packets are
        // reapplied.
        if (currentState.equals(desiredState)) {
            applyTileData(level, pos, placement);
            return true;
        }

        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }

        if (!level.setBlock(pos, desiredState, 50)) {
            return false;
        }

        applyTileData(level, pos, placement);

        return true;
    }

    private void recordCoveredBlock(ServerLevel level, BlockPlacement placement, BlockState currentState) {
        if (placement.state == null || currentState.isAir()) {
            return;
        }

        // Unbreakable blocks are skipped unless this is a placeholder clear, which records every
        // block it removes.
        if (!placement.isPlaceholderClear && currentState.getDestroySpeed(level, placement.worldPos) == -1.0F) {
            return;
        }

        long key = placement.worldPos.asLong();

        // Only the first block seen at a position is kept, so a later pass over the same spot
        // cannot overwrite the original terrain with something this task placed.
        if (!coveredBlocks.containsKey(key)) {
            coveredBlocks.put(key, NbtUtils.writeBlockState(currentState));
        }
    }

    private void recordCoveredBlockAsync(
        Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
        BlockPlacement placement,
        BlockState currentState
    ) {
        if (placement.state == null || currentState.isAir()) {
            return;
        }

        if (!placement.isPlaceholderClear && currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, placement.worldPos) == -1.0F) {
            return;
        }

        long key = placement.worldPos.asLong();
        recordCoveredBlockState(coveredBlockStatesLocal, key, currentState);
    }

    private static void recordCoveredBlockState(
        Long2ObjectOpenHashMap<BlockState> coveredBlockStates,
        long packedPos,
        BlockState state
    ) {
        // First write wins. Air and null are never stored, so the map only holds blocks that
        // should be restored.
        if (coveredBlockStates == null || state == null || state.isAir() || coveredBlockStates.containsKey(packedPos)) {
            return;
        }
        coveredBlockStates.put(packedPos, state);
    }

    /**
     * Returns false only for unbreakable blocks, and callers then skip the placement. Air counts
     * as already cleared.
     */
    private boolean clearTargetPositionAsync(VirtualWorld world, BlockPos pos, BlockState currentState) {
        if (currentState.isAir()) {
            return true;
        }

        if (currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) == -1.0F) {
            return false;
        }

        // For a double plant, the other half is found from this half's DOUBLE_BLOCK_HALF. It is
        // removed only if it is the same block, so a different plant next to it is untouched.
        if (BlockCleanupUtil.isDoublePlantBlock(currentState)) {
            DoubleBlockHalf half = currentState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
            BlockState otherState = world.getBlockState(otherPos);

            world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            if (BlockCleanupUtil.isDoublePlantBlock(otherState) && otherState.is(currentState.getBlock())) {
                world.setBlockState(otherPos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }

        // Other two-part blocks such as doors lose their partner first, but only a partner of the
        // same block with the opposite half.
        clearDoubleBlockPartnerAsync(world, pos, currentState);
        world.setBlockState(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    private void clearDoubleBlockPartnerAsync(VirtualWorld world, BlockPos pos, BlockState state) {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return;
        }

        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        BlockState otherState = world.getBlockState(otherPos);

        if (otherState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            && otherState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != half
            && otherState.is(state.getBlock())) {
            world.setBlockState(otherPos, Blocks.AIR.defaultBlockState());
        }
    }

    private void applyTileData(ServerLevel level, BlockPos pos, BlockPlacement placement) {
        BlockEntity blockEntity = level.getBlockEntity(pos);

        if (blockEntity != null && placement.tileData != null) {
            // Stored block entity data is loaded only if the template carries block data. Spawn
            // points always get theirs, so their settings survive.
            boolean allowTileLoad = (template != null && template.includesBlockData())
                || blockEntity instanceof SpawnPointBlockEntity;
            if (allowTileLoad) {
                // The tag goes through the loot-table helper before loading, and the prepared copy
                // is what finishes the container setup.
                CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(placement.tileData);
                blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                TemplateLootTableHelper.finishLootTableContainerPlacement(level, pos, blockEntity, tagCopy);
            }
        }

        // Every spawn point placed takes this task's pause setting, whatever its tile data said.
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.setPaused(pauseAllSpawnPoints);
            spawnPoint.setChanged();
            spawnPoint.sync();
        }

        if (blockEntity != null) {
            blockEntity.setChanged();
            // The update is sent to players tracking the chunk and to freecam viewers. Without it,
            // clients would show stale block entity contents.
            Packet<?> updatePacket = blockEntity.getUpdatePacket();
            if (updatePacket != null) {
                ChunkPos chunkPos = new ChunkPos(pos);
                for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                    player.connection.send(updatePacket);
                }
                FreecamViewTracker.sendBlockEntityUpdate(level, pos, updatePacket);
            }
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("taskId", taskId);
        tag.putString("templateId", templateId);
        tag.putLong("position", position.asLong());
        tag.putInt("rotation", rotation);
        tag.putFloat("currentPlayerYaw", currentPlayerYaw);
        tag.putLong("totalBuildTime", totalBuildTime);
        tag.putString("playerName", playerName);
        tag.putBoolean("useBuildTime", useBuildTime);
        tag.putBoolean("generateConnectionLayer", generateConnectionLayer);
        tag.putBoolean("terrainCheck", terrainCheck);
        tag.putBoolean("pauseAllSpawnPoints", pauseAllSpawnPoints);
        tag.putBoolean("preserveAllPlaceholders", preserveAllPlaceholders);
        tag.putBoolean("generateRoads", generateRoads);
        tag.putInt("currentIndex", currentIndex);
        tag.putInt("currentEntityIndex", currentEntityIndex);
        tag.putLong("startTime", startTime);
        tag.putLong("elapsedTime", elapsedTime);
        tag.putBoolean("completed", completed);
        tag.putBoolean("failed", failed);
        // Optional fields are left out when null, so loading must treat a missing key as null.
        if (failureReason != null) {
            tag.putString("failureReason", failureReason);
        }
        tag.putInt("placedBlocks", placedBlocks);
        tag.putInt("failedBlocks", failedBlocks);
        if (minPos != null) {
            tag.putLong("minPos", minPos.asLong());
        }
        if (maxPos != null) {
            tag.putLong("maxPos", maxPos.asLong());
        }
        if (registeredBuildingId != null) {
            tag.putUUID("registeredBuildingId", registeredBuildingId);
        }
        tag.putBoolean("fastTrack", fastTrack);
        tag.putBoolean("preparing", preparing);
        tag.putBoolean("prepareCompleted", prepareCompleted);
        tag.putBoolean("preCleaned", preCleaned);
        tag.putBoolean("terrainTransitionApplied", terrainTransitionApplied);
        // This value tags the saved placement order, so a load can tell which ordering the saved
        // currentIndex refers to.
        tag.putInt("placementOrderVersion", 1);
        return tag;
    }

    private static boolean isTemplateAttributeEnabled(HywStructureTemplate template, String key) {
        if (template == null || key == null) {
            return false;
        }

        Map<String, JsonElement> attributes = template.getCustomAttributes();
        if (attributes == null) {
            return false;
        }

        JsonElement element = attributes.get(key);
        // Only a real JSON boolean true enables the attribute. The string "true" or the number 1
        // does not.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    private static double[] resolveBurialConstraints(HywStructureTemplate template) {
        double min = getTemplateAttributeDouble(template, "min_burial_rate", 0.0D);
        double max = getTemplateAttributeDouble(template, "max_burial_rate", 1.0D);
        min = Mth.clamp(min, 0.0D, 1.0D);
        max = Mth.clamp(max, 0.0D, 1.0D);
        // If the min and max are given the wrong way round, they are swapped after clamping
        // instead of being rejected. For example, 0.8 and 0.3 become 0.3 and 0.8.
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }
        return new double[] { min, max };
    }

    private static double getTemplateAttributeDouble(HywStructureTemplate template, String key, double defaultValue) {
        if (template == null || key == null) {
            return defaultValue;
        }

        Map<String, JsonElement> attributes = template.getCustomAttributes();
        if (attributes == null) {
            return defaultValue;
        }

        JsonElement element = attributes.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return defaultValue;
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }

        // Numbers written as strings are also accepted. Anything that can't be parsed falls back
        // to the default.
        if (primitive.isString()) {
            try {
                return Double.parseDouble(primitive.getAsString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    // Rotates a template-local position by 90-degree steps, swapping the footprint size each step
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;

        // Each step maps (x, z) to (z, sizeX - 1 - x) and then swaps the size's X and Z. With a
        // 5x3 footprint, rotating 90 turns (0, y, 0) into (0, y, 4) and the size into 3x5, so the
        // next step uses 3 as the width. Only whole multiples of 90 count: 45 does nothing, and
        // 270 runs three steps.
        for (int i = 0; i < rotation / 90; i++) {
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);

            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }

        return result;
    }
}
