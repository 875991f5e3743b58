/*
 * Toggle action named "SiegeMode" whose starting state comes from the caller.
 */
package minelio.hundred_years_war.entity.action;

public class SiegeModeAction extends Action {
    public SiegeModeAction(boolean initialState) {
        super("SiegeMode", "key.hyw.siegeModeToggle", initialState);
    }
}
