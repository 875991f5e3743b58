// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.PanicGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX;
    protected double posY;
    protected double posZ;
    protected boolean isRunning;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** A mob that was hurt lately, or is burning, runs. */
    protected boolean shouldPanic() {
        return this.mob.getLastHurtByMob() != null || this.mob.isOnFire();
    }

    @Override
    public boolean canUse() {
        if (!this.shouldPanic()) {
            return false;
        }
        // This always succeeds with a point exactly 5 blocks away at the same height, which may
        // not be reachable, and never looks for water when burning; the real goal asks for a
        // random reachable spot and can fail.
        double angle = this.mob.getRandom().nextDouble() * Math.PI * 2.0D;
        this.posX = this.mob.getX() + Math.cos(angle) * 5.0D;
        this.posY = this.mob.getY();
        this.posZ = this.mob.getZ() + Math.sin(angle) * 5.0D;
        return true;
    }

    public boolean isRunning() { return this.isRunning; }

    @Override
    public void start() {
        this.mob.getNavigation().moveTo(this.posX, this.posY, this.posZ, this.speedModifier);
        this.isRunning = true;
    }

    @Override
    public void stop() {
        this.isRunning = false;
    }

    @Override
    public boolean canContinueToUse() { return !this.mob.getNavigation().isDone(); }
}
