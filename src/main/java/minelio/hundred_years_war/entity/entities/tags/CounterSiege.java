/*
 * Declares one double modifier for siege units, supplied by each implementer.
 */
package minelio.hundred_years_war.entity.entities.tags;

public interface CounterSiege {
    double getSiegeDamageModifier();
}
