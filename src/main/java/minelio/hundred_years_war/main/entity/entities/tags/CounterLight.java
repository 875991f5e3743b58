/*
 * Same two methods as CounterHeavy, so one implementation satisfies both interfaces.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CounterLight {
    double getLightDamageModifier();

    double getHeavyDamageModifier();
}
