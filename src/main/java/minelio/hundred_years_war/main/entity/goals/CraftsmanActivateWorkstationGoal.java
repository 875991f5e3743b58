/*
 * Makes a craftsman walk to a crafting workstation block entity and, while within 3 blocks of it,
 * swing its arm and call triggerWork on it at random intervals. The target comes from the
 * craftsman's own findNearestWorkstation. start begins pathing and sets the cooldowns, tick either
 * walks or works, and stop clears the target and sets a search cooldown. Command hold or a strike
 * ends the goal at once, and a workstation that is no longer a crafting block entity ends it too.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.CraftsmanEntity;

public class CraftsmanActivateWorkstationGoal extends Goal {
    private final CraftsmanEntity craftsman;
    private final int searchRange;
    private BlockPos targetWorkstation;
    private int workCooldown;
    /**
     * Decreased only inside canUse, so it counts canUse calls rather than game ticks.
     */
    private int searchCooldown;
    private int armSwingCooldown;

    /**
     * Inclusive bounds: each work trigger waits 40 to 100 in-range ticks.
     */
    private static final int MIN_WORK_INTERVAL = 40;
    private static final int MAX_WORK_INTERVAL = 100;
    private static final int SEARCH_COOLDOWN = 40;
    /**
     * The swing delay is 10 + nextInt(5) − 2, which gives 8 to 12 ticks.
     */
    private static final int ARM_SWING_INTERVAL = 10;
    private static final int ARM_SWING_RANDOMNESS = 2;

    private final Random random = new Random();

    public CraftsmanActivateWorkstationGoal(CraftsmanEntity craftsman, int searchRange) {
        this.craftsman = craftsman;
        this.searchRange = searchRange;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.craftsman.commandHold() || this.craftsman.isOnStrike()) {
            return false;
        }

        if (searchCooldown > 0) {
            searchCooldown--;
            return false;
        }

        // A cached target is reused only while a crafting block entity is still present at its
        // position.
        if (targetWorkstation != null && isWorkstationValid(targetWorkstation)) {
            return true;
        }

        // Finding the workstation is left to the entity; a null result keeps the goal from
        // starting.
        targetWorkstation = craftsman.findNearestWorkstation();
        return targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.craftsman.commandHold() || this.craftsman.isOnStrike()) {
            return false;
        }

        return targetWorkstation != null && isWorkstationValid(targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        if (craftsman.level() == null) return false;
        BlockEntity blockEntity = craftsman.level().getBlockEntity(pos);
        return blockEntity instanceof CraftingWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (targetWorkstation != null) {
            PathNavigation navigation = craftsman.getNavigation();
            navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            // The first trigger waits a full random interval after the goal starts.
            resetWorkCooldown();
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (targetWorkstation == null) return;

        double distanceToWorkstation = craftsman.distanceToSqr(
                targetWorkstation.getX() + 0.5,
                targetWorkstation.getY(),
                targetWorkstation.getZ() + 0.5
        );

        // Compares squared distance: 9.0 means 3 blocks from the block's bottom centre.
        if (distanceToWorkstation <= 9.0) { // 3格
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                craftsman.swing(InteractionHand.MAIN_HAND);
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
            }

            if (workCooldown > 0) {
                workCooldown--;
            } else {
                triggerWorkstationWork();
                resetWorkCooldown();
            }

            // Stops navigation every tick in range so the craftsman does not keep walking.
            craftsman.getNavigation().stop();
        } else {
            PathNavigation navigation = craftsman.getNavigation();
            // A new path is requested only once the last one has ended.
            if (navigation.isDone()) {
                navigation.moveTo(targetWorkstation.getX() + 0.5, targetWorkstation.getY(), targetWorkstation.getZ() + 0.5, 1.0);
            }
        }
    }

    private void resetWorkCooldown() {
        // nextInt(61) gives 0 to 60, so the cooldown is 40 to 100.
        workCooldown = MIN_WORK_INTERVAL + craftsman.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1);
    }

    private void triggerWorkstationWork() {
        // The block entity is fetched again before the trigger so a replaced block is not used.
        BlockEntity blockEntity = craftsman.level().getBlockEntity(targetWorkstation);
        if (blockEntity instanceof CraftingWorkstationBlockEntity workstation) {
            workstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // After any stop, the next 40 canUse calls return false without searching.
        searchCooldown = SEARCH_COOLDOWN;
        targetWorkstation = null;
        craftsman.getNavigation().stop();
    }
}
