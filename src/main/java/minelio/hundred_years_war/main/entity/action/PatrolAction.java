/*
 * Patrol command built as a plain action, so toggleState never changes its state.
 */
package minelio.hundred_years_war.main.entity.action;

public class PatrolAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.patrolToggle";

    public PatrolAction() {
        super("Patrol", KEY_BINDING_ID);
    }
}
