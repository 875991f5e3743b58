/*
 * Declares one double modifier for cavalry, supplied by each implementer.
 */
package minelio.hundred_years_war.entity.entities.tags;

public interface CounterCavalry {
    double getCavalryDamageModifier();
}
