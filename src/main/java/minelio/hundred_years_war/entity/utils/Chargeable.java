package minelio.hundred_years_war.entity.utils;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1496;
import net.minecraft.class_5134;

public interface Chargeable {
    boolean isCharging();

    default void manageHorseChargeSpeed() {
        // Only riders can charge on a mount; any other implementor leaves horse speed untouched.
        if (!(this instanceof HorseRider)) return;
        HorseRider rider = (HorseRider) this;
        class_1297 mount = rider.asLivingEntity().method_5854();
        if (!(mount instanceof class_1496)) return;

        class_1496 horse = (class_1496) mount;
        
        class_1324 speedAttr = horse.method_5996(class_5134.field_23719);
        if (speedAttr == null) return;
        
        // The horse is halted only while charging with a valid target; otherwise any earlier halt
        // is lifted.
        boolean shouldStop = isCharging() && rider.hasValidTarget();
        UUID modifierUUID = getChargeSpeedModifierUUID();
        class_1322 currentModifier = speedAttr.method_6199(modifierUUID);
        
        if (shouldStop) {
            // Adding only when absent keeps the same UUID from being registered twice on the
            // attribute.
            if (currentModifier == null) {
                // A -1.0 modifier under this operation is meant to cancel the horse's movement
                // speed while the stop is held.
                speedAttr.method_26835(new class_1322(
                    modifierUUID, "Charge speed stop", -1.0, class_1322.class_1323.field_6331));
            }
        } else {
            if (currentModifier != null) {
                speedAttr.method_6200(modifierUUID);
            }
        }
    }

    /**
     * Fixed UUID so add, lookup and removal all refer to the same modifier across ticks.
     */
    default UUID getChargeSpeedModifierUUID() {
        return UUID.fromString("550e8400-e29b-41d4-a716-446655440010");
    }
}
