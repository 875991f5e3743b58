/*
 * Momentary action named "Attack", bound to the key id in KEY_BINDING_ID.
 */
package minelio.hundred_years_war.entity.action;

public class AttackAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.attackCommand";

    public AttackAction() {
        super("Attack", KEY_BINDING_ID);
    }
}
