/*
 * Keeps each player's current recruitment choice (category, unit type and level) in a static
 * in-memory map keyed by player UUID, so it is lost on restart. Every update method goes through
 * getPlayerSelection, which creates a default entry the first time a player is seen. Choosing a
 * category resets the unit type and level, and choosing a unit type resets the level to 1.
 * clearPlayerData drops the entry, and the next lookup recreates the defaults.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class PlayerRecruitmentData {
    // 内存中的玩家配置，不使用NBT持久化
    private static final Map<UUID, RecruitmentSelection> playerConfigs = new HashMap<>();
    
    /**
     * 玩家招募选择数据
     */
    public static class RecruitmentSelection {
        /**
         * These defaults match the "melee_infantry" branch of resetToDefaultForCategory at level
         * 1.
         */
        private String categoryId = "melee_infantry"; // 默认分类
        private String unitTypeId = "militia"; // 默认兵种
        private int level = 1; // 默认等级
        
        public String getCategoryId() { return categoryId; }
        public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
        
        public String getUnitTypeId() { return unitTypeId; }
        public void setUnitTypeId(String unitTypeId) { this.unitTypeId = unitTypeId; }
        
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        
        /**
         * 获取显示用的翻译键
         * 格式：army.hundred_years_war.兵种id_罗马数字等级
         */
        public String getDisplayTranslationKey() {
            String levelRoman = intToRoman(level);
            // For example, unitTypeId "archer" at level 2 gives
            // "army.hundred_years_war.archer_ii", and level 7 gives "archer_7" because intToRoman
            // falls back to digits.
            return "army.hundred_years_war." + unitTypeId + "_" + levelRoman.toLowerCase();
        }
        
        /**
         * 将整数转换为罗马数字
         */
        private String intToRoman(int num) {
            // Only 1 to 4 become numerals; 0, negatives and anything above 4 are returned as
            // decimal text, so -1 gives "-1".
            switch (num) {
                case 1: return "I";
                case 2: return "II";
                case 3: return "III";
                case 4: return "IV";
                default: return String.valueOf(num);
            }
        }
    }
    
    /**
     * 获取玩家的招募选择数据
     */
    public static RecruitmentSelection getPlayerSelection(Player player) {
        UUID playerUUID = player.getUUID();
        
        // The returned object is the live map entry, so setter calls on it persist without calling
        // setPlayerSelection.
        return playerConfigs.computeIfAbsent(playerUUID, k -> new RecruitmentSelection());
    }
    
    /**
     * 设置玩家的招募选择数据
     */
    public static void setPlayerSelection(Player player, RecruitmentSelection selection) {
        UUID playerUUID = player.getUUID();
        
        // The object is stored by reference, so later updates mutate the caller's instance; a null
        // value counts as absent for computeIfAbsent and is replaced by defaults on the next
        // lookup.
        playerConfigs.put(playerUUID, selection);
    }
    
    /**
     * 更新玩家选择的分类
     */
    public static void updatePlayerCategory(Player player, String categoryId) {
        RecruitmentSelection selection = getPlayerSelection(player);
        // The category id is stored as given, even when resetToDefaultForCategory does not
        // recognise it.
        selection.setCategoryId(categoryId);

        // 重置为该分类的默认兵种
        resetToDefaultForCategory(selection, categoryId);
    }
    
    /**
     * 更新玩家选择的兵种
     */
    public static void updatePlayerUnitType(Player player, String unitTypeId) {
        RecruitmentSelection selection = getPlayerSelection(player);
        // The unit type is stored without checking it against the current category.
        selection.setUnitTypeId(unitTypeId);
        // 当选择新的兵种时，等级回到第一级
        selection.setLevel(1);
    }
    
    /**
     * 更新玩家选择的等级
     */
    public static void updatePlayerLevel(Player player, int level) {
        RecruitmentSelection selection = getPlayerSelection(player);
        // No range check is made: any int is stored, and values outside 1 to 4 display as digits.
        selection.setLevel(level);
    }
    
    /**
     * 重置为指定分类的默认值
     */
    private static void resetToDefaultForCategory(RecruitmentSelection selection, String categoryId) {
        // 根据分类设置默认兵种
        switch (categoryId) {
            // A null categoryId throws NullPointerException at the switch, after setCategoryId has
            // already stored null.
            case "melee_infantry":
                selection.setUnitTypeId("militia");
                break;
            case "melee_cavalry":
                selection.setUnitTypeId("mounted_light_lancer");
                break;
            case "ranged_infantry":
                selection.setUnitTypeId("archer");
                break;
            case "ranged_cavalry":
                selection.setUnitTypeId("mounted_archer");
                break;
            case "siege":
                selection.setUnitTypeId("battering_ram");
                break;
            case "worker":
                selection.setUnitTypeId("lumberjack");
                break;
            case "special":
                selection.setUnitTypeId("horse");
                break;
            // Unknown ids fall back to militia, including "generic", which RecruitmentCategory
            // defines but no case here handles.
            default:
                selection.setUnitTypeId("militia");
        }
        // 重置等级
        selection.setLevel(1);
    }
    
    /**
     * 获取玩家当前选择的显示文本
     */
    public static String getPlayerDisplayKey(Player player) {
        // This creates a default entry if the player has none yet.
        RecruitmentSelection selection = getPlayerSelection(player);
        return selection.getDisplayTranslationKey();
    }
    
    /**
     * 清除玩家数据
     */
    public static void clearPlayerData(UUID playerUUID) {
        // The next lookup for this UUID starts again from the defaults.
        playerConfigs.remove(playerUUID);
    }
}
