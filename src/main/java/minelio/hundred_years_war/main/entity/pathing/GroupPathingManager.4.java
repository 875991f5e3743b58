package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    private final GlobalPathCache globalCache = new GlobalPathCache();

    private static final class AttachmentResult {
        private final int index;
        private final int connectRange;

        private AttachmentResult(int index, int connectRange) {
            this.index = index;
            this.connectRange = connectRange;
        }
    }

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

        // Cuts every path that shares a node with a blocked prefix; entities already past the cut keep the tail,
        // the others are queued for a new path.
        private boolean splitPathsForBlockedNodes(Map<SharedPath, Integer> blockedIndexByPath, long now, BlockPos blockedPos) {
            if (blockedIndexByPath == null || blockedIndexByPath.isEmpty()) {
                return false;
            }

            LongOpenHashSet invalidNodes = new LongOpenHashSet();
            IdentityHashMap<SharedPath, Integer> splitIndexByPath = new IdentityHashMap<>();
            for (Map.Entry<SharedPath, Integer> entry : blockedIndexByPath.entrySet()) {
                SharedPath path = entry.getKey();
                // Clamp so a blocked index past the end still only walks the nodes that exist; the
                // blocked node itself is included.
                int limit = Math.min(entry.getValue(), path.nodes.size() - 1);
                for (int i = 0; i <= limit; i++) {
                    long key = path.nodes.get(i).asLong();
                    // A position shared by several blocked prefixes is looked up once; add returns
                    // false when it was already seen.
                    if (!invalidNodes.add(key)) {
                        continue;
                    }
                    List<PathIntersectionRef> refs = this.pathIndex.get(key);
                    if (refs == null || refs.isEmpty()) {
                        continue;
                    }
                    for (PathIntersectionRef ref : refs) {
                        Integer existing = splitIndexByPath.get(ref.path);
                        // Keep the furthest shared index per path, so the cut lands after the last
                        // node it has in common with any blocked prefix.
                        if (existing == null || ref.index > existing) {
                            splitIndexByPath.put(ref.path, ref.index);
                        }
                    }
                }
            }
            if (splitIndexByPath.isEmpty()) {
                return false;
            }

            IdentityHashMap<SharedPath, Integer> cutIndexByPath = new IdentityHashMap<>();
            IdentityHashMap<SharedPath, SharedPath> tailByOld = new IdentityHashMap<>();
            Set<SharedPath> latestOldPaths = Collections.newSetFromMap(new IdentityHashMap<>());

            List<SharedPath> oldPaths = new ArrayList<>(splitIndexByPath.keySet());
            for (SharedPath oldPath : oldPaths) {
                Integer splitIndex = splitIndexByPath.get(oldPath);
                if (splitIndex == null) {
                    continue;
                }
                // Remember which old paths were their owner's latest before removal, because
                // removeSharedPathInternal drops that mapping.
                if (oldPath.ownerId != null && this.latestPaths.get(oldPath.ownerId) == oldPath) {
                    latestOldPaths.add(oldPath);
                }
                // The tail starts one past the last shared node. Example: split index 4 on a
                // 10-node path gives cut 5 and a tail of nodes 5..9.
                int cutIndex = splitIndex + 1;
                cutIndexByPath.put(oldPath, cutIndex);
                if (cutIndex < oldPath.nodes.size()) {
                    // subList is a view of the old node list; the tail is built from it before the
                    // old path is removed.
                    List<BlockPos> tailNodes = oldPath.nodes.subList(cutIndex, oldPath.nodes.size());
                    if (!tailNodes.isEmpty()) {
                        SharedPath tail = new SharedPath(oldPath.ownerId, oldPath.targetPos, oldPath.pathBatch,
                                tailNodes, oldPath.clearanceWidth, oldPath.clearanceHeight, oldPath.reachesTarget);
                        tailByOld.put(oldPath, tail);
                    }
                }
            }

            // All old paths leave the index and caches before any tail is added, so a tail never
            // meets its own old path in pathIndex.
            for (SharedPath oldPath : oldPaths) {
                removeSharedPathInternal(oldPath);
            }

            for (SharedPath tail : tailByOld.values()) {
                this.paths.add(tail);
                indexPath(tail);
                GroupPathingManager.this.globalCache.addPath(tail, now);
            }

            // Only tails of paths that were latest for their owner take over that role; other
            // tails stay plain entries.
            if (!latestOldPaths.isEmpty()) {
                for (Map.Entry<SharedPath, SharedPath> entry : tailByOld.entrySet()) {
                    SharedPath oldPath = entry.getKey();
                    if (!latestOldPaths.contains(oldPath)) {
                        continue;
                    }
                    SharedPath tail = entry.getValue();
                    if (tail == null || tail.ownerId == null) {
                        continue;
                    }
                    this.latestPaths.put(tail.ownerId, tail);
                }
            }

            IdentityHashMap<SharedPath, Integer> tailUsage = new IdentityHashMap<>();
            for (EntityRecord record : this.entities.values()) {
                if (record.assignment == null) {
                    continue;
                }
                SharedPath oldPath = record.assignment.getSharedPath();
                Integer cutIndex = cutIndexByPath.get(oldPath);
                if (cutIndex == null) {
                    continue;
                }
                SharedPath tail = tailByOld.get(oldPath);
                // Only entities already at or past the cut can keep going; anyone behind it would
                // have to walk through the blocked section.
                if (tail != null && record.assignment.getCurrentIndex() >= cutIndex) {
                    PathAssignment newAssignment = createTailAssignment(record.assignment, tail, cutIndex);
                    record.assignment = newAssignment;
                    record.trackedAssignment = null;
                    record.lastProgressIndex = -1;
                    record.lastProgressTick = now;
                    record.lastMovePos = record.entity != null
                            ? GroupPathingManager.getEntityPathingPosition(record.entity) : null;
                    record.lastMoveTick = now;
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.repathAttempts = 0;
                    // nextRetryTick = now lets the entity act on the new state in this same tick
                    // instead of waiting out a cooldown.
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                    record.pending = false;
                    record.pendingContinuation = false;
                    record.pendingPathBatch = tail.pathBatch;
                    // An entity moved onto a tail no longer needs a queued path request, so it is
                    // taken out of the pending queue.
                    this.pending.remove(record);
                    if (record.entity != null) {
                        record.entity.getNavigation().stop();
                    }
                    tailUsage.put(tail, tailUsage.getOrDefault(tail, 0) + 1);
                    if (GroupPathingManager.debugEnabled()) {
                        LOGGER.info("GroupPath | blocked keep tail groupId={} entity={} pos={}",
                                this.groupId, record.entity == null ? "unknown" : record.entity.getUUID(), blockedPos);
                    }
                } else {
                    record.assignment.abandon();
                    record.assignment = null;
                    record.trackedAssignment = null;
                    record.lastProgressIndex = -1;
                    record.lastProgressTick = now;
                    record.lastMovePos = record.entity != null
                            ? GroupPathingManager.getEntityPathingPosition(record.entity) : null;
                    record.lastMoveTick = now;
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                    if (record.entity != null) {
                        record.entity.getNavigation().stop();
                    }
                    // Only queue an entity that is not already pending, so the deque never holds
                    // the same record twice.
                    if (!record.pending) {
                        record.pendingPathBatch = 0;
                        record.pendingContinuation = false;
                        record.pending = true;
                        this.pending.add(record);
                    }
                    if (GroupPathingManager.debugEnabled()) {
                        LOGGER.info("GroupPath | blocked repath groupId={} entity={} pos={}",
                                this.groupId, record.entity == null ? "unknown" : record.entity.getUUID(), blockedPos);
                    }
                }
            }

            // A tail nobody moved onto is kept for 100 ticks and then dropped; a tail in use has
            // any earlier removal schedule cancelled.
            for (SharedPath tail : tailByOld.values()) {
                Integer used = tailUsage.get(tail);
                if (used == null || used == 0) {
                    schedulePathRemoval(tail, now, 100);
                } else {
                    cancelPathRemoval(tail);
                }
            }

            GroupPathingManager.this.markDebugPathsDirty();
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | blocked split groupId={} pos={} paths={} tails={}",
                        this.groupId, blockedPos, oldPaths.size(), tailByOld.size());
            }
            // True means at least one path was cut, even if no entity was reassigned.
            return true;
        }

        /**
         * Removes the path and its paired path from every structure. The links are cleared before
         * recursing, so the partner's call sees no pair and the recursion stops after one step.
         */
        private void removeSharedPathInternal(SharedPath path) {
            if (path == null) {
                return;
            }
            this.pendingRemoval.remove(path);
            SharedPath pairedPath = path.pairedPath;
            path.pairedPath = null;
            if (pairedPath != null) {
                pairedPath.pairedPath = null;
            }
            unindexPath(path);
            this.paths.remove(path);
            GroupPathingManager.this.globalCache.removeSharedPath(path);
            // The owner's latest entry is cleared only when it still points at this path, not when
            // it was already replaced by a newer one.
            if (path.ownerId != null && this.latestPaths.get(path.ownerId) == path) {
                this.latestPaths.remove(path.ownerId);
            }
            GroupPathingManager.this.markDebugPathsDirty();
            if (pairedPath != null) {
                removeSharedPathInternal(pairedPath);
            }
        }

        private PathAssignment createTailAssignment(PathAssignment previous, SharedPath tail, int cutIndex) {
            // Indices are moved into the tail's frame and floored at the cut. Example: cut 5,
            // start 3, current 7 gives start 0 and current 2.
            int newStart = Math.max(previous.startIndex, cutIndex) - cutIndex;
            int newCurrent = Math.max(previous.currentIndex, cutIndex) - cutIndex;
            PathAssignment assignment = new PathAssignment(tail, newStart, previous.connectRange);
            // Following continues if the old assignment was following or had already moved past
            // its start node.
            boolean shouldFollow = previous.isFollowing()
                    || previous.currentIndex > previous.startIndex;
            if (shouldFollow) {
                assignment.markFollowing();
                assignment.bumpCurrentIndex(newCurrent);
            } else if (newCurrent > newStart) {
                assignment.bumpCurrentIndex(newCurrent);
            }
            return assignment;
        }

        private boolean isNearTarget(BaseCombatEntity entity, BlockPos targetPos) {
            // The arrival distance is never below 2 blocks.
            double arrival = Math.max(2.0, entity.getDefaultArrivalDistance());
            return GroupPathingManager.getEntityPathingBlockPos(entity).closerThan(targetPos, arrival);
        }

        private boolean isNearPathEnd(BaseCombatEntity entity, PathAssignment assignment) {
            if (entity == null || assignment == null) {
                return false;
            }
            SharedPath path = assignment.getSharedPath();
            if (path == null || path.nodes.isEmpty()) {
                return false;
            }
            BlockPos endNode = path.nodes.get(path.nodes.size() - 1);
            int width = Math.max(1, path.clearanceWidth);
            double arrival = Math.max(2.0, entity.getDefaultArrivalDistance());
            // Wider clearance widens the end zone by half a block per block of width over one.
            // Example: width 3 with arrival 2 gives 3.0.
            double extra = Math.max(0.0, (double) width * 0.5 - 0.5);
            return GroupPathingManager.isEntityNearNode(entity, endNode, width, arrival + extra)
                    && GroupPathingManager.isEntityNearNodeVertical(entity, endNode);
        }

        private void maybeRequestPartialContinuation(EntityRecord record, PathAssignment assignment, long now) {
            // Skip entities that already have a request queued, or are not yet following a path.
            if (record == null || assignment == null || record.pending || !assignment.isFollowing()) {
                return;
            }

            SharedPath path = assignment.getSharedPath();
            // Paths that reach the target need no continuation; MAX_VALUE is excluded so pathBatch
            // + 1 cannot overflow.
            if (path == null || path.reachesTarget || path.nodes.size() < 2 || path.pathBatch == Integer.MAX_VALUE) {
                return;
            }

            int triggerIndex = resolvePartialContinuationTriggerIndex(path);
            if (assignment.getCurrentIndex() < triggerIndex) {
                return;
            }

            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return;
            }

            BlockPos requestPos = GroupPathingManager.getEntityPathingBlockPos(entity);
            // A continuation asked from within 5 blocks of the last start point would probably
            // give the same partial path again; if a start point is recorded, the entity is marked
            // unreachable instead.
            if (!canRequestPartialContinuation(record, requestPos)) {
                if (record.lastPathCalculationStartPos != null) {
                    markUnreachable(record, now, "continuation_origin_too_close");
                }
                return;
            }

            record.pending = true;
            record.pendingContinuation = true;
            // The continuation is tagged with the next batch number so its result can be told
            // apart from the path being followed.
            record.pendingPathBatch = path.pathBatch + 1;
            record.nextRetryTick = now;
            this.pending.add(record);
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | partial continuation queued groupId={} entity={} sourceBatch={} nextBatch={} currentIndex={}/{} pos={} pending={}",
                        this.groupId,
                        entity.getUUID(),
                        path.pathBatch,
                        record.pendingPathBatch,
                        assignment.getCurrentIndex(),
                        path.nodes.size(),
                        requestPos,
                        this.pending.size());
            }
        }

        private int resolvePartialContinuationTriggerIndex(SharedPath path) {
            int maxIndex = path.nodes.size() - 1;
            // Triggers at the midpoint, rounded up. Example: 11 nodes gives max index 10 and
            // trigger 5; 2 nodes gives trigger 1.
            int midpoint = (int) Math.ceil((double) maxIndex * 0.5D);
            return Mth.clamp(Math.max(1, midpoint), 1, maxIndex);
        }

        private boolean canRequestPartialContinuation(EntityRecord record, BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            return hasMovedSinceLastPathCalculation(record, requestPos);
        }

        private boolean hasMovedSinceLastPathCalculation(EntityRecord record, BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            BlockPos previous = record.lastPathCalculationStartPos;
            // 25.0 is the squared distance, so the entity must be at least 5 blocks from the last
            // calculation start. With no recorded start, moving is assumed.
            return previous == null || previous.distSqr(requestPos) >= 25.0D;
        }

        private boolean tryReconnectToOwnPath(EntityRecord record, long now, String reason) {
            if (record == null || record.assignment == null) {
                return false;
            }
            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            SharedPath path = record.assignment.getSharedPath();
            // Reconnecting is only for the entity's own path, and only while that path still fits
            // its target and clearance.
            if (path == null || !path.belongsTo(entity.getUUID())) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)
                    || !path.matchesClearance(record.clearanceWidth, record.clearanceHeight)) {
                return false;
            }

            int requestedIndex = record.assignment.getCurrentIndex();
            // When stuck standing right on the current node, aim for the next one so the entity
            // does not reconnect to the node it is stuck on.
            if ("stuck".equals(reason)
                    && requestedIndex < path.nodes.size() - 1
                    && GroupPathingManager.isEntityNearNode(entity, path.nodes.get(requestedIndex), path.clearanceWidth, 0.75)
                    && GroupPathingManager.isEntityNearNodeVertical(entity, path.nodes.get(requestedIndex))) {
                requestedIndex++;
            }

            AttachmentResult result = findReconnectNodeIndex(entity, path, requestedIndex);
            if (result == null) {
                return false;
            }
            // The index from the search is clamped to the path length before its node is checked
            // for support.
            int reconnectIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            if (!isNodeSupported(entity, path.nodes.get(reconnectIndex), path.clearanceWidth, path.clearanceHeight)) {
                return false;
            }

            record.assignment.requestReconnect(reconnectIndex, result.connectRange);
            record.offPathSinceTick = now;
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | reconnect groupId={} entity={} reason={} requestedIndex={} selectedIndex={} range={}",
                        this.groupId,
                        entity.getUUID(),
                        reason,
                        requestedIndex,
                        reconnectIndex,
                        result.connectRange);
            }
            return true;
        }

        private boolean isNearAssignedPath(EntityRecord record, BaseCombatEntity entity) {
            if (record.assignment == null || entity == null) {
                return false;
            }
            SharedPath path = record.assignment.getSharedPath();
            List<BlockPos> nodes = path.nodes;
            if (nodes.isEmpty()) {
                return false;
            }
            int width = Math.max(1, path.clearanceWidth);
            int currentIndex = Mth.clamp(record.assignment.getCurrentIndex(), 0, nodes.size() - 1);
            // Before the proximity check, the current index is moved forward to the furthest
            // nearby node, up to 16 ahead and within 3.5 blocks, so an entity that cut a corner is
            // not counted as off the path.
            int forwardIndex = findFurthestNearbyForwardNodeIndex(entity, path, currentIndex, 16, 3.5D);
            if (forwardIndex > currentIndex) {
                record.assignment.bumpCurrentIndex(forwardIndex);
                currentIndex = forwardIndex;
            }
            BlockPos anchorPos = GroupPathingManager.resolveEntityAnchor(entity, width);
            if (anchorPos == null) {
                return false;
            }
            // The probe box goes ±4 blocks across and ±2 vertically around the anchor, and looks
            // only for the current node of this path in the index.
            int radius = Mth.ceil(3.5D);
            for (int dy = -2; dy <= 2; dy++) {
                int probeY = anchorPos.getY() + dy;
                for (int dx = -radius; dx <= radius; dx++) {
                    int probeX = anchorPos.getX() + dx;
                    for (int dz = -radius; dz <= radius; dz++) {
                        int probeZ = anchorPos.getZ() + dz;
                        List<PathIntersectionRef> refs = this.pathIndex.get(BlockPos.asLong(probeX, probeY, probeZ));
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (PathIntersectionRef ref : refs) {
                            if (ref.path == path && ref.index == currentIndex) {
                                return true;
                            }
                        }
                    }
                }
            }
            // 12.25 is 3.5 squared, the same horizontal range as the probe radius.
            double rangeSq = 12.25D;
            Vec3 pathingPosition = GroupPathingManager.getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            if (GroupPathingManager.getHorizontalDistanceSq(entityX, entityZ, nodes.get(currentIndex), width) <= rangeSq) {
                return true;
            }

            return false;
        }

        private boolean canRetry(EntityRecord record, long now) {
            // Only one repath is allowed: once repathAttempts goes above one, or the entity is
            // marked unreachable, retries stop.
            return !record.unreachable && record.repathAttempts <= 1 && now >= record.nextRetryTick;
        }

        private void scheduleRepath(EntityRecord record, long now, String reason) {
            if (record == null) {
                return;
            }
            BlockPos requestPos = record.entity == null ? null : GroupPathingManager.getEntityPathingBlockPos(record.entity);
            // Repathing from nearly the same spot would give the same result, so the entity is
            // marked unreachable instead.
            if (!hasMovedSinceLastPathCalculation(record, requestPos)) {
                markUnreachable(record, now, "repath_origin_too_close:" + reason);
                return;
            }
            // The attempt count is checked before the cooldown, so a second repath request marks
            // unreachable even while the cooldown is running.
            if (record.repathAttempts >= 1) {
                markUnreachable(record, now, reason);
                return;
            }
            if (now < record.nextRetryTick) {
                return;
            }
            record.repathAttempts++;
            // The 20-tick cooldown matches the cooldown value printed in the log below.
            record.nextRetryTick = now + 20L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            if (record.assignment != null) {
                record.assignment.abandon();
                record.assignment = null;
                if (record.entity != null) {
                    // The owner's latest path is dropped so tryAttachNearExistingPaths cannot
                    // reattach the entity to the path it just abandoned.
                    removeLatestPath(record.entity.getUUID());
                }
            }
            this.pending.remove(record);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = 0;
            // If the running path task is centred on this entity, it is cancelled so its result is
            // not applied to an entity that has reset.
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | repath groupId={} entity={} reason={} attempts={}/{} cooldown={} pending={}",
                        this.groupId,
                        record.entity == null ? "unknown" : record.entity.getUUID(),
                        reason,
                        record.repathAttempts,
                        1,
                        20,
                        this.pending.size());
            }
        }

        private void markUnreachable(EntityRecord record, long now, String reason) {
            // This runs only once per record; a record already unreachable is left as it is.
            if (record == null || record.unreachable) {
                return;
            }
            record.unreachable = true;
            this.pending.remove(record);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = 0;
            record.offPathSinceTick = now;
            // Long.MAX_VALUE makes now >= nextRetryTick never true, so canRetry stays false even
            // apart from the unreachable flag.
            record.nextRetryTick = Long.MAX_VALUE;
            record.reconnectAttempts = 0;
            if (record.assignment != null) {
                record.assignment.abandon();
                record.assignment = null;
            }
            if (record.entity != null) {
                removeLatestPath(record.entity.getUUID());
                record.entity.getNavigation().stop();
            }
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | unreachable groupId={} entity={} reason={} attempts={} pending={}",
                        this.groupId,
                        record.entity == null ? "unknown" : record.entity.getUUID(),
                        reason,
                        record.repathAttempts,
                        this.pending.size());
            }
        }

        private boolean tryAttachNearExistingPaths(EntityRecord record, long now, String reason) {
            if (record == null || record.entity == null || record.entity.isRemoved()) {
                return false;
            }
            // Only the entity's own latest path is a candidate here; paths from other entities in
            // the group are not tried.
            if (latestPaths.isEmpty()) {
                return false;
            }

            BaseCombatEntity entity = record.entity;
            SharedPath path = this.latestPaths.get(entity.getUUID());
            if (path == null) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)) {
                return false;
            }
            // The attach range is capped at 8 blocks, whatever resolveAttachRange returns.
            double attachRange = Math.min(GroupPathingManager.resolveAttachRange(entity), 8.0D);
            AttachmentResult result = findBestNodeIndex(entity, path, attachRange);
            if (result == null) {
                return false;
            }

            boolean assigned = assignPathToEntity(record, path, result);
            if (!assigned) {
                return false;
            }
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | attach near groupId={} entity={} reason={} nodeIndex={} range={}",
                        this.groupId,
                        entity.getUUID(),
                        reason,
                        result.index,
                        result.connectRange);
            }
            return true;
        }
    }
}
