/*
 * Random wandering for combat mobs, avoiding water. canUse repeats the parent's checks and adds
 * three: wandering stops when the mob asks to suppress it, a mob with a home position stays put
 * unless told to ignore it, and the idle-time limit can be turned off. Suppression also ends a
 * stroll already in progress. The wrapped mob must be a BaseCombatEntity, because both overrides
 * cast to it.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HywWaterAvoidingRandomStrollGoal extends WaterAvoidingRandomStrollGoal {
    /**
     * When false, mobs keep wandering even after being idle for 100 or more ticks.
     */
    private final boolean checkNoActionTime;

    public HywWaterAvoidingRandomStrollGoal(PathfinderMob pathfinderMob, double speedModifier) {
        // Defaults to applying the idle-time check.
        this(pathfinderMob, speedModifier, true);
    }

    public HywWaterAvoidingRandomStrollGoal(PathfinderMob pathfinderMob, double speedModifier, boolean checkNoActionTime) {
        super(pathfinderMob, speedModifier);
        this.checkNoActionTime = checkNoActionTime;
    }

    @Override
    public boolean canContinueToUse() {
        BaseCombatEntity combatEntity = (BaseCombatEntity) this.mob;
        return !combatEntity.shouldSuppressWanderBehavior() && super.canContinueToUse();
    }

    @Override
    public boolean canUse() {
        BaseCombatEntity combatEntity = (BaseCombatEntity) this.mob;
        if (combatEntity.shouldSuppressWanderBehavior()) {
            return false;
        }
        // A mob anchored to a home position does not stroll away from it unless it is told to
        // ignore that position.
        if (combatEntity.getHomePosition() != null && !combatEntity.shouldIgnoreHomePosition()) {
            return false;
        }
        if (this.mob.hasControllingPassenger()) {
            return false;
        }
        if (!this.forceTrigger) {
            if (this.checkNoActionTime && this.mob.getNoActionTime() >= 100) {
                return false;
            }
            // Without a forced trigger, a stroll starts with a chance of one in
            // reducedTickDelay(interval) per call.
            if (this.mob.getRandom().nextInt(RandomStrollGoal.reducedTickDelay(this.interval)) != 0) {
                return false;
            }
        }

        Vec3 position = this.getPosition();
        if (position == null) {
            return false;
        } else {
            this.wantedX = position.x;
            this.wantedY = position.y;
            this.wantedZ = position.z;
            // Clearing forceTrigger uses it up, so it forces only one stroll.
            this.forceTrigger = false;
            return true;
        }
    }
}
