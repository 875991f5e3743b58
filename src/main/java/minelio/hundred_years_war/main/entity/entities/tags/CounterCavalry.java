/*
 * Single-method contract that exposes a cavalry damage modifier as a double.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CounterCavalry {
    double getCavalryDamageModifier();
}
