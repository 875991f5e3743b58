/*
 * Kinds of action an equipment interaction hint can indicate, including none.
 */
package minelio.hundred_years_war.main.entity.utils;

public enum EquipmentInteractionHintAction {
    NONE,
    GIVE,
    REPLACE,
    DROP_EXTERNAL,
    TOGGLE_DEFAULT
}
