/*
 * On/off toggle action whose starting state the caller supplies.
 */
package minelio.hundred_years_war.main.entity.action;

public class HorseModeAction extends Action {
    public HorseModeAction(boolean initialState) {
        super("HorseMode", "key.hyw.horseToggle", initialState);
    }
}
