/*
 * Hold command built as a plain action, so toggleState leaves its state false.
 */
package minelio.hundred_years_war.main.entity.action;

public class HoldAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.holdToggle";

    public HoldAction() {
        super("Hold", KEY_BINDING_ID);
    }
}
