// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.NodeEvaluator: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Map<Integer, Node> nodes = new HashMap<>();
    protected int entityWidth;
    protected int entityHeight;
    protected int entityDepth;
    protected boolean canPassDoors;
    protected boolean canOpenDoors;
    protected boolean canFloat;
    protected boolean canWalkOverFences;

    public void prepare(PathNavigationRegion level, Mob mob) {
        this.currentContext = new PathfindingContext(level, mob);
        this.mob = mob;
        this.nodes.clear();
        this.entityWidth = (int) Math.floor(mob.getBbWidth() + 1.0F);
        this.entityHeight = (int) Math.floor(mob.getBbHeight() + 1.0F);
        this.entityDepth = (int) Math.floor(mob.getBbWidth() + 1.0F);
    }

    public void done() {
        this.currentContext = null;
        this.mob = null;
    }

    protected Node getNode(BlockPos pos) { return this.getNode(pos.getX(), pos.getY(), pos.getZ()); }

    protected Node getNode(int x, int y, int z) {
        return this.nodes.computeIfAbsent(Node.createHash(x, y, z), k -> new Node(x, y, z));
    }

    public abstract Node getStart();

    public abstract Target getTarget(double x, double y, double z);

    protected Target getTargetNodeAt(double x, double y, double z) {
        return new Target(this.getNode((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
    }

    public abstract int getNeighbors(Node[] output, Node node);

    public abstract PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob);

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public PathType getPathType(Mob mob, BlockPos pos) {
        return this.getPathType(new PathfindingContext(mob.level(), mob), pos.getX(), pos.getY(), pos.getZ());
    }

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public void setCanWalkOverFences(boolean canWalkOverFences) { this.canWalkOverFences = canWalkOverFences; }

    public boolean canPassDoors() { return this.canPassDoors; }

    public boolean canOpenDoors() { return this.canOpenDoors; }

    public boolean canFloat() { return this.canFloat; }

    public boolean canWalkOverFences() { return this.canWalkOverFences; }

    /**
     * Always false in this stub; the game counts fire, lava, magma blocks, lit campfires and lava
     * cauldrons as burning.
     */
    public static boolean isBurningBlock(net.minecraft.world.level.block.state.BlockState state) { return false; }
}
