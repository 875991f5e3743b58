/*
 * Runs a fisher's work at a fishing workstation: it picks a workstation block, walks the fisher to
 * it, and once within three blocks swings the arm and triggers the workstation's work at random
 * intervals. canUse either keeps a still-valid target or asks the fisher for the nearest one.
 * start begins pathing and seeds both timers. tick then either counts the timers down or re-paths.
 * stop clears the target and sets a search cooldown that canUse counts down before it searches
 * again. The goal never runs while the fisher holds on command or is on strike.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.FisherEntity;

public class FisherActivateWorkstationGoal extends Goal {
    private final FisherEntity fisher;
    private final int searchRange;
    private BlockPos targetWorkstation;
    private int workCooldown;
    private int searchCooldown;
    private int armSwingCooldown;

    private static final int MIN_WORK_INTERVAL = 15; // Минимальная задержка
    private static final int MAX_WORK_INTERVAL = 40; // Максимальная задержка
    private static final int SEARCH_COOLDOWN = 30;
    private static final int ARM_SWING_INTERVAL = 8;
    private static final int ARM_SWING_RANDOMNESS = 2;

    private final Random random = new Random();

    public FisherActivateWorkstationGoal(FisherEntity fisher, int searchRange) {
        this.fisher = fisher;
        this.searchRange = searchRange;
        // Only MOVE is claimed, so goals with other flags can run alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (fisher.commandHold() || fisher.isOnStrike()) {
            return false;
        }

        // The cooldown drops by one per canUse call, and no search happens until it reaches zero.
        if (searchCooldown > 0) {
            searchCooldown--;
            return false;
        }

        // A remembered target is reused without a new search as long as its block entity is still
        // a fishing workstation.
        if (targetWorkstation != null && isWorkstationValid(targetWorkstation)) {
            return true;
        }

        targetWorkstation = fisher.findNearestWorkstation();
        return targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (fisher.commandHold() || fisher.isOnStrike()) {
            return false;
        }
        return targetWorkstation != null && isWorkstationValid(targetWorkstation);
    }

    /**
     * A target counts as valid only while a FishingWorkstationBlockEntity sits at pos, so breaking
     * or replacing the block ends the goal through canContinueToUse.
     */
    private boolean isWorkstationValid(BlockPos pos) {
        if (fisher.level() == null) return false;
        BlockEntity blockEntity = fisher.level().getBlockEntity(pos);
        return blockEntity instanceof FishingWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (targetWorkstation != null) {
            PathNavigation navigation = fisher.getNavigation();
            navigation.moveTo(
                    targetWorkstation.getX() + 0.5,
                    targetWorkstation.getY(),
                    targetWorkstation.getZ() + 0.5,
                    1.0
            );
            this.resetWorkCooldown();
            // 8 + nextInt(5) - 2 gives a swing delay of 6 to 10 ticks.
            this.armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (targetWorkstation == null) return;

        double distanceToWorkstation = fisher.distanceToSqr(
                targetWorkstation.getX() + 0.5,
                targetWorkstation.getY(),
                targetWorkstation.getZ() + 0.5
        );

        // The distance is squared, so 9.0 means three blocks.
        if (distanceToWorkstation <= 9.0) { // 3 блока
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                fisher.swing(InteractionHand.MAIN_HAND);
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
            }

            if (workCooldown > 0) {
                workCooldown--;
            } else {
                triggerWorkstationWork();
                this.resetWorkCooldown();
            }

            // Navigation is stopped on every tick in range, so the fisher stays put while working.
            fisher.getNavigation().stop();
        } else {
            PathNavigation navigation = fisher.getNavigation();
            // A new path is requested only once the previous one has finished or failed, not on
            // every tick.
            if (navigation.isDone()) {
                navigation.moveTo(
                        targetWorkstation.getX() + 0.5,
                        targetWorkstation.getY(),
                        targetWorkstation.getZ() + 0.5,
                        1.0
                );
            }
        }
    }

    private void resetWorkCooldown() {
        // nextInt(26) + 15 yields 15 to 40 ticks inclusive.
        this.workCooldown = fisher.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1) + MIN_WORK_INTERVAL;
    }

    private void triggerWorkstationWork() {
        // The block entity is looked up again, since the block may have changed since the validity
        // check.
        BlockEntity blockEntity = fisher.level().getBlockEntity(targetWorkstation);
        if (blockEntity instanceof FishingWorkstationBlockEntity workstation) {
            workstation.triggerWork();
        }
    }


    @Override
    public void stop() {
        // Without this cooldown, canUse could pick a target again on the very next check after the
        // goal ends.
        this.searchCooldown = SEARCH_COOLDOWN;
        this.targetWorkstation = null;
        fisher.getNavigation().stop();
    }
}
