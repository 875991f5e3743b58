package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

public class BuildingTask {
    // 核心参数定义
    private final BlockPos position;       // 建筑锚点的世界坐标

    // 建筑过程状态统计与调试信息
    private boolean placementDebug;              // Debug output flag for placement
    private final boolean generateConnectionLayer;       // Whether the connection layer is generated
    private final boolean terrainCheck;                  // Whether to check terrain
    private String failureReason = null;               // Reason for failure

    private int placedBlocks = 0;                   // Number of blocks placed
    private int failedBlocks = 0;                   // Number of failed blocks

    // 连接层相关
    private List<BlockPlacement> connectionPlacements = new ArrayList<>(); // 连接层放置操作
    private int connectionLayerActualPositions = 0;                        // 实际生成连接层的位置数
    private int connectionLayerMaxDepthReached = 0;                       // 连接层达到的最大深度

    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet(); // Footprint columns of the terrain transition

    // 连接层的基准Y坐标
    private int connectionLayerBaseY;

    private final boolean templateRequestsWaterSurfaceValidation; // 模板是否要求校验水面
    private final double minBurialRate;                 // 建筑允许的最小埋入比例
    private final double maxBurialRate;                 // 建筑允许的最大埋入比例

    private boolean burialValidationRequired = false;  // 是否需要执行埋入比例验证

    private static class BlockPlacement {
        final BlockPos worldPos;        // 方块放置的目标世界坐标
        final BlockState state;          // 要放置的方块状态
        final CompoundTag tileData;  // 方块实体数据（可为 null）
        final boolean isConnectionLayer;           // 是否为连接层方块
        final boolean isPlaceholderClear;           // 是否为占位符清除方块

        /**
         * These overloads default to a normal placement, meaning neither a connection-layer block
         * nor a placeholder clear.
         */
        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        /**
         * Emptiness is judged by the placement count, not by the section list.
         */
        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    private static final class SectionChangeBatch {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        SectionChangeBatch(long sectionKey, short[] relativePositions, BlockState[] states) {
            this.sectionKey = sectionKey;
            this.relativePositions = relativePositions;
            this.states = states;
        }

        /**
         * relativePositions and states are parallel arrays of the same length.
         */
        int size() {
            return relativePositions.length;
        }
    }

    // Pending block changes layered over a world snapshot
    private static final class VirtualWorld {
        private final AsyncWorldSnapshot snapshot;
        /**
         * Keyed by SectionPos.asLong. Only sections that received a write are present, and a
         * present section may have an empty changed set after every write was reverted.
         */
        private final Long2ObjectOpenHashMap<VirtualSection> sections = new Long2ObjectOpenHashMap<>();
        /**
         * This is the number of positions whose state differs from the snapshot, summed over all
         * sections.
         */
        private int totalChanges;

        private static final class VirtualSection {
            final long sectionKey;
            final PalettedContainer<BlockState> original;
            final BlockState[] changedStates = new BlockState[4096];
            final BitSet changed = new BitSet(4096);

            VirtualSection(long sectionKey, PalettedContainer<BlockState> original) {
                this.sectionKey = sectionKey;
                this.original = original;
            }

            BlockState originalState(int localIndex) {
                if (original == null) {
                    return Blocks.AIR.defaultBlockState();
                }
                // Local index packs y into bits 8-11, z into bits 4-7 and x into bits 0-3, so it
                // is decoded here as (x, y, z) = (index & 15, index >>> 8 & 15, index >>> 4 & 15).
                // For example, index 0x1A3 gives x=3, y=1, z=10.
                return original.get(localIndex & 15, (localIndex >>> 8) & 15, (localIndex >>> 4) & 15);
            }

            BlockState state(int localIndex) {
                return this.changed.get(localIndex) ? this.changedStates[localIndex] : this.originalState(localIndex);
            }
        }

        VirtualWorld(AsyncWorldSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        BlockState getBlockState(BlockPos pos) {
            return this.getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            // Positions outside the snapshot's build height read as air. setBlockState has no such
            // bound check.
            if (y < this.snapshot.minBuildHeight || y >= this.snapshot.maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }

            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            VirtualSection section = this.sections.get(sectionKey);
            // Sections that were never written are read straight from the snapshot, without
            // creating a VirtualSection.
            if (section == null) {
                return this.snapshot.getBlockState(x, y, z);
            }

            // Same y-z-x packing as VirtualSection uses. Negative coordinates still land in 0..15
            // because & 15 takes the low bits of the two's complement value, so x=-1 gives 15.
            int localIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            return section.state(localIndex);
        }

        boolean setBlockState(BlockPos pos, BlockState state) {
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // A section is created lazily on the first write. Its original data comes from the
            // snapshot, which may be missing, and originalState then treats every block as air.
            VirtualSection section = this.sections.computeIfAbsent(
                    sectionKey,
                    key -> new VirtualSection(key, this.snapshot.sections.get(key))
            );

            int localIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            BlockState current = section.state(localIndex);
            // The reference check covers writes that leave the visible state unchanged. They
            // return false and leave the counters untouched.
            if (current == state) {
                return false;
            }

            BlockState original = section.originalState(localIndex);
            boolean wasChanged = section.changed.get(localIndex);
            // Writing a state equal to the snapshot's original state drops the override and does
            // not record it as a change. Reverting a block therefore removes it from the change
            // count and from the batches.
            if (state == original || state.equals(original)) {
                section.changed.clear(localIndex);
                section.changedStates[localIndex] = null;
                // totalChanges counts overridden positions, not write calls. It only moves when a
                // position enters or leaves the changed set, so repeated writes to the same
                // position count once.
                if (wasChanged) {
                    this.totalChanges--;
                }
            } else {
                section.changed.set(localIndex);
                section.changedStates[localIndex] = state;
                if (!wasChanged) {
                    this.totalChanges++;
                }
            }
            return true;
        }

        int getMinBuildHeight() {
            return this.snapshot.minBuildHeight;
        }

        int getMaxBuildHeight() {
            return this.snapshot.maxBuildHeight;
        }

        int getTotalChanges() {
            return this.totalChanges;
        }

        List<SectionChangeBatch> createSectionBatches(boolean sectionOrdered) {
            List<VirtualSection> changedSections = new ArrayList<>();
            for (VirtualSection section : this.sections.values()) {
                // Sections whose writes were all reverted are skipped, so every batch contains at
                // least one entry.
                if (!section.changed.isEmpty()) {
                    changedSections.add(section);
                }
            }

            // The sectionOrdered setting groups batches column by column (x, z, then y). Otherwise
            // batches go layer by layer from the lowest section y upward, then by x and z.
            Comparator<VirtualSection> comparator = sectionOrdered
                    ? Comparator.comparingInt((VirtualSection section) -> SectionPos.x(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.z(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.y(section.sectionKey))
                    : Comparator.comparingInt((VirtualSection section) -> SectionPos.y(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.x(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.z(section.sectionKey));
            changedSections.sort(comparator);

            List<SectionChangeBatch> batches = new ArrayList<>(changedSections.size());
            for (VirtualSection section : changedSections) {
                int size = section.changed.cardinality();
                short[] relativePositions = new short[size];
                BlockState[] states = new BlockState[size];
                int outputIndex = 0;

                // BitSet iteration visits indices in ascending order, so entries within a batch
                // follow the y-z-x local order.
                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    int x = localIndex & 15;
                    int y = (localIndex >>> 8) & 15;
                    int z = (localIndex >>> 4) & 15;
                    // Batch entries use the SectionPos relative short layout, with x in bits 8-11,
                    // z in bits 4-7 and y in bits 0-3. This differs from the local index order, so
                    // the bits must be repacked and not copied. For example, local index 0x1A3
                    // (x=3, y=1, z=10) becomes 0x3A1.
                    relativePositions[outputIndex] = (short) ((x << 8) | (z << 4) | y);
                    states[outputIndex] = section.changedStates[localIndex];
                    outputIndex++;
                }

                batches.add(new SectionChangeBatch(section.sectionKey, relativePositions, states));
            }
            return batches;
        }

        /**
         * Only overridden positions are visited, so a non-air block that was already in the
         * snapshot and left unchanged is not included.
         */
        LongSet collectNonAirChanges() {
            LongOpenHashSet positions = new LongOpenHashSet(this.totalChanges);
            for (VirtualSection section : this.sections.values()) {
                int baseX = SectionPos.x(section.sectionKey) << 4;
                int baseY = SectionPos.y(section.sectionKey) << 4;
                int baseZ = SectionPos.z(section.sectionKey) << 4;

                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    BlockState state = section.changedStates[localIndex];
                    // The null check is defensive, because changedStates is set whenever the bit
                    // is set.
                    if (state != null && !state.isAir()) {
                        positions.add(BlockPos.asLong(
                                baseX + (localIndex & 15),
                                baseY + ((localIndex >>> 8) & 15),
                                baseZ + ((localIndex >>> 4) & 15)
                        ));
                    }
                }
            }
            return positions;
        }
    }

    private static final class AsyncBuildInput {
        final AsyncWorldSnapshot snapshot;
        final PreparedPlacementData basePlacements;
        final BlockPos position;
        final int connectionLayerBaseY;
        final boolean generateConnectionLayer;
        final boolean terrainCheck;
        final boolean placementDebug;
        final int connectionLayerDepth;
        final boolean templateRequestsWaterSurfaceValidation;
        final boolean burialValidationRequired;
        final double minBurialRate;
        final double maxBurialRate;
        final LongOpenHashSet terrainTransitionFootprintColumns;

        AsyncBuildInput(AsyncWorldSnapshot snapshot,
                        PreparedPlacementData basePlacements,
                        BlockPos position,
                        int connectionLayerBaseY,
                        boolean generateConnectionLayer,
                        boolean terrainCheck,
                        boolean placementDebug,
                        int connectionLayerDepth,
                        boolean templateRequestsWaterSurfaceValidation,
                        boolean burialValidationRequired,
                        double minBurialRate,
                        double maxBurialRate,
                        LongOpenHashSet terrainTransitionFootprintColumns) {
            this.snapshot = snapshot;
            this.basePlacements = basePlacements;
            this.position = position;
            this.connectionLayerBaseY = connectionLayerBaseY;
            this.generateConnectionLayer = generateConnectionLayer;
            this.terrainCheck = terrainCheck;
            this.placementDebug = placementDebug;
            this.connectionLayerDepth = connectionLayerDepth;
            this.templateRequestsWaterSurfaceValidation = templateRequestsWaterSurfaceValidation;
            this.burialValidationRequired = burialValidationRequired;
            this.minBurialRate = minBurialRate;
            this.maxBurialRate = maxBurialRate;
            this.terrainTransitionFootprintColumns = terrainTransitionFootprintColumns;
        }
    }

    private static final class SnapshotCapture {
        final int minBuildHeight;
        final int maxBuildHeight;
        final long[] sectionsToCapture;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections = new Long2ObjectOpenHashMap<>();
        final LongOpenHashSet capturedSections = new LongOpenHashSet();
        /**
         * Position of the next entry in sectionsToCapture, which lets the capture be resumed
         * across several steps.
         */
        int sectionIndex;

        SnapshotCapture(ServerLevel level, long[] requestedSections, List<ChunkPos> requiredChunks, boolean captureWholeChunks, int wholeChunkMinBlockY) {
            this.minBuildHeight = level.getMinBuildHeight();
            this.maxBuildHeight = level.getMaxBuildHeight();
            // Without whole-chunk capture only the requested sections are taken, and null becomes
            // an empty array.
            if (!captureWholeChunks) {
                this.sectionsToCapture = requestedSections == null ? new long[0] : requestedSections;
                return;
            }

            // A set is used so that requested sections and whole-chunk sections that overlap are
            // captured only once.
            LongOpenHashSet sectionKeys = new LongOpenHashSet();
            if (requestedSections != null) {
                for (long sectionKey : requestedSections) {
                    sectionKeys.add(sectionKey);
                }
            }
            if (requiredChunks != null) {
                // Whole-chunk capture starts at the section that holds wholeChunkMinBlockY,
                // clamped to the level's lowest section, and runs to the top section. The upper
                // bound is exclusive.
                int minSection = Math.max(level.getMinSection(), SectionPos.blockToSectionCoord(wholeChunkMinBlockY));
                int maxSection = level.getMinSection() + level.getSectionsCount();
                for (ChunkPos chunk : requiredChunks) {
                    for (int sectionY = minSection; sectionY < maxSection; sectionY++) {
                        sectionKeys.add(SectionPos.asLong(chunk.x, sectionY, chunk.z));
                    }
                }
            }

            this.sectionsToCapture = sectionKeys.toLongArray();
            // The sort makes capture order deterministic, since hash-set iteration order is not.
            Arrays.sort(this.sectionsToCapture);
        }
    }

    private static final class BurialFailureInfo {
        final double ratio;
        final double min;
        final double max;

        BurialFailureInfo(double ratio, double min, double max) {
            this.ratio = ratio;
            this.min = min;
            this.max = max;
        }
    }

    private static final class AsyncBuildResult {
        final boolean success;
        final String failureReason;
        final BurialFailureInfo burialFailure;
        final List<SectionChangeBatch> sectionBatches;
        final boolean sectionOrdered;
        final int totalWorldChanges;
        final PlacedBuilding.CoveredBlockStorage coveredBlockStorage;
        final Long2ObjectOpenHashMap<CompoundTag> tileDataByPos;
        final long[] postProcessPositions;
        final long[] tileDataPositions;
        final LongSet nonAirPlacementPositions;
        final List<BlockPlacement> connectionPlacements;
        final int placedBlocks;
        final int failedBlocks;
        final int connectionLayerActualPositions;
        final int connectionLayerMaxDepthReached;
        final double supportRatio;
        final double burialRatio;

        private AsyncBuildResult(boolean success,
                                 String failureReason,
                                 BurialFailureInfo burialFailure,
                                 List<SectionChangeBatch> sectionBatches,
                                 boolean sectionOrdered,
                                 int totalWorldChanges,
                                 PlacedBuilding.CoveredBlockStorage coveredBlockStorage,
                                 Long2ObjectOpenHashMap<CompoundTag> tileDataByPos,
                                 long[] postProcessPositions,
                                 long[] tileDataPositions,
                                 LongSet nonAirPlacementPositions,
                                 List<BlockPlacement> connectionPlacements,
                                 int placedBlocks,
                                 int failedBlocks,
                                 int connectionLayerActualPositions,
                                 int connectionLayerMaxDepthReached,
                                 double supportRatio,
                                 double burialRatio) {
            this.success = success;
            this.failureReason = failureReason;
            this.burialFailure = burialFailure;
            this.sectionBatches = sectionBatches;
            this.sectionOrdered = sectionOrdered;
            this.totalWorldChanges = totalWorldChanges;
            this.coveredBlockStorage = coveredBlockStorage;
            this.tileDataByPos = tileDataByPos;
            this.postProcessPositions = postProcessPositions;
            this.tileDataPositions = tileDataPositions;
            this.nonAirPlacementPositions = nonAirPlacementPositions;
            this.connectionPlacements = connectionPlacements;
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
            this.connectionLayerActualPositions = connectionLayerActualPositions;
            this.connectionLayerMaxDepthReached = connectionLayerMaxDepthReached;
            this.supportRatio = supportRatio;
            this.burialRatio = burialRatio;
        }

        static AsyncBuildResult failure(String reason) {
            return failure(reason, null, 0.0D, 0.0D);
        }

        static AsyncBuildResult failure(String reason, BurialFailureInfo burialFailure) {
            // With no burial info the recorded burial ratio is 0.
            double burialRatio = burialFailure == null ? 0.0D : burialFailure.ratio;
            return failure(reason, burialFailure, 0.0D, burialRatio);
        }

        static AsyncBuildResult failure(String reason,
                                         BurialFailureInfo burialFailure,
                                         double supportRatio,
                                         double burialRatio) {
            // Failures carry empty collections and zero counts, never nulls, so callers can read
            // every field without null checks.
            return new AsyncBuildResult(false, reason, burialFailure, Collections.emptyList(), false, 0,
                    PlacedBuilding.CoveredBlockStorage.empty(), new Long2ObjectOpenHashMap<>(), new long[0],
                    new long[0], LongSets.emptySet(), Collections.emptyList(), 0, 0, 0, 0, supportRatio, burialRatio);
        }

        static AsyncBuildResult success(VirtualWorld world,
                                        Long2ObjectOpenHashMap<BlockState> coveredBlockStates,
                                        Long2ObjectOpenHashMap<CompoundTag> tileDataByPos,
                                        List<BlockPlacement> connectionPlacements,
                                        int placedBlocks,
                                        int failedBlocks,
                                        int connectionLayerActualPositions,
                                        int connectionLayerMaxDepthReached,
                                        double supportRatio,
                                        double burialRatio,
                                        boolean sectionOrdered,
                                        boolean collectNonAirPositions) {
            // The non-air set is built only when requested. Otherwise it is an immutable empty set
            // that must not be modified.
            LongSet nonAirPlacementPositions = collectNonAirPositions ? world.collectNonAirChanges() : LongSets.emptySet();
            List<SectionChangeBatch> sectionBatches = world.createSectionBatches(sectionOrdered);
            // postProcessPositions is always empty on success. tileDataPositions holds exactly the
            // keys of tileDataByPos.
            return new AsyncBuildResult(true, null, null, sectionBatches, sectionOrdered, world.getTotalChanges(),
                    PlacedBuilding.CoveredBlockStorage.fromStates(coveredBlockStates), tileDataByPos, new long[0],
                    tileDataByPos.keySet().toLongArray(), nonAirPlacementPositions, connectionPlacements,
                    placedBlocks, failedBlocks, connectionLayerActualPositions, connectionLayerMaxDepthReached,
                    supportRatio, burialRatio);
        }
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName) {
        // This delegation chain defaults connection layer, terrain check, spawn pausing,
        // placeholder preservation and roads to off. It passes a null level and no preloaded
        // template.
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, false, false);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                false);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                terrainCheck, false, false, false, null);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck, ServerLevel level) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                terrainCheck, false, false, false, level);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, ServerLevel level) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, false, false, level);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean generateRoads,
                        ServerLevel level) {
        // Without a preloaded template the template is resolved from templateId, and preparation
        // is immediate.
        this(templateId, null, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads,
                level, true);
    }

    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation,
                        float currentPlayerYaw, long totalBuildTime, String playerName, boolean generateConnectionLayer,
                        boolean terrainCheck, ServerLevel level) {
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                generateConnectionLayer, terrainCheck, false, false, false, level, true);
    }

    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation,
                        float currentPlayerYaw, long totalBuildTime, String playerName, boolean generateConnectionLayer,
                        boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders,
                        boolean generateRoads, ServerLevel level, boolean immediatePreparation) {
        // The extra true argument is fixed for every public constructor path.
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads,
                true, level, immediatePreparation);
    }
}
