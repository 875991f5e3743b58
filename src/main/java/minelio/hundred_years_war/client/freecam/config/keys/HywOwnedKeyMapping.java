package minelio.hundred_years_war.client.freecam.config.keys;

/**
 * Marker for keybinds whose state and consumption are owned by {@link HywInputRouter}.
 */
public interface HywOwnedKeyMapping {
}
