package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class GroupPathingManager {

    /** 单次群体寻路任务：分 tick 推进搜索，并尝试复用全局缓存路径 */
    private final class GroupPathTask {

        private enum Phase {
            SEARCHING,
            CONNECTING
        }

        private enum Result {
            IN_PROGRESS,
            FOUND,
            MERGED,
            PARTIAL,
            FAILED
        }

        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        private final int stepsPerTick;
        private final int targetAdjustStepsPerTick;
        private final int maxExpandedNodes;
        private final int searchPadding;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int pathBatch;
        private final boolean continuationRequest;
        private final GroupPathfinder.IntersectionChecker intersectionChecker;

        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private boolean initialized;
        private String failureReason;
        private BlockPos startPos;

        private Phase phase = Phase.SEARCHING;
        private ReuseCandidate reuseCandidate;
        private Node reuseAnchorNode;
        private GlobalPathCache.ReuseProbe reuseProbe;
        private GroupPathfinder connectorPathfinder;
        private TargetAdjustmentSearch targetAdjustment;

        private GroupPathTask(ServerLevel level, EntityRecord anchor, BlockPos targetPos, int pathBatch,
                              boolean continuationRequest, GroupPathfinder.IntersectionChecker intersectionChecker) {
            this.level = level;
            this.anchor = anchor;
            this.targetPos = targetPos;
            // Negative batches are stored as 0, and cached paths clamp the same way, so
            // matchesBatch compares like values.
            this.pathBatch = Math.max(0, pathBatch);
            this.continuationRequest = continuationRequest;
            // Padding is at least 8 blocks around the start to target box, whatever the config
            // says.
            this.searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
            this.clearanceWidth = anchor.clearanceWidth;
            this.clearanceHeight = anchor.clearanceHeight;
            this.pathTargetPos = new BlockPos(
                    targetPos.getX(),
                    clampTargetBaseY(level, targetPos.getY(), clearanceHeight),
                    targetPos.getZ()
            );
            this.stepsPerTick = resolveStepsPerTick(
                    Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick()),
                    anchor.entity,
                    anchor.clearanceWidth,
                    anchor.clearanceHeight
            );
            this.targetAdjustStepsPerTick = resolveTargetAdjustStepsPerTick(
                    Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick()),
                    anchor.entity,
                    anchor.clearanceWidth,
                    anchor.clearanceHeight
            );
            // The expansion budget is at least 1000 nodes. It also sets the instant-mode loop
            // guard.
            this.maxExpandedNodes = Math.max(1000, ServerModConfig.INSTANCE.getGroupPathfindingMaxExpandedNodes());
            this.intersectionChecker = intersectionChecker;
            // An unusable target is not rejected here. A stepped adjustment search looks for a
            // nearby valid spot starting from the original targetPos.
            if (!isPathTargetValid(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight)) {
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | target_adjust_start entity={} target={} detail={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            pathTargetPos,
                            describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight));
                }
                this.targetAdjustment = new TargetAdjustmentSearch(
                        level,
                        anchor.entity,
                        targetPos,
                        clearanceWidth,
                        clearanceHeight,
                        resolveTargetAdjustHorizontalRadius(searchPadding, clearanceWidth),
                        resolveTargetAdjustUpwardLimit(searchPadding, clearanceHeight)
                );
            }
        }

        private Result tick() {
            // Target adjustment must finish before the pathfinder is built, because initPathfinder
            // reads pathTargetPos, which the adjustment may replace. IN_PROGRESS here means either
            // no adjustment or an adjustment that just succeeded.
            Result adjustResult = tickTargetAdjustment();
            if (adjustResult != Result.IN_PROGRESS) {
                return adjustResult;
            }
            // initPathfinder runs once. Afterwards initialized stays true even after
            // closePathfinder, and a null pathfinder then fails as missing_pathfinder.
            if (!initialized && !initPathfinder()) {
                if (failureReason == null) {
                    failureReason = "invalid_endpoints";
                }
                return Result.FAILED;
            }
            // A running connector takes this tick's steps and returns only when it merges. If it
            // fails, it returns IN_PROGRESS and the main search goes on in the same tick.
            Result connectorResult = tickConnector();
            if (connectorResult != Result.IN_PROGRESS) {
                return connectorResult;
            }
            // A probe advances only while no connector is running. tryStartReuseProbe also refuses
            // while a probe, candidate or connector exists, so at most one reuse attempt is active
            // per task.
            if (reuseProbe != null && connectorPathfinder == null) {
                tickReuseProbe();
            }

            GroupPathfinder pathfinderRef = pathfinder;
            if (pathfinderRef == null) {
                failureReason = "missing_pathfinder";
                return Result.FAILED;
            }

            // Each iteration steps the search by exactly one node so the last-popped node can be
            // offered to a reuse probe before the next expansion.
            int iterations = Math.max(1, stepsPerTick);
            for (int i = 0; i < iterations; i++) {
                GroupPathfinder.Status status = pathfinderRef.step(1);
                if (status == GroupPathfinder.Status.IN_PROGRESS) {
                    Node current = pathfinderRef.getLastPopped();
                    if (current != null) {
                        tryStartReuseProbe(current);
                    }
                    continue;
                }

                if (status == GroupPathfinder.Status.FOUND
                        || status == GroupPathfinder.Status.MERGED
                        || status == GroupPathfinder.Status.PARTIAL) {
                    List<BlockPos> nodes = pathfinderRef.buildPath();
                    closePathfinder();
                    // The searcher is closed before the empty check, so an empty path fails
                    // without leaving the evaluator open.
                    if (nodes == null || nodes.isEmpty()) {
                        failureReason = "empty_path";
                        return Result.FAILED;
                    }
                    pathNodes = new ArrayList<>(nodes);
                    if (status == GroupPathfinder.Status.MERGED) {
                        intersection = pathfinderRef.getIntersection();
                        // For a merge, whether the target is reached comes from the intersection,
                        // not from the status. No intersection means not reached.
                        reachesTarget = intersection != null && intersection.reachesTarget();
                        closeConnectorPathfinder();
                        resetReuseState();
                        return Result.MERGED;
                    }
                    // PARTIAL keeps its nodes but is marked as not reaching the target.
                    reachesTarget = status == GroupPathfinder.Status.FOUND;
                    closeConnectorPathfinder();
                    resetReuseState();
                    return status == GroupPathfinder.Status.PARTIAL ? Result.PARTIAL : Result.FOUND;
                }

                // Any status other than in progress, found, merged or partial ends the task as
                // exhausted.
                closePathfinder();
                failureReason = "search_exhausted";
                if (debugEnabled()) {
                    Node last = pathfinderRef.getLastPopped();
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | search_failed entity={} reason={} start={} target={} lastNode={} lastDetail={} targetDetail={} expandedLimit={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            failureReason,
                            startPos,
                            pathTargetPos,
                            last == null ? null : last.asBlockPos(),
                            last == null ? "null"
                                    : describePathPoint(level, anchor.entity, last.asBlockPos(), clearanceWidth, clearanceHeight),
                            describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight),
                            maxExpandedNodes
                    );
                }
                return Result.FAILED;
            }
            return Result.IN_PROGRESS;
        }

        /** 立即模式：循环推进直至结束，由循环上限防止无限占用主线程 */
        private Result runToCompletion() {
            // The loop bound scales with the node budget so instant mode can still finish a full
            // search. Example: maxExpandedNodes 2000 allows 8000 ticks; the floor of 1000 applies
            // only when the product is smaller.
            int guard = Math.max(1000, maxExpandedNodes * 4);
            while (guard-- > 0) {
                Result result = tick();
                if (result != Result.IN_PROGRESS) {
                    return result;
                }
            }
            failureReason = "instant_access_guard_exhausted";
            cancel();
            return Result.FAILED;
        }

        private Result tickTargetAdjustment() {
            if (targetAdjustment == null) {
                return Result.IN_PROGRESS;
            }
            // The anchor is checked each tick while adjusting, because the adjustment spans
            // several ticks and the entity may be removed in between.
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                failureReason = "missing_anchor";
                return Result.FAILED;
            }
            if (!targetAdjustment.advance(targetAdjustStepsPerTick)) {
                return Result.IN_PROGRESS;
            }
            // The adjustment is dropped whether or not it succeeded, so it runs at most once per
            // task. A null result fails the task.
            pathTargetPos = targetAdjustment.getResolvedTarget();
            targetAdjustment = null;
            if (pathTargetPos == null) {
                failureReason = "target_adjust_exhausted";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | target_adjust_failed entity={} originalTarget={} clearance={}x{}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            targetPos,
                            clearanceWidth,
                            clearanceHeight);
                }
                return Result.FAILED;
            }
            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER,
                        "GroupPathDiag | target_adjust_done entity={} adjustedTarget={} detail={}",
                        anchor.entity == null ? null : anchor.entity.getUUID(),
                        pathTargetPos,
                        describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight));
            }
            return Result.IN_PROGRESS;
        }

        private boolean initPathfinder() {
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                failureReason = "missing_anchor";
                return false;
            }
            BlockPos startPos = getEntityPathingBlockPos(anchor.entity);
            this.startPos = startPos;
            BlockPos target = pathTargetPos;
            if (target == null) {
                failureReason = "missing_target";
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            // The top build height is exclusive, so the highest usable Y is one below it.
            int worldMax = level.getMaxBuildHeight() - 1;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                failureReason = "target_out_of_world";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | init_failed reason={} entity={} start={} target={} worldY={}..{}",
                            failureReason,
                            anchor.entity.getUUID(),
                            startPos,
                            target,
                            worldMin,
                            worldMax);
                }
                return false;
            }

            int minX = Math.min(startPos.getX(), target.getX()) - searchPadding;
            int maxX = Math.max(startPos.getX(), target.getX()) + searchPadding;
            int minZ = Math.min(startPos.getZ(), target.getZ()) - searchPadding;
            int maxZ = Math.max(startPos.getZ(), target.getZ()) + searchPadding;
            // Only Y is clamped to the world. X and Z are padded without bounds, and
            // isNavigationRegionReasonable below rejects oversized boxes.
            int minY = Mth.clamp(Math.min(startPos.getY(), target.getY()) - searchPadding, worldMin, worldMax);
            int maxY = Mth.clamp(Math.max(startPos.getY(), target.getY()) + searchPadding, worldMin, worldMax);
            // The swap keeps minY <= maxY even if clamping inverted the range.
            if (minY > maxY) {
                int tmp = minY;
                minY = maxY;
                maxY = tmp;
            }

            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                failureReason = "navigation_region_too_large";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | init_failed reason={} entity={} start={} target={} bounds=({}, {}, {})..({}, {}, {})",
                            failureReason,
                            anchor.entity.getUUID(),
                            startPos,
                            target,
                            minX,
                            minY,
                            minZ,
                            maxX,
                            maxY,
                            maxZ);
                }
                return false;
            }

            PathNavigationRegion region = new PathNavigationRegion(
                    level,
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ)
            );

            this.evaluator = new LadderAwareNodeEvaluator();
            applyNavigationSettings(anchor.entity, this.evaluator);
            this.evaluator.prepare(region, anchor.entity);
            Node start = this.evaluator.getStart();
            // The evaluator's start can sit off the logical start block, so it is checked against
            // the Y bounds. On failure the evaluator is released with done() before it is
            // discarded.
            if (start == null || start.y < minY || start.y > maxY) {
                failureReason = start == null ? "missing_start_node" : "start_node_out_of_bounds";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | init_failed reason={} entity={} logicalStart={} evaluatorStart={} target={} startDetail={} targetDetail={} boundsY={}..{}",
                            failureReason,
                            anchor.entity.getUUID(),
                            startPos,
                            start == null ? null : start.asBlockPos(),
                            target,
                            describePathPoint(level, anchor.entity, startPos, clearanceWidth, clearanceHeight),
                            describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                            minY,
                            maxY);
                }
                this.evaluator.done();
                this.evaluator = null;
                return false;
            }

            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER,
                        "GroupPathDiag | init_ok entity={} logicalStart={} evaluatorStart={} target={} clearance={}x{} startDetail={} targetDetail={} bounds=({}, {}, {})..({}, {}, {})",
                        anchor.entity.getUUID(),
                        startPos,
                        start.asBlockPos(),
                        target,
                        clearanceWidth,
                        clearanceHeight,
                        describePathPoint(level, anchor.entity, start.asBlockPos(), clearanceWidth, clearanceHeight),
                        describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                        minX,
                        minY,
                        minZ,
                        maxX,
                        maxY,
                        maxZ);
            }

            this.pathfinder = new GroupPathfinder(
                    this.evaluator,
                    start,
                    target,
                    maxExpandedNodes,
                    minX,
                    maxX,
                    minZ,
                    maxZ,
                    minY,
                    maxY,
                    0,
                    this.intersectionChecker
            );
            this.initialized = true;
            return true;
        }

        private Result tickConnector() {
            if (connectorPathfinder == null) {
                return Result.IN_PROGRESS;
            }
            // A connector without its candidate or anchor node cannot be stitched, so it is
            // dropped silently. This case is not recorded as a reuse failure.
            if (reuseCandidate == null || reuseAnchorNode == null) {
                closeConnectorPathfinder();
                resetReuseState();
                return Result.IN_PROGRESS;
            }

            int iterations = Math.max(1, stepsPerTick);
            for (int i = 0; i < iterations; i++) {
                GroupPathfinder.Status status = connectorPathfinder.step(1);
                if (status == GroupPathfinder.Status.IN_PROGRESS) {
                    continue;
                }
                // Only FOUND or PARTIAL connector results are usable. Anything else, an empty
                // connector path, or an empty prefix or tail marks the cached path as failed for
                // this target.
                if (status != GroupPathfinder.Status.FOUND && status != GroupPathfinder.Status.PARTIAL) {
                    closeConnectorPathfinder();
                    markReuseFailed();
                    resetReuseState();
                    return Result.IN_PROGRESS;
                }

                List<BlockPos> connectorNodes = connectorPathfinder.buildPath();
                closeConnectorPathfinder();
                if (connectorNodes == null || connectorNodes.isEmpty()) {
                    markReuseFailed();
                    resetReuseState();
                    return Result.IN_PROGRESS;
                }

                List<BlockPos> prefix = buildPathToNode(reuseAnchorNode);
                List<BlockPos> tail = buildReuseTail(reuseCandidate, connectorNodes);
                if (prefix == null || prefix.isEmpty() || tail == null || tail.isEmpty()) {
                    markReuseFailed();
                    resetReuseState();
                    return Result.IN_PROGRESS;
                }

                // On a merge the result is the search's own path up to the node where the probe
                // began. The cached remainder travels in the intersection, whose reachesTarget
                // follows the connector status.
                pathNodes = prefix;
                reachesTarget = status == GroupPathfinder.Status.FOUND;
                intersection = new GroupPathfinder.IntersectionResult(
                        tail,
                        reuseCandidate.intersectionIndex,
                        reachesTarget
                );
                // The main search is closed only after the prefix is built from reuseAnchorNode,
                // because that prefix comes from the still-open search.
                closePathfinder();
                resetReuseState();
                return Result.MERGED;
            }
            return Result.IN_PROGRESS;
        }

        private Result tickReuseProbe() {
            if (reuseProbe == null || reuseAnchorNode == null) {
                resetReuseState();
                return Result.IN_PROGRESS;
            }

            // The probe checks up to 1024 cache entries per call and is stamped with the current
            // game time.
            boolean done = globalCache.advanceReuseProbe(
                    reuseProbe,
                    1024,
                    level.getGameTime()
            );
            if (!done) {
                return Result.IN_PROGRESS;
            }

            ReuseCandidate candidate = reuseProbe.getBestCandidate();
            reuseProbe = null;
            if (candidate == null) {
                reuseAnchorNode = null;
                return Result.IN_PROGRESS;
            }

            // A seam before the point where the probe met the cached path cannot be stitched onto
            // it in order, so the candidate is recorded as failed and the main search carries on
            // alone.
            if (candidate.connectIndex < candidate.intersectionIndex) {
                globalCache.markReuseFailed(targetPos, candidate.path, level.getGameTime());
                reuseAnchorNode = null;
                return Result.IN_PROGRESS;
            }

            // A null seam position also fails here, since initConnectorPathfinder receives it as
            // it stands.
            if (!initConnectorPathfinder(candidate.getConnectPos())) {
                globalCache.markReuseFailed(targetPos, candidate.path, level.getGameTime());
                reuseAnchorNode = null;
                return Result.IN_PROGRESS;
            }

            reuseCandidate = candidate;
            phase = Phase.CONNECTING;
            return Result.IN_PROGRESS;
        }

        private boolean tryStartReuseProbe(Node current) {
            if (current == null || reuseProbe != null || reuseCandidate != null || connectorPathfinder != null) {
                return false;
            }
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                return false;
            }
            GlobalPathCache.ReuseProbe probe = globalCache.startReuseProbe(current.asBlockPos(), targetPos, clearanceWidth, clearanceHeight, pathBatch);
            if (probe == null) {
                return false;
            }

            reuseProbe = probe;
            reuseAnchorNode = current;
            return true;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);

    private final ServerLevel level;
    private final GlobalPathCache globalCache = new GlobalPathCache();

    /** 复用候选：保存缓存路径、交汇索引与接缝点索引 */
    private static final class ReuseCandidate {
        private final CachedPath path;
        private final int intersectionIndex;
        private final int connectIndex;
        private final double connectDistSq;

        private ReuseCandidate(CachedPath path, int intersectionIndex, int connectIndex, double connectDistSq) {
            this.path = path;
            this.intersectionIndex = intersectionIndex;
            this.connectIndex = connectIndex;
            this.connectDistSq = connectDistSq;
        }

        private BlockPos getConnectPos() {
            if (path == null || path.nodes.isEmpty()) {
                return null;
            }
            // The index is clamped so an out-of-range seam still maps to an end node of the path.
            int index = Mth.clamp(connectIndex, 0, path.nodes.size() - 1);
            return path.nodes.get(index);
        }
    }

    /** 缓存路径元数据：包含目标、包围盒与最后使用 tick */
    private static final class CachedPath {
        private final long id;
        private final BlockPos targetPos;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final boolean reachesTarget;
        private final int minX;
        private final int maxX;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;

        private long lastUsedTick;

        private CachedPath(long id, List<BlockPos> nodes, BlockPos targetPos, int pathBatch,
                           int clearanceWidth, int clearanceHeight, boolean reachesTarget, long now) {
            this.id = id;
            // The node list is copied and wrapped, so later changes to the caller's list do not
            // touch the cache entry.
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.targetPos = targetPos;
            this.pathBatch = Math.max(0, pathBatch);
            this.clearanceWidth = clearanceWidth;
            this.clearanceHeight = clearanceHeight;
            this.reachesTarget = reachesTarget;
            this.lastUsedTick = now;

            // An empty node list leaves min at MAX_VALUE and max at MIN_VALUE, so isNearTarget
            // treats the box as far from every target.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : nodes) {
                minX = Math.min(minX, pos.getX());
                maxX = Math.max(maxX, pos.getX());
                minY = Math.min(minY, pos.getY());
                maxY = Math.max(maxY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        private boolean matchesTarget(BlockPos target) {
            return targetPos != null && targetPos.equals(target);
        }

        private boolean matchesBatch(int batch) {
            return pathBatch == batch;
        }

        private boolean matchesClearance(int width, int height) {
            return clearanceWidth == width && clearanceHeight == height;
        }

        /**
         * A path fits any entity no larger than the one it was computed for. matchesClearance
         * requires exact equality.
         */
        private boolean canFit(int width, int height) {
            return width <= clearanceWidth && height <= clearanceHeight;
        }

        private double getEndDistanceSqToTarget() {
            if (targetPos == null || nodes.isEmpty()) {
                // Without a target or nodes the distance is MAX_VALUE, which sorts the entry last.
                return Double.MAX_VALUE;
            }
            return nodes.get(nodes.size() - 1).distSqr(targetPos);
        }

        private boolean isNearTarget(BlockPos target, int radius) {
            // A radius of zero or less never matches, even when the target is inside the box.
            if (target == null || radius <= 0) {
                return false;
            }
            int dx = 0;
            int dy = 0;
            int dz = 0;
            if (target.getX() < minX) {
                dx = minX - target.getX();
            } else if (target.getX() > maxX) {
                dx = target.getX() - maxX;
            }
            if (target.getY() < minY) {
                dy = minY - target.getY();
            } else if (target.getY() > maxY) {
                dy = target.getY() - maxY;
            }
            if (target.getZ() < minZ) {
                dz = minZ - target.getZ();
            } else if (target.getZ() > maxZ) {
                dz = target.getZ() - maxZ;
            }
            int radiusSq = radius * radius;
            // Squared distance from the target to the nearest point of the bounding box, on each
            // axis zero when the target lies inside that span. Example: box x 0..10, target x 13,
            // y and z inside, radius 3 gives 9 <= 9, so near.
            return (dx * dx + dy * dy + dz * dz) <= radiusSq;
        }
    }

    /**
     * 全局缓存节点索引：记录所属缓存路径及节点下标
     */
    private static final class GlobalPathNodeRef {
        private final CachedPath path;
        private final int index;

        private GlobalPathNodeRef(CachedPath path, int index) {
            this.path = path;
            this.index = index;
        }

    }
}
