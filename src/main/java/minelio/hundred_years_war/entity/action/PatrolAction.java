/*
 * Non-toggle action named "Patrol", bound to the key id in KEY_BINDING_ID.
 */
package minelio.hundred_years_war.entity.action;

public class PatrolAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.patrolToggle";

    public PatrolAction() {
        super("Patrol", KEY_BINDING_ID);
    }
}
