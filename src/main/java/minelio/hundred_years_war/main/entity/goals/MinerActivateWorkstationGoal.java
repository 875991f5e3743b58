/*
 * Sends a miner to its nearest mining workstation and keeps it working there. The goal is refused
 * while the miner is holding or on strike, or when the stored position no longer holds a mining
 * workstation block entity. Within 3 blocks, tick alternates two countdowns: an arm swing every 3
 * to 7 ticks and a workstation trigger every 10 to 30 ticks. Otherwise it re-paths once the last
 * path completes. stop drops the workstation and starts a search cooldown, so the next activation
 * has to find a workstation anew.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.MinerEntity;

public class MinerActivateWorkstationGoal extends Goal {
    private final MinerEntity miner;
    private final int searchRange;
    private BlockPos targetWorkstation;
    private int workCooldown;
    /**
     * Decremented only in canUse calls and set to SEARCH_COOLDOWN by stop.
     */
    private int searchCooldown;
    private int armSwingCooldown;
    private static final int MIN_WORK_INTERVAL = 10;
    private static final int MAX_WORK_INTERVAL = 30;
    private static final int SEARCH_COOLDOWN = 30;
    private static final int ARM_SWING_INTERVAL = 5;
    private static final int ARM_SWING_RANDOMNESS = 2;
    private final Random random = new Random();

    public MinerActivateWorkstationGoal(MinerEntity miner, int searchRange) {
        this.miner = miner;
        this.searchRange = searchRange;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (this.miner.commandHold() || this.miner.isOnStrike()) {
            return false;
        }

        // While the cooldown is running, each call uses up one count and refuses to start.
        if (this.searchCooldown > 0) {
            this.searchCooldown--;
            return false;
        }

        // Keeps the previous workstation while it is still a mining workstation, which avoids a
        // search.
        if (this.targetWorkstation != null && this.isWorkstationValid(this.targetWorkstation)) {
            return true;
        }

        this.targetWorkstation = this.miner.findNearestWorkstation();
        return this.targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.miner.commandHold() || this.miner.isOnStrike()) {
            return false;
        }
        return this.targetWorkstation != null && this.isWorkstationValid(this.targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        if (this.miner.level() == null) return false;
        BlockEntity be = this.miner.level().getBlockEntity(pos);
        return be instanceof MiningWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (this.targetWorkstation != null) {
            PathNavigation pathNav = this.miner.getNavigation();
            pathNav.moveTo(
                this.targetWorkstation.getX() + 0.5,
                this.targetWorkstation.getY(),
                this.targetWorkstation.getZ() + 0.5,
                1.0
            );
            this.resetWorkCooldown();
            // 5 + nextInt(5) - 2 puts the swing delay between 3 and 7 ticks.
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (this.targetWorkstation == null) {
            return;
        }

        double distance = this.miner.distanceToSqr(
            this.targetWorkstation.getX() + 0.5,
            this.targetWorkstation.getY(),
            this.targetWorkstation.getZ() + 0.5
        );

        // This is a squared distance, so 9.0 means within 3 blocks of the block's center.
        if (distance <= 9.0) {
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                this.miner.swing(InteractionHand.MAIN_HAND);
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(ARM_SWING_RANDOMNESS * 2 + 1) - ARM_SWING_RANDOMNESS;
            }

            if (workCooldown > 0) {
                workCooldown--;
            } else {
                this.triggerWorkstationWork();
                this.resetWorkCooldown();
            }

            // Stopping navigation on every in-range tick keeps the miner from drifting off the
            // workstation.
            this.miner.getNavigation().stop();
        } else {
            PathNavigation pathNav = this.miner.getNavigation();
            // A new path is issued only when the old one has finished, so a path in progress is
            // not replaced every tick.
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
        // nextInt(21) + 10 gives 10 to 30 ticks, both ends included.
        this.workCooldown = this.miner.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1) + MIN_WORK_INTERVAL;
    }

    private void triggerWorkstationWork() {
        BlockEntity be = this.miner.level().getBlockEntity(this.targetWorkstation);
        // The type is checked again because the block may have been replaced since the last
        // validation.
        if (be instanceof MiningWorkstationBlockEntity miningWorkstation) {
            miningWorkstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // The target is cleared so that the next activation searches for a workstation again.
        this.searchCooldown = SEARCH_COOLDOWN;
        this.targetWorkstation = null;
        this.miner.getNavigation().stop();
    }
}
