// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.RandomStandGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class RandomStandGoal extends Goal {
    private final AbstractHorse horse;
    private int nextStand;

    public RandomStandGoal(AbstractHorse horse) {
        this.horse = horse;
        this.resetStandInterval();
    }

    @Override
    public boolean canUse() {
        if (this.horse.isVehicle() || this.horse.isStanding() || this.horse.isBaby()) {
            return false;
        }
        return this.nextStand-- <= 0;
    }

    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() {
        this.horse.standIfPossible();
        this.resetStandInterval();
    }

    private void resetStandInterval() {
        this.nextStand = 1200 + this.horse.getRandom().nextInt(1200);
    }
}
