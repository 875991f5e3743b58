/*
 * Plain, non-toggle action for attacking a position, with an inline key-binding id.
 */
package minelio.hundred_years_war.main.entity.action;

public class PositionAttackAction extends Action {
    public PositionAttackAction() {
        super("positionattack", "key.hyw.bombardPosition");
    }
}
