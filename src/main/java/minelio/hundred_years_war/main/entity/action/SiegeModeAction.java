/*
 * On/off toggle action for siege mode; the caller sets its starting state.
 */
package minelio.hundred_years_war.main.entity.action;

public class SiegeModeAction extends Action {
    public SiegeModeAction(boolean initialState) {
        super("SiegeMode", "key.hyw.siegeModeToggle", initialState);
    }
}
