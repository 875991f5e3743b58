package minelio.hundred_years_war.config;

/**
 * 募兵制衡配置
 */
public class RecruitBalanceConfig {

    // 是否启用募兵制衡机制
    public static boolean ENABLE_RECRUIT_BALANCE = true;

    // 召唤debuff持续时间（tick）
    // 默认为24000 tick（20分钟）= 1个游戏日
    public static int SUMMON_DEBUFF_DURATION = 24000;

    // 虚弱效果等级
    public static int WEAKNESS_LEVEL = 3;

    // 缓慢效果等级
    public static int SLOWNESS_LEVEL = 1;

    // 虚弱效果每次增加的近战伤害倍数
    // 公式：最终伤害 = 基础伤害 * (1 + 虚弱等级 * 伤害倍数)
    public static float WEAKNESS_DAMAGE_MULTIPLIER = 2.0f;

    // 虚弱效果远程伤害削减系数（每级虚弱的倍数）
    // 最终倍率 = 系数^层数
    public static double WEAKNESS_RANGED_DAMAGE_MULTIPLIER_PER_LEVEL = 0.1;

    /**
     * 计算虚弱效果下的近战伤害倍数
     * @param weaknessLevel 虚弱等级
     * @return 伤害倍数
     */
    public static float getWeaknessDamageMultiplier(int weaknessLevel) {
        // Any level of zero or below means no weakness, so the multiplier stays neutral at 1.0.
        if (weaknessLevel <= 0) {
            return 1.0f;
        }
        // The bonus grows linearly with level. With the default 2.0 per level, level 3 gives 1 +
        // 2.0 * 3 = 7.0.
        return 1.0f + (WEAKNESS_DAMAGE_MULTIPLIER * weaknessLevel);
    }

    /**
     * 计算虚弱效果下的远程伤害倍数
     * @param weaknessLevel 虚弱等级
     * @return 伤害倍数
     */
    public static double getWeaknessRangedDamageMultiplier(int weaknessLevel) {
        if (weaknessLevel <= 0) {
            return 1.0;
        }
        // The reduction compounds per level. With the default 0.1, level 2 gives 0.1^2 = 0.01.
        return Math.pow(WEAKNESS_RANGED_DAMAGE_MULTIPLIER_PER_LEVEL, weaknessLevel);
    }
}
