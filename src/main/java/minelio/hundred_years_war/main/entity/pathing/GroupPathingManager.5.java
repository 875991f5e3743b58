package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Per-level coordinator that hands shared paths to combat entities grouped by target, so several
 * entities can reuse one computed route instead of each pathing alone.
 */
public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);

    private final ServerLevel level;
    private final GlobalPathCache globalCache = new GlobalPathCache();

    /**
     * Chosen start node on a path plus the search range used to prove it reachable; the range is
     * stored in the assignment as its connect range.
     */
    private static final class AttachmentResult {
        private final int index;
        private final int connectRange;

        private AttachmentResult(int index, int connectRange) {
            this.index = index;
            this.connectRange = connectRange;
        }
    }

    /**
     * A path node index paired with its horizontal squared distance from the entity, used to rank
     * attachment candidates.
     */
    private static final class NodeCandidate {
        private final int index;
        private final double distSq;

        private NodeCandidate(int index, double distSq) {
            this.index = index;
            this.distSq = distSq;
        }
    }

    /**
     * Entry in the block-position index: which path passes through that block and at which node
     * index, so a new search can join an existing path there.
     */
    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Per-group state. The pending queue holds records still waiting for a path, latestPaths keeps
     * one current path per owner, and pathIndex maps each block to every indexed path node on it.
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        private final Deque<EntityRecord> pending = new ArrayDeque<>();
        private final List<SharedPath> paths = new ArrayList<>();
        private final Map<UUID, SharedPath> latestPaths = new HashMap<>();
        /**
         * Keyed by BlockPos.asLong, so lookups need the exact block, not a nearby one.
         */
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();

        /**
         * Picks the pending record whose entity is closest to its target among those allowed to
         * retry now; its path is the one other members try to reuse.
         */
        private EntityRecord chooseAnchor(long now) {
            double bestDistance = Double.MAX_VALUE;
            EntityRecord best = null;
            for (EntityRecord record : pending) {
                if (!canRetry(record, now)) {
                    continue;
                }
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                // Squared distance, so it only ranks records and is never compared with a range.
                double distance = getEntityPathingBlockPos(entity).distSqr(record.targetPos);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = record;
                }
            }
            if (best != null) {
                return best;
            }
            // No usable anchor: drop records that cannot retry now or whose entity is gone.
            pending.removeIf(entry -> !canRetry(entry, now) || entry.entity == null || entry.entity.isRemoved());
            return null;
        }

        /**
         * Attaches a record to an existing path if the path serves the same target and fits the
         * record's clearance. With requireReachable the start node must pass a pathfinding check;
         * otherwise the nearest node is taken without one. A positive attachRangeOverride replaces
         * the entity's own attach range.
         */
        private boolean assignPathToEntity(EntityRecord record, SharedPath path, boolean requireReachable, double attachRangeOverride) {
            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)) {
                return false;
            }
            AttachmentResult result;
            if (requireReachable) {
                result = findBestNodeIndex(entity, path, attachRangeOverride);
            } else {
                int index = findClosestNodeIndex(entity, path);
                if (index < 0) {
                    return false;
                }
                // Rounded up so a range of, say, 2.3 blocks still covers the third block (connect
                // range 3).
                int connectRange = (int) Math.ceil(attachRangeOverride > 0.0 ? attachRangeOverride : resolveAttachRange(entity));
                result = new AttachmentResult(index, connectRange);
            }
            if (result == null) {
                return false;
            }
            return assignPathToEntity(record, path, result);
        }

        /**
         * Commits an attachment after moving the start to a node the entity can stand on. On
         * success the record leaves the pending queue and its retry and reconnect state is reset;
         * on failure the record is left untouched.
         */
        private boolean assignPathToEntity(EntityRecord record, SharedPath path, AttachmentResult result) {
            if (record == null || path == null || result == null) {
                return false;
            }
            int supportedIndex = adjustStartIndexForSupport(record.entity, path, result.index);
            if (supportedIndex < 0) {
                if (GroupPathingManager.debugEnabled()) {
                    // Clamped because the requested index may fall outside the node list; this
                    // value is only used for logging.
                    BlockPos node = path.nodes.isEmpty() ? null : path.nodes.get(Mth.clamp(result.index, 0, path.nodes.size() - 1));
                    LOGGER.info("GroupPathDiag | assign_failed reason=unsupported_start groupId={} entity={} requestedIndex={} node={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        result.index,
                        node,
                        describePathPoint(GroupPathingManager.this.level, record.entity, node, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            // Must come before storing the assignment, so a path that was scheduled for removal is
            // not dropped while this record still uses it.
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, supportedIndex, result.connectRange);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.unreachable = false;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /**
         * Runs a blocking path search from the record to targetPos. The search may stop early by
         * joining any already-known path that meets the same target, batch and clearance. Returns
         * null on failure or when no nodes are produced.
         */
        private SharedPath createInstantAccessPath(EntityRecord record, BlockPos targetPos, int pathBatch) {
            if (record == null || record.entity == null || targetPos == null) {
                return null;
            }
            GroupPathTask accessTask = new GroupPathTask(level, record, targetPos, pathBatch, false,
                node -> findIntersection(node.asBlockPos(), targetPos, record.clearanceWidth, record.clearanceHeight, pathBatch));
            GroupPathTask.Result result = accessTask.runToCompletion();
            if (result != GroupPathTask.Result.FOUND
                && result != GroupPathTask.Result.MERGED
                && result != GroupPathTask.Result.PARTIAL) {
                if (GroupPathingManager.debugEnabled()) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason={}",
                        groupId,
                        record.entity.getUUID(),
                        targetPos,
                        accessTask.getFailureReason());
                }
                return null;
            }
            // A merged result only holds the prefix up to the junction, so the other path's
            // remaining nodes must be appended.
            List<BlockPos> nodes = result == GroupPathTask.Result.MERGED ? buildMergedNodes(accessTask) : accessTask.getPathNodes();
            if (nodes == null || nodes.isEmpty()) {
                if (GroupPathingManager.debugEnabled()) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason=empty_path",
                        groupId,
                        record.entity.getUUID(),
                        targetPos);
                }
                return null;
            }
            // A partial result never counts as reaching the target, whatever the task itself
            // reports.
            boolean reachesTarget = result != GroupPathTask.Result.PARTIAL && accessTask.reachesTarget();
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPathDiag | access_found groupId={} entity={} target={} nodes={} result={} reachesTarget={}",
                    groupId,
                    record.entity.getUUID(),
                    targetPos,
                    nodes.size(),
                    result,
                    reachesTarget);
            }
            return new SharedPath(record.entity.getUUID(), targetPos, pathBatch, nodes,
                accessTask.clearanceWidth, accessTask.clearanceHeight, reachesTarget);
        }

        /**
         * Gives the anchor its freshly built path starting at node 0 and marks it following at
         * once. It also clears the stuck and progress tracking that the other assign methods keep.
         */
        private boolean assignAccessPathToAnchor(EntityRecord record, SharedPath path) {
            if (record == null || path == null || path.nodes.isEmpty()) {
                return false;
            }
            int startIndex = 0;
            BlockPos startNode = path.nodes.get(startIndex);
            if (!isNodeSupported(record.entity, startNode, path.clearanceWidth, path.clearanceHeight)) {
                if (GroupPathingManager.debugEnabled()) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} reason=unsupported_start startNode={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        startNode,
                        describePathPoint(GroupPathingManager.this.level, record.entity, startNode, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            PathAssignment assignment = new PathAssignment(path, startIndex, (int) Math.ceil(resolveAttachRange(record.entity)));
            assignment.markFollowing();
            record.assignment = assignment;
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.unreachable = false;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            record.stuckSinceTick = -1L;
            record.trackedAssignment = null;
            record.lastProgressIndex = -1;
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPathDiag | access_assign groupId={} entity={} startIndex={} startNode={} nodes={} mode=follow",
                    groupId,
                    record.entity == null ? null : record.entity.getUUID(),
                    startIndex,
                    startNode,
                    path.nodes.size());
            }
            return true;
        }

        /**
         * Like assignPathToEntity but skips the standing-support check. Only the index is clamped
         * into range.
         */
        private boolean assignPathToEntityStrict(EntityRecord record, SharedPath path, AttachmentResult result) {
            if (record == null || path == null || result == null || path.nodes.isEmpty()) {
                return false;
            }
            int startIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, startIndex, result.connectRange);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.unreachable = false;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /**
         * Returns the first node at or after startIndex, searching up to 8 nodes ahead, that the
         * entity can stand on, or -1. Example: with start 5 and 20 nodes it checks 5 through 13.
         */
        private int adjustStartIndexForSupport(BaseCombatEntity entity, SharedPath path, int startIndex) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            int maxIndex = path.nodes.size() - 1;
            int index = Mth.clamp(startIndex, 0, maxIndex);
            if (isNodeSupported(entity, path.nodes.get(index), path.clearanceWidth, path.clearanceHeight)) {
                return index;
            }
            // Look a few nodes ahead for one the entity can stand on.
            int limit = Math.min(maxIndex, index + 8);
            for (int i = index + 1; i <= limit; i++) {
                if (isNodeSupported(entity, path.nodes.get(i), path.clearanceWidth, path.clearanceHeight)) {
                    return i;
                }
            }
            return -1;
        }

        private boolean isNodeSupported(BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
            return GroupPathingManager.isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight);
        }

        /**
         * Nearest node on the horizontal plane; on equal distance the later node wins, so the
         * entity does not step backwards along the path.
         */
        private int findClosestNodeIndex(BaseCombatEntity entity, SharedPath path) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, path.clearanceWidth);
            int bestIndex = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                double distSq = getHorizontalDistanceSq(entityX, entityZ, node, width);
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestIndex = i;
                } else if (distSq == bestDistSq && i > bestIndex) {
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        /**
         * Joins this task's own nodes with the rest of the intersected path. Returns null if
         * either part is missing or the junction index is out of range.
         */
        private List<BlockPos> buildMergedNodes(GroupPathTask task) {
            List<BlockPos> prefix = task.getPathNodes();
            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
            if (prefix == null || prefix.isEmpty() || intersection == null) {
                return null;
            }
            List<BlockPos> tail = intersection.getNodes();
            int index = intersection.getIndex();
            if (index < 0 || index >= tail.size()) {
                return null;
            }
            // The intersection node is already the last node of the prefix.
            int tailStart = Math.min(index + 1, tail.size());
            List<BlockPos> merged = new ArrayList<>(prefix.size() + (tail.size() - tailStart));
            merged.addAll(prefix);
            for (int i = tailStart; i < tail.size(); i++) {
                merged.add(tail.get(i));
            }
            return merged;
        }

        /**
         * Checks the global cache first, then this group's own paths at this exact block. Among
         * the matching paths it keeps the best one, judged by whether it reaches the target, how
         * many nodes remain, and how close its end is to the target.
         */
        private GroupPathfinder.IntersectionResult findIntersection(BlockPos pos, BlockPos targetPos, int clearanceWidth, int clearanceHeight, int pathBatch) {
            GroupPathfinder.IntersectionResult cached = globalCache.findIntersection(pos, targetPos, clearanceWidth, clearanceHeight, pathBatch, GroupPathingManager.this.level.getGameTime());
            if (cached != null) {
                return cached;
            }
            List<PathIntersectionRef> refs = pathIndex.get(pos.asLong());
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            PathIntersectionRef best = null;
            int bestRemaining = Integer.MAX_VALUE;
            double bestEndDistanceSq = Double.MAX_VALUE;
            boolean bestReachesTarget = false;
            for (PathIntersectionRef ref : refs) {
                if (!ref.path.matchesTarget(targetPos) || !ref.path.matchesBatch(pathBatch) || !ref.path.matchesClearance(clearanceWidth, clearanceHeight)) {
                    continue;
                }
                // Nodes left after the junction; for a 10-node path met at index 3 this is 6.
                int remaining = ref.path.nodes.size() - 1 - ref.index;
                double endDistanceSq = ref.path.getEndDistanceSqToTarget();
                if (best == null || isBetterIntersectionCandidate(ref.path.reachesTarget, remaining, endDistanceSq, bestReachesTarget, bestRemaining, bestEndDistanceSq)) {
                    bestRemaining = remaining;
                    bestEndDistanceSq = endDistanceSq;
                    bestReachesTarget = ref.path.reachesTarget;
                    best = ref;
                }
            }
            if (best == null) {
                return null;
            }
            return new GroupPathfinder.IntersectionResult(best.path.nodes, best.index, best.path.reachesTarget);
        }

        /**
         * Makes path the owner's current path and indexes it. The owner's previous path is only
         * scheduled for removal, not removed, so entities still assigned to it keep working until
         * the removal happens.
         */
        private void replaceLatestPath(UUID ownerId, SharedPath path) {
            if (ownerId == null || path == null) {
                return;
            }
            SharedPath previous = latestPaths.put(ownerId, path);
            if (previous != null) {
                schedulePathRemoval(previous, GroupPathingManager.this.level.getGameTime());
            }
            paths.add(path);
            indexPath(path);
        }

        private void indexPath(SharedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    pathIndex.put(key, refs);
                }
                refs.add(new PathIntersectionRef(path, i));
            }
        }

        /**
         * Compares by identity, so only this exact path object's entries are dropped. Buckets left
         * empty are removed so the index does not keep stale keys.
         */
        private void unindexPath(SharedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    pathIndex.remove(key);
                }
            }
        }

        /**
         * Finds where an entity that left its path can rejoin, looking at most 16 nodes ahead of
         * its last index. A forward node it is already standing near is accepted without
         * pathfinding. Otherwise up to 8 of the nearest nodes are tried with a real path search.
         */
        private AttachmentResult findReconnectNodeIndex(BaseCombatEntity entity, SharedPath path, int requestedIndex) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return null;
            }
            int startIndex = Mth.clamp(requestedIndex, 0, path.nodes.size() - 1);
            int endIndex = Math.min(path.nodes.size() - 1, startIndex + 16);
            double attachRange = resolveAttachRange(entity);
            int baseSearchRange = (int) Math.ceil(attachRange);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            int width = Math.max(1, path.clearanceWidth);
            // The "already there" radius is half the clearance width but never below 0.75 blocks;
            // width 3 gives 1.5.
            double reachedRange = Math.max(0.75, width * 0.5);
            int nearbyIndex = findFurthestNearbyForwardNodeIndex(entity, path, startIndex, 16, reachedRange);
            if (nearbyIndex >= startIndex) {
                return new AttachmentResult(nearbyIndex, baseSearchRange);
            }
            List<NodeCandidate> candidates = new ArrayList<>(endIndex - startIndex + 1);
            for (int index = startIndex; index <= endIndex; index++) {
                BlockPos node = path.nodes.get(index);
                double distSq = getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width);
                candidates.add(new NodeCandidate(index, distSq));
            }
            // Nearest first; on ties prefer the node further along the path.
            candidates.sort((a, b) -> {
                int distanceCompare = Double.compare(a.distSq, b.distSq);
                if (distanceCompare != 0) {
                    return distanceCompare;
                }
                return Integer.compare(b.index, a.index);
            });
            int checks = 0;
            for (NodeCandidate candidate : candidates) {
                if (checks >= 8) {
                    break;
                }
                BlockPos node = path.nodes.get(candidate.index);
                int manhattan = Mth.abs(node.getX() - Mth.floor(pathingPosition.x))
                    + Mth.abs(node.getY() - Mth.floor(pathingPosition.y))
                    + Mth.abs(node.getZ() - Mth.floor(pathingPosition.z));
                // The search range covers the block distance plus a margin of 4 and is capped at
                // 128. Example: a Manhattan distance of 10 with attach range 6 gives a range of
                // 14.
                int searchRange = Math.min(Math.max(baseSearchRange, manhattan + 4), 128);
                Path pathToNode = GroupPathingManager.safeCreatePath(entity, node, searchRange, 0, "reconnect-forward");
                checks++;
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(candidate.index, searchRange);
                }
            }
            return null;
        }

        /**
         * Scans backwards from the far end of the window, so it returns the furthest node within
         * range horizontally and close vertically, or -1.
         */
        private int findFurthestNearbyForwardNodeIndex(BaseCombatEntity entity, SharedPath path, int startIndex, int window, double range) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            int start = Mth.clamp(startIndex, 0, path.nodes.size() - 1);
            int end = Math.min(path.nodes.size() - 1, start + Math.max(0, window));
            int width = Math.max(1, path.clearanceWidth);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double rangeSq = range * range;
            for (int index = end; index >= start; index--) {
                BlockPos node = path.nodes.get(index);
                if (getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width) <= rangeSq
                        && isEntityNearNodeVertical(entity, node)) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Chooses where an entity joins a path. Nodes within the attach range are tried
         * furthest-first, with at most 8 path searches; a node the entity is already on (within
         * 0.5 blocks horizontally) is accepted without a search. If none of those succeeds and
         * checks remain, the horizontally nearest node is tried once with a wider range. Returns
         * null if nothing is reachable.
         */
        private AttachmentResult findBestNodeIndex(BaseCombatEntity entity, SharedPath path, double attachRangeOverride) {
            double attachRange = attachRangeOverride > 0.0 ? attachRangeOverride : resolveAttachRange(entity);
            double attachRangeSq = attachRange * attachRange;
            int maxRange = (int) Math.ceil(attachRange);
            List<BlockPos> nodes = path.nodes;
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityY = pathingPosition.y;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, path.clearanceWidth);
            List<NodeCandidate> candidates = new ArrayList<>();
            int bestIndex = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < nodes.size(); i++) {
                BlockPos node = nodes.get(i);
                double distSq = getHorizontalDistanceSq(entityX, entityZ, node, width);
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestIndex = i;
                }
                if (distSq <= attachRangeSq) {
                    candidates.add(new NodeCandidate(i, distSq));
                }
            }
            if (bestIndex < 0) {
                return null;
            }
            // Furthest along the path first, then nearest.
            candidates.sort((a, b) -> {
                int cmp = Integer.compare(b.index, a.index);
                if (cmp != 0) {
                    return cmp;
                }
                return Double.compare(a.distSq, b.distSq);
            });
            int checks = 0;
            int maxChecks = Math.max(1, 8);
            for (NodeCandidate candidate : candidates) {
                if (checks >= maxChecks) {
                    break;
                }
                BlockPos node = nodes.get(candidate.index);
                // 0.25 is 0.5 squared, so this means within half a block horizontally.
                if (getHorizontalDistanceSq(entityX, entityZ, node, width) <= 0.25) {
                    return new AttachmentResult(candidate.index, maxRange);
                }
                Path pathToNode = GroupPathingManager.safeCreatePath(entity, node, maxRange, 0, "attach-candidate");
                checks++;
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(candidate.index, maxRange);
                }
            }
            int searchRange = maxRange;
            // Skipped once all 8 checks are used, which limits the search work to at most 8 path
            // searches per call.
            if (bestIndex >= 0 && checks < maxChecks) {
                BlockPos node = nodes.get(bestIndex);
                int bestManhattan = Mth.abs(node.getX() - Mth.floor(entityX))
                    + Mth.abs(node.getY() - Mth.floor(entityY))
                    + Mth.abs(node.getZ() - Mth.floor(entityZ));
                searchRange = Math.min(Math.max(maxRange, bestManhattan + 4), 128);
                Path pathToNode = GroupPathingManager.safeCreatePath(entity, node, searchRange, 0, "attach-best");
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(bestIndex, searchRange);
                }
            }
            return null;
        }
    }
}
