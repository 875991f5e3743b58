/*
 * Three-state mode action for shields with keys auto, on, off; ModeAction wraps the initial index.
 */
package minelio.hundred_years_war.main.entity.action;

public class ShieldModeAction extends ModeAction {
    private static final String[] STATE_KEYS = {
            "action.hundred_years_war.state.auto",
            "action.hundred_years_war.state.on",
            "action.hundred_years_war.state.off"
    };

    public ShieldModeAction(int initialIndex) {
        super("ShieldMode", "key.hyw.shieldModeToggle", STATE_KEYS, initialIndex);
    }
}
