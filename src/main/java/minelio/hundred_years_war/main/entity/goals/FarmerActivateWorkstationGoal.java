/*
 * Makes a farmer walk to a farming workstation block entity and, while within 3 blocks of it,
 * swing its arm and call triggerWork on it at random intervals. The target comes from the farmer's
 * own findNearestWorkstation. start begins pathing and sets the cooldowns, tick walks or works,
 * and stop clears the target and sets a search cooldown. Command hold or a strike ends the goal
 * immediately, and a workstation that is no longer a farming block entity ends it too.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;

public class FarmerActivateWorkstationGoal extends Goal {
    private final FarmerEntity farmer;
    private final int searchRange;
    private BlockPos targetWorkstation;
    private int workCooldown;
    /**
     * Decreased only inside canUse, so it counts canUse calls rather than ticks.
     */
    private int searchCooldown;
    private int armSwingCooldown;

    /**
     * Inclusive bounds: each work trigger waits 10 to 30 in-range ticks.
     */
    private static final int MIN_WORK_INTERVAL = 10;
    private static final int MAX_WORK_INTERVAL = 30;
    private static final int SEARCH_COOLDOWN = 30;
    /**
     * The swing delay is 5 + nextInt(5) − 2, which gives 3 to 7 ticks.
     */
    private static final int ARM_SWING_INTERVAL = 5;
    private static final int ARM_SWING_RANDOMNESS = 2;

    private final Random random = new Random();

    public FarmerActivateWorkstationGoal(FarmerEntity farmer, int searchRange) {
        this.farmer = farmer;
        this.searchRange = searchRange;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.farmer.commandHold() || this.farmer.isOnStrike()) {
            return false;
        }

        if (searchCooldown > 0) {
            searchCooldown--;
            return false;
        }

        // A cached target is kept only while a farming block entity still sits at its position.
        if (targetWorkstation != null && isWorkstationValid(targetWorkstation)) {
            return true;
        }

        // The entity itself does the search; null keeps the goal from starting.
        targetWorkstation = farmer.findNearestWorkstation();
        return targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.farmer.commandHold() || this.farmer.isOnStrike()) {
            return false;
        }

        return targetWorkstation != null && isWorkstationValid(targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        if (farmer.level() == null) return false;
        BlockEntity blockEntity = farmer.level().getBlockEntity(pos);
        return blockEntity instanceof FarmingWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (targetWorkstation != null) {
            PathNavigation navigation = farmer.getNavigation();
            navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            // The first trigger waits a full random interval after the goal starts.
            resetWorkCooldown();
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (targetWorkstation == null) return;

        double distanceToWorkstation = farmer.distanceToSqr(
                targetWorkstation.getX() + 0.5,
                targetWorkstation.getY(),
                targetWorkstation.getZ() + 0.5
        );

        // 9.0 is a squared distance, so this means 3 blocks from the block's bottom centre.
        if (distanceToWorkstation <= 9.0) { // 3格
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                farmer.swing(InteractionHand.MAIN_HAND);
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
            }

            if (workCooldown > 0) {
                workCooldown--;
            } else {
                triggerWorkstationWork();
                resetWorkCooldown();
            }

            // Navigation is stopped every tick in range so the farmer stays put.
            farmer.getNavigation().stop();
        } else {
            PathNavigation navigation = farmer.getNavigation();
            // A new path is requested only after the last one has ended.
            if (navigation.isDone()) {
                navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            }
        }
    }

    private void resetWorkCooldown() {
        // nextInt(21) gives 0 to 20, so the cooldown is 10 to 30.
        workCooldown = MIN_WORK_INTERVAL + farmer.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1);
    }

    private void triggerWorkstationWork() {
        // The block entity is looked up again in case it was replaced since the last check.
        BlockEntity blockEntity = farmer.level().getBlockEntity(targetWorkstation);
        if (blockEntity instanceof FarmingWorkstationBlockEntity workstation) {
            workstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // After any stop, the next 30 canUse calls return false.
        searchCooldown = SEARCH_COOLDOWN;
        targetWorkstation = null;
        farmer.getNavigation().stop();
    }
}
