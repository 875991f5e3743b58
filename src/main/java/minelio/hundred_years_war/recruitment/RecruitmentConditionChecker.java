/*
 * Decides whether a level entry from the recruitment config is open to a player by testing each of
 * its condition strings. A null or empty list passes; otherwise every string must pass. Two names
 * are answered by server config flags, then names found in the shared globalConditions map use
 * their stored value, and the rest are tried as exp_required_ or player_level_ prefixes; anything
 * else fails.
 */
package minelio.hundred_years_war.recruitment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.recruitment.data.RecruitmentConfig;

public class RecruitmentConditionChecker {
    /**
     * Consulted after the two server-config names, so storing either of those names here has no
     * effect, while a stored exp_required_ or player_level_ name overrides the player check.
     */
    private static final Map<String, Boolean> globalConditions = new HashMap<>();

    // 检查记录项是否可见
    public static boolean checkConditions(class_1657 player, RecruitmentConfig.ArmyLevelConfig armyLevel) {
        List<String> conditions = armyLevel.getConditions();
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }

        for (String condition : conditions) {
            if (!checkSingleCondition(player, condition)) {
                return false;
            }
        }

        return true;
    }

    private static boolean checkSingleCondition(class_1657 player, String condition) {
        // 对于 level4 记录，需要服务器配置 allowLevel4ArmySummoning 为 true
        if ("allow_level_4_army_summoning".equals(condition)) {
            return ServerModConfig.INSTANCE.isAllowLevel4ArmySummoning();
        }
        if ("allow_necromancy_summoning".equals(condition)) {
            return ServerModConfig.INSTANCE.isAllowNecromancySummoning();
        }

        // 检查全局条件
        if (globalConditions.containsKey(condition)) {
            return globalConditions.get(condition);
        }

        // 检查玩家经验条件（例如 exp_required_327）
        if (condition.startsWith("exp_required_")) {
            try {
                // Example: exp_required_327 parses to 327 and passes when getTotalExperience is at
                // least 327; a suffix such as 327a throws NumberFormatException and the condition
                // fails.
                int requiredExp = Integer.parseInt(condition.substring("exp_required_".length()));
                int playerExp = getTotalExperience(player);
                return playerExp >= requiredExp;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // 检查玩家等级条件（例如 player_level_3）
        if (condition.startsWith("player_level_")) {
            try {
                int requiredLevel = Integer.parseInt(condition.substring("player_level_".length()));
                // Compared directly with field_7520, the same value getTotalExperience feeds into
                // the per-level formula.
                return player.field_7520 >= requiredLevel;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return false;
    }

    public static void setGlobalCondition(String condition, boolean value) {
        globalConditions.put(condition, value);
    }

    public static boolean getGlobalCondition(String condition) {
        // Unset names read as false here, whereas checkSingleCondition skips unset names and goes
        // on to the prefix checks.
        return globalConditions.getOrDefault(condition, false);
    }

    private static int getTotalExperience(class_1657 player) {
        // field_7510 is scaled by method_7349 and truncated to int, then the total for field_7520
        // is added.
        int currentExp = (int) (player.field_7510 * player.method_7349());
        currentExp += getTotalExperienceForLevel(player.field_7520);

        return currentExp;
    }

    /**
     * Piecewise quadratic over three ranges. Example: level 10 gives 100 + 60 = 160; level 20
     * gives 1000 - 810 + 360 = 550; level 40 gives 7200 - 6500 + 2220 = 2920. Negative levels give
     * 0.
     */
    private static int getTotalExperienceForLevel(int level) {
        // Minecraft经验计算公式
        if (level < 0) return 0;
        if (level <= 16) {
            return level * level + 6 * level;
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
    }
}
