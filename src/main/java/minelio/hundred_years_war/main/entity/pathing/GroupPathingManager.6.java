package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class GroupPathingManager {

    private final class GlobalPathCache {
        private final List<CachedPath> paths = new ArrayList<>();
        private final Long2ObjectOpenHashMap<List<GlobalPathNodeRef>> nodeIndex = new Long2ObjectOpenHashMap<>();
        private int totalNodes = 0;
        private long nextPathId = 0L;
        private final Long2ObjectOpenHashMap<Long2LongOpenHashMap> failedReuseByTarget = new Long2ObjectOpenHashMap<>();
        private final Map<SharedPath, CachedPath> sharedToCached = new IdentityHashMap<>();
        private final Map<CachedPath, SharedPath> cachedToShared = new IdentityHashMap<>();

        private void clear() {
            this.paths.clear();
            this.nodeIndex.clear();
            this.failedReuseByTarget.clear();
            this.sharedToCached.clear();
            this.cachedToShared.clear();
            this.totalNodes = 0;
            this.nextPathId = 0L;
        }

        private void addPath(SharedPath sharedPath, long now) {
            // Null or empty paths are ignored, so every cached path has at least one node.
            if (sharedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            // Ids come from a counter that only resets in clear, so within one cache lifetime
            // failure marks keyed by id cannot match a new path.
            CachedPath path = new CachedPath(
                    this.nextPathId++,
                    sharedPath.nodes,
                    sharedPath.targetPos,
                    sharedPath.pathBatch,
                    sharedPath.clearanceWidth,
                    sharedPath.clearanceHeight,
                    sharedPath.reachesTarget,
                    now
            );
            // The two identity maps are kept as exact inverses; removePath and removeSharedPath
            // both clear each side.
            this.sharedToCached.put(sharedPath, path);
            this.cachedToShared.put(path, sharedPath);
            this.paths.add(path);
            this.totalNodes += path.nodes.size();
            indexPath(path);
            // Pruning runs after indexing so the new path, already linked to its shared path, is
            // kept.
            prune(now);
        }

        private void removeSharedPath(SharedPath sharedPath) {
            if (sharedPath == null) {
                return;
            }
            CachedPath cached = this.sharedToCached.remove(sharedPath);
            if (cached == null) {
                return;
            }
            this.cachedToShared.remove(cached);
            removePath(cached, null);
        }

        private GroupPathfinder.IntersectionResult findIntersection(
                BlockPos pos,
                BlockPos targetPos,
                int clearanceWidth,
                int clearanceHeight,
                int pathBatch,
                long now
        ) {
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(pos.asLong());
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            CachedPath best = null;
            int bestIndex = -1;
            int bestRemaining = Integer.MAX_VALUE;
            double bestEndDistanceSq = Double.MAX_VALUE;
            boolean bestReachesTarget = false;
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                // Intersections need the same target, batch and exact clearance, so a path is
                // shared only between entities with identical requirements.
                if (!path.matchesTarget(targetPos)
                        || !path.matchesBatch(pathBatch)
                        || !path.matchesClearance(clearanceWidth, clearanceHeight)) {
                    continue;
                }
                // Remaining counts the nodes still ahead after this index; joining a 10-node path
                // at index 4 leaves 5.
                int remaining = path.nodes.size() - 1 - ref.index;
                double endDistanceSq = path.getEndDistanceSqToTarget();
                if (best == null || isBetterIntersectionCandidate(
                        path.reachesTarget,
                        remaining,
                        endDistanceSq,
                        bestReachesTarget,
                        bestRemaining,
                        bestEndDistanceSq
                )) {
                    best = path;
                    bestIndex = ref.index;
                    bestRemaining = remaining;
                    bestEndDistanceSq = endDistanceSq;
                    bestReachesTarget = path.reachesTarget;
                }
            }
            if (best == null) {
                return null;
            }
            // Touching the chosen path marks it recently used.
            best.lastUsedTick = now;
            return new GroupPathfinder.IntersectionResult(best.nodes, bestIndex, best.reachesTarget);
        }

        private ReuseProbe startReuseProbe(
                BlockPos currentPos,
                BlockPos targetPos,
                int clearanceWidth,
                int clearanceHeight,
                int pathBatch
        ) {
            if (currentPos == null || targetPos == null) {
                return null;
            }
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(currentPos.asLong());
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            Map<CachedPath, Integer> minIndexByPath = new IdentityHashMap<>();
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                // Paths that cannot fit the entity, belong to another batch, already failed reuse
                // for this target, or do not come within 20 blocks of the target are skipped;
                // canFit accepts wider or taller paths, unlike the exact clearance match used for
                // intersections.
                if (path == null
                        || !path.canFit(clearanceWidth, clearanceHeight)
                        || !path.matchesBatch(pathBatch)
                        || isReuseFailed(targetPos, path)
                        || !path.isNearTarget(targetPos, 20)) {
                    continue;
                }
                Integer existing = minIndexByPath.get(path);
                // A path can pass the same block more than once, so the earliest index is kept as
                // the join point.
                if (existing == null || ref.index < existing) {
                    minIndexByPath.put(path, ref.index);
                }
            }
            if (minIndexByPath.isEmpty()) {
                return null;
            }
            return new ReuseProbe(targetPos, minIndexByPath);
        }

        private boolean advanceReuseProbe(ReuseProbe probe, int maxSteps, long now) {
            if (probe == null) {
                return true;
            }
            // A null probe counts as finished, so callers can poll without a separate null check.
            boolean done = probe.advance(maxSteps);
            // Only a finished probe with a result refreshes the path's last-used tick, so a
            // half-done scan does not keep a path alive.
            if (done && probe.bestCandidate != null) {
                probe.bestCandidate.path.lastUsedTick = now;
            }
            return done;
        }

        private boolean isReuseFailed(BlockPos targetPos, CachedPath path) {
            if (targetPos == null || path == null) {
                return false;
            }
            long targetKey = targetPos.asLong();
            Long2LongOpenHashMap failed = this.failedReuseByTarget.get(targetKey);
            return failed != null && failed.containsKey(path.id);
        }

        private void markReuseFailed(BlockPos targetPos, CachedPath path, long now) {
            if (targetPos == null || path == null) {
                return;
            }
            long targetKey = targetPos.asLong();
            Long2LongOpenHashMap failed = this.failedReuseByTarget.get(targetKey);
            if (failed == null) {
                failed = new Long2LongOpenHashMap();
                this.failedReuseByTarget.put(targetKey, failed);
            }
            failed.put(path.id, now);
        }

        private final class ReuseProbe {
            private final BlockPos targetPos;
            private final int[] offsets;
            private final int total;
            private final Map<CachedPath, Integer> minIndexByPath;
            private int scanIndex;
            private ReuseCandidate bestCandidate;
            private int bestDistSq = Integer.MAX_VALUE;
            private int bestExtra = Integer.MAX_VALUE;

            private ReuseProbe(BlockPos targetPos, Map<CachedPath, Integer> minIndexByPath) {
                this.targetPos = targetPos;
                // All probes read the same shared offset table and only keep their own scan
                // position.
                this.offsets = REUSE_OFFSETS;
                this.total = offsets.length;
                this.minIndexByPath = minIndexByPath;
            }

            private boolean advance(int maxSteps) {
                int steps = 0;
                while (this.scanIndex < this.total && steps < maxSteps) {
                    // Packed offset: squared distance in the high bits, then three 6-bit axis offsets biased by 20
                    int packed = this.offsets[this.scanIndex];
                    // Stops the scan once a candidate exists and the offsets reach a larger
                    // squared distance, so REUSE_OFFSETS must be sorted by ascending squared
                    // distance for this early exit to be correct; it marks the probe finished by
                    // jumping scanIndex to total.
                    int distSq = packed >>> 18;
                    // Equal distances are still scanned so a tie can be broken by the smaller
                    // extra index count.
                    if (this.bestCandidate != null && distSq > this.bestDistSq) {
                        this.scanIndex = this.total;
                        return true;
                    }
                    this.scanIndex++;
                    steps++;
                    // Each axis offset is stored in six bits with a bias of 20, so a stored value
                    // of 0 decodes to -20 and 40 decodes to +20, covering the radius passed to
                    // buildReuseOffsets.
                    int dx = ((packed >>> 12) & 0x3F) - 20;
                    int dy = ((packed >>> 6) & 0x3F) - 20;
                    int dz = (packed & 0x3F) - 20;
                    BlockPos pos = this.targetPos.offset(dx, dy, dz);
                    List<GlobalPathNodeRef> refs = GlobalPathCache.this.nodeIndex.get(pos.asLong());
                    if (refs == null || refs.isEmpty()) {
                        continue;
                    }
                    for (GlobalPathNodeRef ref : refs) {
                        Integer minIndex = this.minIndexByPath.get(ref.path);
                        // Only nodes at or after the first index where the path passed the
                        // entity's current position count, so a reused path is never walked
                        // backwards.
                        if (minIndex == null || ref.index < minIndex) {
                            continue;
                        }
                        // Extra is how many path nodes lie between joining the path and leaving it
                        // near the target; for example joining at index 3 and connecting at index
                        // 10 gives 7.
                        int extra = ref.index - minIndex;
                        if (distSq < this.bestDistSq
                                || (distSq == this.bestDistSq && extra < this.bestExtra)) {
                            this.bestDistSq = distSq;
                            this.bestExtra = extra;
                            this.bestCandidate = new ReuseCandidate(ref.path, minIndex, ref.index, distSq);
                        }
                    }
                }
                return this.scanIndex >= this.total;
            }

            private ReuseCandidate getBestCandidate() {
                return this.bestCandidate;
            }
        }

        private void prune(long now) {
            if (this.paths.isEmpty()) {
                return;
            }
            Iterator<CachedPath> iterator = this.paths.iterator();
            while (iterator.hasNext()) {
                CachedPath path = iterator.next();
                // Pruning keeps only cached paths that still have a live shared path; everything
                // orphaned is dropped on each add.
                if (this.cachedToShared.containsKey(path)) {
                    continue;
                }
                // The iterator is passed through so removal goes through it and the loop does not
                // hit a concurrent modification error.
                removePath(path, iterator);
            }
        }

        private void indexPath(CachedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    this.nodeIndex.put(key, refs);
                }
                refs.add(new GlobalPathNodeRef(path, i));
            }
        }

        private void unindexPath(CachedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                // Matching is by identity, so only references to this exact cached path are
                // dropped, not equal paths from other owners.
                refs.removeIf(ref -> ref.path == path);
                // Empty lists are removed so later lookups see null rather than an empty bucket.
                if (refs.isEmpty()) {
                    this.nodeIndex.remove(key);
                }
            }
        }

        private void removePath(CachedPath path, Iterator<CachedPath> iterator) {
            if (path == null) {
                return;
            }
            unindexPath(path);
            // The node total must drop by the same size that addPath added, keeping the running
            // count equal to the sum over cached paths.
            this.totalNodes -= path.nodes.size();
            if (iterator != null) {
                iterator.remove();
            } else {
                this.paths.remove(path);
            }
            SharedPath shared = this.cachedToShared.remove(path);
            if (shared != null) {
                this.sharedToCached.remove(shared);
            }
            // Path ids never repeat until clear, but failure marks for a removed path are erased
            // from every target so the maps do not grow without bound.
            if (!this.failedReuseByTarget.isEmpty()) {
                long pathId = path.id;
                Iterator<Long2ObjectMap.Entry<Long2LongOpenHashMap>> it = this.failedReuseByTarget.long2ObjectEntrySet().iterator();
                while (it.hasNext()) {
                    Long2ObjectMap.Entry<Long2LongOpenHashMap> entry = it.next();
                    Long2LongOpenHashMap failed = entry.getValue();
                    failed.remove(pathId);
                    // A target with no failure marks left is dropped entirely.
                    if (failed.isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    private static final class GlobalPathNodeRef {
        private final CachedPath path;
        private final int index;

        private GlobalPathNodeRef(CachedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    private static final class SharedPath {
        private final UUID ownerId;
        private final BlockPos targetPos;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final boolean reachesTarget;
        private SharedPath pairedPath;

        private SharedPath(
                UUID ownerId,
                BlockPos targetPos,
                int pathBatch,
                List<BlockPos> nodes,
                int clearanceWidth,
                int clearanceHeight,
                boolean reachesTarget
        ) {
            this.ownerId = ownerId;
            this.targetPos = targetPos;
            // Negative batch numbers are folded to 0, so they match batch 0 in matchesBatch.
            this.pathBatch = Math.max(0, pathBatch);
            // The node list is copied and wrapped read-only, so later edits to the caller's list
            // do not change the cached path or the node index built from it.
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.clearanceWidth = clearanceWidth;
            this.clearanceHeight = clearanceHeight;
            this.reachesTarget = reachesTarget;
        }

        private boolean belongsTo(UUID entityId) {
            return this.ownerId != null && this.ownerId.equals(entityId);
        }

        private boolean matchesTarget(BlockPos target) {
            return this.targetPos != null && this.targetPos.equals(target);
        }

        private boolean matchesBatch(int otherBatch) {
            return this.pathBatch == otherBatch;
        }

        private boolean matchesClearance(int otherWidth, int otherHeight) {
            return this.clearanceWidth == otherWidth && this.clearanceHeight == otherHeight;
        }

        private boolean canFit(int clearanceWidth, int clearanceHeight) {
            return clearanceWidth <= this.clearanceWidth
                    && clearanceHeight <= this.clearanceHeight;
        }

        private double getEndDistanceSqToTarget() {
            // Without a target or nodes the end distance is the largest double, so such a path
            // loses every distance comparison.
            if (this.targetPos == null || this.nodes.isEmpty()) {
                return Double.MAX_VALUE;
            }
            return this.nodes.get(this.nodes.size() - 1).distSqr(this.targetPos);
        }
    }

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
            if (this.path == null || this.path.nodes.isEmpty()) {
                return null;
            }
            // The connect index is clamped into the node range, so a stale index still returns a
            // real node.
            int index = Mth.clamp(this.connectIndex, 0, this.path.nodes.size() - 1);
            return this.path.nodes.get(index);
        }
    }

    /**
     * The reuse offset table is built once for a radius of 20 and shared by all probes.
     */
    private static final int[] REUSE_OFFSETS = buildReuseOffsets(20);

    private final ServerLevel level;

    private static final class EntityRecord {
        private BaseCombatEntity entity;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private BlockPos targetPos;
        private PathAssignment assignment;
        private boolean pending;
        private int pendingPathBatch = 0;
        private boolean pendingContinuation;
        private int repathAttempts;
        private long nextRetryTick;
        private boolean unreachable;
        private long offPathSinceTick = -1L;
        private int reconnectAttempts;
        private long stuckSinceTick = -1L;
        private PathAssignment trackedAssignment;
        private int lastProgressIndex = -1;
        private long lastProgressTick;
        private Vec3 lastMovePos;
        private long lastMoveTick;
        private long lastDiagnosticTick = Long.MIN_VALUE;
        private BlockPos lastPathCalculationStartPos;

        private EntityRecord(BaseCombatEntity entity, BlockPos targetPos) {
            this.entity = entity;
            this.clearanceWidth = resolveClearanceWidth(entity);
            this.clearanceHeight = resolveClearanceHeight(entity);
            this.targetPos = targetPos;
            if (entity != null) {
                this.lastMovePos = getEntityPathingPosition(entity);
            }
        }
    }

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

    private static final class NodeCandidate {
        private final int index;
        private final double distSq;

        private NodeCandidate(int index, double distSq) {
            this.index = index;
            this.distSq = distSq;
        }
    }

    private static final class HorizontalOffset {
        private final int dx;
        private final int dz;
        private final int ring;
        private final int distSq;
        private final int manhattan;

        private HorizontalOffset(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
            // The ring is the Chebyshev distance, so each ring is a square outline around the
            // centre; (2, -1) is in ring 2.
            this.ring = Math.max(Math.abs(dx), Math.abs(dz));
            this.distSq = dx * dx + dz * dz;
            this.manhattan = Math.abs(dx) + Math.abs(dz);
        }
    }

    private static final class AdjustedTargetCandidate {
        private final BlockPos pos;
        private final int verticalDelta;
        private final int horizontalDistSq;
        private final boolean raisedAboveStart;

        private AdjustedTargetCandidate(BlockPos pos, int startY, HorizontalOffset offset) {
            this.pos = pos;
            this.verticalDelta = Math.abs(pos.getY() - startY);
            this.horizontalDistSq = offset == null ? 0 : offset.distSq;
            this.raisedAboveStart = pos.getY() > startY;
        }

        /**
         * Preference order: smallest height change from the start height, then nearest
         * horizontally, then not raised above the start, then the lower position.
         */
        private boolean isBetterThan(AdjustedTargetCandidate other) {
            if (other == null) {
                return true;
            }
            if (this.verticalDelta != other.verticalDelta) {
                return this.verticalDelta < other.verticalDelta;
            }
            if (this.horizontalDistSq != other.horizontalDistSq) {
                return this.horizontalDistSq < other.horizontalDistSq;
            }
            if (this.raisedAboveStart != other.raisedAboveStart) {
                return !this.raisedAboveStart;
            }
            return this.pos.getY() < other.pos.getY();
        }
    }

    private static final class TargetAdjustmentSearch {
        private final ServerLevel level;
        private final BaseCombatEntity entity;
        private final BlockPos targetPos;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int startY;
        private final int maxRaise;
        private final List<HorizontalOffset> offsets;
        private final boolean targetColumnBlocked;

        private int scanIndex;
        private int currentRing;
        private AdjustedTargetCandidate bestInCurrentRing;
        private BlockPos selfLiftFallback;
        private BlockPos resolvedTarget;
        private boolean finished;

        private TargetAdjustmentSearch(
                ServerLevel level,
                BaseCombatEntity entity,
                BlockPos targetPos,
                int clearanceWidth,
                int clearanceHeight,
                int horizontalRadius,
                int maxRaise
        ) {
            this.level = level;
            this.entity = entity;
            this.targetPos = targetPos;
            // Clearance is at least one block in each direction, so a zero or negative size still
            // checks a single cell.
            this.clearanceWidth = Math.max(1, clearanceWidth);
            this.clearanceHeight = Math.max(1, clearanceHeight);
            this.startY = clampTargetBaseY(level, targetPos.getY(), this.clearanceHeight);
            this.maxRaise = Math.max(0, maxRaise);
            this.offsets = buildOffsets(horizontalRadius);
            this.currentRing = this.offsets.isEmpty() ? 0 : this.offsets.get(0).ring;
            BlockPos clampedTarget = new BlockPos(targetPos.getX(), this.startY, targetPos.getZ());
            // Whether the target's own column is blocked is decided once at the clamped start
            // height and reused for every step.
            this.targetColumnBlocked = !hasClearance(level, clampedTarget, this.clearanceWidth, this.clearanceHeight);
        }

        private boolean advance(int maxSteps) {
            if (this.finished) {
                return true;
            }
            if (this.offsets.isEmpty()) {
                this.finished = true;
                return true;
            }
            int steps = 0;
            // At least one offset is evaluated per call even when maxSteps is zero or negative, so
            // the search always progresses.
            while (this.scanIndex < this.offsets.size() && steps < Math.max(1, maxSteps)) {
                HorizontalOffset offset = this.offsets.get(this.scanIndex);
                // Offsets are sorted by ring, so on entering a new ring the best from the previous
                // ring is final and the search stops there.
                if (offset.ring != this.currentRing) {
                    if (this.bestInCurrentRing != null) {
                        this.resolvedTarget = this.bestInCurrentRing.pos;
                        this.finished = true;
                        return true;
                    }
                    // The raised spot in the target's own column is used only if ring 0 found
                    // nothing else, so a nearby unblocked spot is preferred to lifting the target.
                    if (this.currentRing == 0 && this.selfLiftFallback != null) {
                        this.resolvedTarget = this.selfLiftFallback;
                        this.finished = true;
                        return true;
                    }
                    this.currentRing = offset.ring;
                    this.bestInCurrentRing = null;
                }
                this.scanIndex++;
                steps++;
                evaluateOffset(offset);
            }
            // After all offsets the best of the last ring wins; otherwise the fallback is used,
            // which may be null when nothing fits.
            if (this.scanIndex >= this.offsets.size()) {
                if (this.bestInCurrentRing != null) {
                    this.resolvedTarget = this.bestInCurrentRing.pos;
                } else {
                    this.resolvedTarget = this.selfLiftFallback;
                }
                this.finished = true;
                return true;
            }
            return false;
        }

        private BlockPos getResolvedTarget() {
            return this.resolvedTarget;
        }

        private void evaluateOffset(HorizontalOffset offset) {
            BlockPos origin = new BlockPos(this.targetPos.getX() + offset.dx, this.startY, this.targetPos.getZ() + offset.dz);
            boolean selfColumn = offset.dx == 0 && offset.dz == 0;
            // A blocked target column is only considered as a raised fallback, computed once, and
            // never enters the ring comparison.
            if (selfColumn && this.targetColumnBlocked) {
                if (this.selfLiftFallback == null) {
                    this.selfLiftFallback = resolveAdjustedTargetForColumn(
                            this.level,
                            this.entity,
                            origin,
                            this.clearanceWidth,
                            this.clearanceHeight,
                            true,
                            this.maxRaise
                    );
                }
                return;
            }
            BlockPos adjusted = resolveAdjustedTargetForColumn(
                    this.level,
                    this.entity,
                    origin,
                    this.clearanceWidth,
                    this.clearanceHeight,
                    true,
                    this.maxRaise
            );
            if (adjusted == null) {
                return;
            }
            AdjustedTargetCandidate candidate = new AdjustedTargetCandidate(adjusted, this.startY, offset);
            if (candidate.isBetterThan(this.bestInCurrentRing)) {
                this.bestInCurrentRing = candidate;
            }
        }

        /**
         * A radius of 2 gives a 5 by 5 grid of 25 offsets; a negative radius is treated as 0 and
         * gives only the centre.
         */
        private static List<HorizontalOffset> buildOffsets(int radius) {
            int maxRadius = Math.max(0, radius);
            List<HorizontalOffset> offsets = new ArrayList<>((maxRadius * 2 + 1) * (maxRadius * 2 + 1));
            for (int dx = -maxRadius; dx <= maxRadius; dx++) {
                for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                    offsets.add(new HorizontalOffset(dx, dz));
                }
            }
            // Sorting by ring first is what lets advance end a ring early; the later keys give a
            // fixed order within a ring, nearest first.
            offsets.sort((a, b) -> {
                int cmp = Integer.compare(a.ring, b.ring);
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Integer.compare(a.distSq, b.distSq);
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Integer.compare(a.manhattan, b.manhattan);
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Integer.compare(Math.abs(a.dx), Math.abs(b.dx));
                if (cmp != 0) {
                    return cmp;
                }
                return Integer.compare(Math.abs(a.dz), Math.abs(b.dz));
            });
            return offsets;
        }
    }
}
