/*
 * Builds a road between two road-network nodes in small slices spread over server ticks, so no
 * single tick does the whole job. The caller keeps calling tick until it returns true, and the
 * task moves through the Stage values in order. First it finds a walkable path with
 * RoadPathfinder. Next it works out the road blocks under each path step and registers the nodes
 * and segments with RoadNetworkManager. Last it places the blocks at a speed set in blocks per
 * second. The per-step placement lists, the breakpoints and the resolved endpoints are kept in
 * fields, so that finalizeRoad and rollback can use what the earlier stages found.
 */
package minelio.hundred_years_war.main.road;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.HywLogger;

public class RoadGenerationTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(RoadGenerationTask.class);
    /**
     * Number of search iterations handed to RoadPathfinder.step on each tick of the PATHFINDING
     * stage.
     */
    private static final int PATHFINDING_STEPS_PER_TICK = 200;
    /**
     * Number of path steps whose road blocks are worked out on each tick of the BUILD_PLACEMENTS
     * stage.
     */
    private static final int PLACEMENT_BUILD_STEPS_PER_TICK = 6;
    /**
     * Width handed to the pathfinder. It is fixed at 1, so the search follows a single-block line,
     * and the full roadWidth footprint is added later in appendPlacementsForStep.
     */
    private static final int PATH_WIDTH = 1;
    private static final int MAX_PATH_NODES = 20000;
    private static final int SEARCH_PADDING = 32;
    /**
     * Smallest horizontal Manhattan radius used when moving an endpoint to a walkable spot.
     * roadWidth + 1 is used instead when it is larger.
     */
    private static final int WALKABLE_SEARCH_RADIUS = 6;
    /**
     * Largest vertical offset, both up and down, that findWalkableAt tries at each column.
     */
    private static final int WALKABLE_VERTICAL_RANGE = 4;
    /**
     * Together with SEGMENT_MAX_STEPS, sets the inclusive range of random spacing between possible
     * breakpoints. A path of SEGMENT_MAX_STEPS steps or fewer never gets intermediate nodes.
     */
    private static final int SEGMENT_MIN_STEPS = 10;
    private static final int SEGMENT_MAX_STEPS = 18;
    /**
     * Chance that a spacing point actually becomes a breakpoint. The spacing counter resets
     * whether or not the roll succeeds.
     */
    private static final float SEGMENT_NODE_CHANCE = 0.45F;
    /**
     * Number of steps at each end of the path where no breakpoint may fall, which keeps
     * intermediate nodes away from the endpoints.
     */
    private static final int SEGMENT_EDGE_BUFFER = 4;

    /**
     * Stages run in the order listed. COMPLETED and FAILED are terminal, and tick returns true at
     * once for both.
     */
    public enum Stage {
        PATHFINDING,
        BUILD_PLACEMENTS,
        PLACING,
        COMPLETED,
        FAILED
    }

    private final UUID taskId;
    private final UUID sourceNodeId;
    private final UUID targetNodeId;
    private final BlockPos targetPos;
    private final RoadNode.Type targetType;
    private final int roadWidth;
    private final int clearanceHeight;
    private final int targetWidth;
    private final int targetClearance;
    private final double blocksPerSecond;
    private final boolean upgradeTarget;
    private final boolean createTargetNode;
    private final UUID allowedBuildingId;
    private final LongSet allowedBuildingBlocks;

    /**
     * Current stage. Only tick changes it.
     */
    private Stage stage = Stage.PATHFINDING;
    private RoadPathfinder pathfinder;
    private List<BlockPos> pathSteps;
    /**
     * Every road block position in the order it was first found, which is also the order blocks
     * are placed in. Positions are stored with BlockPos.asLong.
     */
    private LongArrayList placementPositions;
    /**
     * Mirror of placementPositions used to skip duplicates. A block claimed by one path step is
     * never recorded again for a later step.
     */
    private LongOpenHashSet placementSet;
    /**
     * Indexed the same way as pathSteps: entry i holds the blocks first claimed by step i.
     * buildSegmentBlocks uses these lists to split the blocks between segments.
     */
    private List<LongArrayList> stepPlacements;
    /**
     * Path-step indices where intermediate ROAD nodes are created. The list is empty for short
     * paths.
     */
    private List<Integer> segmentBreakpoints;
    /**
     * Next path step whose placements still need to be worked out. It lets BUILD_PLACEMENTS resume
     * where the previous tick stopped.
     */
    private int placementBuildIndex;

    /**
     * Next entry of placementPositions to place.
     */
    private int placementIndex;
    /**
     * Fractional blocks carried over between ticks, so that speeds below one block per tick still
     * move forward.
     */
    private double placementBudget;
    private BlockPos resolvedTargetPos;
    private BlockPos resolvedSourcePos;
    /**
     * Set once finalizeRoad succeeds. It stops nodes and segments from being registered twice when
     * several stages reach their finalize branch.
     */
    private boolean roadFinalized;


    /**
     * Connects to a node that already exists. targetType stays null and no new node is created.
     * The node may be widened afterwards when upgradeTarget is set.
     */
    public static RoadGenerationTask connectExisting(
        UUID sourceNodeId,
        UUID targetNodeId,
        BlockPos targetPos,
        int roadWidth,
        int clearanceHeight,
        int targetWidth,
        int targetClearance,
        double blocksPerSecond,
        boolean upgradeTarget,
        UUID allowedBuildingId,
        LongSet allowedBuildingBlocks
    ) {
        return new RoadGenerationTask(
            sourceNodeId,
            targetNodeId,
            targetPos,
            null,
            roadWidth,
            clearanceHeight,
            targetWidth,
            targetClearance,
            blocksPerSecond,
            upgradeTarget,
            false,
            allowedBuildingId,
            allowedBuildingBlocks
        );
    }

    /**
     * Creates a new target node of the given type when the road is finalized. Its width and
     * clearance match the road, and the node is never upgraded.
     */
    public static RoadGenerationTask createNewNode(
        UUID sourceNodeId,
        BlockPos targetPos,
        RoadNode.Type targetType,
        int roadWidth,
        int clearanceHeight,
        double blocksPerSecond,
        UUID allowedBuildingId,
        LongSet allowedBuildingBlocks
    ) {
        return new RoadGenerationTask(
            sourceNodeId,
            null,
            targetPos,
            targetType,
            roadWidth,
            clearanceHeight,
            roadWidth,
            clearanceHeight,
            blocksPerSecond,
            false,
            true,
            allowedBuildingId,
            allowedBuildingBlocks
        );
    }

    private RoadGenerationTask(
        UUID sourceNodeId,
        UUID targetNodeId,
        BlockPos targetPos,
        RoadNode.Type targetType,
        int roadWidth,
        int clearanceHeight,
        int targetWidth,
        int targetClearance,
        double blocksPerSecond,
        boolean upgradeTarget,
        boolean createTargetNode,
        UUID allowedBuildingId,
        LongSet allowedBuildingBlocks
    ) {
        // Each task gets a fresh random id. It is used only for identification and log lines.
        this.taskId = UUID.randomUUID();
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.targetPos = targetPos;
        this.targetType = targetType;
        this.roadWidth = roadWidth;
        this.clearanceHeight = clearanceHeight;
        this.targetWidth = targetWidth;
        this.targetClearance = targetClearance;
        this.blocksPerSecond = blocksPerSecond;
        this.upgradeTarget = upgradeTarget;
        this.createTargetNode = createTargetNode;
        this.allowedBuildingId = allowedBuildingId;
        this.allowedBuildingBlocks = allowedBuildingBlocks;
    }

    public UUID getTaskId() {
        return taskId;
    }


    /**
     * True once pathfinding and the building of placement lists are finished, which also covers
     * tasks that failed early. Block placement may still be running.
     */
    public boolean isComputationComplete() {
        return stage == Stage.PLACING || stage == Stage.COMPLETED || stage == Stage.FAILED;
    }

    /**
     * Advances the task by one slice of work. Returns true when the task has ended, either
     * COMPLETED or FAILED, and false when it needs more ticks. A missing level or manager fails
     * the task at once.
     */
    public boolean tick(ServerLevel level, RoadNetworkManager manager) {
        if (stage == Stage.COMPLETED || stage == Stage.FAILED) {
            return true;
        }
        if (level == null || manager == null) {
            stage = Stage.FAILED;
            return true;
        }

        if (stage == Stage.PATHFINDING) {
            // The endpoints are resolved and the pathfinder is built only on the first PATHFINDING
            // tick. Later ticks just continue the search.
            if (pathfinder == null) {
                RoadNode source = manager.getNodeForTask(sourceNodeId);
                if (source == null) {
                    HywLogger.roadInfo(LOGGER, "Road | Pathfinding failed (missing source node) | taskId={}", taskId);
                    stage = Stage.FAILED;
                    return true;
                }
                // An ANCHOR source looks for a walkable spot at its own Y level first, and it is
                // never moved in the manager. Any other source node is moved to its adjusted
                // position so the network matches the road.
                boolean sourceIsAnchor = source.getType() == RoadNode.Type.ANCHOR;
                resolvedSourcePos = resolveWalkablePosition(level, manager, source.getPos(), sourceIsAnchor);
                if (!resolvedSourcePos.equals(source.getPos())) {
                    HywLogger.roadInfo(LOGGER, "Road | Adjusted source position | taskId={} origin={} resolved={}", taskId, source.getPos(), resolvedSourcePos);
                    if (!sourceIsAnchor) {
                        manager.updateNodePosition(source.getNodeId(), resolvedSourcePos);
                    }
                }
                resolvedTargetPos = resolveWalkablePosition(level, manager, targetPos, false);
                if (!resolvedTargetPos.equals(targetPos)) {
                    HywLogger.roadInfo(LOGGER, "Road | Adjusted target position | taskId={} origin={} resolved={}", taskId, targetPos, resolvedTargetPos);
                }

                // Both endpoints are checked again after resolution, because
                // resolveWalkablePosition falls back to the original position when it finds
                // nothing nearby.
                boolean sourceWalkable = isWalkable(level, manager, resolvedSourcePos);
                boolean targetWalkable = isWalkable(level, manager, resolvedTargetPos);
                if (!sourceWalkable || !targetWalkable) {
                    HywLogger.roadInfo(LOGGER, "Road | Pathfinding failed (unwalkable endpoints) | taskId={} source={} target={} sourceWalkable={} targetWalkable={}",
                        taskId, resolvedSourcePos, resolvedTargetPos, sourceWalkable, targetWalkable);
                    stage = Stage.FAILED;
                    return true;
                }

                HywLogger.roadInfo(LOGGER, "Road | Pathfinding start | taskId={} source={} target={} width={} clearance={}",
                    taskId, resolvedSourcePos, resolvedTargetPos, roadWidth, clearanceHeight);

                pathfinder = new RoadPathfinder(
                    level,
                    manager,
                    resolvedSourcePos,
                    resolvedTargetPos,
                    PATH_WIDTH,
                    clearanceHeight,
                    MAX_PATH_NODES,
                    SEARCH_PADDING,
                    allowedBuildingId,
                    allowedBuildingBlocks
                );
            }

            // Any status other than FOUND or FAILED means the search still has work left. The
            // method returns false and goes on next tick.
            RoadPathfinder.Status status = pathfinder.step(PATHFINDING_STEPS_PER_TICK);
            if (status == RoadPathfinder.Status.FOUND) {
                List<RoadPathfinder.PathNode> nodes = pathfinder.buildPath();
                if (nodes == null || nodes.isEmpty()) {
                    HywLogger.roadInfo(LOGGER, "Road | Pathfinding failed (empty path) | taskId={} source={} target={}",
                        taskId, resolvedSourcePos, resolvedTargetPos);
                    stage = Stage.FAILED;
                    return true;
                }
                setPathSteps(nodes);
                // Breakpoints are chosen as soon as the path is known, because finalizeRoad reads
                // them to split the road into segments.
                buildSegmentBreakpoints(level);
                HywLogger.roadInfo(LOGGER, "Road | Pathfinding success | taskId={} steps={}", taskId, nodes.size());
                stage = Stage.BUILD_PLACEMENTS;
            } else if (status == RoadPathfinder.Status.FAILED) {
                HywLogger.roadInfo(LOGGER, "Road | Pathfinding failed (search exhausted) | taskId={} source={} target={}",
                    taskId, resolvedSourcePos, resolvedTargetPos);
                stage = Stage.FAILED;
                return true;
            }
            // Returns false even after FOUND, so placement building starts on the next tick rather
            // than in this one.
            return false;
        }

        if (stage == Stage.BUILD_PLACEMENTS) {
            // The collections are created lazily, on the first BUILD_PLACEMENTS tick.
            if (placementPositions == null) {
                placementPositions = new LongArrayList();
                placementSet = new LongOpenHashSet();
                stepPlacements = new java.util.ArrayList<>();
            }

            int processed = 0;
            while (placementBuildIndex < pathSteps.size() && processed < PLACEMENT_BUILD_STEPS_PER_TICK) {
                BlockPos stepPos = pathSteps.get(placementBuildIndex);
                // Pads stepPlacements so that its index stays in line with pathSteps.
                while (stepPlacements.size() <= placementBuildIndex) {
                    stepPlacements.add(new LongArrayList());
                }
                LongArrayList stepList = stepPlacements.get(placementBuildIndex);
                appendPlacementsForStep(level, manager, stepPos, stepList);
                placementBuildIndex++;
                processed++;
            }

            if (placementBuildIndex >= pathSteps.size()) {
                // The network is finalized before any block is placed. A failure here needs no
                // rollback, because nothing has been placed yet.
                if (!roadFinalized) {
                    if (!finalizeRoad(level, manager)) {
                        stage = Stage.FAILED;
                        return true;
                    }
                    roadFinalized = true;
                }
                stage = Stage.PLACING;
            }
            return false;
        }

        if (stage == Stage.PLACING) {
            // A path whose steps yielded no valid positions still gets its nodes and segments,
            // then completes with nothing to place.
            if (placementPositions == null || placementPositions.isEmpty()) {
                if (!roadFinalized) {
                    if (!finalizeRoad(level, manager)) {
                        rollbackPlacements(level, manager);
                        stage = Stage.FAILED;
                        return true;
                    }
                    roadFinalized = true;
                }
                stage = Stage.COMPLETED;
                return true;
            }
            // Non-positive or non-finite speed places everything in a single tick
            double perTick = blocksPerSecond / 20.0;
            if (!Double.isFinite(blocksPerSecond) || blocksPerSecond <= 0) {
                perTick = placementPositions.size();
            }
            placementBudget += perTick;
            int blocksToPlace = (int)Math.floor(placementBudget);
            if (blocksToPlace <= 0) {
                return false;
            }
            // Only the whole part is spent, and the fraction stays for later ticks.
            placementBudget -= blocksToPlace;

            int placed = 0;
            while (placementIndex < placementPositions.size() && placed < blocksToPlace) {
                long pos = placementPositions.getLong(placementIndex);
                BlockPos blockPos = BlockPos.of(pos);
                // Positions that are skipped still use up budget and advance the index, so blocked
                // spots do not stall placement.
                if (isBlockedByAllowedBuildingBlocks(blockPos)) {
                    placementIndex++;
                    placed++;
                    continue;
                }
                // The resolved source and target positions are exempt from the building check. Any
                // other position inside a building not covered by allowedBuildingId is skipped.
                if (manager.isBlockedByBuilding(level, blockPos, allowedBuildingId)
                    && !(resolvedSourcePos != null && blockPos.equals(resolvedSourcePos))
                    && !(resolvedTargetPos != null && blockPos.equals(resolvedTargetPos))) {
                    placementIndex++;
                    placed++;
                    continue;
                }
                BlockState roadState = resolveRoadState(level, manager, blockPos);
                // Plants and any stack of pre-clean candidates above the block are cleared before
                // the road block goes in.
                if (roadState != null) {
                    BlockCleanupUtil.clearDoublePlantColumn(level, blockPos, "road_place");
                    preCleanSupportColumn(level, blockPos);
                    manager.placeRoadBlock(level, pos, roadState);
                } else if (manager.isRoadBlock(pos)) {
                    manager.placeRoadBlock(level, pos, null);
                }
                placementIndex++;
                placed++;
            }
            // The finalize branch here only runs when no earlier stage finalized. A failure in
            // that case releases every recorded position.
            if (placementIndex >= placementPositions.size()) {
                if (!roadFinalized) {
                    if (!finalizeRoad(level, manager)) {
                        HywLogger.roadInfo(LOGGER, "Road | Finalize failed, rolling back placements | taskId={}", taskId);
                        rollbackPlacements(level, manager);
                        stage = Stage.FAILED;
                        return true;
                    }
                    roadFinalized = true;
                }
                stage = Stage.COMPLETED;
                return true;
            }
        }

        return false;
    }

    /**
     * Tells whether a block can carry road. A null argument or a Y outside the build range counts
     * as solid, so such a position is still accepted as a candidate.
     */
    private boolean isFirstCheckSolid(ServerLevel level, RoadNetworkManager manager, BlockPos pos) {
        if (level == null || manager == null || pos == null) {
            return true;
        }
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() > level.getMaxBuildHeight()) {
            return true;
        }
        BlockState state = level.getBlockState(pos);
        return manager.isSolidSupport(state);
    }

    /**
     * Lays a square of side 2 * (roadWidth / 2) + 1 around each step, so width 3 covers 3x3 and
     * width 4 covers 5x5. In each column it uses the block under the step, or the block two below
     * when that one is not solid, and skips the column when neither is solid.
     */
    private void appendPlacementsForStep(ServerLevel level, RoadNetworkManager manager, BlockPos stepPos, LongArrayList stepList) {
        if (level == null || stepPos == null) {
            return;
        }
        int half = roadWidth / 2;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                BlockPos firstPos = stepPos.offset(dx, -1, dz);
                if (firstPos.getY() < level.getMinBuildHeight()) {
                    continue;
                }
                BlockPos candidate = null;
                boolean firstSolid = isFirstCheckSolid(level, manager, firstPos);
                if (firstSolid) {
                    candidate = firstPos;
                } else {
                    BlockPos secondPos = firstPos.below();
                    if (secondPos.getY() >= level.getMinBuildHeight() && isFirstCheckSolid(level, manager, secondPos)) {
                        candidate = secondPos;
                    }
                }
                if (candidate == null) {
                    continue;
                }
                addPlacementIfValid(level, manager, candidate, stepList);
            }
        }
    }

    /**
     * Accepts a position only when the block above it is clear and not listed, the position itself
     * is neither inside another building nor listed, and its current block is replaceable or
     * already road. Positions already recorded are ignored, so each block belongs to the first
     * step that claimed it.
     */
    private void addPlacementIfValid(ServerLevel level, RoadNetworkManager manager, BlockPos pos, LongArrayList stepList) {
        if (pos == null || level == null) {
            return;
        }
        BlockPos above = pos.above();
        if (isBlockedByAllowedBuildingBlocks(above)) {
            return;
        }
        BlockState aboveState = level.getBlockState(above);
        if (!manager.isClearBlock(aboveState)) {
            return;
        }
        if (manager.isBlockedByBuilding(level, pos, allowedBuildingId)) {
            return;
        }
        if (isBlockedByAllowedBuildingBlocks(pos)) {
            return;
        }
        BlockState currentState = level.getBlockState(pos);
        if (!manager.isRoadReplaceable(currentState) && !manager.isRoadBlock(pos.asLong())) {
            return;
        }
        long key = pos.asLong();
        if (placementSet.add(key)) {
            placementPositions.add(key);
            if (stepList != null) {
                stepList.add(key);
            }
        }
    }

    /**
     * Clears the column above the new road block from the bottom up. It stops at the first air
     * block, at the first block that is not a pre-clean candidate, or at the build height.
     */
    private void preCleanSupportColumn(ServerLevel level, BlockPos basePos) {
        if (level == null || basePos == null) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        cursor.set(basePos.getX(), basePos.getY() + 1, basePos.getZ());
        int maxY = level.getMaxBuildHeight();
        while (cursor.getY() < maxY) {
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) {
                break;
            }
            if (!BlockCleanupUtil.isPreCleanCandidate(state)) {
                break;
            }
            BlockCleanupUtil.clearTargetPosition(level, cursor, state);
            cursor.move(Direction.UP);
        }
    }

    /**
     * Returns null for blocks with destroy speed -1, which are unbreakable in Minecraft, and for
     * blocks that are neither replaceable nor already road. Otherwise the manager picks the road
     * block state from the current block.
     */
    private BlockState resolveRoadState(ServerLevel level, RoadNetworkManager manager, BlockPos blockPos) {
        BlockState current = level.getBlockState(blockPos);
        if (current.getDestroySpeed(level, blockPos) == -1.0F) {
            return null;
        }
        if (!manager.isRoadReplaceable(current) && !manager.isRoadBlock(blockPos.asLong())) {
            return null;
        }
        return manager.resolveRoadBlockState(current);
    }

    /**
     * Tries, in order: the same Y level if preferSameY is set, then a nearby spot outside the
     * allowed building, then a nearby spot inside it, and finally the unchanged position. Spots
     * inside the allowed building are avoided only when no allowedBuildingBlocks set was given.
     */
    private BlockPos resolveWalkablePosition(ServerLevel level, RoadNetworkManager manager, BlockPos pos, boolean preferSameY) {
        if (pos == null) {
            return BlockPos.ZERO;
        }
        boolean avoidInside = allowedBuildingBlocks == null;
        if (preferSameY) {
            BlockPos sameY = findNearestWalkableSameY(level, manager, pos, avoidInside);
            if (sameY != null) {
                return sameY;
            }
        }
        BlockPos candidate = findNearestWalkable(level, manager, pos, avoidInside);
        if (candidate != null) {
            return candidate;
        }
        if (avoidInside) {
            candidate = findNearestWalkable(level, manager, pos, false);
        }
        return candidate != null ? candidate : pos;
    }

    /**
     * Scans a Manhattan diamond at the origin's Y level. A candidate replaces the current best
     * only when it is strictly closer, so among equal distances the one with the smaller dx, then
     * the smaller dz, wins. Distance 1 returns at once, since nothing closer remains.
     */
    private BlockPos findNearestWalkableSameY(ServerLevel level, RoadNetworkManager manager, BlockPos origin, boolean avoidInsideBuilding) {
        BlockPos direct = isWalkableCandidate(level, manager, origin, avoidInsideBuilding) ? origin : null;
        if (direct != null) {
            return direct;
        }
        // For example, roadWidth 7 gives a radius of max(6, 8) = 8.
        int radius = Math.max(WALKABLE_SEARCH_RADIUS, roadWidth + 1);
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int dist = Math.abs(dx) + Math.abs(dz);
                if (dist == 0 || dist > radius || dist >= bestDistance) {
                    continue;
                }
                BlockPos candidate = origin.offset(dx, 0, dz);
                if (isWalkableCandidate(level, manager, candidate, avoidInsideBuilding)) {
                    best = candidate;
                    bestDistance = dist;
                    if (bestDistance == 1) {
                        return best;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Same diamond scan as findNearestWalkableSameY, except that each column is also searched
     * vertically through findWalkableAt.
     */
    private BlockPos findNearestWalkable(ServerLevel level, RoadNetworkManager manager, BlockPos origin, boolean avoidInsideBuilding) {
        BlockPos direct = findWalkableAt(level, manager, origin, avoidInsideBuilding);
        if (direct != null) {
            return direct;
        }
        int radius = Math.max(WALKABLE_SEARCH_RADIUS, roadWidth + 1);
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int dist = Math.abs(dx) + Math.abs(dz);
                if (dist == 0 || dist > radius || dist >= bestDistance) {
                    continue;
                }
                BlockPos base = origin.offset(dx, 0, dz);
                BlockPos candidate = findWalkableAt(level, manager, base, avoidInsideBuilding);
                if (candidate != null) {
                    best = candidate;
                    bestDistance = dist;
                    if (bestDistance == 1) {
                        return best;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Checks offsets 0, +1, -1, +2, -2 and so on up to WALKABLE_VERTICAL_RANGE, so at equal
     * distance a higher spot is chosen before a lower one.
     */
    private BlockPos findWalkableAt(ServerLevel level, RoadNetworkManager manager, BlockPos basePos, boolean avoidInsideBuilding) {
        int startY = basePos.getY();
        for (int dy = 0; dy <= WALKABLE_VERTICAL_RANGE; dy++) {
            int upY = startY + dy;
            int downY = startY - dy;
            BlockPos up = new BlockPos(basePos.getX(), upY, basePos.getZ());
            if (isWalkableCandidate(level, manager, up, avoidInsideBuilding)) {
                return up;
            }
            if (dy > 0) {
                BlockPos down = new BlockPos(basePos.getX(), downY, basePos.getZ());
                if (isWalkableCandidate(level, manager, down, avoidInsideBuilding)) {
                    return down;
                }
            }
        }
        return null;
    }

    private boolean isWalkableCandidate(ServerLevel level, RoadNetworkManager manager, BlockPos pos, boolean avoidInsideBuilding) {
        // The building-interior check applies only when avoidance is requested and a building id
        // exists.
        if (avoidInsideBuilding && allowedBuildingId != null && manager.isInsideBuilding(level, pos, allowedBuildingId)) {
            return false;
        }
        return isWalkable(level, manager, pos);
    }

    /**
     * A position is walkable when its Y leaves room for the full clearance below the build height,
     * the block below gives solid support, no building blocks it, and the clearanceHeight blocks
     * starting at the position are all clear and not listed.
     */
    private boolean isWalkable(ServerLevel level, RoadNetworkManager manager, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        int minY = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - clearanceHeight;
        if (pos.getY() < minY || pos.getY() > maxY) {
            return false;
        }
        BlockPos below = pos.below();
        if (!manager.isSolidSupport(level.getBlockState(below))) {
            return false;
        }
        if (isBlockedByBuildings(level, manager, pos)) {
            return false;
        }
        // With half fixed at 0, the loop visits only the position itself.
        int half = 0;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                BlockPos checkPos = pos.offset(dx, 0, dz);
                if (isBlockedByBuildings(level, manager, checkPos)) {
                    return false;
                }
                for (int dy = 0; dy < clearanceHeight; dy++) {
                    BlockPos clearPos = checkPos.offset(0, dy, 0);
                    if (isBlockedByAllowedBuildingBlocks(clearPos)) {
                        return false;
                    }
                    BlockState state = level.getBlockState(clearPos);
                    if (!manager.isClearBlock(state)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isBlockedByBuildings(ServerLevel level, RoadNetworkManager manager, BlockPos pos) {
        if (manager.isBlockedByBuilding(level, pos, allowedBuildingId)) {
            return true;
        }
        return isBlockedByAllowedBuildingBlocks(pos);
    }

    /**
     * Positions listed in allowedBuildingBlocks count as blocked. Without a set, nothing is
     * blocked.
     */
    private boolean isBlockedByAllowedBuildingBlocks(BlockPos pos) {
        if (allowedBuildingBlocks == null) {
            return false;
        }
        if (pos == null) {
            return false;
        }
        return allowedBuildingBlocks.contains(pos.asLong());
    }

    /**
     * Registers the route with the manager as source, any intermediate nodes, then target, and
     * adds one segment per pair of neighbouring nodes. Returns false when the source or target
     * node cannot be obtained.
     */
    private boolean finalizeRoad(ServerLevel level, RoadNetworkManager manager) {
        if (manager == null) {
            return false;
        }
        RoadNode source = manager.getNodeForTask(sourceNodeId);
        if (source == null) {
            return false;
        }
        RoadNode target = null;
        if (createTargetNode) {
            BlockPos pos = resolvedTargetPos != null ? resolvedTargetPos : targetPos;
            target = new RoadNode(
                java.util.UUID.randomUUID(),
                pos,
                targetType,
                targetWidth,
                targetClearance,
                null
            );
            // The node returned by the manager is used from here on, because it may differ from
            // the one passed in.
            target = manager.addNodeForTask(target);
        } else if (targetNodeId != null) {
            target = manager.getNodeForTask(targetNodeId);
            if (target != null && resolvedTargetPos != null && !resolvedTargetPos.equals(target.getPos())) {
                manager.updateNodePosition(target.getNodeId(), resolvedTargetPos);
            }
        }
        if (target == null) {
            return false;
        }
        if (upgradeTarget) {
            manager.upgradeNodeIfNeeded(target.getNodeId(), roadWidth, clearanceHeight);
        }
        java.util.List<RoadNode> routeNodes = new java.util.ArrayList<>();
        routeNodes.add(source);
        java.util.List<Integer> activeBreakpoints = new java.util.ArrayList<>();
        if (segmentBreakpoints != null && !segmentBreakpoints.isEmpty() && pathSteps != null) {
            for (int index : segmentBreakpoints) {
                // Breakpoints on the first or last step are ignored, because those steps are the
                // endpoints.
                if (index <= 0 || index >= pathSteps.size() - 1) {
                    continue;
                }
                BlockPos nodePos = pathSteps.get(index);
                RoadNode node = new RoadNode(java.util.UUID.randomUUID(), nodePos, RoadNode.Type.ROAD, roadWidth, clearanceHeight, null);
                node = manager.addNodeForTask(node);
                if (node == null) {
                    continue;
                }
                RoadNode last = routeNodes.get(routeNodes.size() - 1);
                // A node that matches the previous route node or the target is dropped, along with
                // its breakpoint, so no segment joins a node to itself.
                if (last.getNodeId().equals(node.getNodeId()) || node.getNodeId().equals(target.getNodeId())) {
                    continue;
                }
                routeNodes.add(node);
                activeBreakpoints.add(index);
            }
        }
        routeNodes.add(target);
        if (routeNodes.size() < 2) {
            return false;
        }
        // With no intermediate nodes, a single segment owns every placement.
        if (routeNodes.size() == 2) {
            long[] blocks = placementPositions != null ? placementPositions.toLongArray() : new long[0];
            RoadSegment segment = new RoadSegment(
                java.util.UUID.randomUUID(),
                source.getNodeId(),
                target.getNodeId(),
                roadWidth,
                clearanceHeight,
                blocks
            );
            manager.addSegment(segment);
            return true;
        }
        int startIndex = 0;
        int segmentIndex = 0;
        // Segment k covers steps from the previous breakpoint up to one step before the next
        // breakpoint. For example, a 40-step path with breakpoints 14 and 27 yields the segments
        // source to n1 over steps 0-13, n1 to n2 over steps 14-26, and n2 to target over steps
        // 27-39.
        for (int breakpoint : activeBreakpoints) {
            int endIndex = Math.max(startIndex, breakpoint - 1);
            RoadNode nodeA = routeNodes.get(segmentIndex);
            RoadNode nodeB = routeNodes.get(segmentIndex + 1);
            long[] blocks = buildSegmentBlocks(startIndex, endIndex);
            RoadSegment segment = new RoadSegment(
                java.util.UUID.randomUUID(),
                nodeA.getNodeId(),
                nodeB.getNodeId(),
                roadWidth,
                clearanceHeight,
                blocks
            );
            manager.addSegment(segment);
            startIndex = breakpoint;
            segmentIndex++;
        }
        RoadNode nodeA = routeNodes.get(segmentIndex);
        RoadNode nodeB = routeNodes.get(segmentIndex + 1);
        int endIndex = pathSteps != null ? pathSteps.size() - 1 : startIndex;
        long[] blocks = buildSegmentBlocks(startIndex, endIndex);
        RoadSegment segment = new RoadSegment(
            java.util.UUID.randomUUID(),
            nodeA.getNodeId(),
            nodeB.getNodeId(),
            roadWidth,
            clearanceHeight,
            blocks
        );
        manager.addSegment(segment);
        return true;
    }

    /**
     * Collects the blocks first claimed by steps startIndex..endIndex, clamped to the lists that
     * exist. The result comes from a hash set, so its order does not follow the path. Without
     * per-step lists, every placement is returned.
     */
    private long[] buildSegmentBlocks(int startIndex, int endIndex) {
        if (placementPositions == null || placementPositions.isEmpty()) {
            return new long[0];
        }
        if (stepPlacements == null || stepPlacements.isEmpty() || pathSteps == null) {
            return placementPositions.toLongArray();
        }
        int minIndex = Math.max(0, startIndex);
        int maxIndex = Math.min(endIndex, stepPlacements.size() - 1);
        if (maxIndex < minIndex) {
            return new long[0];
        }
        LongOpenHashSet segmentBlocks = new LongOpenHashSet();
        for (int index = minIndex; index <= maxIndex; index++) {
            LongArrayList stepList = stepPlacements.get(index);
            if (stepList == null || stepList.isEmpty()) {
                continue;
            }
            for (int i = 0; i < stepList.size(); i++) {
                segmentBlocks.add(stepList.getLong(i));
            }
        }
        return segmentBlocks.toLongArray();
    }

    /**
     * Hands each recorded position back to the manager, whether or not a block was actually placed
     * there.
     */
    private void rollbackPlacements(ServerLevel level, RoadNetworkManager manager) {
        if (manager == null || placementPositions == null) {
            return;
        }
        for (long pos : placementPositions) {
            manager.releaseRoadBlock(level, pos);
        }
    }

    /**
     * Keeps only the positions of the path nodes. A null or empty list leaves the current steps
     * unchanged.
     */
    public void setPathSteps(List<RoadPathfinder.PathNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        List<BlockPos> steps = new ArrayList<>(nodes.size());
        for (RoadPathfinder.PathNode node : nodes) {
            steps.add(node.getPos());
        }
        this.pathSteps = steps;
    }

    /**
     * Walks indices SEGMENT_EDGE_BUFFER through size - 1 - SEGMENT_EDGE_BUFFER with a counter. For
     * example, on a 30-step path with spacing 10, index 13 is the first spacing point, and if the
     * next spacing is 12 the second is index 25, so at most two breakpoints are possible.
     */
    private void buildSegmentBreakpoints(ServerLevel level) {
        if (level == null || pathSteps == null) {
            segmentBreakpoints = List.of();
            return;
        }
        int totalSteps = pathSteps.size();
        if (totalSteps <= SEGMENT_MAX_STEPS) {
            segmentBreakpoints = List.of();
            return;
        }
        RandomSource random = level.getRandom();
        List<Integer> breakpoints = new ArrayList<>();
        int stepsSinceLast = 0;
        int nextSpacing = nextSegmentSpacing(random);
        int lastIndex = totalSteps - 1 - SEGMENT_EDGE_BUFFER;
        for (int index = SEGMENT_EDGE_BUFFER; index <= lastIndex; index++) {
            stepsSinceLast++;
            if (stepsSinceLast >= nextSpacing) {
                if (random.nextFloat() < SEGMENT_NODE_CHANCE) {
                    breakpoints.add(index);
                }
                stepsSinceLast = 0;
                nextSpacing = nextSegmentSpacing(random);
            }
        }
        segmentBreakpoints = breakpoints;
    }

    /**
     * nextInt(9) returns 0..8, so the spacing falls in 10..18 inclusive. Without a random source
     * the minimum is used.
     */
    private int nextSegmentSpacing(RandomSource random) {
        if (random == null) {
            return SEGMENT_MIN_STEPS;
        }
        int range = SEGMENT_MAX_STEPS - SEGMENT_MIN_STEPS + 1;
        return SEGMENT_MIN_STEPS + random.nextInt(range);
    }
}
