package minelio.hundred_years_war.main.entity.utils;

/**
 * A cavalry unit that can get off its mount and fight on foot, and mount again. Switching is done
 * on the server and then cools down; the client only mirrors the cooldown for its display.
 */
public interface CavalryMountToggleable {
    boolean isHorseEnabled();

    /**
     * Switches the mount on or off; false when nothing changed (same state, client side or still
     * cooling down).
     */
    boolean setHorseEnabled(boolean enabled);

    int getHorseToggleCooldownTicks();

    /**
     * Client-side display only; whether a switch happens is decided by the server's own cooldown.
     */
    void setClientHorseToggleCooldownTicks(int ticks);

    /**
     * A switch is allowed once the cooldown from the last one has run out.
     */
    default boolean canToggleHorse() {
        // Zero or below means ready, so a cooldown that overshoots into negatives still allows a
        // switch.
        return getHorseToggleCooldownTicks() <= 0;
    }
}
