/*
 * Exposes a rider's class_1309 and target validity; horse speed defaults to 0.38 unless an
 * implementer overrides it.
 */
package minelio.hundred_years_war.entity.utils;

import net.minecraft.class_1309;

public interface HorseRider {
    class_1309 asLivingEntity();
    boolean hasValidTarget();

    default double getHorseSpeed() {
        return 0.38;
    }
}
