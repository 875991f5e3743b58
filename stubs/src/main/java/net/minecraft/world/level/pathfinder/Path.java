// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.Path: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceManhattan(target);
        this.reached = reached;
    }

    public void advance() { this.nextNodeIndex++; }

    public boolean notStarted() { return this.nextNodeIndex <= 0; }

    public boolean isDone() { return this.nextNodeIndex >= this.nodes.size(); }

    @Nullable
    public Node getEndNode() { return this.nodes.isEmpty() ? null : this.nodes.get(this.nodes.size() - 1); }

    public Node getNode(int index) { return this.nodes.get(index); }

    public void truncateNodes(int length) {
        if (this.nodes.size() > length) {
            this.nodes.subList(length, this.nodes.size()).clear();
        }
    }

    public void replaceNode(int index, Node node) { this.nodes.set(index, node); }

    public int getNodeCount() { return this.nodes.size(); }

    public int getNextNodeIndex() { return this.nextNodeIndex; }

    public void setNextNodeIndex(int index) { this.nextNodeIndex = index; }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = this.nodes.get(index);
        double offset = (double) ((int) (entity.getBbWidth() + 1.0F)) * 0.5D;
        return new Vec3((double) node.x + offset, (double) node.y, (double) node.z + offset);
    }

    public BlockPos getNodePos(int index) { return this.nodes.get(index).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return this.getEntityPosAtNode(entity, this.nextNodeIndex); }

    public BlockPos getNextNodePos() { return this.nodes.get(this.nextNodeIndex).asBlockPos(); }

    public Node getNextNode() { return this.nodes.get(this.nextNodeIndex); }

    @Nullable
    public Node getPreviousNode() { return this.nextNodeIndex > 0 ? this.nodes.get(this.nextNodeIndex - 1) : null; }

    public boolean sameAs(@Nullable Path other) {
        if (other == null || other.nodes.size() != this.nodes.size()) {
            return false;
        }
        for (int i = 0; i < this.nodes.size(); i++) {
            Node a = this.nodes.get(i);
            Node b = other.nodes.get(i);
            if (a.x != b.x || a.y != b.y || a.z != b.z) {
                return false;
            }
        }
        return true;
    }

    public boolean canReach() { return this.reached; }

    public BlockPos getTarget() { return this.target; }

    public float getDistToTarget() { return this.distToTarget; }

    @Override
    public String toString() { return "Path(length=" + this.nodes.size() + ")"; }
}
