/*
 * Makes a BaseCombatEntity pursue one fixed attackTarget until that target is null or fails
 * method_5805. start clears any hold, marks the target through setHywTarget and
 * setForceAttackTarget, and copies the goal onto BaseCombatEntity passengers. It then queues a
 * PathingTask whose callback enables pursuit. tick moves toward the target only after that
 * callback, and only while the mob is out of range, not held and not isHolding. stop clears the
 * target, makes the current block position the new home, and hands over to the next command
 * through executeNext.
 */
package minelio.hundred_years_war.entity.goals;

import java.util.EnumSet;
import java.util.function.Consumer;

import net.minecraft.class_11;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1352;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.utils.PathingTask;
import minelio.hundred_years_war.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.entity.utils.PathingTaskManagerRegistry;

public class TargetAttackGoal extends class_1352 implements CommandedGoal {

    protected BaseCombatEntity mob;
    protected class_1309 target;
    private final double speedTowardsTarget;
    private final float maxAttackDistance;
    private final class_1309 attackTarget;
    private class_11 currentPath;
    private boolean pathGenerated = false;

    public TargetAttackGoal(BaseCombatEntity mob, double speed, float maxDistance, class_1309 attackTarget) {
        this.mob = mob;
        this.speedTowardsTarget = speed;
        this.maxAttackDistance = maxDistance;
        // Claims two control flags, one more than the patrol and home goals take.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405,class_1352.class_4134.field_18406));
        this.attackTarget = attackTarget;
    }

    @Override
    public boolean method_6264() { // canStart
        this.target = attackTarget;
        return target != null && target.method_5805();
    }

    @Override
    public boolean method_6266() { // shouldContinue
        return target != null && target.method_5805();
    }

    @Override
    public void method_6269() {  // start
        mob.method_5942().method_6340();
        this.mob.method_5988().method_6226(target, 30f, 30f);//转向目标
        // Hold must be cleared, or the commandHold check in method_6268 would block pursuit.
        if (mob.commandHold())
            this.mob.setCommandHold(false);
        this.mob.setHywTarget(attackTarget);
        this.mob.setForceAttackTarget(true);
        if(!mob.method_5685().isEmpty()) {
            for (class_1297 passenger :mob.method_5685()) {
                if (passenger instanceof BaseCombatEntity) {
                    // Each passenger gets its own goal at priority 1 with speed 1 and its own
                    // attack reach, aimed at the same target; every start adds another such goal.
                    TargetAttackGoal targetAttackGoal = new TargetAttackGoal((BaseCombatEntity) passenger, 1, ((BaseCombatEntity)passenger).getAttackReach(), this.target);
                    ((BaseCombatEntity)passenger).addCustomGoal(1, targetAttackGoal);
                }
            }
        }

        createPathingTask((BaseCombatEntity) this.mob);
    }

    @Override
    public void method_6270() { // stop
        mob.setHywTarget(null);
        // The home moves to where the fight ended, so ReturnToHomeGoal measures from here instead
        // of the old home.
        mob.setHomePosition(mob.method_24515());
        mob.setForceAttackTarget(false);
        executeNext();
    }

    @Override
    public void method_6268() {  // tick
        this.target = attackTarget;
        this.mob.setHywTarget(attackTarget);

        if (!mob.getWithinAttackRange() && !this.mob.commandHold() && !mob.isHolding()) {
            pursueTarget();
        }
    }

    private void pursueTarget() {
        if(pathGenerated) {
            // Does nothing until the path callback has fired; after that it is re-issued every
            // tick toward getHywTarget at speed 1.0.
            mob.method_5942().method_6335(mob.getHywTarget(), 1.0D);
        }
    }

    @Override
    public void executeNext() {
        mob.setShouldExecuteNext(true);
        mob.goalFinished();
    }

    private void createPathingTask(BaseCombatEntity mob) {
        // 构建消费者，当路径生成后设置
        Consumer<class_11> pathConsumer = path -> {
            // Runs whenever the manager delivers the path, possibly ticks after start; setting
            // pathGenerated is what unlocks pursueTarget.
            this.currentPath = path;
            this.pathGenerated = true;
        };

        // 创建专用寻路任务，目标为攻击目标所在位置
        PathingTask task = new PathingTask(
            mob,
            attackTarget.method_24515(),
            pathConsumer
        );

        // 获取寻路任务管理器
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        // Managers are looked up per method_6139 of the mob, so the task joins whichever queue
        // that key selects.
        PathingTaskManager manager = registry.getTaskManager(mob.method_6139());
        // 添加任务到管理器
        manager.addTask(task);
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        mob = newEntity;
    }
}
