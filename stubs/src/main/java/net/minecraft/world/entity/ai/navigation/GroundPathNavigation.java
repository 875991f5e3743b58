// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.navigation.GroundPathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    private boolean avoidSun;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        this.nodeEvaluator = new WalkNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() {
        return this.mob.onGround() || this.mob.isInLiquid() || this.mob.isPassenger();
    }

    @Override
    protected Vec3 getTempMobPos() {
        // This uses the block Y, while the real class uses the water surface height when the mob
        // swims.
        return new Vec3(this.mob.getX(), this.mob.getBlockY(), this.mob.getZ());
    }

    @Override
    public Path createPath(BlockPos pos, int accuracy) {
        // This passes the spot through unchanged; the real class first moves an air target down to
        // the ground, or a solid one up to free space.
        return super.createPath(pos, accuracy);
    }

    @Override
    public Path createPath(Entity entity, int accuracy) {
        return this.createPath(entity.blockPosition(), accuracy);
    }

    public void setCanOpenDoors(boolean canOpenDoors) { this.nodeEvaluator.setCanOpenDoors(canOpenDoors); }

    public boolean canPassDoors() { return this.nodeEvaluator.canPassDoors(); }

    public void setCanPassDoors(boolean canPassDoors) { this.nodeEvaluator.setCanPassDoors(canPassDoors); }

    public boolean canOpenDoors() { return this.nodeEvaluator.canOpenDoors(); }

    /**
     * This is only stored, since the stub never trims sunlit nodes from a path.
     */
    public void setAvoidSun(boolean avoidSun) { this.avoidSun = avoidSun; }

    public void setCanWalkOverFences(boolean canWalkOverFences) { this.nodeEvaluator.setCanWalkOverFences(canWalkOverFences); }
}
