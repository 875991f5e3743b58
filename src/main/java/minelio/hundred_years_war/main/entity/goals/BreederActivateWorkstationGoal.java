/*
 * Makes a breeder walk to the nearest breeding workstation block entity and, while within 3 blocks
 * of it, swing its arm and call triggerWork on it at random intervals. canUse chooses a target,
 * either the cached one or the result of a cube scan. start begins pathing and sets both
 * cooldowns. tick walks toward the target or works at it, and stop clears the target and sets a
 * search cooldown. Command hold or a strike ends the goal at once.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.BreederEntity;

public class BreederActivateWorkstationGoal extends Goal {
    private final BreederEntity breeder;
    private final int searchRange;
    /**
     * Validity is checked by the block entity's type at this position, so a broken or replaced
     * workstation ends the goal.
     */
    private BlockPos targetWorkstation;
    private int workCooldown;
    /**
     * Counts calls to canUse rather than game ticks, since it is decreased only there.
     */
    private int searchCooldown;
    private int armSwingCooldown;

    /**
     * Bounds are inclusive: each work trigger waits 10 to 30 in-range ticks.
     */
    private static final int MIN_WORK_INTERVAL = 10;
    private static final int MAX_WORK_INTERVAL = 30;
    private static final int SEARCH_COOLDOWN = 30;
    /**
     * A swing delay of 5 + nextInt(5) − 2 gives 3 to 7 ticks.
     */
    private static final int ARM_SWING_INTERVAL = 5;
    private static final int ARM_SWING_RANDOMNESS = 2;

    private final Random random = new Random();

    public BreederActivateWorkstationGoal(BreederEntity breeder, int searchRange) {
        this.breeder = breeder;
        this.searchRange = searchRange;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.breeder.commandHold() || this.breeder.isOnStrike()) {
            return false;
        }

        // While the cooldown runs, no scan happens and the cached target is not checked.
        if (searchCooldown > 0) {
            searchCooldown--;
            return false;
        }

        // A target kept from an earlier check is reused without rescanning.
        if (targetWorkstation != null && isWorkstationValid(targetWorkstation)) {
            return true;
        }

        targetWorkstation = findNearestBreedingWorkstation();
        return targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.breeder.commandHold() || this.breeder.isOnStrike()) {
            return false;
        }

        return targetWorkstation != null && isWorkstationValid(targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        if (breeder.level() == null) return false;
        BlockEntity blockEntity = breeder.level().getBlockEntity(pos);
        return blockEntity instanceof BreedingWorkstationBlockEntity;
    }

    /**
     * Checks every position in a cube of side 2 × searchRange + 1; a range of 8 means 17³ = 4913
     * lookups. Only a strictly closer match replaces the current one, so ties keep the first found
     * in x, y, z order.
     */
    private BlockPos findNearestBreedingWorkstation() {
        BlockPos entityPos = breeder.blockPosition();
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (int x = -searchRange; x <= searchRange; x++) {
            for (int y = -searchRange; y <= searchRange; y++) {
                for (int z = -searchRange; z <= searchRange; z++) {
                    BlockPos checkPos = entityPos.offset(x, y, z);
                    BlockEntity blockEntity = breeder.level().getBlockEntity(checkPos);

                    if (blockEntity instanceof BreedingWorkstationBlockEntity) {
                        double distance = entityPos.distSqr(checkPos);
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    @Override
    public void start() {
        if (targetWorkstation != null) {
            PathNavigation navigation = breeder.getNavigation();
            navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            // Both cooldowns restart here, so the first trigger comes at least 10 in-range ticks
            // after the goal starts.
            resetWorkCooldown();
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (targetWorkstation == null) return;

        double distanceToWorkstation = breeder.distanceToSqr(
                targetWorkstation.getX() + 0.5,
                targetWorkstation.getY(),
                targetWorkstation.getZ() + 0.5
        );

        // 9.0 is the squared distance, so this means 3 blocks measured from the block's bottom
        // centre.
        if (distanceToWorkstation <= 9.0) { // 3格
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                breeder.swing(InteractionHand.MAIN_HAND);
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
            }

            if (workCooldown > 0) {
                workCooldown--;
            } else {
                triggerWorkstationWork();
                resetWorkCooldown();
            }

            // Navigation is stopped on every in-range tick so the breeder stays at the workstation
            // while it works.
            breeder.getNavigation().stop();
        } else {
            PathNavigation navigation = breeder.getNavigation();
            // A new path is requested only after the last one has ended, not recomputed every
            // tick.
            if (navigation.isDone()) {
                navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            }
        }
    }

    private void resetWorkCooldown() {
        // nextInt(21) yields 0 to 20, so the cooldown is 10 to 30.
        workCooldown = MIN_WORK_INTERVAL + breeder.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1);
    }

    private void triggerWorkstationWork() {
        // The block entity is looked up again because it may have changed since the last validity
        // check.
        BlockEntity blockEntity = breeder.level().getBlockEntity(targetWorkstation);
        if (blockEntity instanceof BreedingWorkstationBlockEntity workstation) {
            workstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // Every stop, including the loss of a workstation, blocks the next 30 canUse checks.
        searchCooldown = SEARCH_COOLDOWN;
        targetWorkstation = null;
        breeder.getNavigation().stop();
    }
}
