/*
 * Exposes separate light and heavy damage modifiers; CounterLight declares the same pair.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CounterHeavy {
    double getLightDamageModifier();

    double getHeavyDamageModifier();
}
