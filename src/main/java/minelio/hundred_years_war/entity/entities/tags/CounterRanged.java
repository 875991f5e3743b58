/*
 * Declares one double modifier for ranged units, supplied by each implementer.
 */
package minelio.hundred_years_war.entity.entities.tags;

public interface CounterRanged {
    double getRangedDamageModifier();
}
