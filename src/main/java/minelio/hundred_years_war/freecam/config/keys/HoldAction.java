/*
 * Callback contract whose single method returns a boolean result.
 */
package minelio.hundred_years_war.freecam.config.keys;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface HoldAction {
    boolean run();
}
