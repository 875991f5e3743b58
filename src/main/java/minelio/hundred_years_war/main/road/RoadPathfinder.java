/*
 * Runs an A* search for a road path between two block positions, spread over several calls. The
 * constructor seeds the queue with the start, each step call polls a bounded number of nodes, and
 * buildPath returns the route after FOUND. A position is accepted only if the footprint around it
 * has support below, clear headroom and no building blocks. The search stays in a padded X/Z box
 * and within height limits, and it gives up after a set number of expansions.
 */
package minelio.hundred_years_war.main.road;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class RoadPathfinder {
    public enum Status {
        IN_PROGRESS,
        FOUND,
        FAILED
    }

    /**
     * Every move costs the same, whether it climbs, drops or stays level.
     */
    private static final double SUPPORTED_STEP_COST = 1.0D;

    private final ServerLevel level;
    private final RoadNetworkManager manager;
    private final BlockPos start;
    private final BlockPos target;
    private final int roadWidth;
    private final int clearanceHeight;
    private final int maxExpandedNodes;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minY;
    private final int maxY;
    private final UUID allowedBuildingId;
    private final LongSet allowedBuildingBlocks;

    private final PriorityQueue<PathNode> openQueue = new PriorityQueue<>(Comparator.comparingDouble(node -> node.fCost));
    /**
     * Holds the cheapest node found so far for each packed position. A queue entry that is no
     * longer the entry stored here is stale.
     */
    private final Long2ObjectOpenHashMap<PathNode> bestNodes = new Long2ObjectOpenHashMap<>();

    private int expandedNodes;
    private boolean finished;
    private PathNode result;

    public RoadPathfinder(ServerLevel level,
                          RoadNetworkManager manager,
                          BlockPos start,
                          BlockPos target,
                          int roadWidth,
                          int clearanceHeight,
                          int maxExpandedNodes,
                          int searchPadding,
                          UUID allowedBuildingId,
                          LongSet allowedBuildingBlocks) {
        this.level = level;
        this.manager = manager;
        this.start = start;
        this.target = target;
        this.roadWidth = roadWidth;
        this.clearanceHeight = clearanceHeight;
        this.maxExpandedNodes = maxExpandedNodes;
        this.allowedBuildingId = allowedBuildingId;
        this.allowedBuildingBlocks = allowedBuildingBlocks;
        int minXLocal = Math.min(start.getX(), target.getX()) - searchPadding;
        int maxXLocal = Math.max(start.getX(), target.getX()) + searchPadding;
        int minZLocal = Math.min(start.getZ(), target.getZ()) - searchPadding;
        int maxZLocal = Math.max(start.getZ(), target.getZ()) + searchPadding;
        this.minX = minXLocal;
        this.maxX = maxXLocal;
        this.minZ = minZLocal;
        this.maxZ = maxZLocal;
        // The +1 keeps the support block checked below a foot position inside the build height.
        // maxY keeps the top of the clearance column, ny + clearanceHeight - 1, below the maximum
        // build height.
        this.minY = level.getMinBuildHeight() + 1;
        this.maxY = level.getMaxBuildHeight() - clearanceHeight;

        double h = heuristic(start);
        PathNode startNode = new PathNode(start, 0.0D, h, null);
        this.bestNodes.put(start.asLong(), startNode);
        this.openQueue.add(startNode);
    }

    /**
     * Once finished, every later call returns FOUND or FAILED again. The goal test runs before the
     * expansion count, so the target is still found on the poll that reaches the limit. For
     * example, a maxExpandedNodes of 3 allows two expansions, and the third non-goal node polled
     * ends the search with FAILED.
     */
    public Status step(int maxIterations) {
        if (finished) {
            return result != null ? Status.FOUND : Status.FAILED;
        }
        for (int i = 0; i < maxIterations; i++) {
            if (openQueue.isEmpty()) {
                finished = true;
                return Status.FAILED;
            }
            PathNode current = openQueue.poll();
            long key = current.pos.asLong();
            // Skips stale entries that were left in the queue after a cheaper path replaced them.
            if (bestNodes.get(key) != current) {
                continue;
            }
            if (isGoal(current)) {
                result = current;
                finished = true;
                return Status.FOUND;
            }
            expandedNodes++;
            if (expandedNodes >= maxExpandedNodes) {
                finished = true;
                return Status.FAILED;
            }
            expand(current);
        }
        return Status.IN_PROGRESS;
    }

    /**
     * Follows parent links back from the goal and reverses them, so the list runs from the start
     * to the target, both included. It returns null when no path has been found.
     */
    public List<PathNode> buildPath() {
        if (result == null) {
            return null;
        }
        List<PathNode> nodes = new ArrayList<>();
        PathNode current = result;
        while (current != null) {
            nodes.add(current);
            current = current.parent;
        }
        Collections.reverse(nodes);
        return nodes;
    }

    private void expand(PathNode current) {
        int x = current.pos.getX();
        int y = current.pos.getY();
        int z = current.pos.getZ();
        // Four horizontal neighbours, each tried one block lower, level and higher, which gives up
        // to twelve candidates per node.
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] dir : directions) {
            int nx = x + dir[0];
            int nz = z + dir[1];
            if (nx < minX || nx > maxX || nz < minZ || nz > maxZ) {
                continue;
            }
            for (int dy = -1; dy <= 1; dy++) {
                int ny = y + dy;
                if (ny < minY || ny > maxY) {
                    continue;
                }
                BlockPos nextPos = new BlockPos(nx, ny, nz);
                if (!isFootPositionValid(nextPos)) {
                    continue;
                }
                double stepCost = SUPPORTED_STEP_COST;
                double gCost = current.gCost + stepCost;
                double fCost = gCost + heuristic(nextPos);
                long key = nextPos.asLong();
                PathNode best = bestNodes.get(key);
                // An equal cost does not replace the stored node, so the first node to reach a
                // position at a given cost keeps it.
                if (best != null && best.gCost <= gCost) {
                    continue;
                }
                PathNode nextNode = new PathNode(nextPos, gCost, fCost, current);
                bestNodes.put(key, nextNode);
                openQueue.add(nextNode);
            }
        }
    }

    private boolean isGoal(PathNode node) {
        return node.pos.equals(target);
    }

    /**
     * Sum of the absolute X, Z and Y distances. For example, from (0, 64, 0) to a target at (3,
     * 65, 4) it gives 3 + 4 + 1 = 8.
     */
    private double heuristic(BlockPos pos) {
        return Math.abs(pos.getX() - target.getX()) + Math.abs(pos.getZ() - target.getZ()) + Math.abs(pos.getY() - target.getY());
    }

    private boolean isFootPositionValid(BlockPos pos) {
        if (isBlockedByBuildings(pos)) {
            return false;
        }
        if (!hasSupport(pos)) {
            return false;
        }
        // Integer halving gives a square of side 2 × (roadWidth / 2) + 1, so even widths grow.
        // Width 3 gives 3×3, width 4 gives 5×5, and width 1 or 0 gives only the centre column.
        int half = roadWidth / 2;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                BlockPos base = pos.offset(dx, 0, dz);
                if (isBlockedByBuildings(base)) {
                    return false;
                }
                for (int dy = 0; dy < clearanceHeight; dy++) {
                    BlockPos checkPos = base.offset(0, dy, 0);
                    if (isBlockedByAllowedBuildingBlocks(checkPos)) {
                        return false;
                    }
                    BlockState state = level.getBlockState(checkPos);
                    if (!manager.isClearBlock(state)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isBlockedByBuildings(BlockPos pos) {
        if (manager.isBlockedByBuilding(level, pos, allowedBuildingId)) {
            return true;
        }
        return isBlockedByAllowedBuildingBlocks(pos);
    }

    /**
     * Positions in this set are treated as blocked. A null set blocks nothing.
     */
    private boolean isBlockedByAllowedBuildingBlocks(BlockPos pos) {
        return allowedBuildingBlocks != null && allowedBuildingBlocks.contains(pos.asLong());
    }

    /**
     * Passes if any single block one layer below the footprint is solid support, so the rest of
     * the footprint may sit over gaps.
     */
    private boolean hasSupport(BlockPos pos) {
        int half = roadWidth / 2;
        BlockPos below = pos.below();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                BlockPos checkPos = below.offset(dx, 0, dz);
                BlockState state = level.getBlockState(checkPos);
                if (manager.isSolidSupport(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The private constructor means only the pathfinder creates these nodes, and only the position
     * is readable from outside.
     */
    public static class PathNode {
        private final BlockPos pos;
        private final double gCost;
        private final double fCost;
        private final PathNode parent;

        private PathNode(BlockPos pos, double gCost, double fCost, PathNode parent) {
            this.pos = pos;
            this.gCost = gCost;
            this.fCost = fCost;
            this.parent = parent;
        }

        public BlockPos getPos() {
            return pos;
        }
    }
}
