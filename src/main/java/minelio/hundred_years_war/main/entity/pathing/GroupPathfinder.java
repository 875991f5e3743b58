/*
 * Runs an A* search over NodeEvaluator nodes that advances a bounded number of pops per call, so
 * callers can spread one search across several calls. The constructor seeds the open heap with the
 * start node. Each step pops the lowest-f node and stops on a goal within reachRange Manhattan
 * distance, or when the optional IntersectionChecker reports that the node joins another route;
 * otherwise it expands neighbours inside the x/y/z box. An empty open set or the maxExpandedNodes
 * budget falls back to the node the Target recorded as closest. After a non-failing status,
 * buildPath walks cameFrom links into block positions, and close releases the evaluator once.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.BinaryHeap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Target;

public class GroupPathfinder {
    /**
     * Scales only the neighbour heuristic, which makes the search greedier toward the target, so
     * paths are not guaranteed shortest.
     */
    private static final float HEURISTIC_WEIGHT = 1.5F;

    /**
     * FOUND and MERGED end with a result node, PARTIAL ends with the closest node seen before the
     * budget or open set ran out, and FAILED ends with none.
     */
    public enum Status {
        IN_PROGRESS,
        FOUND,
        MERGED,
        PARTIAL,
        FAILED
    }

    public interface IntersectionChecker {
        IntersectionResult check(Node node);
    }

    /**
     * Returned by an IntersectionChecker to say where the search touched another route: that
     * route's positions, an index into them, and whether it reaches the target. GroupPathfinder
     * only stores it and hands it out through getIntersection.
     */
    public static final class IntersectionResult {
        private final List<BlockPos> nodes;
        private final int index;
        private final boolean reachesTarget;

        public IntersectionResult(List<BlockPos> nodes, int index, boolean reachesTarget) {
            this.nodes = nodes;
            this.index = index;
            this.reachesTarget = reachesTarget;
        }

        public List<BlockPos> getNodes() {
            return this.nodes;
        }

        public int getIndex() {
            return this.index;
        }

        public boolean reachesTarget() {
            return this.reachesTarget;
        }
    }
    private final NodeEvaluator evaluator;
    private final Node start;
    private final Target target;
    private final int maxExpandedNodes;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minY;
    private final int maxY;
    private final int reachRange;
    private final IntersectionChecker intersectionChecker;

    /**
     * A scratch buffer reused by every expand call; getNeighbors fills its first count slots, so
     * it must hold as many neighbours as the evaluator can produce.
     */
    private final Node[] neighbors = new Node[32];
    private final BinaryHeap openSet = new BinaryHeap();

    private int expandedNodes;
    private boolean finished;
    private Node result;
    private IntersectionResult intersectionResult;
    private boolean closed;
    private Node lastPopped;
    private boolean partialResult;

    public GroupPathfinder(NodeEvaluator evaluator,
            Node start,
            BlockPos target,
            int maxExpandedNodes,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int minY,
            int maxY,
            int reachRange) {
        this(evaluator, start, target, maxExpandedNodes, minX, maxX, minZ, maxZ, minY, maxY, reachRange, null);
    }

    public GroupPathfinder(NodeEvaluator evaluator,
            Node start,
            BlockPos target,
            int maxExpandedNodes,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int minY,
            int maxY,
            int reachRange,
            IntersectionChecker intersectionChecker) {
        this.evaluator = evaluator;
        this.start = start;
        // The Target comes from the evaluator; getBestH updates its best-node record, which
        // finishWithBestEffort reads later.
        this.target = evaluator.getTarget(target.getX(), target.getY(), target.getZ());
        // Budgets are clamped: at least one expansion, and a reach range of zero means the target
        // tile itself.
        this.maxExpandedNodes = Math.max(1, maxExpandedNodes);
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.minY = minY;
        this.maxY = maxY;
        this.reachRange = Math.max(0, reachRange);
        this.intersectionChecker = intersectionChecker;

        // The start node's g, h and f are set here so the heap orders it correctly; inserting it
        // means the first step call always has a node to pop.
        this.start.g = 0.0F;
        this.start.h = this.getBestH(this.start);
        this.start.f = this.start.h;
        this.openSet.insert(this.start);
    }

    /**
     * Once finished, repeated calls return the same status without more work: no result gives
     * FAILED, and otherwise PARTIAL, MERGED and FOUND are chosen in that order of precedence.
     */
    public Status step(int steps) {
        if (this.finished) {
            if (this.result == null) {
                return Status.FAILED;
            }
            if (this.partialResult) {
                return Status.PARTIAL;
            }
            return this.intersectionResult != null ? Status.MERGED : Status.FOUND;
        }

        // A non-positive steps still runs one iteration; the method returns IN_PROGRESS only when
        // all iterations pass without a stopping condition.
        int iterations = Math.max(1, steps);
        for (int i = 0; i < iterations; i++) {
            if (this.openSet.isEmpty()) {
                this.finished = true;
                return finishWithBestEffort();
            }

            Node current = this.openSet.pop();
            this.lastPopped = current;
            // The node is closed before the goal and intersection checks, so expand never revisits
            // it.
            current.closed = true;

            if (isGoal(current)) {
                this.result = current;
                this.finished = true;
                return Status.FOUND;
            }

            // The checker runs before the budget counter, so a node that merges or is a goal does
            // not count against maxExpandedNodes.
            if (this.intersectionChecker != null) {
                IntersectionResult intersection = this.intersectionChecker.check(current);
                if (intersection != null) {
                    this.result = current;
                    this.intersectionResult = intersection;
                    this.finished = true;
                    return Status.MERGED;
                }
            }

            this.expandedNodes++;
            // With maxExpandedNodes 1, the first popped node that is not a goal triggers the
            // best-effort result without being expanded.
            if (this.expandedNodes >= this.maxExpandedNodes) {
                this.finished = true;
                return finishWithBestEffort();
            }

            expand(current);
        }

        return Status.IN_PROGRESS;
    }

    /**
     * Returns null when there is no result or when the cameFrom links form a cycle. Otherwise the
     * positions run from start to result, with consecutive duplicates dropped; for a PARTIAL
     * result the chain ends at the best node rather than near the target.
     */
    public List<BlockPos> buildPath() {
        if (this.result == null) {
            return null;
        }

        List<Node> chain = new ArrayList<>();
        Node current = this.result;
        Set<Node> seen = new HashSet<>();
        while (current != null) {
            if (!seen.add(current)) {
                return null;
            }
            chain.add(current);
            current = current.cameFrom;
        }

        Collections.reverse(chain);
        List<BlockPos> nodes = new ArrayList<>();
        if (!chain.isEmpty()) {
            nodes.add(chain.get(0).asBlockPos());
        }
        for (int i = 1; i < chain.size(); i++) {
            BlockPos pos = chain.get(i).asBlockPos();
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(pos)) {
                nodes.add(pos);
            }
        }
        return nodes;
    }

    /**
     * Idempotent: evaluator.done runs at most once, however often close is called.
     */
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.evaluator.done();
    }

    public IntersectionResult getIntersection() {
        return this.intersectionResult;
    }

    /**
     * The most recently popped node, for callers that inspect search progress; it is null before
     * the first step.
     */
    public Node getLastPopped() {
        return this.lastPopped;
    }

    /**
     * Skips neighbours that are null, already closed or outside the box. A neighbour not yet in
     * the heap is always accepted; one already queued is updated only when the new g is lower, and
     * its heap position is then fixed with changeCost.
     */
    private void expand(Node current) {
        int count = this.evaluator.getNeighbors(this.neighbors, current);
        for (int i = 0; i < count; i++) {
            Node neighbor = this.neighbors[i];
            if (neighbor == null || neighbor.closed || !isWithinBounds(neighbor)) {
                continue;
            }

            float distance = current.distanceTo(neighbor);
            float walked = current.walkedDistance + distance;
            // g includes the neighbour's costMalus, while walkedDistance tracks travel alone: a
            // step of length 1 onto a node with malus 8 raises g by 9 but walkedDistance by only
            // 1.
            float tentative = current.g + distance + neighbor.costMalus;

            if (!neighbor.inOpenSet() || tentative < neighbor.g) {
                neighbor.cameFrom = current;
                neighbor.walkedDistance = walked;
                neighbor.g = tentative;
                // getBestH also updates the target's best node, using the unscaled distance.
                neighbor.h = this.getBestH(neighbor) * HEURISTIC_WEIGHT;
                neighbor.f = neighbor.g + neighbor.h;
                if (neighbor.inOpenSet()) {
                    this.openSet.changeCost(neighbor, neighbor.f);
                } else {
                    this.openSet.insert(neighbor);
                }
            }
        }
    }

    private boolean isGoal(Node node) {
        // Measures Manhattan distance on node coordinates: with reachRange 2, a node at offset
        // (1,0,1) from the target counts as reached, but one at (2,0,1) does not.
        return node.distanceManhattan(this.target) <= this.reachRange;
    }

    /**
     * Picks the node that came nearest the target by straight-line distance among those given an
     * h. A best node equal to the start would mean no movement, so that case counts as a failure.
     */
    private Status finishWithBestEffort() {
        Node bestNode = this.target.getBestNode();
        if (bestNode == null || bestNode == start) {
            return Status.FAILED;
        }
        this.result = bestNode;
        this.partialResult = true;
        return Status.PARTIAL;
    }

    private float getBestH(Node node) {
        float dist = node.distanceTo(this.target);
        this.target.updateBest(dist, node);
        return dist;
    }

    /**
     * Bounds are inclusive at both ends.
     */
    private boolean isWithinBounds(Node node) {
        int x = node.x;
        int y = node.y;
        int z = node.z;
        return x >= this.minX && x <= this.maxX
                && y >= this.minY && y <= this.maxY
                && z >= this.minZ && z <= this.maxZ;
    }
}
