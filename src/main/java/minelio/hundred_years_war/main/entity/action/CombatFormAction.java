/*
 * Three-state mode action for combat form with keys auto, ranged, melee; initial indices outside
 * zero to two wrap around.
 */
package minelio.hundred_years_war.main.entity.action;

public class CombatFormAction extends ModeAction {
    private static final String[] STATE_KEYS = {
            "action.hundred_years_war.state.auto",
            "action.hundred_years_war.state.ranged",
            "action.hundred_years_war.state.melee"
    };

    public CombatFormAction(int initialIndex) {
        super("CombatForm", "key.hyw.combatFormToggle", STATE_KEYS, initialIndex);
    }
}
