/*
 * Declares one no-argument click method for implementers to run an action.
 */
package minelio.hundred_years_war.client.freecam.config.keys;

public interface IHywKeyBinding {
    void click();
}
