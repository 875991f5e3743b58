/*
 * Three-state mode action for archer attacks whose state keys run auto, lob, flat; ModeAction
 * wraps an out-of-range initial index.
 */
package minelio.hundred_years_war.main.entity.action;

public class ArcherAttackModeAction extends ModeAction {
    private static final String[] STATE_KEYS = {
            "action.hundred_years_war.state.auto",
            "action.hundred_years_war.state.lob",
            "action.hundred_years_war.state.flat"
    };

    public ArcherAttackModeAction(int initialIndex) {
        super("AttackMode", "key.hyw.archerAttackModeToggle", STATE_KEYS, initialIndex);
    }
}
