/*
 * Drives a porter to a transport workstation block entity and, once it is within three blocks,
 * periodically swings its main arm and calls triggerWork on the station. canUse keeps a
 * still-valid earlier target or asks the porter for its nearest workstation. start issues the
 * first path and seeds both timers. tick either counts those timers down at the station or
 * re-paths when navigation has finished. stop clears the target and sets a search cooldown that
 * canUse must count down before it searches again, and hold orders or strikes block both starting
 * and continuing.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.PorterEntity;

public class PorterActivateWorkstationGoal extends Goal {
    private final PorterEntity transportWorker;
    private final int searchRange;
    /**
     * Set by canUse and cleared by stop, so it is null between runs unless canUse found a target
     * that never led to start.
     */
    private BlockPos targetWorkstation;
    /**
     * Ticks left before the next triggerWork; reset to 20..60 after each trigger.
     */
    private int workCooldown;
    /**
     * Set to 40 by stop and decremented only inside canUse, so the delay is counted in canUse
     * polls rather than game ticks.
     */
    private int searchCooldown;
    /**
     * Ticks left before the next arm swing; reset to 8..12 after each swing.
     */
    private int armSwingCooldown;

    // 工作间隔配置
    private static final int MIN_WORK_INTERVAL = 20;    // 1秒
    private static final int MAX_WORK_INTERVAL = 60;    // 3秒
    private static final int SEARCH_COOLDOWN = 40;      // 搜索冷却
    private static final int ARM_SWING_INTERVAL = 10;   // 手臂摆动间隔
    /**
     * Subtracted after adding nextInt(5), which gives 0..4, so a swing interval always falls
     * between 10-2=8 and 10+4-2=12 ticks.
     */
    private static final int ARM_SWING_RANDOMNESS = 2;  // 摆动随机性

    /**
     * Used only for arm-swing timing; work timing uses the entity's own random source instead.
     */
    private final Random random = new Random(); // 随机数生成器

    public PorterActivateWorkstationGoal(PorterEntity transportWorker, int searchRange) {
        this.transportWorker = transportWorker;
        this.searchRange = searchRange;
        // Only MOVE is claimed, so goals that use other control flags can run alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (transportWorker.commandHold() || transportWorker.isOnStrike()) return false;

        // Not reached while the porter is on hold or strike, because the early return above runs
        // first, so the cooldown stays frozen during those states.
        if (searchCooldown > 0) {
            searchCooldown--;
            return false;
        }

        // 验证当前目标是否有效
        if (targetWorkstation != null && isWorkstationValid(targetWorkstation)) {
            return true;
        }

        // 寻找新工作间
        targetWorkstation = transportWorker.findNearestWorkstation();
        return targetWorkstation != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (transportWorker.commandHold() || transportWorker.isOnStrike()) return false;

        // Validity only checks the block entity type at the position, so the goal keeps running
        // even when the porter cannot reach the station.
        return targetWorkstation != null && isWorkstationValid(targetWorkstation);
    }

    private boolean isWorkstationValid(BlockPos pos) {
        if (transportWorker.level() == null) return false;

        BlockEntity blockEntity = transportWorker.level().getBlockEntity(pos);
        return blockEntity instanceof TransportWorkstationBlockEntity;
    }

    @Override
    public void start() {
        if (targetWorkstation != null) {
            // 设置移动目标
            PathNavigation navigation = transportWorker.getNavigation();
            // Aims at the horizontal centre of the block (x+0.5, z+0.5) at its base y, with speed
            // modifier 1.0.
            navigation.moveTo(
                    targetWorkstation.getX() + 0.5,
                    targetWorkstation.getY(),
                    targetWorkstation.getZ() + 0.5,
                    1.0);

            // 初始化冷却和动画
            resetWorkCooldown();
            // The first swing after starting comes 8..12 ticks later, as with every later swing.
            armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
        }
    }

    @Override
    public void tick() {
        if (targetWorkstation == null) return;

        // Squared distance to the same block-centre point that the path aims at.
        double distanceToWorkstation = transportWorker.distanceToSqr(
                targetWorkstation.getX() + 0.5,
                targetWorkstation.getY(),
                targetWorkstation.getZ() + 0.5);

        // 在工作范围内
        if (distanceToWorkstation <= 9.0) {
            // 处理手臂摆动动画
            if (armSwingCooldown > 0) {
                armSwingCooldown--;
            } else {
                transportWorker.swing(InteractionHand.MAIN_HAND);
                // 重置冷却（带随机性）
                armSwingCooldown = ARM_SWING_INTERVAL + random.nextInt(5) - ARM_SWING_RANDOMNESS;
            }

            // 处理工作冷却
            if (workCooldown > 0) {
                // Firing happens on the tick after the counter reaches 0, so a cooldown of 20
                // gives 21 ticks between triggers.
                workCooldown--;
            } else {
                // 触发工作间工作
                triggerWorkstationWork();
                resetWorkCooldown();
            }

            // 停止移动
            transportWorker.getNavigation().stop();
        }
        // 继续移动到工作间
        else {
            PathNavigation navigation = transportWorker.getNavigation();
            // A new path is only issued after the previous one has finished or failed, so the goal
            // does not re-path every tick.
            if (navigation.isDone()) {
                navigation.moveTo(
                        targetWorkstation.getX() + 0.5,
                        targetWorkstation.getY(),
                        targetWorkstation.getZ() + 0.5,
                        1.0);
            }
        }
    }

    private void resetWorkCooldown() {
        // 随机选择工作间隔（1-3秒）
        workCooldown = MIN_WORK_INTERVAL +
                transportWorker.getRandom().nextInt(MAX_WORK_INTERVAL - MIN_WORK_INTERVAL + 1);
    }

    private void triggerWorkstationWork() {
        // Looked up again because the block may have changed since the last validity check.
        BlockEntity blockEntity = transportWorker.level().getBlockEntity(targetWorkstation);
        if (blockEntity instanceof TransportWorkstationBlockEntity workstation) {
            workstation.triggerWork();
        }
    }

    @Override
    public void stop() {
        // Makes the next canUse calls fail for 40 polls, so a porter that just lost or finished a
        // target does not search again immediately.
        searchCooldown = SEARCH_COOLDOWN;
        targetWorkstation = null;
        transportWorker.getNavigation().stop();
    }
}
