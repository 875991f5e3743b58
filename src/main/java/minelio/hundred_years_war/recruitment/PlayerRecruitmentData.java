/*
 * Keeps each player's current recruitment choice of category, unit type and level in a static map
 * keyed by player UUID. getPlayerSelection creates a default selection (melee_infantry, militia,
 * level 1) on first access, and every update method goes through it, so no prior set call is
 * needed. Changing the category resets unit type and level to that category's default, and
 * changing the unit type resets the level to 1. An entry stays until clearPlayerData removes it.
 */
package minelio.hundred_years_war.recruitment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;

public class PlayerRecruitmentData {
    /**
     * Shared by all callers; a player's entry is added on first lookup and kept until
     * clearPlayerData.
     */
    private static final Map<UUID, RecruitmentSelection> playerConfigs = new HashMap<>();

    /**
     * Field defaults match what resetToDefaultForCategory gives melee_infantry, so a fresh
     * selection equals an explicit switch to that category.
     */
    public static class RecruitmentSelection {
        private String categoryId = "melee_infantry";
        private String unitTypeId = "militia";
        private int level = 1;

        // Getters and setters
        public String getCategoryId() { return categoryId; }
        public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

        public String getUnitTypeId() { return unitTypeId; }
        public void setUnitTypeId(String unitTypeId) { this.unitTypeId = unitTypeId; }

        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }

        // 获取翻译键
        public String getDisplayTranslationKey() {
            // Example: unitTypeId archer at level 3 gives army.hundred_years_war.archer_iii; level
            // 5 takes the default branch and gives archer_5.
            String levelRoman = intToRoman(level);
            return "army.hundred_years_war." + unitTypeId + "_" + levelRoman.toLowerCase();
        }

        /**
         * Only 1 to 4 map to numerals; any other value, including 0 or negatives, comes back as
         * its decimal string.
         */
        private String intToRoman(int num) {
            switch (num) {
                case 1: return "I";
                case 2: return "II";
                case 3: return "III";
                case 4: return "IV";
                default: return String.valueOf(num);
            }
        }
    }

    public static RecruitmentSelection getPlayerSelection(class_1657 player) {
        UUID playerUUID = player.method_5667();
        // computeIfAbsent creates and stores the default in one step, so the returned object is
        // the stored one and setters on it change the player's saved choice.
        return playerConfigs.computeIfAbsent(playerUUID, k -> new RecruitmentSelection());
    }

    public static void setPlayerSelection(class_1657 player, RecruitmentSelection selection) {
        UUID playerUUID = player.method_5667();
        // The map keeps the caller's reference, so later changes to that object by the caller show
        // up in lookups.
        playerConfigs.put(playerUUID, selection);
    }

    public static void updatePlayerCategory(class_1657 player, String categoryId) {
        RecruitmentSelection selection = getPlayerSelection(player);
        // The category is stored before the reset, and the reset leaves it alone, so an unknown
        // categoryId is kept while the unit falls back to militia.
        selection.setCategoryId(categoryId);
        // 重置为该类别的默认兵种和等级
        resetToDefaultForCategory(selection, categoryId);
    }

    public static void updatePlayerUnitType(class_1657 player, String unitTypeId) {
        RecruitmentSelection selection = getPlayerSelection(player);
        selection.setUnitTypeId(unitTypeId);
        // Level goes back to 1 on every unit type change, even when the new id equals the old one.
        selection.setLevel(1);
    }

    public static void updatePlayerLevel(class_1657 player, int level) {
        RecruitmentSelection selection = getPlayerSelection(player);
        // No range check: any int is stored and later shown through intToRoman.
        selection.setLevel(level);
    }

    /**
     * Each id from RecruitmentCategory has a case; any other string takes the default and picks
     * militia. The level is reset to 1 in every case.
     */
    private static void resetToDefaultForCategory(RecruitmentSelection selection, String categoryId) {
        // 为每个类别设置默认兵种
        switch (categoryId) {
            case "melee_infantry":
                selection.setUnitTypeId("militia");
                break;
            case "melee_cavalry":
                selection.setUnitTypeId("lancer");
                break;
            case "ranged_infantry":
                selection.setUnitTypeId("archer");
                break;
            case "ranged_cavalry":
                selection.setUnitTypeId("mounted_archer");
                break;
            case "siege":
                selection.setUnitTypeId("ballista");
                break;
            case "special":
                selection.setUnitTypeId("skeleton_archer");
                break;
            case "presets":
                selection.setUnitTypeId("light_patrol");
                break;
            default:
                selection.setUnitTypeId("militia");
                break;
        }
        selection.setLevel(1);
    }

    public static String getPlayerDisplayKey(class_1657 player) {
        RecruitmentSelection selection = getPlayerSelection(player);
        return selection.getDisplayTranslationKey();
    }

    /**
     * Takes a UUID rather than a player, so it works when only the id is known; the next lookup
     * recreates the defaults.
     */
    public static void clearPlayerData(UUID playerUUID) {
        playerConfigs.remove(playerUUID);
    }
}
