/*
 * Momentary action named "Cancel", bound to the key id in KEY_BINDING_ID.
 */
package minelio.hundred_years_war.entity.action;

public class CancelAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.cancelCommand";

    public CancelAction() {
        super("Cancel", KEY_BINDING_ID);
    }
}
