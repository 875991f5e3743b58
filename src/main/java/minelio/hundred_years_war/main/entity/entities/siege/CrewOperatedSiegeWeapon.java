/*
 * Lets callers ask a siege weapon whether an operating crew is present.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

/**
 * 需要操作手的攻城武器。
 * hasOperationalCrew 返回当前是否有可操作的操作手。
 */
public interface CrewOperatedSiegeWeapon {
    boolean hasOperationalCrew();
}
