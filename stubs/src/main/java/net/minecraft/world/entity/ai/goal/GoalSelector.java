// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.goal.GoalSelector: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean canUse() { return false; }
    }) {
        @Override
        public boolean isRunning() { return false; }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {
    }

    public void addGoal(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        this.availableGoals.removeIf(wrapped -> {
            if (filter.test(wrapped.getGoal())) {
                wrapped.stop();
                return true;
            }
            return false;
        });
        this.lockedFlags.values().removeIf(wrapped -> !this.availableGoals.contains(wrapped));
    }

    public void removeGoal(Goal goal) {
        this.removeAllGoals(g -> g == goal);
    }

    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag flag : goal.getFlags()) {
            if (flags.contains(flag)) {
                return true;
            }
        }
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            if (!this.lockedFlags.getOrDefault(flag, NO_GOAL).canBeReplacedBy(goal)) {
                return false;
            }
        }
        return true;
    }

    /** Stops goals that may no longer run, starts the best ones that may, and ticks the running. */
    public void tick() {
        for (WrappedGoal goal : this.availableGoals) {
            if (goal.isRunning() && (goalContainsAnyFlags(goal, this.disabledFlags) || !goal.canContinueToUse())) {
                goal.stop();
            }
        }
        this.lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal goal : this.availableGoals) {
            if (!goal.isRunning() && !goalContainsAnyFlags(goal, this.disabledFlags) && this.goalCanBeReplacedForAllFlags(goal) && goal.canUse()) {
                for (Goal.Flag flag : goal.getFlags()) {
                    WrappedGoal current = this.lockedFlags.getOrDefault(flag, NO_GOAL);
                    current.stop();
                    this.lockedFlags.put(flag, goal);
                }
                goal.start();
            }
        }
        this.tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal goal : this.availableGoals) {
            if (goal.isRunning() && (tickAll || goal.requiresUpdateEveryTick())) {
                goal.tick();
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() { return this.availableGoals; }

    public Stream<WrappedGoal> getRunningGoals() { return this.availableGoals.stream().filter(WrappedGoal::isRunning); }

    public void disableControlFlag(Goal.Flag flag) { this.disabledFlags.add(flag); }

    public void enableControlFlag(Goal.Flag flag) { this.disabledFlags.remove(flag); }

    public void setControlFlag(Goal.Flag flag, boolean enabled) {
        if (enabled) {
            this.enableControlFlag(flag);
        } else {
            this.disableControlFlag(flag);
        }
    }
}
