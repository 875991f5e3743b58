// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.Node: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int x;
    public final int y;
    public final int z;
    private final int hash;
    public int heapIdx = -1;
    public float g;
    public float h;
    public float f;
    public Node cameFrom;
    public boolean closed;
    public float walkedDistance;
    public float costMalus;
    public PathType type = PathType.BLOCKED;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.hash = createHash(x, y, z);
    }

    public Node cloneAndMove(int x, int y, int z) {
        Node node = new Node(x, y, z);
        node.heapIdx = this.heapIdx;
        node.g = this.g;
        node.h = this.h;
        node.f = this.f;
        node.cameFrom = this.cameFrom;
        node.closed = this.closed;
        node.walkedDistance = this.walkedDistance;
        node.costMalus = this.costMalus;
        node.type = this.type;
        return node;
    }

    public static int createHash(int x, int y, int z) {
        return y & 0xFF | (x & 32767) << 8 | (z & 32767) << 24 | (x < 0 ? Integer.MIN_VALUE : 0) | (z < 0 ? 32768 : 0);
    }

    public float distanceTo(Node node) {
        float dx = (float) (node.x - this.x);
        float dy = (float) (node.y - this.y);
        float dz = (float) (node.z - this.z);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceToXZ(Node node) {
        float dx = (float) (node.x - this.x);
        float dz = (float) (node.z - this.z);
        return (float) Math.sqrt(dx * dx + dz * dz);
    }

    public float distanceTo(BlockPos pos) {
        float dx = (float) (pos.getX() - this.x);
        float dy = (float) (pos.getY() - this.y);
        float dz = (float) (pos.getZ() - this.z);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceToSqr(Node node) {
        float dx = (float) (node.x - this.x);
        float dy = (float) (node.y - this.y);
        float dz = (float) (node.z - this.z);
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceToSqr(BlockPos pos) {
        float dx = (float) (pos.getX() - this.x);
        float dy = (float) (pos.getY() - this.y);
        float dz = (float) (pos.getZ() - this.z);
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceManhattan(Node node) {
        return (float) (Math.abs(node.x - this.x) + Math.abs(node.y - this.y) + Math.abs(node.z - this.z));
    }

    public float distanceManhattan(BlockPos pos) {
        return (float) (Math.abs(pos.getX() - this.x) + Math.abs(pos.getY() - this.y) + Math.abs(pos.getZ() - this.z));
    }

    public BlockPos asBlockPos() { return new BlockPos(this.x, this.y, this.z); }

    public Vec3 asVec3() { return new Vec3(this.x, this.y, this.z); }

    public boolean inOpenSet() { return this.heapIdx >= 0; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node node && this.hash == node.hash && this.x == node.x && this.y == node.y && this.z == node.z;
    }

    @Override
    public int hashCode() { return this.hash; }

    @Override
    public String toString() { return "Node{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}"; }
}
