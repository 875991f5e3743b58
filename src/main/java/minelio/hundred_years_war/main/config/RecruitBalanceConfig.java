package minelio.hundred_years_war.main.config;

/**
 * Configuration for Recruit Mod balancing
 */
public class RecruitBalanceConfig {

    /**
     * Enable recruit balancing system
     */
    public static boolean ENABLE_RECRUIT_BALANCE = true;

    /**
     * Duration (in ticks) for the debuffs applied
     * to recruits and player groups when enemy commanders are summoned.
     * Default: 24000 ticks = 20 minutes
     */
    public static int SUMMON_DEBUFF_DURATION = 24000;

    /**
     * Level of Weakness effect applied to recruits when enemy commanders are summoned
     */
    public static int WEAKNESS_LEVEL = 3;

    /**
     * Level of Slowness effect applied to recruits and player groups when enemy commanders are summoned
     */
    public static int SLOWNESS_LEVEL = 1;

    // ========== Debuff Damage Multipliers ==========

    /**
     * Melee damage multiplier per level of weakness effect
     * Formula: 1 + (this value × level)
     * Default: 2.0 means Weak I = 3.0x, Weak II = 5.0x, Weak III = 7.0x, etc.
     */
    public static float WEAKNESS_DAMAGE_MULTIPLIER = 2.0F;

    /**
     * Ranged damage multiplier per level of weakness effect
     * Formula: (this value)^level
     * Default: 0.1 means Weak I = 0.1x (90% damage reduction), Weak II = 0.01x (99% reduction), etc.
     */
    public static double WEAKNESS_RANGED_DAMAGE_MULTIPLIER_PER_LEVEL = 0.1;

    /**
     * Calculate melee damage multiplier for weakness debuff
     * Formula: 1 + (WEAKNESS_DAMAGE_MULTIPLIER × level)
     */
    public static float getWeaknessDamageMultiplier(int weaknessLevel) {
        // A level of zero or below, meaning no effect, leaves melee damage unchanged instead of
        // going through the formula.
        if (weaknessLevel <= 0) {
            return 1.0F;
        }
        // Linear in level: with the default 2.0, level 3 gives 1 + 2.0 × 3 = 7.0x. There is no
        // upper cap.
        return 1.0F + (WEAKNESS_DAMAGE_MULTIPLIER * weaknessLevel);
    }

    /**
     * Calculate ranged damage multiplier for weakness debuff
     * Formula: WEAKNESS_RANGED_DAMAGE_MULTIPLIER_PER_LEVEL ^ level
     */
    public static double getWeaknessRangedDamageMultiplier(int weaknessLevel) {
        // Guard for zero or negative levels, since a negative exponent would turn a reduction into
        // an amplification.
        if (weaknessLevel <= 0) {
            return 1.0;
        }
        // Exponential in level: with the default 0.1, level 2 gives 0.1^2 = 0.01x. A per-level
        // value above 1 would increase ranged damage instead.
        return Math.pow(WEAKNESS_RANGED_DAMAGE_MULTIPLIER_PER_LEVEL, weaknessLevel);
    }
}
