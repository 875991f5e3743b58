/*
 * Contract for attackers switching between ranged and melee modes, also exposing their melee
 * reach.
 */
package minelio.hundred_years_war.main.entity.utils;

public interface MeleeCapableRangedAttacker {
    boolean isUsingRanged();

    void setUsingRanged(boolean usingRanged);

    float getMeleeAttackReach();
}
