/*
 * Halts a rider's horse while the rider is charging with a valid target, by adding a -1.0
 * multiplied-total speed modifier, and removes that modifier otherwise. manageHorseChargeSpeed
 * acts only when the implementer is also a HorseRider mounted on an AbstractHorse that has a
 * movement speed attribute. The modifier id comes from one fixed UUID, so later calls find the
 * same modifier.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;

public interface Chargeable {
    boolean isCharging();

    default void manageHorseChargeSpeed() {
        if (!(this instanceof HorseRider)) return;
        HorseRider rider = (HorseRider) this;
        Entity mount = rider.asLivingEntity().getVehicle();
        if (!(mount instanceof AbstractHorse)) return;

        AbstractHorse horse = (AbstractHorse) mount;
        
        AttributeInstance speedAttr = horse.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr == null) return;
        
        // Both conditions are needed: charging without a target, or a target while not charging,
        // leaves the horse at normal speed.
        boolean shouldStop = isCharging() && rider.hasValidTarget();
        ResourceLocation modifierId = AttributeModifierIdUtil.id(getChargeSpeedModifierUUID());
        AttributeModifier currentModifier = speedAttr.getModifier(modifierId);
        
        if (shouldStop) {
            // Adding only when absent keeps repeated calls from stacking; ADD_MULTIPLIED_TOTAL
            // with -1.0 multiplies the final speed by zero, so 0.3 becomes 0.
            if (currentModifier == null) {
                speedAttr.addTransientModifier(new AttributeModifier(
                    modifierId, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else {
            if (currentModifier != null) {
                speedAttr.removeModifier(modifierId);
            }
        }
    }

    /**
     * Returns the same UUID on every call, so add and remove act on one modifier; an override
     * changes which one is used.
     */
    default UUID getChargeSpeedModifierUUID() {
        return UUID.fromString("550e8400-e29b-41d4-a716-446655440010");
    }
}
