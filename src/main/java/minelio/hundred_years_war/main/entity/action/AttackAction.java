/*
 * Plain, non-toggle attack command exposing its key-binding id as a public constant.
 */
package minelio.hundred_years_war.main.entity.action;

public class AttackAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.attackCommand";

    public AttackAction() {
        super("Attack", KEY_BINDING_ID);
    }
}
