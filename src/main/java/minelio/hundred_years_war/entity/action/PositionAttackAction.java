/*
 * Momentary action whose name and key id are inline literals, with no public constant.
 */
package minelio.hundred_years_war.entity.action;

public class PositionAttackAction extends Action {

    public PositionAttackAction() {
        super("positionattack", "key.hyw.bombardPosition");
    }
}
