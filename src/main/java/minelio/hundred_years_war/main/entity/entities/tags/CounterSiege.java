/*
 * Single-method contract that exposes a siege damage modifier as a double.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CounterSiege {
    double getSiegeDamageModifier();
}
