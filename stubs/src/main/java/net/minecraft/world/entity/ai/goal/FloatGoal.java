// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.FloatGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.JUMP));
        mob.getNavigation().setCanFloat(true);
    }

    @Override
    public boolean canUse() {
        // This stub only checks that a jump threshold is positive, unlike Minecraft, which
        // compares the mob's water height against that threshold.
        return this.mob.isInWater() && this.mob.getFluidJumpThreshold() > 0.0D || this.mob.isInLava();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        if (this.mob.getRandom().nextFloat() < 0.8F) {
            this.mob.getJumpControl().jump();
        }
    }
}
