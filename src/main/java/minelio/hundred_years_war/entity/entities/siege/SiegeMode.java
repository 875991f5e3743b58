/*
 * Declares a boolean siege-mode flag, with a default toggle that writes its negation back through
 * the setter.
 */
package minelio.hundred_years_war.entity.entities.siege;

public interface SiegeMode {
    boolean isSiegeModeEnabled();
    void setSiegeModeEnabled(boolean siegeModeEnabled);

    // Toggles the siege mode state
    default void toggleSiegeMode() {
        setSiegeModeEnabled(!isSiegeModeEnabled());
    }
}
