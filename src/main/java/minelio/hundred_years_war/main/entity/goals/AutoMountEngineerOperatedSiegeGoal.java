/*
 * Makes a combat mob that is a SiegeEngineer board a nearby engineer-operated siege entity that
 * has no operational crew and still has a free engineer seat. The goal first looks for sieges the
 * mob can mount where it stands. Only when the mob's auto combat strategy is on does it widen to
 * any siege in the search box and walk there. The chosen siege is cached in targetSiege and
 * rechecked in canContinueToUse and in every tick. stop stops all movement and clears the target.
 * Manual commands, holds, riding or lacking crew-dependent logic keep the goal from running.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * 工程师单位自动寻找并搭乘附近空闲的工程师操作攻城器械的目标。
 */
public class AutoMountEngineerOperatedSiegeGoal extends Goal {
    /**
     * Blocks added on every side of the mob's bounding box to form the search box when no range is
     * given.
     */
    private static final double DEFAULT_SEARCH_RANGE = 24.0;

    private final BaseCombatEntity mob;
    private final double speedModifier;
    private final double searchRange;
    /**
     * Null when no candidate is known; rechecked every tick because the siege can gain a crew,
     * lose its free seat or be removed.
     */
    private EngineerOperatedSiegeEntity targetSiege;

    public AutoMountEngineerOperatedSiegeGoal(BaseCombatEntity mob, double speedModifier) {
        this(mob, speedModifier, DEFAULT_SEARCH_RANGE);
    }

    public AutoMountEngineerOperatedSiegeGoal(BaseCombatEntity mob, double speedModifier, double searchRange) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.searchRange = searchRange;
        // With MOVE and LOOK set, the goal selector will not run other goals that need movement or
        // looking at the same time as this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!this.canMountSiege()) {
            return false;
        }

        // A siege reachable without walking is preferred; the wider search runs only when the mob
        // may move on its own.
        this.targetSiege = this.findNearestAvailableSiege(true);
        if (this.targetSiege == null && this.canSeekSiege()) {
            this.targetSiege = this.findNearestAvailableSiege(false);
        }
        return this.targetSiege != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.canMountSiege()) {
            return false;
        }
        // The current target is kept while it is valid and either already in reach or the mob may
        // walk to it; otherwise the search repeats as in canUse.
        if (this.isValidTarget(this.targetSiege) && (this.isInRidingRange(this.targetSiege) || this.canSeekSiege())) {
            return true;
        }

        this.targetSiege = this.findNearestAvailableSiege(true);
        if (this.targetSiege == null && this.canSeekSiege()) {
            this.targetSiege = this.findNearestAvailableSiege(false);
        }
        return this.targetSiege != null;
    }

    @Override
    public void start() {
        this.mob.clearIdleFacingDirection();
    }

    @Override
    public void stop() {
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.targetSiege = null;
    }

    @Override
    public void tick() {
        // && binds tighter than ||, so the search repeats when the target is invalid, or when it
        // is out of reach and the mob may not walk to it.
        if (!this.isValidTarget(this.targetSiege) || !this.isInRidingRange(this.targetSiege) && !this.canSeekSiege()) {
            this.targetSiege = this.findNearestAvailableSiege(true);
            if (this.targetSiege == null && this.canSeekSiege()) {
                this.targetSiege = this.findNearestAvailableSiege(false);
            }
            if (this.targetSiege == null) {
                this.mob.getNavigation().stop();
                this.mob.stopCrossDomainMovement();
                return;
            }
        }

        this.mob.getLookControl().setLookAt(this.targetSiege, 30.0f, 30.0f);

        if (this.isInRidingRange(this.targetSiege)) {
            this.mob.getNavigation().stop();
            this.mob.stopCrossDomainMovement();
            // Boards as soon as it is in reach; passing true forces the mount, and the next
            // canContinueToUse fails because the mob is now a passenger.
            this.mob.startRiding(this.targetSiege, true);
            return;
        }

        // Without the auto strategy, an out-of-reach target is only looked at and never
        // approached.
        if (!this.canSeekSiege()) {
            return;
        }

        Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(this.targetSiege);
        Vec3 navigationTarget = this.mob.resolveNavigationTarget(logicalTarget);
        // This state is read before moveTo replaces the path, so a path that was already finished
        // or stuck still triggers direct movement this tick.
        boolean shouldEnterDirect = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
        boolean started = this.mob.getNavigation()
                .moveTo(navigationTarget.x, navigationTarget.y, navigationTarget.z, this.speedModifier);
        // Direct resolved movement is the fallback whenever pathing failed to start or is finished
        // or stuck.
        if (shouldEnterDirect || !started || this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck()) {
            this.mob.updateDirectResolvedMovement(logicalTarget, this.speedModifier);
        }
    }

    private boolean canMountSiege() {
        if (!(this.mob instanceof SiegeEngineer)) {
            return false;
        }
        if (!this.mob.canExecuteCrewDependentLogic()) {
            return false;
        }
        // A mob that is already riding cannot take a new siege.
        return !this.mob.isPassenger() && !this.hasManualCommandOverride();
    }

    private boolean canSeekSiege() {
        return this.mob.isAutoCombatStrategy();
    }

    /**
     * True when any command state is active; the goal then yields entirely, even when a free siege
     * is already within reach.
     */
    private boolean hasManualCommandOverride() {
        return this.mob.commandHold()
                || this.mob.isHolding()
                || this.mob.getActiveFollowTargetEntity() != null
                || this.mob.getCurrentCommandedGoal() != null
                || !this.mob.getGoalQueue().isEmpty()
                || this.mob.isFormationMoveFirstStageActive();
    }

    /**
     * With ridingRangeOnly set, only sieges that can be mounted now are kept; of the rest the one
     * nearest to the mob by squared distance wins, and null means none.
     */
    private EngineerOperatedSiegeEntity findNearestAvailableSiege(boolean ridingRangeOnly) {
        AABB searchBox = this.mob.getBoundingBox().inflate(this.searchRange);
        return this.mob.level().getEntitiesOfClass(
                EngineerOperatedSiegeEntity.class,
                searchBox,
                siegeEntity -> this.isValidTarget(siegeEntity)
                        && (!ridingRangeOnly || this.isInRidingRange(siegeEntity))
        ).stream()
                .min(Comparator.comparingDouble(this.mob::distanceToSqr))
                .orElse(null);
    }

    /**
     * Crewed sieges and those without a free engineer seat are rejected; unowned ones are
     * accepted, owned ones only when ServerRelationHelper reports the relation as protected.
     */
    private boolean isValidTarget(EngineerOperatedSiegeEntity siegeEntity) {
        if (siegeEntity == null || siegeEntity == this.mob || !siegeEntity.isAlive() || siegeEntity.isRemoved()) {
            return false;
        }
        if (siegeEntity.hasOperationalCrew() || !siegeEntity.hasAvailableEngineerSeat()) {
            return false;
        }
        if (siegeEntity.getOwnerUUID() == null) {
            return true;
        }
        return ServerRelationHelper.isRelationProtected(this.mob, siegeEntity);
    }

    /**
     * Reach test: horizontal distance at most max(3 × width, 2), and the mob's Y from half the
     * siege height below its base to one full height above. Width 1.5, height 2 gives 4.5 blocks
     * and a Y difference of −1 to 2; width 0.5 still gives 2 blocks.
     */
    private boolean isInRidingRange(EngineerOperatedSiegeEntity siegeEntity) {
        if (siegeEntity == null) {
            return false;
        }
        double deltaX = this.mob.getX() - siegeEntity.getX();
        double deltaZ = this.mob.getZ() - siegeEntity.getZ();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double heightDiff = this.mob.getY() - siegeEntity.getY();
        double vehicleHeight = siegeEntity.getBbHeight();
        double minHeightDiff = -0.5 * vehicleHeight;
        double maxHeightDiff = vehicleHeight;
        double maxHorizontalDistance = Math.max(siegeEntity.getBbWidth() * 3.0, 2.0);
        return horizontalDistance <= maxHorizontalDistance
                && heightDiff >= minHeightDiff
                && heightDiff <= maxHeightDiff;
    }
}
