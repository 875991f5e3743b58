/*
 * Sends a BaseCombatEntity back toward getHomePosition once it stands outside getArrivalThreshold
 * on the horizontal plane. canStart refuses under commandHold, when there is no home, or when a
 * PositionAttackable mob holds a position target. Each tick then re-issues a move order through
 * method_5942 to the home coordinates until the horizontal check passes, and stop halts navigation
 * with method_6340.
 */
package minelio.hundred_years_war.entity.goals;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.siege.PositionAttackable;

public class ReturnToHomeGoal extends class_1352 {
    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Static, so every instance shares it; each tick overwrites it with the ticking mob's
     * getHomeReturnRadius.
     */
    private static double ARRIVAL_THRESHOLD_MAX;

    public ReturnToHomeGoal(BaseCombatEntity mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {  // canStart
        if (mob.commandHold()) {
            return false;
        }
        // 检查是否有家园位置
        if (mob.getHomePosition() == null) {
            return false;
        }

        // 如果实体实现了PositionAttackable接口且设置了位置目标，不返回基地
        if (mob instanceof PositionAttackable positionAttackable &&
            positionAttackable.hasPositionTarget()) {
            return false;
        }

        // 创建一个只考虑水平位置的基准点
        net.minecraft.class_2338 currentHorizontalPos = new net.minecraft.class_2338(
                (int)Math.floor(mob.method_23317()),
                mob.getHomePosition().method_10264(),
                (int)Math.floor(mob.method_23321())
        );

        // 检查是否已经在到达阈值内
        return !currentHorizontalPos.method_19771(
                mob.getHomePosition(), mob.getArrivalThreshold()
        );
    }

    @Override
    public void method_6270() {  // stop
        mob.method_5942().method_6340();
    }

    @Override
    public void method_6269() {  // start
    }

    @Override
    public void method_6268() {  // tick
        // Reads getHomePosition without a null check, relying on canStart having found it set.
        if (mob.commandHold()) {
            return;
        }
        // Starting and movement both use getArrivalThreshold, so the goal issues a move order
        // whenever it is active.
        ARRIVAL_THRESHOLD_MAX = mob.getHomeReturnRadius();

        // 创建一个只考虑水平位置的基准点，与家园位置在相同的高度
        net.minecraft.class_2338 currentHorizontalPos = new net.minecraft.class_2338(
                (int)Math.floor(mob.method_23317()),
                mob.getHomePosition().method_10264(),
                (int)Math.floor(mob.method_23321())
        );

        // 检查是否已经在到达阈值内
        if (!currentHorizontalPos.method_19771(
                mob.getHomePosition(),
                mob.getArrivalThreshold())) {
            // 向家园位置移动
            mob.method_5942().method_6337(
                    mob.getHomePosition().method_10263(),
                    mob.getHomePosition().method_10264(),
                    mob.getHomePosition().method_10260(),
                    speed);
        }
    }
}
