/*
 * One-shot command goal that stops the mob where it is, clears its target, anchors its home
 * position at its current pathing block and stores an idle facing yaw. The yaw is either given
 * outright or derived from the direction to a command position. All the work happens in start,
 * which marks the goal done and reports completion at once, and canContinueToUse is always false.
 * When no further command is queued, the mob is put on command hold so it stays in place.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 原地面朝指定世界坐标或指定朝向；若无后续命令则保持原地。
 */
public class FacingGoal extends Goal implements CommandedGoal {
    /**
     * Not final so updateEntityReference can rebind the goal to a replacement entity.
     */
    private BaseCombatEntity mob;
    private final Vec3 targetPosition;
    /**
     * When set, it takes priority over targetPosition.
     */
    private final Float facingYaw;
    private boolean done;

    public FacingGoal(BaseCombatEntity mob, Vec3 targetPosition, Float facingYaw) {
        this.mob = mob;
        this.targetPosition = targetPosition;
        this.facingYaw = facingYaw;
    }

    @Override
    public boolean canUse() {
        return !this.done && this.mob != null && this.mob.isAlive()
                && (this.targetPosition != null || this.facingYaw != null);
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        this.mob.getNavigation().stop();
        this.mob.setHywTarget(null);
        this.mob.setHomePosition(SableEntityRotationCompat.getLongDistancePathingBlockPos(this.mob));
        Float yaw = this.resolveFacingYaw();
        if (yaw != null) {
            this.mob.setIdleFacingDirection(yaw);
        }
        // Command hold is set only when nothing follows, so a queued command can still move the
        // mob.
        if (!this.mob.hasQueuedCommandAfterCurrent()) {
            this.mob.setCommandHold(true);
        }
        // done is set before executeNext so canUse cannot start this goal again.
        this.done = true;
        this.executeNext();
    }

    @Override
    public void executeNext() {
        this.mob.setShouldExecuteNext(true);
        this.mob.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.mob = newEntity;
    }

    /**
     * An explicit yaw wins. Otherwise the target is projected to world coordinates, and a
     * horizontal offset below 0.001 blocks (1.0E-6 squared) gives null, which leaves the facing
     * unchanged.
     */
    private Float resolveFacingYaw() {
        if (this.facingYaw != null) {
            return this.facingYaw;
        }
        if (this.targetPosition == null) {
            return null;
        }
        Vec3 targetWorldPosition = SableEntityRotationCompat.projectCommandPositionToWorld(
                this.mob.level(),
                this.targetPosition
        );
        Vec3 direction = targetWorldPosition.subtract(this.mob.position());
        if (direction.x * direction.x + direction.z * direction.z < 1.0E-6D) {
            return null;
        }
        return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
    }
}
