/*
 * Immutable pair holding a class_1352 goal and an integer priority, both exposed as public final
 * fields.
 */
package minelio.hundred_years_war.entity.goals;

import net.minecraft.class_1352;

public class PrioritizedGoal {
    public final int priority;
    public final class_1352 goal;

    public PrioritizedGoal(int priority, class_1352 goal) {
        this.priority = priority;
        this.goal = goal;
    }

}
