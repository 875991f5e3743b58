/*
 * Single query for whether a combat attack animation is active.
 */
package minelio.hundred_years_war.client.utils;

public interface HywBetterCombatAttackAnimationAccess {
    boolean hyw$hasActiveBetterCombatAttackAnimation();
}
