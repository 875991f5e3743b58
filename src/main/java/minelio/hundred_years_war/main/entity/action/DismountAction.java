/*
 * Plain, non-toggle dismount command exposing its key-binding id as a public constant.
 */
package minelio.hundred_years_war.main.entity.action;

public class DismountAction extends Action {
    public static final String KEY_BINDING_ID = "key.hyw.dismount";

    public DismountAction() {
        super("dismount", KEY_BINDING_ID);
    }
}
