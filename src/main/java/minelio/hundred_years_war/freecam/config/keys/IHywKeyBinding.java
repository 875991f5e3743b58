/*
 * Client-only interface with a single click() action.
 */
package minelio.hundred_years_war.freecam.config.keys;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface IHywKeyBinding {
		void click();
}
