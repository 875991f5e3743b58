// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.PathfinderMob: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public float getWalkTargetValue(BlockPos pos) { return this.getWalkTargetValue(pos, this.level()); }

    public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0.0F; }

    public boolean isPathFinding() { return !this.getNavigation().isDone(); }

    /**
     * Always false in this stub; Minecraft's version reports a panic memory or a running panic
     * goal.
     */
    public boolean isPanicking() { return false; }

    protected boolean shouldStayCloseToLeashHolder() { return true; }
}
