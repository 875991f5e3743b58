// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.PathFinder: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;
    private final BinaryHeap openSet = new BinaryHeap();

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public NodeEvaluator getNodeEvaluator() { return this.nodeEvaluator; }

    /** A* over the evaluator's neighbours, toward the nearest of the targets. */
    @Nullable
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        this.openSet.clear();
        this.nodeEvaluator.prepare(region, mob);
        try {
            Node start = this.nodeEvaluator.getStart();
            if (start == null || targets.isEmpty()) {
                return null;
            }
            List<Target> goals = new ArrayList<>();
            List<BlockPos> goalPositions = new ArrayList<>();
            for (BlockPos pos : targets) {
                goals.add(this.nodeEvaluator.getTarget(pos.getX(), pos.getY(), pos.getZ()));
                goalPositions.add(pos);
            }
            start.g = 0.0F;
            start.h = this.getBestH(start, goals);
            start.f = start.h;
            this.openSet.insert(start);
            int visited = 0;
            int max = (int) (this.maxVisitedNodes * searchDepthMultiplier);
            while (!this.openSet.isEmpty() && ++visited < max) {
                Node current = this.openSet.pop();
                current.closed = true;
                for (Target goal : goals) {
                    if (current.distanceManhattan(goal) <= (float) accuracy) {
                        goal.setReached();
                    }
                }
                if (goals.stream().anyMatch(Target::isReached)) {
                    break;
                }
                if (current.distanceTo(start) >= maxRange) {
                    continue;
                }
                int count = this.nodeEvaluator.getNeighbors(this.neighbors, current);
                for (int i = 0; i < count; i++) {
                    Node next = this.neighbors[i];
                    float step = current.distanceTo(next);
                    next.walkedDistance = current.walkedDistance + step;
                    float g = current.g + step + next.costMalus;
                    if (next.walkedDistance < maxRange && (!next.inOpenSet() || g < next.g)) {
                        next.cameFrom = current;
                        next.g = g;
                        next.h = this.getBestH(next, goals) * 1.5F;
                        if (next.inOpenSet()) {
                            this.openSet.changeCost(next, next.g + next.h);
                        } else {
                            next.f = next.g + next.h;
                            this.openSet.insert(next);
                        }
                    }
                }
            }
            // The game chooses the result differently. Among reached goals it takes the path with
            // the fewest nodes. If no goal is reached, it takes the path whose end is nearest its
            // target by Manhattan distance, with ties going to fewer nodes. Here a reached goal
            // wins first, and then the goal whose best node is nearest to it in straight-line
            // distance.
            Target best = null;
            int bestIndex = -1;
            for (int i = 0; i < goals.size(); i++) {
                Target goal = goals.get(i);
                if (goal.getBestNode() != null && (best == null || goal.isReached() && !best.isReached()
                        || goal.isReached() == best.isReached() && goal.getBestNode().distanceTo(goal) < best.getBestNode().distanceTo(best))) {
                    best = goal;
                    bestIndex = i;
                }
            }
            if (best == null) {
                return null;
            }
            List<Node> nodes = new ArrayList<>();
            Node node = best.getBestNode();
            nodes.add(0, node);
            while (node.cameFrom != null) {
                node = node.cameFrom;
                nodes.add(0, node);
            }
            return new Path(nodes, goalPositions.get(bestIndex), best.isReached());
        } finally {
            this.nodeEvaluator.done();
        }
    }

    private float getBestH(Node node, List<Target> goals) {
        float best = Float.MAX_VALUE;
        for (Target goal : goals) {
            float d = node.distanceTo(goal);
            goal.updateBest(d, node);
            best = Math.min(d, best);
        }
        return best;
    }
}
