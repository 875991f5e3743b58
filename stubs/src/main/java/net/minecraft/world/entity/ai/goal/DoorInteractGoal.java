// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.DoorInteractGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public abstract class DoorInteractGoal extends Goal {
    protected Mob mob;
    protected BlockPos doorPos = BlockPos.ZERO;
    protected boolean hasDoor;

    public DoorInteractGoal(Mob mob) {
        this.mob = mob;
    }

    /**
     * This stub always returns false, unlike Minecraft, which looks along the mob's path for a
     * door after a collision.
     */
    @Override
    public boolean canUse() { return false; }

    @Override
    public boolean canContinueToUse() { return false; }
}
