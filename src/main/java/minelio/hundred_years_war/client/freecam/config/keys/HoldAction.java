package minelio.hundred_years_war.client.freecam.config.keys;

/**
 * Interface pour une action lancée continuellement tant que la touche est pressée.
 */
@FunctionalInterface
public interface HoldAction {
    /**
     * Exécute l'action.
     */
    boolean run();
}
