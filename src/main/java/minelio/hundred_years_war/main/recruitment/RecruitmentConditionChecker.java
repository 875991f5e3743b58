/*
 * Decides whether a player meets the string conditions attached to one army level. checkConditions
 * lets creative players through, treats a null or empty list as met, and otherwise requires every
 * condition to pass. checkSingleCondition resolves each string in a fixed order: two named flags
 * that always pass, then a shared static map of global flags set by setGlobalCondition, then
 * "exp_required_N" compared with total experience and "player_level_N" compared with the level.
 * Anything else fails.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class RecruitmentConditionChecker {
    
    // 全局条件状态缓存
    private static final Map<String, Boolean> globalConditions = new HashMap<>();
    
    /**
     * 检查玩家是否满足招募条件
     */
    public static boolean checkConditions(Player player, RecruitmentConfig.ArmyLevelConfig armyLevel) {
        // 如果玩家在创造模式，跳过所有条件检查
        if (player != null && player.isCreative()) {
            return true;
        }
        
        // armyLevel must be non-null; RecruitmentConfigManager calls this once per level config.
        List<String> conditions = armyLevel.getConditions();
        if (conditions == null || conditions.isEmpty()) {
            return true; // 没有条件则默认满足
        }
        
        for (String condition : conditions) {
            if (!checkSingleCondition(player, condition)) {
                // Evaluation stops at the first failing condition.
                return false; // 任一条件不满足则整体不满足
            }
        }
        
        return true; // 所有条件都满足
    }
    
    /**
     * 检查单个条件
     */
    private static boolean checkSingleCondition(Player player, String condition) {
        // 检查特殊条件
        if ("allow_level_4_army_summoning".equals(condition)) {
            // 默认通过
            return true;
        }
        
        if ("allow_necromancy_summoning".equals(condition)) {
            // 默认通过
            return true;
        }
        
        // 检查全局条件
        if (globalConditions.containsKey(condition)) {
            // A stored global entry is consulted before prefix parsing, so
            // setGlobalCondition("player_level_5", true) passes regardless of level, and a false
            // entry blocks it.
            return globalConditions.get(condition);
        }
        
        // 检查经验值条件
        if (condition.startsWith("exp_required_")) {
            try {
                // "exp_required_100" leaves "100" after the prefix, so the player needs at least
                // 100 total experience points.
                int requiredExp = Integer.parseInt(condition.substring("exp_required_".length()));
                int playerExp = getTotalExperience(player);
                return playerExp >= requiredExp;
            } catch (NumberFormatException e) {
                // A malformed number such as "exp_required_abc" makes the condition fail rather
                // than throw.
                return false;
            }
        }
        
        // 检查玩家等级条件
        if (condition.startsWith("player_level_")) {
            try {
                int requiredLevel = Integer.parseInt(condition.substring("player_level_".length()));
                // Only the whole level is compared; progress within the current level is ignored.
                return player.experienceLevel >= requiredLevel;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        // 默认拒绝条件
        return false;
    }
    
    /**
     * 手动激活/停用全局条件
     */
    public static void setGlobalCondition(String condition, boolean value) {
        // An entry affects every player at once, because the map is static.
        globalConditions.put(condition, value);
    }
    
    /**
     * 获取全局条件状态
     */
    public static boolean getGlobalCondition(String condition) {
        // Absent keys read as false, even for the two named flags that checkSingleCondition always
        // passes.
        return globalConditions.getOrDefault(condition, false);
    }
    
    /**
     * 获取玩家总经验值
     */
    private static int getTotalExperience(Player player) {
        // 基础经验值 = 当前等级所需经验 + 当前等级经验进度
        int currentExp = (int)(player.experienceProgress * player.getXpNeededForNextLevel()) + 
                        getTotalExperienceForLevel(player.experienceLevel);
        // The points into the current level come from the bar fraction times that level's span,
        // truncated before adding. At level 5 with the bar half full and a span of 17, that is 8 +
        // 55 = 63.
        return currentExp;
    }
    
    /**
     * 计算到达指定等级需要的总经验
     */
    private static int getTotalExperienceForLevel(int level) {
        // Negative levels count as zero experience.
        if (level < 0) return 0;
        if (level <= 16) {
            // Level 5 gives 25 + 30 = 55, and level 16 gives 256 + 96 = 352.
            return level * level + 6 * level;
        } else if (level <= 31) {
            // Level 17 gives 722.5 - 688.5 + 360 = 394, and level 31 gives 1507.
            return (int)(2.5 * level * level - 40.5 * level + 360);
        } else {
            // Level 32 gives 4608 - 5200 + 2220 = 1628; the int cast truncates any fractional
            // result.
            return (int)(4.5 * level * level - 162.5 * level + 2220);
        }
    }
}
