package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import minelio.hundred_years_war.main.utils.HywLogger;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);

    private final GlobalPathCache globalCache = new GlobalPathCache();

    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    private final class GroupPathGroup {
        private final UUID groupId;
        private final Map<UUID, EntityRecord> entities = new LinkedHashMap<>();
        private final Deque<EntityRecord> pending = new ArrayDeque<>();
        private final List<SharedPath> paths = new ArrayList<>();
        private final Map<UUID, SharedPath> latestPaths = new HashMap<>();
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();
        private final Map<SharedPath, Long> pendingRemoval = new IdentityHashMap<>();
        private GroupPathTask currentTask;

        /**
         * The task is cancelled and assignments abandoned before paths are removed. Paths are
         * removed from a copy because removeSharedPathInternal changes the paths list during the
         * loop.
         */
        private void clearAll() {
            if (currentTask != null) {
                currentTask.cancel();
                currentTask = null;
            }
            for (EntityRecord record : entities.values()) {
                if (record.assignment != null) {
                    record.assignment.abandon();
                    record.assignment = null;
                }
            }
            if (!paths.isEmpty()) {
                List<SharedPath> existing = new ArrayList<>(paths);
                for (SharedPath path : existing) {
                    removeSharedPathInternal(path);
                }
            }
            entities.clear();
            pending.clear();
            latestPaths.clear();
            pathIndex.clear();
            pendingRemoval.clear();
        }

        private void schedulePathRemoval(SharedPath path, long now) {
            schedulePathRemoval(path, now, 20);
        }

        /**
         * Keeps the earliest deadline when a path is scheduled more than once, so a later request
         * can never postpone a removal. The delay is forced to at least one tick, so a path is
         * never removed in the same tick it was scheduled.
         */
        private void schedulePathRemoval(SharedPath path, long now, int delayTicks) {
            if (path == null) {
                return;
            }
            int delay = Math.max(1, delayTicks);
            long removeAt = now + delay;
            Long existing = pendingRemoval.get(path);
            if (existing == null || existing > removeAt) {
                pendingRemoval.put(path, removeAt);
            }
        }

        private void cancelPathRemoval(SharedPath path) {
            if (path == null) {
                return;
            }
            pendingRemoval.remove(path);
        }

        /**
         * Collects expired paths first and removes them afterwards, because
         * removeSharedPathInternal may touch pendingRemoval while the entry iterator is still
         * open.
         */
        private void processPendingRemovals(long now) {
            if (pendingRemoval.isEmpty()) {
                return;
            }
            List<SharedPath> expired = new ArrayList<>();
            Iterator<Map.Entry<SharedPath, Long>> iterator = pendingRemoval.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<SharedPath, Long> entry = iterator.next();
                // A path is due once now reaches its stored tick, and removal is inclusive of that
                // tick.
                if (now < entry.getValue()) {
                    continue;
                }
                SharedPath path = entry.getKey();
                iterator.remove();
                expired.add(path);
            }
            for (SharedPath path : expired) {
                removeSharedPathInternal(path);
            }
        }

        /**
         * A group can be dropped only when it has no members, no paths and no scheduled removals;
         * otherwise queued removals would never run.
         */
        private boolean isRemovable() {
            return entities.isEmpty() && pendingRemoval.isEmpty() && paths.isEmpty();
        }

        /**
         * Order matters here. Dead or non-navigating entities are pruned before anything else, so
         * no task or assignment is built for them. Expired paths are removed even when the group
         * is empty, so a group can still drain toward isRemovable.
         */
        private void tick(ServerLevel level) {
            pruneInvalidEntities();
            long now = level.getGameTime();
            processPendingRemovals(now);
            if (entities.isEmpty()) {
                return;
            }
            updateEntityStates(level, now);
            // Only one path search runs per group at a time. A new anchor is chosen only when the
            // previous task has finished or been cancelled.
            if (currentTask == null && !pending.isEmpty()) {
                EntityRecord anchor = chooseAnchor(now);
                if (anchor != null) {
                    int pathBatch = anchor.pendingPathBatch;
                    // The start position is captured when the search begins, so later logic can
                    // compare it against where the anchor has since moved.
                    anchor.lastPathCalculationStartPos = getEntityPathingBlockPos(anchor.entity);
                    currentTask = new GroupPathTask(
                        level,
                        anchor,
                        anchor.targetPos,
                        pathBatch,
                        anchor.pendingContinuation,
                        node -> findIntersection(node.asBlockPos(), anchor.targetPos, anchor.clearanceWidth, anchor.clearanceHeight, pathBatch)
                    );
                    if (debugEnabled()) {
                        LOGGER.info(
                            "GroupPath | start groupId={} anchor={} target={} clearance={}x{} batch={} continuation={} pending={}",
                            groupId,
                            anchor.entity.blockPosition(),
                            anchor.targetPos,
                            currentTask.clearanceWidth,
                            currentTask.clearanceHeight,
                            currentTask.pathBatch,
                            currentTask.continuationRequest,
                            pending.size()
                        );
                    }
                }
            }
            if (currentTask == null) {
                return;
            }
            GroupPathTask task = currentTask;
            GroupPathTask.Result result = task.tick();
            if (result == GroupPathTask.Result.IN_PROGRESS) {
                return;
            }
            // The anchor leaves the queue whatever the result. A continuation request is never
            // requeued on failure here, which keeps a failing continuation from looping.
            EntityRecord anchor = task.anchor;
            boolean continuationTask = task.continuationRequest;
            if (anchor != null) {
                anchor.pending = false;
                anchor.pendingContinuation = false;
                pending.remove(anchor);
            }
            if (result == GroupPathTask.Result.FOUND
                || result == GroupPathTask.Result.MERGED
                || result == GroupPathTask.Result.PARTIAL) {
                // A MERGED result joins the searched prefix onto an existing path's tail, while
                // FOUND and PARTIAL use the searched nodes as they are.
                List<BlockPos> nodes = result == GroupPathTask.Result.MERGED ? buildMergedNodes(task) : task.getPathNodes();
                if (nodes == null || nodes.isEmpty()) {
                    if (anchor != null && !continuationTask) {
                        scheduleRepath(anchor, now, "empty_path");
                    }
                    if (debugEnabled()) {
                        LOGGER.info(
                            "GroupPath | failed groupId={} entity={} reason=empty_path batch={} continuation={} pending={}",
                            groupId,
                            anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                            task.pathBatch,
                            continuationTask,
                            pending.size()
                        );
                    }
                } else {
                    UUID ownerId = anchor != null && anchor.entity != null ? anchor.entity.getUUID() : null;
                    if (ownerId == null) {
                        if (anchor != null && !continuationTask) {
                            scheduleRepath(anchor, now, "missing_owner");
                        }
                        currentTask = null;
                        return;
                    }

                    // An owner without a UUID cannot key latestPaths, so the path is dropped and
                    // the search is retried.
                    SharedPath path = new SharedPath(
                        ownerId,
                        task.targetPos,
                        task.pathBatch,
                        nodes,
                        task.clearanceWidth,
                        task.clearanceHeight,
                        task.reachesTarget()
                    );

                    // Try attaching the anchor directly; otherwise keep the path and lead the anchor to it via an access path.
                    boolean assigned = assignPathToEntity(anchor, path, true, 8.0);
                    if (assigned) {
                        replaceLatestPath(ownerId, path);
                        globalCache.addPath(path, now);
                    } else {
                        // When direct attachment fails, the path is still registered and indexed
                        // so other members can join it. It is only scheduled for removal if the
                        // anchor also cannot be led to it.
                        paths.add(path);
                        indexPath(path);
                        globalCache.addPath(path, now);

                        SharedPath accessPath = createInstantAccessPath(anchor, task.targetPos, task.pathBatch);
                        assigned = accessPath != null && assignAccessPathToAnchor(anchor, accessPath);
                        if (assigned) {
                            // Pairing records which main path the access path leads into, so the
                            // anchor can move on to it afterwards.
                            accessPath.pairedPath = path;
                            replaceLatestPath(ownerId, accessPath);
                            globalCache.addPath(accessPath, now);
                        } else {
                            // The unattached path stays available for 20 ticks by default before
                            // it is dropped, unless cancelPathRemoval keeps it.
                            schedulePathRemoval(path, now);
                        }
                    }

                    if (!assigned && anchor != null && !continuationTask) {
                        scheduleRepath(anchor, now, "attach_failed");
                    }

                    if (assigned) {
                        markDebugPathsDirty();
                    }
                    if (debugEnabled()) {
                        if (result == GroupPathTask.Result.MERGED) {
                            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
                            int prefix = task.getPathNodes() == null ? 0 : task.getPathNodes().size();
                            int index = intersection == null ? -1 : intersection.getIndex();
                            String event = task.reachesTarget() ? "merged" : "partial merged";
                            LOGGER.info(
                                "GroupPath | {} groupId={} entity={} nodes={} prefix={} tailIndex={} batch={} assigned={} pending={}",
                                event,
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                nodes.size(),
                                prefix,
                                index,
                                task.pathBatch,
                                assigned,
                                pending.size()
                            );
                        } else if (!task.reachesTarget()) {
                            LOGGER.info(
                                "GroupPath | partial groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                nodes.size(),
                                task.clearanceWidth,
                                task.clearanceHeight,
                                task.pathBatch,
                                assigned,
                                pending.size()
                            );
                        } else {
                            LOGGER.info(
                                "GroupPath | found groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                nodes.size(),
                                task.clearanceWidth,
                                task.clearanceHeight,
                                task.pathBatch,
                                assigned,
                                pending.size()
                            );
                        }
                    }
                }
            } else {
                String failureReason = task.getFailureReason();
                if (anchor != null && !continuationTask) {
                    scheduleRepath(anchor, now, failureReason);
                }
                if (debugEnabled()) {
                    LOGGER.info(
                        "GroupPath | failed groupId={} entity={} reason={} batch={} continuation={} pending={}",
                        groupId,
                        anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                        failureReason,
                        task.pathBatch,
                        continuationTask,
                        pending.size()
                    );
                }
            }
            // The identity check leaves any task that was replaced during this tick untouched.
            if (currentTask == task) {
                currentTask = null;
            }
        }

        /**
         * Removing a member also drops its latest path and cancels the running search if that
         * member was the anchor, so no result is ever delivered to a member that has been removed.
         */
        private void pruneInvalidEntities() {
            Iterator<EntityRecord> iterator = entities.values().iterator();
            while (iterator.hasNext()) {
                EntityRecord record = iterator.next();
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved() || !entity.isAlive() || !entity.canUseIndependentNavigation()) {
                    UUID ownerId = entity == null ? null : entity.getUUID();
                    iterator.remove();
                    pending.remove(record);
                    if (ownerId != null) {
                        removeLatestPath(ownerId);
                    }
                    if (currentTask != null && currentTask.anchor == record) {
                        currentTask.cancel();
                        currentTask = null;
                    }
                }
            }
        }

        private void updateEntityStates(ServerLevel level, long now) {
            for (EntityRecord record : entities.values()) {
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                PathAssignment assignment = record.assignment;
                // An assignment that ended on its own triggers a repath. A pending continuation is
                // cleared first, so it cannot compete with the fresh request.
                if (assignment != null && !assignment.isActive()) {
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    scheduleRepath(record, now, "assignment_abandoned");
                    assignment = null;
                }
                // When the target changes, the old assignment is abandoned, but no repath is
                // scheduled here; the null-assignment branch below requeues the entity.
                if (assignment != null && !assignment.getSharedPath().matchesTarget(record.targetPos)) {
                    assignment.abandon();
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    assignment = null;
                }
                if (assignment != null && assignment.isFollowing()) {
                    assignment.synchronizeIssuedPathProgress();
                }
                // Without an assignment, all stuck and off-path timers are reset. The entity first
                // tries to join a nearby existing path, and is queued for a full search only when
                // retrying is allowed.
                if (assignment == null) {
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    if (!record.pending && !tryAttachNearExistingPaths(record, now, "idle_attach")) {
                        if (canRetry(record, now)) {
                            record.pendingPathBatch = 0;
                            record.pendingContinuation = false;
                            record.pending = true;
                            pending.add(record);
                        }
                    }
                    continue;
                }

                if (assignment.isConnecting()) {
                    boolean nearConnect = assignment.isNearConnectNode(entity);
                    logAssignmentDiagnostics(record, now, "connecting", nearConnect);
                    // Connecting counts as stuck only when navigation has finished away from the
                    // connect node. After 20 ticks there is one attempt to reconnect to its own
                    // path before falling back to a repath.
                    if (!nearConnect && entity.getNavigation().isDone()) {
                        if (record.offPathSinceTick < 0L) {
                            record.offPathSinceTick = now;
                        }
                        if (now - record.offPathSinceTick >= 20L) {
                            record.reconnectAttempts++;
                            if (record.reconnectAttempts < 2 && tryReconnectToOwnPath(record, now, "connect_stuck")) {
                                continue;
                            }
                            scheduleRepath(record, now, "connect_stuck");
                        }
                    } else {
                        record.offPathSinceTick = -1L;
                        record.reconnectAttempts = 0;
                        record.stuckSinceTick = -1L;
                    }
                    continue;
                }

                // Being near the end of a path that reaches the target also counts as arrived,
                // which covers targets the path end can only approach.
                boolean nearTarget = isNearTarget(entity, record.targetPos);
                if (!nearTarget
                    && assignment.isFollowing()
                    && assignment.reachesTarget()
                    && isNearPathEnd(entity, assignment)) {
                    nearTarget = true;
                }
                if (nearTarget) {
                    record.offPathSinceTick = -1L;
                    record.stuckSinceTick = -1L;
                    continue;
                }
                Vec3 entityPos = getEntityPathingPosition(entity);
                boolean nearPath = isNearAssignedPath(record, entity);
                logAssignmentDiagnostics(record, now, "following", nearPath);
                if (nearPath) {
                    record.offPathSinceTick = -1L;
                    if (assignment != record.trackedAssignment) {
                        record.trackedAssignment = assignment;
                        record.lastProgressIndex = assignment.getCurrentIndex();
                        record.lastProgressTick = now;
                        record.lastMovePos = entityPos;
                        record.lastMoveTick = now;
                        record.stuckSinceTick = -1L;
                    } else {
                        // A move smaller than 0.1 blocks (1.0E-2 squared) is ignored, so jitter
                        // does not reset the movement timer.
                        if (record.lastMovePos == null || record.lastMovePos.distanceToSqr(entityPos) > 1.0E-2) {
                            record.lastMovePos = entityPos;
                            record.lastMoveTick = now;
                        }
                        int currentIndex = assignment.getCurrentIndex();
                        if (currentIndex != record.lastProgressIndex) {
                            record.lastProgressIndex = currentIndex;
                            record.lastProgressTick = now;
                            record.stuckSinceTick = -1L;
                        }
                    }
                    boolean handledStuck = false;
                    // The entity counts as stalled when navigation is stuck or finished, or when
                    // the path index has not advanced for 20 ticks. After 20 stalled ticks it
                    // advances if it is near the current node, then forces a fresh follow order.
                    if (assignment.isFollowing() && assignment.isFollowIssued()) {
                        boolean navStuck = entity.getNavigation().isStuck();
                        boolean navDone = entity.getNavigation().isDone();
                        long sinceProgress = now - record.lastProgressTick;
                        boolean progressStalled = sinceProgress >= 20L;
                        if (navStuck || navDone || progressStalled) {
                            handledStuck = true;
                            if (record.stuckSinceTick < 0L) {
                                record.stuckSinceTick = now;
                            }
                            if (now - record.stuckSinceTick >= 20L) {
                                assignment.advanceIfNearCurrentNode(entity);
                                record.lastProgressIndex = assignment.getCurrentIndex();
                                assignment.invalidateFollowIssued();
                                record.stuckSinceTick = now;
                                record.lastProgressTick = now;
                                record.reconnectAttempts = 0;
                                if (entity.getNavigation() != null) {
                                    entity.getNavigation().stop();
                                }
                            }
                        } else {
                            record.stuckSinceTick = -1L;
                        }
                    }
                    // Steady progress resets the retry counters, so earlier failures do not count
                    // against later ones.
                    if (!handledStuck) {
                        record.repathAttempts = 0;
                        record.reconnectAttempts = 0;
                    }
                    maybeRequestPartialContinuation(record, assignment, now);
                    continue;
                }

                if (record.offPathSinceTick < 0L) {
                    record.offPathSinceTick = now;
                }
                boolean navDone = entity.getNavigation().isDone();
                if (navDone) {
                    // Finished navigation backdates the off-path timer by 20 ticks, which makes
                    // the reconnect check below fire straight away.
                    record.offPathSinceTick = Math.min(record.offPathSinceTick, now - 20L);
                }
                int repathDelay = navDone ? 20 : 20;
                if (now - record.offPathSinceTick >= repathDelay) {
                    record.reconnectAttempts++;
                    if (record.reconnectAttempts < 2 && tryReconnectToOwnPath(record, now, "off_path")) {
                        continue;
                    }
                    scheduleRepath(record, now, "off_path");
                }
            }
        }

        private void logAssignmentDiagnostics(EntityRecord record, long now, String phase, boolean nearExpectedNode) {
            if (!debugEnabled() || record == null || record.entity == null || record.assignment == null) {
                return;
            }
            // Diagnostics are rate-limited to once every 20 ticks per entity.
            if (now - record.lastDiagnosticTick < 20L) {
                return;
            }
            record.lastDiagnosticTick = now;

            BaseCombatEntity entity = record.entity;
            PathAssignment assignment = record.assignment;
            Path navigationPath = entity.getNavigation().getPath();
            BlockPos pathEnd = navigationPath != null && navigationPath.getEndNode() != null
                ? navigationPath.getEndNode().asBlockPos()
                : null;
            BlockPos targetNode = null;
            SharedPath sharedPath = assignment.getSharedPath();
            if (sharedPath != null && !sharedPath.nodes.isEmpty()) {
                // The index is clamped so that an index past the end of the path still logs the
                // last node.
                int index = Mth.clamp(assignment.getCurrentIndex(), 0, sharedPath.nodes.size() - 1);
                targetNode = sharedPath.nodes.get(index);
            }
            boolean lastIssuedSame = navigationPath != null && navigationPath == assignment.getLastIssuedPath();
            HywLogger.groupPathInfo(
                LOGGER,
                "GroupPathDiag | follow_state groupId={} entity={} phase={} target={} pathNode={} currentIndex={}/{} nearExpected={} navDone={} navInProgress={} navStuck={} navTarget={} navPath={} navPathEnd={} connectIssued={} followIssued={} lastIssuedSame={} reachesTarget={} entityPos={}",
                groupId,
                entity.getUUID(),
                phase,
                record.targetPos,
                targetNode,
                assignment.getCurrentIndex(),
                assignment.getNodeCount(),
                nearExpectedNode,
                entity.getNavigation().isDone(),
                entity.getNavigation().isInProgress(),
                entity.getNavigation().isStuck(),
                entity.getNavigation().getTargetPos(),
                navigationPath == null ? "null" : navigationPath.getClass().getSimpleName(),
                pathEnd,
                assignment.isConnectIssued(),
                assignment.isFollowIssued(),
                lastIssuedSame,
                assignment.reachesTarget(),
                getEntityPathingPosition(entity)
            );
        }

        private boolean handleBlockStateChange(BlockPos pos, long now) {
            if (pos == null || paths.isEmpty() || pathIndex.isEmpty()) {
                return false;
            }
            // The defaults of 1 wide and 2 high set the minimum search box even when every path
            // reports a smaller clearance.
            int maxWidth = 1;
            int maxHeight = 2;
            for (SharedPath path : paths) {
                maxWidth = Math.max(maxWidth, path.clearanceWidth);
                maxHeight = Math.max(maxHeight, path.clearanceHeight);
            }
            int horizontalRadius = Math.max(0, maxWidth - 1);
            int verticalDepth = Math.max(0, maxHeight - 1);

            IdentityHashMap<SharedPath, Integer> blockedIndexByPath = new IdentityHashMap<>();
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            // Scans every node cell whose clearance box could contain pos: nodes at most
            // maxHeight-1 blocks below and maxWidth-1 blocks behind on X and Z, because a node's
            // box extends only upward and toward positive X and Z. With clearance 2x3, that is 3
            // layers of 3x3 cells, 27 lookups.
            for (int dy = 0; dy <= verticalDepth; dy++) {
                int nodeY = pos.getY() - dy;
                for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                    int nodeX = pos.getX() + dx;
                    for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                        int nodeZ = pos.getZ() + dz;
                        mutable.set(nodeX, nodeY, nodeZ);
                        List<PathIntersectionRef> refs = pathIndex.get(mutable.asLong());
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (PathIntersectionRef ref : refs) {
                            if (ref == null || ref.path == null) {
                                continue;
                            }
                            // The index is keyed by node position only, so each candidate is
                            // rechecked against that path's own clearance; a box sized by the
                            // widest path in the group would over-match narrower ones.
                            if (!isBlockInsidePathClearance(pos, ref.path, ref.index)) {
                                continue;
                            }
                            Integer existing = blockedIndexByPath.get(ref.path);
                            // Keeps only the earliest blocked index per path, so the split happens
                            // at the first obstruction along it.
                            if (existing != null && ref.index >= existing) {
                                continue;
                            }
                            blockedIndexByPath.put(ref.path, ref.index);
                        }
                    }
                }
            }

            if (blockedIndexByPath.isEmpty()) {
                return false;
            }
            return splitPathsForBlockedNodes(blockedIndexByPath, now, pos);
        }

        /**
         * The clearance box is anchored at the node and spans [0, width) on X and Z and [0,
         * height) upward. For a node at (10,64,10) with clearance 2x3, blocks from (10..11,
         * 64..66, 10..11) count as inside.
         */
        private boolean isBlockInsidePathClearance(BlockPos blockPos, SharedPath path, int nodeIndex) {
            if (blockPos == null || path == null) {
                return false;
            }
            if (nodeIndex < 0 || nodeIndex >= path.nodes.size()) {
                return false;
            }
            BlockPos node = path.nodes.get(nodeIndex);
            // A width below 1 is treated as 1, so a path always occupies at least its own column.
            int width = Math.max(1, path.clearanceWidth);
            int dx = blockPos.getX() - node.getX();
            int dz = blockPos.getZ() - node.getZ();
            if (dx < 0 || dx >= width || dz < 0 || dz >= width) {
                return false;
            }
            int dy = blockPos.getY() - node.getY();
            return dy >= 0 && dy < path.clearanceHeight;
        }
    }
}
