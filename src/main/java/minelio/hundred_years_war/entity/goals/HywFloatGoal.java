/*
 * Keeps a combat entity, or the horse it rides, afloat: the goal starts in deep water or lava,
 * then jumps on most ticks.
 */
package minelio.hundred_years_war.entity.goals;

import java.util.EnumSet;

import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_3486;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;

public class HywFloatGoal extends class_1352 {
    private final BaseCombatEntity entity;

    public HywFloatGoal(BaseCombatEntity mob) {
        this.entity = mob;

        this.method_6265(EnumSet.of(class_1352.class_4134.field_18407));

        // 设置液体寻路
        this.entity.method_5942().method_6354(true);
    }

    @Override
    public boolean method_6264() {
        class_1308 target = this.getTargetMob();
        // Water counts only once its depth exceeds the mob's swim height, while lava counts at any
        // depth.
        return (target.method_5799() && target.method_5861(class_3486.field_15517) > target.method_29241()) ||
                target.method_5771();
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6268() {
        class_1308 target = this.getTargetMob();
        // A random float below 0.8 comes up about 80% of the time, so the mob jumps on most ticks
        // rather than every one.
        if (target.method_6051().method_43057() < 0.8F) {
            target.method_5993().method_6233();
        }
    }

    private class_1308 getTargetMob() {
        // When riding a horse, the horse floats instead and gets the same liquid pathfinding
        // setting.
        if (entity.method_5854() instanceof HywHorseEntity horse) {
            horse.method_5942().method_6354(true);
            return horse;
        }
        return entity;
    }
}
