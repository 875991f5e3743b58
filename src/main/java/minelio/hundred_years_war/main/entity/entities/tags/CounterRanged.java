/*
 * Single-method contract that exposes a ranged damage modifier as a double.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CounterRanged {
    double getRangedDamageModifier();
}
