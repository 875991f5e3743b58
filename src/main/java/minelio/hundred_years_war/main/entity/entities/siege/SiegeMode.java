/*
 * Lets a unit turn siege mode on or off through its getter and setter.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

public interface SiegeMode {
    boolean isSiegeModeEnabled();

    void setSiegeModeEnabled(boolean siegeModeEnabled);

    default void toggleSiegeMode() {
        setSiegeModeEnabled(!isSiegeModeEnabled());
    }
}
