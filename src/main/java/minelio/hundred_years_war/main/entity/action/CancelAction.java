/*
 * Plain, non-toggle cancel command exposing its key-binding id as a public constant.
 */
package minelio.hundred_years_war.main.entity.action;

public class CancelAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.cancelCommand";

    public CancelAction() {
        super("Cancel", KEY_BINDING_ID);
    }
}
