/*
 * Holds the mob in place. start stops navigation, clears its target, anchors its home position at
 * the block it stands on, sets an arrival radius of at least 0.5, raises the hold flag, and then
 * immediately signals the command queue to move on. The goal stays active for as long as
 * commandHold() remains true.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HoldGoal extends Goal implements CommandedGoal{
    protected BaseCombatEntity mob;

    public HoldGoal(BaseCombatEntity mob) {
        this.mob = mob;
    }

    @Override
    public void start(){
        this.mob.getNavigation().stop();
        this.mob.setHywTarget(null);
        this.mob.setHomePosition(this.mob.blockPosition());
        double holdRadius = Math.max(this.mob.getDefaultArrivalDistance(), 0.5D);
        this.mob.setArrivalDistance(holdRadius);
        this.mob.setCommandHold(true);
        // Finishes the command right away while the hold flag keeps the goal running, so the next
        // queued command can proceed.
        executeNext();
    }

    @Override
    public boolean canUse(){
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return this.mob.commandHold();
    }

    @Override
    public void executeNext() {
        this.mob.setShouldExecuteNext(true);
        this.mob.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        // Lets the goal be pointed at a replacement entity instance without rebuilding it.
        this.mob = newEntity;
    }
}
