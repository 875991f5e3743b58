// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.Target: only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class Target extends Node {
    private float bestHeuristic = Float.MAX_VALUE;
    private Node bestNode;
    private boolean reached;

    public Target(Node node) {
        super(node.x, node.y, node.z);
    }

    public Target(int x, int y, int z) {
        super(x, y, z);
    }

    public void updateBest(float heuristic, Node node) {
        if (heuristic < this.bestHeuristic) {
            this.bestHeuristic = heuristic;
            this.bestNode = node;
        }
    }

    public Node getBestNode() { return this.bestNode; }

    public void setReached() { this.reached = true; }

    public boolean isReached() { return this.reached; }
}
