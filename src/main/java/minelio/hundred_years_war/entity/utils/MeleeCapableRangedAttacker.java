/*
 * Lets an attacker switch between ranged and melee modes and report its melee reach.
 */
package minelio.hundred_years_war.entity.utils;

public interface MeleeCapableRangedAttacker {
    boolean isUsingRanged();
    void setUsingRanged(boolean ranged);
    float getMeleeAttackReach();
}
