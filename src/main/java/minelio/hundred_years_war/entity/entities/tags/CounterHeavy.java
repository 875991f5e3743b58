/*
 * Declares two double damage modifiers, one light and one heavy.
 */
package minelio.hundred_years_war.entity.entities.tags;

public interface CounterHeavy {
    double getLightDamageModifier();
    double getHeavyDamageModifier();
}
