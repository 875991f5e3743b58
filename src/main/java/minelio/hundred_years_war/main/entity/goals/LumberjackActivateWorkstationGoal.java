/*
 * Sends a lumberjack to its nearest lumber workstation and keeps it working there. canUse and
 * canContinueToUse both refuse while the lumberjack is holding or on strike, and require a
 * position that still holds a lumber workstation block entity. Once within 3 blocks, tick swings
 * the arm every 3 to 7 ticks and triggers the workstation every 10 to 30 ticks. Farther away, it
 * re-paths whenever the previous path has finished. stop clears the workstation and imposes a
 * search cooldown, so the next activation searches again.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;

public class LumberjackActivateWorkstationGoal extends Goal {
    private final LumberjackEntity lumberjack;
    private final int searchRange;
    private BlockPos targetWorkstation;
    private int workCooldown;
    /**
     * Counts down by one per canUse call, not per game tick. It is set by stop.
     */
    private int searchCooldown;
    private int armSwingCooldown;
    private static final int MIN_WORK_INTERVAL = 10;
    private static final int MAX_WORK_INTERVAL = 30;
    private static final int SEARCH_COOLDOWN = 30;
    private static final int ARM_SWING_INTERVAL = 5;
    private static final int ARM_SWING_RANDOMNESS = 2;
    private final Random random = new Random();

    public LumberjackActivateWorkstationGoal(LumberjackEntity lumberjack, int searchRange) {
        this.lumberjack = lumberjack;
        this.searchRange = searchRange;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.lumberjack.commandHold() || this.lumberjack.isOnStrike()) {
            return false;
        }

        // Each refused call consumes one count, so after stop the lumberjack makes 30 calls before
        // it searches again.
        if (this.searchCooldown > 0) {
            this.searchCooldown--;
            return false;
        }

        // Reuses the stored workstation while its block entity is still a lumber workstation,
        // which skips a new search.
        if (this.targetWorkstation != null && this.isWorkstationValid(this.targetWorkstation)) {
            return true;
        }

        this.targetWorkstation = this.lumberjack.findNearestWorkstation();
        return this.targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.lumberjack.commandHold() || this.lumberjack.isOnStrike()) {
            return false;
        }
        return this.targetWorkstation != null && this.isWorkstationValid(this.targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        if (this.lumberjack.level() == null) return false;
        BlockEntity be = this.lumberjack.level().getBlockEntity(pos);
        return be instanceof LumberWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (this.targetWorkstation != null) {
            PathNavigation pathNav = this.lumberjack.getNavigation();
            pathNav.moveTo(
                    this.targetWorkstation.getX() + 0.5,
                    this.targetWorkstation.getY(),
                    this.targetWorkstation.getZ() + 0.5,
                    1.0
            );
            this.resetWorkCooldown();
            // The swing delay is 5 + nextInt(5) - 2, which gives 3 to 7 ticks.
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (this.targetWorkstation == null) {
            return;
        }

        double distance = this.lumberjack.distanceToSqr(
                this.targetWorkstation.getX() + 0.5,
                this.targetWorkstation.getY(),
                this.targetWorkstation.getZ() + 0.5
        );

        // The distance is squared, so 9.0 means within 3 blocks of the block's center.
        if (distance <= 9.0) {
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                this.lumberjack.swing(InteractionHand.MAIN_HAND);
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
            }

            if (workCooldown > 0) {
                workCooldown--;
            } else {
                this.triggerWorkstationWork();
                this.resetWorkCooldown();
            }

            // Navigation is stopped on every in-range tick, so the lumberjack stays at the
            // workstation.
            this.lumberjack.getNavigation().stop();
        } else {
            PathNavigation pathNav = this.lumberjack.getNavigation();
            // A new path is requested only after the old one is done, so a running path is not
            // restarted every tick.
            if (pathNav.isDone()) {
                pathNav.moveTo(
                        this.targetWorkstation.getX() + 0.5,
                        this.targetWorkstation.getY(),
                        this.targetWorkstation.getZ() + 0.5,
                        1.0
                );
            }
        }
    }

    private void resetWorkCooldown() {
        // nextInt(21) + 10 gives 10 to 30 ticks inclusive.
        this.workCooldown = this.lumberjack.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1) + MIN_WORK_INTERVAL;
    }

    private void triggerWorkstationWork() {
        BlockEntity be = this.lumberjack.level().getBlockEntity(this.targetWorkstation);
        // The block entity is looked up again because the block can change between validation and
        // this tick.
        if (be instanceof LumberWorkstationBlockEntity lumberWorkstation) {
            lumberWorkstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // Clearing the workstation forces a fresh search once the cooldown has run out.
        this.searchCooldown = SEARCH_COOLDOWN;
        this.targetWorkstation = null;
        this.lumberjack.getNavigation().stop();
    }
}
