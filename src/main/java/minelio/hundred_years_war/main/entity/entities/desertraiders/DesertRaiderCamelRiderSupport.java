/*
 * Builds camel mounts for rider entities. Both factories create a camel in the rider's level and
 * copy its owner, supply requirement and equipment level. They then bind the rider and mark the
 * camel as an NPC mount. They differ only in the single-rider flag.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.animal.horse.AbstractHorse;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

public final class DesertRaiderCamelRiderSupport {
    /**
     * The private constructor keeps this holder of static factories from being instantiated.
     */
    private DesertRaiderCamelRiderSupport() {}

    public static AbstractHorse createSingleRiderCamel(BaseCombatEntity rider) {
        HywCamelEntity camel = HywEntityRegistry.CAMEL.get().create(rider.level());
        // EntityType.create can return null; that null is passed straight back, so callers must
        // handle a missing mount.
        if (camel == null) {
            return null;
        }

        camel.setOwnerUUID(rider.getOwnerUUID());
        camel.setRequiresSupply(rider.requiresSupply());
        camel.setEquipment(rider.getEquipmentLevel());
        camel.setRiderEntity(rider);
        camel.setNpcCamel(true);
        camel.setSingleRiderMode(true);
        return camel;
    }

    public static AbstractHorse createDoubleRiderCamel(BaseCombatEntity rider) {
        HywCamelEntity camel = HywEntityRegistry.CAMEL.get().create(rider.level());
        if (camel == null) {
            return null;
        }

        camel.setOwnerUUID(rider.getOwnerUUID());
        camel.setRequiresSupply(rider.requiresSupply());
        camel.setEquipment(rider.getEquipmentLevel());
        camel.setRiderEntity(rider);
        camel.setNpcCamel(true);
        // This is the only difference from createSingleRiderCamel: single-rider mode is off.
        camel.setSingleRiderMode(false);
        return camel;
    }
}
