package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    private static final PathType GROUP_PATH_NODE_TYPE = PathType.WALKABLE_DOOR;
    private final ServerLevel level;
    private final Map<UUID, GroupPathGroup> groups = new HashMap<>();
    private final Set<UUID> debugPathViewers = new HashSet<>();
    private boolean debugPathsDirty;

    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Returns the lowest Y strictly above the clamped origin that has clearance, searching at most
     * maxRaise blocks up and never past the top base that still fits clearanceHeight. Returns
     * Integer.MIN_VALUE as the "none found" sentinel, including for null input.
     */
    private static int findFirstClearYAtOrAbove(ServerLevel level, BlockPos origin, int clearanceWidth,
            int clearanceHeight, int maxRaise) {
        if (level != null && origin != null) {
            int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
            int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
            int limit = Math.min(worldMaxBase, startY + Math.max(0, maxRaise));
            for (int y = startY + 1; y <= limit; y++) {
                if (hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                    return y;
                }
            }
            return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Scans downward from the clamped origin to the world minimum. It returns the first position
     * that has both clearance and support, or null.
     */
    private static BlockPos findSupportedTargetAtOrBelow(ServerLevel level, BaseCombatEntity entity, BlockPos origin,
            int clearanceWidth, int clearanceHeight) {
        if (level != null && entity != null && origin != null) {
            int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
            int worldMin = level.getMinBuildHeight();
            for (int y = startY; y >= worldMin; y--) {
                if (hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                    BlockPos candidate = new BlockPos(origin.getX(), y, origin.getZ());
                    if (isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
                        return candidate;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Keeps the origin if it has clearance. Otherwise, and only when allowLift is set, it is
     * raised to the first clear Y. Unsupported results then drop down to the nearest supported
     * spot below.
     */
    private static BlockPos resolveAdjustedTargetForColumn(ServerLevel level, BaseCombatEntity entity, BlockPos origin,
            int clearanceWidth, int clearanceHeight, boolean allowLift, int maxRaise) {
        if (level != null && entity != null && origin != null) {
            BlockPos candidate = origin;
            if (!hasClearance(level, candidate, clearanceWidth, clearanceHeight)) {
                if (!allowLift) {
                    return null;
                }
                int liftedY = findFirstClearYAtOrAbove(level, candidate, clearanceWidth, clearanceHeight, maxRaise);
                if (liftedY == Integer.MIN_VALUE) {
                    return null;
                }
                candidate = candidate.atY(liftedY);
            }
            if (isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
                return candidate;
            }
            return findSupportedTargetAtOrBelow(level, entity, candidate, clearanceWidth, clearanceHeight);
        }
        return null;
    }

    /**
     * Radius is clamped to 4..12, but never below the clearance width, so wide entities can still
     * search past 12.
     */
    private static int resolveTargetAdjustHorizontalRadius(int searchPadding, int clearanceWidth) {
        int radius = Math.max(4, searchPadding);
        radius = Math.min(12, radius);
        return Math.max(radius, clearanceWidth);
    }

    /**
     * Upward limit is at least clearanceHeight + 4 (minimum 4), raised by searchPadding, and
     * capped at 16.
     */
    private static int resolveTargetAdjustUpwardLimit(int searchPadding, int clearanceHeight) {
        int desired = Math.max(4, clearanceHeight + 4);
        return Math.min(16, Math.max(desired, searchPadding));
    }

    private static int resolveTargetAdjustStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth,
            int clearanceHeight) {
        // Target adjustment gets at least 12 steps, or double the base, before footprint scaling.
        int adjustedBase = Math.max(12, baseSteps * 2);
        return resolveStepsPerTick(adjustedBase, entity, clearanceWidth, clearanceHeight);
    }

    /**
     * Targets outside long-distance pathing are returned unchanged. Any failure in the adjustment
     * falls back to the original target, so a command never loses its destination.
     */
    public static BlockPos resolveAdjustedCommandTarget(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos) {
        if (!SableEntityRotationCompat.shouldUseLongDistancePathing(entity, targetPos)) {
            return targetPos;
        }
        try {
            return resolveAdjustedCommandTargetUnsafe(level, entity, targetPos);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("GroupPath | failed to adjust command target entity={} target={}",
                    new Object[]{entity == null ? null : entity.getUUID(), targetPos, e});
            return targetPos;
        }
    }

    private static BlockPos resolveAdjustedCommandTargetUnsafe(ServerLevel level, BaseCombatEntity entity,
            BlockPos targetPos) {
        if (level != null && entity != null && targetPos != null) {
            int clearanceWidth = resolveClearanceWidth(entity);
            int clearanceHeight = resolveClearanceHeight(entity);
            int targetY = clampTargetBaseY(level, targetPos.getY(), clearanceHeight);
            BlockPos clampedTarget = new BlockPos(targetPos.getX(), targetY, targetPos.getZ());
            // First tries the target itself with Y clamped. Then it tries one block above, which
            // covers clicking on the top face of a solid block.
            if (isPathTargetValid(level, entity, clampedTarget, clearanceWidth, clearanceHeight)) {
                return clampedTarget;
            }
            BlockPos standingAboveTarget = new BlockPos(targetPos.getX(),
                    clampTargetBaseY(level, targetPos.getY() + 1, clearanceHeight), targetPos.getZ());
            if (isPathTargetValid(level, entity, standingAboveTarget, clearanceWidth, clearanceHeight)) {
                return standingAboveTarget;
            }
            // Padding is at least 8 no matter how low the configured value is.
            int searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
            TargetAdjustmentSearch targetAdjustment = new TargetAdjustmentSearch(level, entity, targetPos,
                    clearanceWidth, clearanceHeight, resolveTargetAdjustHorizontalRadius(searchPadding, clearanceWidth),
                    resolveTargetAdjustUpwardLimit(searchPadding, clearanceHeight));
            // Run the search to completion in one go.
            while (!targetAdjustment.advance(Integer.MAX_VALUE)) {}
            BlockPos resolvedTarget = targetAdjustment.getResolvedTarget();
            // If the full search finds nothing, the original unclamped target is used.
            return resolvedTarget == null ? targetPos : resolvedTarget;
        }
        return targetPos;
    }

    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex) {
        return buildNavigationPath(nodes, startIndex, true);
    }

    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex, boolean reachesTarget) {
        // Returns null for a null or empty list, or a start index past the end. The path
        // destination is always the last node, even when startIndex skips earlier ones.
        if (nodes != null && !nodes.isEmpty() && startIndex < nodes.size()) {
            int count = nodes.size() - startIndex;
            List<Node> pathNodes = new ArrayList<>(count);
            for (int i = startIndex; i < nodes.size(); i++) {
                BlockPos pos = nodes.get(i);
                Node node = new Node(pos.getX(), pos.getY(), pos.getZ());
                // Every node is marked with the same fixed type so the group path does not depend
                // on evaluator classification.
                node.type = GROUP_PATH_NODE_TYPE;
                pathNodes.add(node);
            }
            return new GroupPath(pathNodes, nodes.get(nodes.size() - 1), reachesTarget);
        }
        return null;
    }

    private static Entity resolveClearanceTarget(BaseCombatEntity entity) {
        if (entity == null) {
            return null;
        }
        // Clearance and position are measured on the pathing position target when one exists,
        // otherwise on the entity itself.
        Entity target = entity.getPathingPositionTarget();
        return target == null ? entity : target;
    }

    private static Vec3 getEntityPathingPosition(BaseCombatEntity entity) {
        return SableEntityRotationCompat.getLongDistancePathingPosition(resolveClearanceTarget(entity));
    }

    private static BlockPos getEntityPathingBlockPos(BaseCombatEntity entity) {
        return BlockPos.containing(getEntityPathingPosition(entity));
    }

    private static boolean isBetterIntersectionCandidate(boolean reachesTarget, int remaining, double endDistanceSq,
            boolean bestReachesTarget, int bestRemaining, double bestEndDistanceSq) {
        // Candidates that reach the target always win over those that do not. Among non-reaching
        // candidates, the closer end point wins. Ties fall back to fewer remaining nodes.
        if (reachesTarget != bestReachesTarget) {
            return reachesTarget;
        }
        if (!reachesTarget) {
            int distanceCompare = Double.compare(endDistanceSq, bestEndDistanceSq);
            if (distanceCompare != 0) {
                return distanceCompare < 0;
            }
        }
        return remaining < bestRemaining;
    }

    private static int resolveClearanceWidth(BaseCombatEntity entity) {
        Entity target = resolveClearanceTarget(entity);
        if (target == null) {
            return 1;
        }
        // Adding 1 before flooring rounds the box up with slack. E.g. width 0.6 gives 1, width 1.4
        // gives 2, and width exactly 1.0 also gives 2.
        return Math.max(1, Mth.floor(target.getBbWidth() + 1.0F));
    }

    private static int resolveClearanceHeight(BaseCombatEntity entity) {
        Entity target = resolveClearanceTarget(entity);
        if (target == null) {
            return 1;
        }
        return Math.max(1, Mth.floor(target.getBbHeight() + 1.0F));
    }

    private static int resolveStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth,
            int clearanceHeight) {
        int width = Math.max(1, clearanceWidth);
        int height = Math.max(1, clearanceHeight);
        if (entity != null) {
            Entity target = resolveClearanceTarget(entity);
            if (target != null) {
                // When there is a clearance target, its bounding box replaces the passed-in width
                // and height, so those arguments only matter when no target resolves.
                width = Math.max(1, Mth.floor(target.getBbWidth() + 1.0F));
                height = Math.max(1, Mth.floor(target.getBbHeight() + 1.0F));
            }
        }
        // Larger footprints cost more per node, so fewer steps are run per tick.
        long volume = (long) width * width * height;
        // Footprints of up to two blocks (1x1x1 or 1x1x2) run the full base step count.
        if (volume <= 2L) {
            return Math.max(1, baseSteps);
        }
        // The base step count is divided by volume/2. E.g. width 2 and height 3 give volume 12 and
        // factor 6, so a base of 24 becomes 4 steps per tick. The result never drops below 1.
        double factor = volume / 2.0;
        int scaled = (int) Math.floor(baseSteps / factor);
        return Math.max(1, scaled);
    }

    private static double resolveAttachRange(BaseCombatEntity entity) {
        // Follow range is clamped to 64..128 blocks.
        double range = Math.max(entity.getAttributeValue(Attributes.FOLLOW_RANGE), 64.0);
        return Math.min(range, 128.0);
    }

    private static BlockPos resolveEntityAnchor(BaseCombatEntity entity, int clearanceWidth) {
        if (entity == null) {
            return null;
        }
        Entity target = resolveClearanceTarget(entity);
        if (target == null) {
            return null;
        }
        int width = Math.max(1, clearanceWidth);
        Vec3 pathingPosition = SableEntityRotationCompat.getLongDistancePathingPosition(target);
        // The anchor is the block corner of the footprint, centred on the entity. E.g. x 10.5 with
        // width 2 gives anchorX 9, covering 9..10.
        int anchorX = Mth.floor(pathingPosition.x - width * 0.5);
        int anchorY = Mth.floor(pathingPosition.y);
        int anchorZ = Mth.floor(pathingPosition.z - width * 0.5);
        return new BlockPos(anchorX, anchorY, anchorZ);
    }

    private static double getHorizontalDistanceSq(double x, double z, BlockPos node, int clearanceWidth) {
        if (node == null) {
            return Double.MAX_VALUE;
        }
        int width = Math.max(1, clearanceWidth);
        // Node positions are footprint corners, so the centre is offset by half the width,
        // matching resolveEntityAnchor.
        double centerX = node.getX() + width * 0.5;
        double centerZ = node.getZ() + width * 0.5;
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz;
    }

    private static boolean isEntityNearNode(BaseCombatEntity entity, BlockPos node, int clearanceWidth, double range) {
        if (entity != null && node != null) {
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double distSq = getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, clearanceWidth);
            return distSq <= range * range;
        }
        return false;
    }

    private static boolean isEntityNearNodeVertical(BaseCombatEntity entity, BlockPos node) {
        if (entity != null && node != null) {
            Entity verticalTarget = resolveClearanceTarget(entity);
            double referenceY = SableEntityRotationCompat.getLongDistancePathingPosition(verticalTarget == null ? entity
                    : verticalTarget).y;
            boolean climbable = VerticalTraversalHelper.isPathfindingClimbable(entity.level().getBlockState(node));
            // Climbable blocks allow only 1.0 block of vertical slack instead of 1.5.
            double verticalRange = climbable ? 1.0 : 1.5;
            return Math.abs(referenceY - node.getY()) <= verticalRange;
        }
        return false;
    }

    private static String describePathPoint(ServerLevel level, BaseCombatEntity entity, BlockPos pos,
            int clearanceWidth, int clearanceHeight) {
        if (level != null && pos != null) {
            BlockState state = level.getBlockState(pos);
            BlockPos belowPos = pos.below();
            BlockState belowState = level.getBlockState(belowPos);
            double floorY = PathSurfaceSupport.getSupportedFloorLevel(level, pos);
            return "pos=" + pos + " block=" + String.valueOf(state.getBlock()) + " below="
                    + String.valueOf(belowState.getBlock()) + " clearance="
                    + hasClearance(level, pos, clearanceWidth, clearanceHeight) + " supported="
                    + isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight) + " partialCenter="
                    + PathSurfaceSupport.hasPartialCenterSupport(level, pos) + " footprint="
                    + PathSurfaceSupport.hasFootprintSupport(level, pos, Math.max(1, clearanceWidth)) + " floorY="
                    + floorY;
        }
        return "null";
    }

    private static boolean isNavigationRegionReasonable(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        // Spans are computed in long so that extreme int bounds cannot wrap, and an inverted range
        // (max < min) gives a non-positive span and is rejected.
        long spanX = (long) maxX - minX + 1L;
        long spanY = (long) maxY - minY + 1L;
        long spanZ = (long) maxZ - minZ + 1L;
        if (spanX > 0L && spanY > 0L && spanZ > 0L) {
            if (spanX <= 512L && spanZ <= 512L) {
                if (spanY > 384L) {
                    return false;
                }
                // Dividing instead of multiplying keeps the volume cap of 100663296 blocks free of
                // overflow. E.g. 512 x 384 x 512 is exactly 100663296, so the largest allowed
                // region passes.
                return spanX <= 100663296L / spanY / spanZ;
            }
            return false;
        }
        return false;
    }

    private static void applyNavigationSettings(BaseCombatEntity entity, NodeEvaluator evaluator) {
        if (entity != null && evaluator != null) {
            // Without navigation or a source evaluator, only door passing is enabled, and the
            // evaluator's other flags stay as they were.
            if (entity.getNavigation() == null) {
                evaluator.setCanPassDoors(true);
                return;
            }
            NodeEvaluator source = entity.getNavigation().getNodeEvaluator();
            if (source == null) {
                evaluator.setCanPassDoors(true);
                return;
            }
            evaluator.setCanPassDoors(source.canPassDoors());
            evaluator.setCanOpenDoors(source.canOpenDoors());
            evaluator.setCanFloat(source.canFloat());
            evaluator.setCanWalkOverFences(source.canWalkOverFences());
            return;
        }
    }

    /**
     * Returns null instead of throwing, so a failed vanilla path attempt in any phase is logged
     * with its phase name and treated as no path.
     */
    private static Path safeCreatePath(BaseCombatEntity entity, BlockPos targetPos, int searchRange, int reachRange,
            String phase) {
        if (entity != null && targetPos != null && entity.getNavigation() != null) {
            try {
                return entity.getNavigation().createPath(targetPos, searchRange, reachRange);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("GroupPath | failed to create vanilla connect path phase={} entity={} target={}",
                        new Object[]{phase, entity.getUUID(), targetPos, e});
                return null;
            }
        }
        return null;
    }

    private static boolean debugEnabled() {
        return false;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled();
    }

    private static int[] buildReuseOffsets(int radius) {
        int radiusSq = radius * radius;
        int size = radius * 2 + 1;
        int total = size * size * size;
        int[] packed = new int[total];
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            int dxSq = dx * dx;
            for (int dy = -radius; dy <= radius; dy++) {
                int dySq = dy * dy;
                for (int dz = -radius; dz <= radius; dz++) {
                    int distSq = dxSq + dySq + dz * dz;
                    if (distSq <= radiusSq) {
                        int dxOff = dx + radius;
                        int dyOff = dy + radius;
                        int dzOff = dz + radius;
                        // Distance in the high bits so sorting orders offsets nearest first.
                        int value = distSq << 18 | dxOff << 12 | dyOff << 6 | dzOff;
                        packed[count++] = value;
                    }
                }
            }
        }
        Arrays.sort(packed, 0, count);
        return Arrays.copyOf(packed, count);
    }

    private void markDebugPathsDirty() {
        // Paths are only marked dirty while someone is watching, so changes with no viewers cost
        // nothing.
        if (!debugPathViewers.isEmpty()) {
            debugPathsDirty = true;
        }
    }

    private void broadcastDebugPaths(ServerLevel level) {
        if (level != null && !debugPathViewers.isEmpty()) {
            List<BlockPos> nodes = getDebugPathPositionsSnapshot();
            Iterator<UUID> iterator = debugPathViewers.iterator();
            while (iterator.hasNext()) {
                UUID playerId = iterator.next();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player == null) {
                    // Viewers who are no longer online are pruned while broadcasting.
                    iterator.remove();
                    continue;
                }
                ServerPacketHandler.sendGroupPathDebugNodes(player, true, nodes);
            }
            return;
        }
    }

    private List<BlockPos> getDebugPathPositionsSnapshot() {
        if (groups.isEmpty()) {
            return Collections.emptyList();
        }
        LongOpenHashSet seen = new LongOpenHashSet();
        List<BlockPos> positions = new ArrayList<>();
        for (GroupPathGroup group : groups.values()) {
            for (SharedPath path : group.paths) {
                appendDebugPositions(path, seen, positions);
            }
        }
        return positions;
    }

    private void appendDebugPositions(SharedPath path, LongOpenHashSet seen, List<BlockPos> out) {
        if (path != null && !path.nodes.isEmpty()) {
            int width = Math.max(1, path.clearanceWidth);
            for (BlockPos node : path.nodes) {
                // Width-1 paths add the node itself. Wider paths add every column of the width x
                // width footprint at node height. The shared seen set removes overlaps between
                // paths.
                if (width == 1) {
                    long key = node.asLong();
                    if (seen.add(key)) {
                        out.add(node);
                    }
                    continue;
                }
                for (int dx = 0; dx < width; dx++) {
                    for (int dz = 0; dz < width; dz++) {
                        BlockPos pos = node.offset(dx, 0, dz);
                        long key = pos.asLong();
                        if (seen.add(key)) {
                            out.add(pos);
                        }
                    }
                }
            }
            return;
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

        private GroupPathGroup(UUID groupId) {
            this.groupId = groupId;
        }

        /**
         * A known entity is updated in place. A changed target resets all of its path state and
         * queues it again. A record is only ever added to pending while its pending flag is false,
         * which prevents duplicate queue entries.
         */
        private void register(BaseCombatEntity entity, BlockPos targetPos) {
            UUID entityId = entity.getUUID();
            long now = entity.level() instanceof ServerLevel serverLevel ? serverLevel.getGameTime() : 0L;
            EntityRecord record = entities.get(entityId);
            if (record != null) {
                record.entity = entity;
                if (targetPos != null && !targetPos.equals(record.targetPos)) {
                    // New target: drop the old assignment and reset all path state.
                    record.targetPos = targetPos;
                    if (record.assignment != null) {
                        record.assignment.abandon();
                        record.assignment = null;
                    }
                    removeLatestPath(entityId);
                    record.offPathSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = 0L;
                    record.unreachable = false;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.lastPathCalculationStartPos = null;
                    if (!record.pending) {
                        record.pending = true;
                        pending.add(record);
                    }
                    // A running task anchored on this entity was computed for the old target, so
                    // it is cancelled.
                    if (currentTask != null && currentTask.anchor == record) {
                        currentTask.cancel();
                        currentTask = null;
                    }
                }
                // An assignment that became inactive elsewhere is dropped and a repath is
                // scheduled.
                if (record.assignment != null && !record.assignment.isActive()) {
                    record.assignment = null;
                    removeLatestPath(entityId);
                    scheduleRepath(record, now, "register_assignment_abandoned");
                }
                // Idle entities first try to join a nearby existing path. They are queued only if
                // that fails and retry timing allows it.
                if (record.assignment == null && !record.pending && !tryAttachNearExistingPaths(record, now, "register")
                        && canRetry(record, now)) {
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.pending = true;
                    pending.add(record);
                }
                return;
            }
            record = new EntityRecord(entity, targetPos);
            entities.put(entityId, record);
            // New entities try to join a nearby path before queuing their own computation.
            if (!tryAttachNearExistingPaths(record, now, "register_new")) {
                record.pendingPathBatch = 0;
                record.pendingContinuation = false;
                record.pending = true;
                pending.add(record);
            }
        }

        private void remove(UUID entityId) {
            EntityRecord record = entities.remove(entityId);
            if (record == null) {
                return;
            }
            if (record.pending) {
                pending.remove(record);
            }
            removeLatestPath(entityId);
            // The task is cancelled so it does not keep computing for an entity that has been
            // removed.
            if (currentTask != null && currentTask.anchor == record) {
                currentTask.cancel();
                currentTask = null;
            }
        }

        private void removeLatestPath(UUID entityId) {
            if (entityId == null) {
                return;
            }
            // The owned path is not dropped immediately. Its removal is scheduled at the current
            // game time, because other entities may still share it.
            SharedPath ownedPath = latestPaths.remove(entityId);
            if (ownedPath == null) {
                return;
            }
            schedulePathRemoval(ownedPath, GroupPathingManager.this.level.getGameTime());
        }
    }
}
