/*
 * Wandering goal that declines whenever the BaseCombatEntity has a home position or method_42148
 * is true. Otherwise method_6264 picks a position and stores its coordinates in field_6563,
 * field_6562 and field_6561, returning false when no position is found.
 */
package minelio.hundred_years_war.entity.goals;

import net.minecraft.class_1314;
import net.minecraft.class_1394;
import net.minecraft.class_243;
import net.minecraft.class_5534;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

public class ContinuousRandomStrollGoal extends class_1394 {

    public ContinuousRandomStrollGoal(class_1314 pathfinderMob, double speed) {
        super(pathfinderMob, speed);
    }

    public ContinuousRandomStrollGoal(class_1314 pathfinderMob, double speed, float probability) {
        super(pathfinderMob, speed, probability);
    }

    public boolean method_6264() {
        // Don't wander if entity has a home position
        if (((BaseCombatEntity) this.field_6566).getHomePosition() != null) {
            return false;
        }

        if (this.field_6566.method_42148()) {
            return false;
        } else {
            class_243 pos;
            if ((pos = this.method_6302()) == null) {
                return false;
            } else {
                this.field_6563 = pos.field_1352;
                this.field_6562 = pos.field_1351;
                this.field_6561 = pos.field_1350;
                return true;
            }
        }
    }

    @Override
    @Nullable
    protected class_243 method_6302() {
        // When method_5816 is true, a null from method_31527 with 15 and 7 falls back to the
        // superclass pick; otherwise the call with 10 and 7 may return null.
        if (this.field_6566.method_5816()) {
            class_243 pos = class_5534.method_31527(this.field_6566, 15, 7);
            return pos == null ? super.method_6302() : pos;
        } else {
            return class_5534.method_31527(this.field_6566, 10, 7);
        }
    }
}
