package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class GroupPathingManager {
    private final ServerLevel level;
    private final GlobalPathCache globalCache = new GlobalPathCache();

    public static final class PathAssignment {
        private final SharedPath sharedPath;
        private int startIndex;
        private int connectRange;
        private int currentIndex;

        private State state = State.CONNECTING;
        private boolean connectIssued;
        private long connectIssuedTick;
        private int connectRetries;
        private boolean followIssued;
        private long followIssuedTick;
        private int followRetries;
        private boolean abandoned;
        private Path lastIssuedPath;
        private int lastIssuedPathStartIndex;

        private PathAssignment(SharedPath sharedPath, int startIndex, int connectRange) {
            this.sharedPath = sharedPath;
            this.startIndex = startIndex;
            this.connectRange = connectRange;
            this.currentIndex = startIndex;
        }

        public boolean isActive() {
            return !abandoned;
        }

        public boolean isConnecting() {
            return state == State.CONNECTING && !abandoned;
        }

        public boolean isFollowing() {
            return state == State.FOLLOWING && !abandoned;
        }

        SharedPath getSharedPath() {
            return sharedPath;
        }

        public BlockPos getConnectNode() {
            return sharedPath.nodes.get(startIndex);
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        void bumpCurrentIndex(int index) {
            int maxIndex = sharedPath.nodes.size() - 1;
            int clamped = Mth.clamp(index, 0, maxIndex);
            // Progress only moves forward: a smaller clamped index never lowers currentIndex, and
            // out-of-range values are pinned to 0 or the last node.
            currentIndex = Math.max(currentIndex, clamped);
        }

        public int getNodeCount() {
            return sharedPath.nodes.size();
        }

        public void advanceIfNearCurrentNode(BaseCombatEntity entity) {
            if (entity == null)
                return;
            if (sharedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            int maxIndex = sharedPath.nodes.size() - 1;
            int index = Mth.clamp(currentIndex, 0, maxIndex);
            // The last node is never stepped past, so currentIndex stays a valid index.
            if (index >= maxIndex) {
                return;
            }
            int width = Math.max(1, sharedPath.clearanceWidth);
            // Wider paths accept a larger radius: width 1 or 2 gives 0.75 and 1.0, width 4 gives
            // 2.0.
            double range = Math.max(0.75D, width * 0.5D);
            BlockPos node = sharedPath.nodes.get(index);
            if (isEntityNearNode(entity, node, width, range) && isEntityNearNodeVertical(entity, node)) {
                currentIndex = index + 1;
            }
        }

        public int getConnectRange() {
            return connectRange;
        }

        public boolean reachesTarget() {
            return sharedPath.reachesTarget;
        }

        public boolean isNearEndNode(BaseCombatEntity entity, double range) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = sharedPath.nodes.get(sharedPath.nodes.size() - 1);
            int width = Math.max(1, sharedPath.clearanceWidth);
            // The end-node radius is never below 1.0 or half the clearance width, whatever range
            // the caller passes.
            double adjustedRange = Math.max(range, Math.max(1.0D, width * 0.5D));
            if (!isEntityNearNode(entity, node, width, adjustedRange)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        public boolean isNearConnectNode(BaseCombatEntity entity) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = getConnectNode();
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75D, width * 0.5D);
            if (!isEntityNearNode(entity, node, width, range)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        public boolean isConnectIssued() {
            return connectIssued;
        }

        public void markConnectIssued(long tick) {
            connectIssued = true;
            connectIssuedTick = tick;
        }

        /**
         * A connect is retried only after 40 ticks have passed since it was issued, and at most
         * three times.
         */
        public boolean shouldRetryConnect(long tick) {
            return connectIssued && connectRetries < 3
                    && tick - connectIssuedTick >= 40L;
        }

        public void resetConnectIssued() {
            connectIssued = false;
            connectRetries++;
            // The third failed connect marks the assignment abandoned; requestReconnect is what
            // clears it.
            if (connectRetries >= 3) {
                abandoned = true;
            }
        }

        public void markFollowing() {
            state = State.FOLLOWING;
            followIssued = false;
            followRetries = 0;
            // Following restarts from the connect node and drops any earlier issued path.
            currentIndex = startIndex;
            lastIssuedPath = null;
            lastIssuedPathStartIndex = currentIndex;
        }

        public void requestReconnect(int newStartIndex, int newConnectRange) {
            int maxIndex = sharedPath.nodes.size() - 1;
            // A reconnect never starts behind nodes already passed, so the new start is at least
            // currentIndex, clamped into the node list.
            startIndex = Math.max(currentIndex, Mth.clamp(newStartIndex, 0, maxIndex));
            connectRange = Math.max(1, newConnectRange);
            currentIndex = startIndex;
            // Returning to CONNECTING resets both retry counters and the abandoned flag so the
            // assignment gets a fresh budget.
            state = State.CONNECTING;
            connectIssued = false;
            followIssued = false;
            connectRetries = 0;
            followRetries = 0;
            abandoned = false;
            lastIssuedPath = null;
        }

        public boolean isFollowIssued() {
            return followIssued;
        }

        public void markFollowIssued(long tick, Path path) {
            followIssued = true;
            followIssuedTick = tick;
            // The start index is recorded with the path so later syncing can map the navigator's
            // node index back onto the shared path.
            lastIssuedPath = path;
            lastIssuedPathStartIndex = currentIndex;
        }

        public boolean shouldRetryFollow(long tick) {
            return followIssued && followRetries < 3
                    && tick - followIssuedTick >= 40L;
        }

        public void resetFollowIssued() {
            // Progress from the abandoned issued path is folded in first, because lastIssuedPath
            // is cleared just after and that progress would otherwise be lost.
            synchronizeIssuedPathProgress();
            followIssued = false;
            followRetries++;
            if (followRetries >= 3) {
                abandoned = true;
            }
            lastIssuedPath = null;
        }

        public void invalidateFollowIssued() {
            // Same ordering as resetFollowIssued: sync before clearing lastIssuedPath, but without
            // counting a retry.
            synchronizeIssuedPathProgress();
            followIssued = false;
            lastIssuedPath = null;
        }

        public Path getLastIssuedPath() {
            return lastIssuedPath;
        }

        public void updateProgress(BaseCombatEntity entity, double range) {
            if (!followIssued || entity == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            synchronizeIssuedPathProgress();
            int maxIndex = sharedPath.nodes.size() - 1;
            int start = Math.min(currentIndex, maxIndex);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, sharedPath.clearanceWidth);
            // The node-reach radius is capped by the caller's range; with width 3 the base radius
            // is 1.5, so a caller range of 1.0 gives 1.0.
            double strictRange = Math.min(range, Math.max(0.75D, width * 0.5D));
            double rangeSq = strictRange * strictRange;
            // Only the node directly after currentIndex is checked, so progress moves at most one
            // node per call.
            int next = start + 1;
            if (next > maxIndex) {
                return;
            }
            BlockPos node = sharedPath.nodes.get(next);
            if (getHorizontalDistanceSq(entityX, entityZ, node, width) <= rangeSq
                    && isEntityNearNodeVertical(entity, node)) {
                currentIndex = next;
            }
        }

        // Carries over the progress the navigator made along the last issued path.
        private void synchronizeIssuedPathProgress() {
            if (!followIssued || lastIssuedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            // The issued path was built starting at lastIssuedPathStartIndex, so its next-node
            // index is offset by that base to get a shared-path index; for example base 4 and next
            // node 3 bump currentIndex to 7.
            bumpCurrentIndex(lastIssuedPathStartIndex + lastIssuedPath.getNextNodeIndex());
        }

        public Path createPath(BaseCombatEntity entity) {
            Path path = buildNavigationPath(sharedPath.nodes, currentIndex, sharedPath.reachesTarget);
            SableEntityRotationCompat.markLongDistancePath(entity, path);
            return path;
        }

        public Path createPath() {
            return createPath(null);
        }

        public void abandon() {
            abandoned = true;
            lastIssuedPath = null;
        }

        private enum State {
            CONNECTING,
            FOLLOWING
        }
    }

    private final class GroupPathTask {
        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private String failureReason;
        private BlockPos startPos;
        private Phase phase = Phase.SEARCHING;
        private ReuseCandidate reuseCandidate;
        private Node reuseAnchorNode;
        private GroupPathingManager.GlobalPathCache.ReuseProbe reuseProbe;
        private GroupPathfinder connectorPathfinder;
        private TargetAdjustmentSearch targetAdjustment;

        private boolean initConnectorPathfinder(BlockPos startPos) {
            if (startPos == null || anchor.entity == null || anchor.entity.isRemoved()) {
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            BlockPos target = pathTargetPos;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                return false;
            }
            if (startPos.getY() < worldMin || startPos.getY() > worldMax) {
                return false;
            }
            // The search region spans start and target plus a 40-block margin on each side; height
            // is also clamped to the world build limits.
            int minX = Math.min(startPos.getX(), target.getX()) - 40;
            int maxX = Math.max(startPos.getX(), target.getX()) + 40;
            int minZ = Math.min(startPos.getZ(), target.getZ()) - 40;
            int maxZ = Math.max(startPos.getZ(), target.getZ()) + 40;
            int minY = Mth.clamp(Math.min(startPos.getY(), target.getY()) - 40, worldMin, worldMax);
            int maxY = Mth.clamp(Math.max(startPos.getY(), target.getY()) + 40, worldMin, worldMax);
            // After clamping both ends to the world limits the bounds can cross, so they are
            // swapped back into order.
            if (minY > maxY) {
                int tmp = minY;
                minY = maxY;
                maxY = tmp;
            }

            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                return false;
            }
            PathNavigationRegion region = new PathNavigationRegion(level,
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ));
            NodeEvaluator connectEvaluator = new LadderAwareNodeEvaluator();
            applyNavigationSettings(anchor.entity, connectEvaluator);
            // The evaluator is prepared before the start check, so the early return must call
            // done() to release it.
            connectEvaluator.prepare(region, anchor.entity);
            Node start = new Node(startPos.getX(), startPos.getY(), startPos.getZ());
            if (start.y < minY || start.y > maxY) {
                connectEvaluator.done();
                return false;
            }
            // The connector search is limited to 1600 and confined to the region bounds computed
            // above.
            connectorPathfinder = new GroupPathfinder(
                    connectEvaluator,
                    start,
                    target,
                    1600,
                    minX, maxX, minZ, maxZ, minY, maxY, 0, null);
            return true;
        }

        private List<BlockPos> buildPathToNode(Node node) {
            if (node == null) {
                return null;
            }
            List<Node> chain = new ArrayList<>();
            Set<Node> seen = new HashSet<>();
            // Walk back through the cameFrom links, giving up if they form a cycle.
            Node current = node;
            while (current != null) {
                if (!seen.add(current)) {
                    // A repeated node means the cameFrom links loop; the whole chain is rejected
                    // rather than cut short.
                    return null;
                }
                chain.add(current);
                current = current.cameFrom;
            }
            Collections.reverse(chain);
            if (chain.isEmpty()) {
                return null;
            }
            List<BlockPos> nodes = new ArrayList<>(chain.size());
            for (Node step : chain) {
                BlockPos pos = step.asBlockPos();
                // Consecutive nodes on the same block collapse into one entry so the list has no
                // back-to-back duplicates.
                if (!nodes.isEmpty() && nodes.get(nodes.size() - 1).equals(pos)) {
                    continue;
                }
                nodes.add(pos);
            }
            return nodes;
        }

        private List<BlockPos> buildReuseTail(ReuseCandidate candidate, List<BlockPos> connectorNodes) {
            if (candidate == null || candidate.path == null || connectorNodes == null) {
                return null;
            }
            List<BlockPos> cachedNodes = candidate.path.nodes;
            if (cachedNodes.isEmpty()) {
                return null;
            }
            int connectIndex = candidate.connectIndex;
            if (connectIndex < 0 || connectIndex >= cachedNodes.size()) {
                return null;
            }
            // The tail is the cached path up to and including connectIndex, followed by the
            // connector nodes.
            List<BlockPos> tail = new ArrayList<>(connectIndex + 1 + connectorNodes.size());
            for (int i = 0; i <= connectIndex; i++) {
                tail.add(cachedNodes.get(i));
            }

            // The intersection must lie within the kept prefix, otherwise the cached path gives no
            // usable join.
            if (candidate.intersectionIndex < 0 || candidate.intersectionIndex >= tail.size()) {
                return null;
            }

            int startIndex = 0;
            // The connector usually begins on the connect node; skipping its first node avoids
            // listing that block twice.
            if (!connectorNodes.isEmpty() && connectorNodes.get(0).equals(tail.get(tail.size() - 1))) {
                startIndex = 1;
            }
            for (int i = startIndex; i < connectorNodes.size(); i++) {
                tail.add(connectorNodes.get(i));
            }
            return tail;
        }

        private void markReuseFailed() {
            if (reuseCandidate == null) {
                return;
            }
            globalCache.markReuseFailed(targetPos, reuseCandidate.path, level.getGameTime());
        }

        private void resetReuseState() {
            reuseCandidate = null;
            reuseAnchorNode = null;
            reuseProbe = null;
            phase = Phase.SEARCHING;
        }

        private List<BlockPos> getPathNodes() {
            return pathNodes;
        }

        private GroupPathfinder.IntersectionResult getIntersection() {
            return intersection;
        }

        private boolean reachesTarget() {
            return reachesTarget;
        }

        private BlockPos getStartPos() {
            return startPos;
        }

        private String getFailureReason() {
            // A missing reason is reported as "unknown" so callers never receive null.
            return failureReason == null ? "unknown" : failureReason;
        }

        private void cancel() {
            targetAdjustment = null;
            // Closing the pathfinder also drops the evaluator, so done() is called directly only
            // when no pathfinder owns it.
            if (pathfinder != null) {
                closePathfinder();
            } else if (evaluator != null) {
                evaluator.done();
                evaluator = null;
            }
            closeConnectorPathfinder();
            resetReuseState();
            reachesTarget = false;
        }

        private void closePathfinder() {
            if (pathfinder == null) {
                return;
            }
            pathfinder.close();
            pathfinder = null;
            evaluator = null;
        }

        private void closeConnectorPathfinder() {
            if (connectorPathfinder == null) {
                return;
            }
            connectorPathfinder.close();
            connectorPathfinder = null;
        }

        private enum Result {
            IN_PROGRESS,
            FOUND,
            MERGED,
            PARTIAL,
            FAILED
        }

        private enum Phase {
            SEARCHING,
            CONNECTING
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
            if (path == null || path.nodes.isEmpty()) {
                return null;
            }
            // The index is clamped so a stale connectIndex still returns a node on a non-empty
            // path.
            int index = Mth.clamp(connectIndex, 0, path.nodes.size() - 1);
            return path.nodes.get(index);
        }
    }
}
