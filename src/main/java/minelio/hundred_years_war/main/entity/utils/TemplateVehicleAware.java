package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.Entity;

/**
 * A unit that keeps a link to its own mount. When a building template places the unit back
 * together with the vehicle it was saved on, the unit is handed that vehicle to take it as its own
 * mount again instead of spawning a new one.
 */
public interface TemplateVehicleAware {
    /**
     * Given the vehicle that was already placed, which the unit takes as its mount rather than
     * replacing.
     */
    void restoreTemplateVehicle(Entity vehicle);
}
