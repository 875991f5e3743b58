/*
 * Immutable holder pairing a Goal with an int priority; both fields are public and final.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.ai.goal.Goal;

public class PrioritizedGoal {
    public final int priority;
    public final Goal goal;

    public PrioritizedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }
}
