package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;

public class BuildingTask {
    private final UUID taskId;
    private final String templateId;               // 模板ID
    private final BlockPos position;               // 建筑物入口位置
    private final int rotation;                    // 旋转角度
    private final float currentPlayerYaw;

    // 建造时间相关字段
    private long totalBuildTime;
    private final String playerName;
    private boolean placementDebug;
    private boolean placementDebugReported;
    private final boolean preserveAllPlaceholders;
    private final boolean generateRoads;
    private final boolean useBuildTime;            // 是否启用建造时间系统
    private final boolean asyncWorldBuild;
    private HywStructureTemplate template;

    private List<BlockPlacement> pendingPlacements; // 放置计划
    private PreparedPlacementData preparedPlacementData;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();

    private int currentEntityIndex = 0;

    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private volatile boolean preparing = false;

    private int placedBlocks = 0;
    private int failedBlocks = 0;

    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();

    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();

    private boolean failureMessageSent = false;
    private String lastProgressStage = "";
    private int lastProgressPercentage = -1;

    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildApplied = false;

    private SnapshotCapture asyncSnapshotCapture;
    private long[] asyncPostProcessPositions = new long[0];
    private long[] asyncTileDataPositions = new long[0];
    private LongSet asyncNonAirPlacementPositions;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();

    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    private int pendingLightSectionCount;
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();

    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache = new IdentityHashMap<>();

    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private List<BlockPos> burialCheckPositions = Collections.emptyList();

    private BlockPos minPos = null;
    private BlockPos maxPos = null;
    private UUID registeredBuildingId = null;
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];
    private boolean chunkTicketsHeld = false;

    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        // 标记该方块是否属于连接区间
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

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


    /**
     * Returns a packed long rather than a BlockPos so hot loops can fill fastutil long sets
     * without allocating; any rotation outside 90/180/270 after normalization, including values
     * that are not multiples of 90, falls through to identity.
     */
    private static long transformCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            // Rotating 90 degrees swaps the X and Z extents, so a template of size X=5, Z=3 maps
            // x=0,z=0 to (0, y, 4) and x=4,z=2 to (2, y, 0); the result stays inside the rotated
            // bounds only when 0 <= x < sizeX and 0 <= z < sizeZ.
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            // A 180 degree turn mirrors both axes within the original extents, so (0,y,0) in a 5x3
            // template lands at (4,y,2).
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    private static BlockState transformBlockState(BlockState state, int rotation) {
        // This switch does not normalize its input, so callers must pass 0, 90, 180 or 270; -90 or
        // 450 silently become Rotation.NONE and the block facing would no longer match the
        // positions produced by transformCoordinatesPacked.
        Rotation rot = switch (rotation) {
            // The position rotation maps (x,z) to (z, sizeX-1-x), which turns the footprint
            // counterclockwise, so 90 pairs with COUNTERCLOCKWISE_90 and 270 with CLOCKWISE_90 to
            // keep facings aligned with positions.
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(rot);
    }

    /**
     * Brings a yaw difference into -180..180 so rounding to the nearest quarter turn picks the
     * shorter direction, for example 350 becomes -10 and rounds to 0 instead of 360.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0f) angle -= 360.0f;
        while (angle < -180.0f) angle += 360.0f;
        return angle;
    }

    /**
     * Java's % keeps the sign of the dividend, so -90 % 360 is -90; adding 360 gives 270, and the
     * result is always in 0..359.
     */
    private static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }


    private void notifyFailureMessage(ServerLevel level, Component message) {
        // The message is sent at most once per task, and the flag is set even when the player is
        // offline, so a later reconnect never gets it.
        if (failureMessageSent || level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }

        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player != null) {
            player.sendSystemMessage(message);
        }
        failureMessageSent = true;
    }


    private void reportPlacementDebug(ServerLevel level, AsyncBuildResult result) {
        // The report is marked as sent only after the player is found, so it can still be
        // delivered on a later call if the player was offline the first time.
        if (!placementDebug || placementDebugReported || result == null || level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }

        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player == null) {
            return;
        }

        this.placementDebugReported = true;
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
            "[HYW] 放置调试 | 模板=%s | 支持率=%.2f%% | 掩埋率=%.2f%%",
            this.templateId,
            result.supportRatio * 100.0D,
            result.burialRatio * 100.0D)));
    }

    public void setPlacementDebug(boolean placementDebug) {
        this.placementDebug = placementDebug;
    }


    private void notifyStageProgress(ServerLevel level, String stage, int current, int total) {
        if (level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }

        // The percentage is floored and clamped to 0..100, and a non-positive total shows 0; for
        // example 7 of 9 gives 77.
        int percentage = total <= 0 ? 0 : Mth.clamp((int) Math.floor(current * 100.0D / total), 0, 100);
        // The same stage at the same percentage is not resent, which keeps action-bar packets down
        // while the count moves within one percent.
        if (stage.equals(lastProgressStage) && percentage == lastProgressPercentage) {
            return;
        }

        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player != null) {
            player.displayClientMessage(
                Component.translatable(
                    "message.hundred_years_war.building_generation_progress",
                    Component.translatable("message.hundred_years_war.building_generation_stage." + stage),
                    percentage
                ),
                true
            );
        }
        // Progress is recorded even when the player is offline, so the next update is only shown
        // after the stage or percentage changes.
        this.lastProgressStage = stage;
        this.lastProgressPercentage = percentage;
    }

    private static boolean shouldUseAsyncWorldBuild(String playerName) {
        return BuildingTaskExecutionPolicy.shouldUseAsyncWorldBuild(playerName);
    }

    /**
     * Drops template, plan, async and lighting state so a finished task kept in history holds only
     * its identity, bounds and counters; the task cannot resume building after this.
     */
    void discardRuntimeDataForHistory() {
        this.template = null;
        this.preparedPlacementData = null;
        this.pendingPlacements = Collections.emptyList();
        this.pendingEntities = Collections.emptyList();
        this.connectionColumns = Collections.emptyList();
        this.connectionPlacements = Collections.emptyList();
        // Sets that are final or reused are cleared in place rather than replaced, which keeps
        // every reference to them valid.
        this.coveredBlocks.clear();
        this.asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
        this.terrainTransitionFootprintColumns.clear();
        this.placeholderClearPositions.clear();
        this.waterSurfaceCheckPositions = Collections.emptyList();
        this.burialCheckPositions = Collections.emptyList();
        this.requiredChunksForBuilding = Collections.emptyList();
        this.requiredSnapshotSections = new long[0];
        this.asyncSnapshotCapture = null;
        this.asyncBuildFuture = null;
        this.asyncBuildResult = null;
        this.asyncPostProcessPositions = new long[0];
        this.asyncTileDataPositions = new long[0];
        this.asyncNonAirPlacementPositions = null;
        this.asyncConnectionHistoryBlocks = null;
        this.pendingSectionUpdates.clear();
        this.pendingChunkLightUpdates.clear();
        this.pendingLightSectionCount = 0;
        this.pendingFullChunkUpdates.clear();
        this.pendingLightTaskBarriers.clear();
        this.relitChunks.clear();
        this.pendingLightPacketChunks.clear();
        this.sentLightPacketChunks.clear();
        this.postProcessLightChunks.clear();
        this.pendingFinalLightBarrierChunks.clear();
        this.poiTypeCache.clear();
    }

    public UUID getTaskId() {
        return taskId;
    }


    public String getTemplateId() {
        return templateId;
    }


    public boolean isCompleted() {
        return completed;
    }


    public boolean isFailed() {
        return failed;
    }


    public String getFailureReason() {
        return failureReason;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public UUID getRegisteredBuildingId() {
        return registeredBuildingId;
    }

    public void setRegisteredBuildingId(UUID registeredBuildingId) {
        this.registeredBuildingId = registeredBuildingId;
    }

    public List<ChunkPos> getRequiredChunks() {
        return requiredChunksForBuilding;
    }

    public boolean isHoldingChunkTickets() {
        return chunkTicketsHeld;
    }

    public boolean shouldGenerateRoads() {
        return generateRoads;
    }

    public HywStructureTemplate getTemplate() {
        return template;
    }

    public BlockPos getEntrancePos() {
        return position;
    }

    public int getTotalPlacementCount() {
        return getTotalBlockOperationCount();
    }


    public LongSet getNonAirPlacementPositions() {
        // After an async world build the precomputed set is returned directly and callers share
        // it; otherwise a fresh set is built on each call.
        if (asyncWorldBuild && asyncNonAirPlacementPositions != null) {
            return asyncNonAirPlacementPositions;
        }
        LongOpenHashSet positions = new LongOpenHashSet();

        // An empty plan falls through to rescanning the template, so the result can be non-empty
        // even before placements are prepared.
        if (pendingPlacements != null && !pendingPlacements.isEmpty()) {
            for (BlockPlacement placement : pendingPlacements) {
                if (placement.state != null && !placement.state.isAir()) {
                    positions.add(placement.worldPos.asLong());
                }
            }
            return positions;
        }


        return collectNonAirPositionsFromTemplate();
    }


    private LongOpenHashSet collectNonAirPositionsFromTemplate() {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (template == null || position == null) {
            return positions;
        }

        float savedYaw = template.getPlayerYaw();
        // Rotation is relative to the yaw saved with the template: saved 90 and current 0 give 90,
        // which rounds to one quarter turn; 44 degrees rounds to 0 and 46 rounds to 90.
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        // The task's own rotation is added to the yaw-derived one and normalized again so the sum,
        // for example 270 + 180 = 450, becomes 90 before being used in the transforms.
        int totalRotation = normalizeRotation(this.rotation + relativeRotation);

        BlockPos entrance = template.getEntrance();
        if (entrance == null) {
            // A template with no entrance is anchored at its origin corner, so the stored position
            // becomes the world spot of template (0,0,0) after rotation.
            entrance = BlockPos.ZERO;
        }
        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        // The offset moves the rotated entrance onto the target position; every rotated block
        // position is then shifted by this same offset.
        BlockPos offset = this.position.subtract(transformedEntrance);

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> orderedChunks = getOrderedTemplateChunks();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : orderedChunks) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state != null && !state.isAir()) {
                            // Placeholder blocks are left out of the footprint unless the task
                            // keeps all placeholders, so they are not counted as occupied
                            // positions.
                            if (state.is(ModBlocks.PLACEHOLDER_BLOCK.get()) && !preserveAllPlaceholders) {
                                continue;
                            }

                            // Template chunks are 16x16x16 cubes, so chunk coordinates are
                            // multiplied by 16 to give template-local block coordinates.
                            BlockPos relativePos = new BlockPos(
                                chunkPos.x * 16 + x,
                                chunkPos.y * 16 + y,
                                chunkPos.z * 16 + z
                            );

                            BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                            BlockPos worldPos = offset.offset(transformedPos);
                            positions.add(worldPos.asLong());
                        }
                    }
                }
            }
        }

        return positions;
    }

    public float getProgress() {
        if (asyncWorldBuild) {
            if (completed) {
                return 1.0f;
            }
            // In async mode nothing counts as done until a successful result exists, so a failed
            // or pending build reports 0.
            if (asyncBuildResult == null || !asyncBuildResult.success) {
                return 0.0f;
            }
            int totalWorldChanges = getTotalAsyncWorldChangeCount();
            int totalEntities = getTotalEntityOperationCount();
            int totalOperations = totalWorldChanges + totalEntities;
            if (totalOperations <= 0) {
                // With no world changes and no entities, progress is all or nothing depending on
                // whether the async result has been applied.
                return asyncBuildApplied ? 1.0f : 0.0f;
            }
            // The entity index is capped at the entity total so overshooting it cannot push
            // progress past the operation count.
            int completedOperations = getAppliedAsyncWorldChangeCount() + Math.min(currentEntityIndex, totalEntities);
            return Mth.clamp((float) completedOperations / (float) totalOperations, 0.0f, 1.0f);
        }

        int totalOperations = getTotalOperationCount();
        if (totalOperations <= 0) {
            // In non-async mode an empty plan counts as fully done.
            return 1.0f;
        }

        return Mth.clamp((float) getCompletedOperationCount() / (float) totalOperations, 0.0f, 1.0f);
    }


    public long getTotalBuildTimeTicks() {
        // Returns 0 when the build-time system is disabled, whatever value is stored.
        return useBuildTime ? totalBuildTime : 0L;
    }

    public boolean isBuildTimeEnabled() {
        return useBuildTime;
    }


    private boolean isSystemTask() {
        // Tasks owned by the literal name "SYSTEM" are treated as server-generated and never send
        // chat or progress messages to a player.
        return "SYSTEM".equals(playerName);
    }

    public String getTemplateName() {
        return template != null ? template.getName() : templateId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getPlacedBlocks() {
        return placedBlocks;
    }

    public int getFailedBlocks() {
        return failedBlocks;
    }

    /**
     * Falls back to the entrance until bounds are known; the midpoint uses integer division, which
     * rounds toward zero, so X from -3 to 0 gives -1.
     */
    public BlockPos getCenterPosition() {
        if (minPos == null || maxPos == null) {
            return position;
        }
        return new BlockPos(
            (minPos.getX() + maxPos.getX()) / 2,
            (minPos.getY() + maxPos.getY()) / 2,
            (minPos.getZ() + maxPos.getZ()) / 2
        );
    }

    public boolean isSystemGenerated() {
        return "SYSTEM".equals(playerName);
    }

    public BlockPos getMinPos() {
        return minPos;
    }

    public BlockPos getMaxPos() {
        return maxPos;
    }
}
