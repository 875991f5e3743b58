/*
 * Non-toggle action named "Hold", bound to the key id in KEY_BINDING_ID.
 */
package minelio.hundred_years_war.entity.action;

public class HoldAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.holdToggle";

    public HoldAction() {
        super("Hold", KEY_BINDING_ID);
    }
}
