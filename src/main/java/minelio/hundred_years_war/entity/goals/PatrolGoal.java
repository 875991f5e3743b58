/*
 * Walks a BaseCombatEntity through its patrol points, pausing at each one before moving on. The
 * goal runs only while the mob is not under commandHold and has at least one patrol point. Each
 * tick clamps currentIndex, resolves the point into targetPos through setTargetPos, and walks
 * there with moveToCurrentPoint. Once the mob is within getArrivalThreshold horizontally, the tick
 * counts stayTicks up to maxStayTicks and then calls moveToNextPoint. currentIndex, reverse,
 * stayTicks and currentPath are not reset in method_6269, so a restarted patrol resumes where it
 * left off.
 */
package minelio.hundred_years_war.entity.goals;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.class_11;
import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.mixins.EntityAccessor;

public class PatrolGoal extends class_1352 {
    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Index into getPatrolPoints(); method_6268 clamps it before each use, so a list that has
     * shrunk still yields an in-range index.
     */
    private int currentIndex = 0;
    /**
     * True while stepping back from the last point toward index 0 on a route whose ends differ.
     */
    private boolean reverse = false;
    private int stayTicks = 0;
    private final int maxStayTicks;
    private class_11 currentPath;
    private class_2338 targetPos;
    /**
     * Latched once the mob is in range and held for the whole stay, so drifting during the wait
     * does not request a new path.
     */
    private boolean arrived;

    public PatrolGoal(BaseCombatEntity mob, double speed, int maxStayTicks) {
        this.mob = mob;
        this.speed = speed;
        this.maxStayTicks = maxStayTicks;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {  // canStart
        if (mob.commandHold()) {
            return false;
        }
        return !mob.getPatrolPoints().isEmpty(); // 巡逻点非空时启动
    }

    @Override
    public boolean method_6266() { // shouldContinue
        if (mob.commandHold()) {
            return false;
        }
        // Repeats the canStart checks, so a hold command or a cleared point list ends the goal.
        return !mob.getPatrolPoints().isEmpty();
    }

    @Override
    public void method_6270() {  // stop
        mob.method_5942().method_6340();
    }

    @Override
    public void method_6269() {  // start
        arrived = false;
    }

    @Override
    public void method_6268() {  // tick
        if (mob.commandHold()) {
            return;
        }
        if (currentIndex > mob.getPatrolPoints().size() - 1) {
            currentIndex = mob.getPatrolPoints().size() - 1;
        } else if (currentIndex < 0) {
            currentIndex = 0;
        }

        // Re-resolved every tick, so edits to the list or to the block at the point apply at once;
        // a null entry keeps the previous targetPos.
        if (mob.getPatrolPoints().get(currentIndex) != null) {
            setTargetPos(mob.getPatrolPoints().get(currentIndex));
        }

        // 当前目标点存在时才检查
        if (targetPos != null) {
            // 创建一个只考虑水平位置的基准点，使用目标点的Y坐标
            net.minecraft.class_2338 currentPos = new net.minecraft.class_2338(
                    (int)Math.floor(mob.method_23317()),
                    targetPos.method_10264(),
                    (int)Math.floor(mob.method_23321())
            );
            // The Y is copied from targetPos, so with a threshold of 2 a mob one block east of the
            // point and ten blocks below it counts as arrived.
            if (currentPos.method_19771(targetPos, mob.getArrivalThreshold())) {
                arrived = true;
            } else if (!arrived) {
                moveToCurrentPoint();
            }

            if (arrived) {
                // The arrival tick already increments, so with maxStayTicks 3 the count goes 1, 2,
                // 3 and the mob leaves on the fourth tick.
                if (this.stayTicks < this.maxStayTicks) {
                    this.stayTicks++;
                } else {
                    this.stayTicks = 0;
                    // 到达后切换到下一点
                    moveToNextPoint();
                    arrived = false;
                }
            }
        }
    }

    /**
     * Reuses currentPath unless it is null, method_46 is true for it, or navigation method_23966
     * is false; only then is a fresh path to targetPos requested with arguments 0 and 16.
     */
    private void moveToCurrentPoint() {
        if (currentPath == null || currentPath.method_46() || !mob.method_5942().method_23966()) {
            currentPath = mob.method_5942().method_35141(targetPos, 0, 16);
        }
        mob.method_5942().method_6334(currentPath, speed);

        // 如果路径无法到达目标，使用直接移动
        if (!mob.method_5942().method_23966()) {
            // 在Y轴保持当前位置或向目标点靠近
            double deltaX = targetPos.method_10263() - mob.method_23317();
            double deltaZ = targetPos.method_10260() - mob.method_23321();
            double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

            // 如果在合理范围内，尝试轻微移动
            if (distance < mob.getArrivalThreshold() * 10 && distance > 0.01) {
                double smallMoveSpeed = 0.05; // 更小的移动速度
                mob.method_18800(
                        deltaX / distance * smallMoveSpeed,
                        mob.method_18798().field_1351,  // 保持当前Y速度
                        deltaZ / distance * smallMoveSpeed
                );
            }
        }
    }

    /**
     * Trace for points A,B,C: indices 0,1,2,1,0,1,2. For A,B,A the index reaches 2, first equals
     * last, and it wraps to 0, giving 0,1,0,1.
     */
    private void moveToNextPoint() {
        List<class_2338> patrolPoints = mob.getPatrolPoints();
        if (this.reverse) {
            // 反向移动（从尾到头）
            this.currentIndex--;
            if (this.currentIndex <= 0) {
                this.reverse = false; // 到达起点后改变方向
            }
        } else {
            // 正向移动（从头到尾）
            this.currentIndex++;

            // 检查是否到达终点
            if (this.currentIndex >= patrolPoints.size() - 1) {
                // 到达终点，检查是否需要循环
                if (patrolPoints.get(0).equals(patrolPoints.get(patrolPoints.size() - 1))) {
                    // 终点与起点相同，直接循环
                    this.currentIndex = 0;
                } else {
                    // 终点与起点不同，反向移动
                    this.reverse = true;
                }
            }
        }

        // 移动到新点
        moveToCurrentPoint();
    }

    /**
     * If the block at the point passes method_26216 and is not method_26215, the target becomes
     * method_10084 of the point; otherwise the point itself is used.
     */
    public void setTargetPos(class_2338 targetPos) {
        net.minecraft.class_2680 blockState = ((EntityAccessor) mob).getLevel().method_8320(targetPos);
        if (blockState.method_26216(((EntityAccessor) mob).getLevel(), targetPos) && !blockState.method_26215()) {
            this.targetPos = targetPos.method_10084();
        } else {
            this.targetPos = targetPos;
        }
    }

}
