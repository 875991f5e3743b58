/*
 * Loads one JSON recruitment config per RecruitmentCategory from the classpath into a static cache
 * keyed by category id, and answers lookups from it. The lookup methods call loadAllConfigs on
 * first use through the isLoaded flag, and reloadConfigs clears the cache and repeats the load.
 * getAvailableUnitTypes builds filtered copies holding only the levels whose conditions the player
 * meets. getArmyLevelConfig finds a single level entry, and canPlayerRecruit adds a check that the
 * player's total experience covers its cost.
 */
package minelio.hundred_years_war.recruitment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;

import minelio.hundred_years_war.recruitment.data.RecruitmentConfig;

public class RecruitmentConfigManager {
    /**
     * Keyed by category id; a missing file, or one that throws IOException, stores an empty
     * RecruitmentConfig instead of leaving the key absent.
     */
    private static final Map<String, RecruitmentConfig> cachedConfigs = new HashMap<>();
    /**
     * Set only after every category has been tried, so a missing or IOException-failing file still
     * leaves the cache marked loaded.
     */
    private static boolean isLoaded = false;
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public static void loadAllConfigs() {
        System.out.println("开始加载招募配置...");
        // 加载所有类别的配置文件
        for (RecruitmentCategory category : RecruitmentCategory.values()) {
            loadCategoryConfig(category);
        }
        isLoaded = true;
        System.out.println("招募配置加载完成");
    }

    private static void loadCategoryConfig(RecruitmentCategory category) {
        String configPath = "/assets/hundred_years_war/recruitment/" + category.getId() + ".json";
        // The leading slash makes getResourceAsStream resolve the path from the classpath root
        // rather than this class's package; try-with-resources closes the stream.
        try (InputStream is = RecruitmentConfigManager.class.getResourceAsStream(configPath)) {
            if (is == null) {
                System.err.println("招募配置文件未找到: " + configPath);
                cachedConfigs.put(category.getId(), new RecruitmentConfig());
                return;
            }

            Reader reader = new InputStreamReader(is);
            // Gson returns null for empty input, which is then cached; getAvailableUnitTypes and
            // getArmyLevelConfig both treat a null config as no data.
            RecruitmentConfig config = gson.fromJson(reader, RecruitmentConfig.class);
            cachedConfigs.put(category.getId(), config);
            System.out.println("成功加载配置: " + category.getId());
        } catch (IOException e) {
            System.err.println("加载招募配置失败: " + configPath);
            e.printStackTrace();
            cachedConfigs.put(category.getId(), new RecruitmentConfig());
        }
    }

    /**
     * Rebuilds the whole cache; every category gets a fresh entry, empty if its file is now
     * missing.
     */
    public static void reloadConfigs() {
        System.out.println("重新加载招募配置...");
        cachedConfigs.clear();
        isLoaded = false;
        loadAllConfigs();
    }

    public static List<RecruitmentConfig.UnitTypeConfig> getAvailableUnitTypes(class_1657 player, RecruitmentCategory category) {
        if (!isLoaded) {
            loadAllConfigs();
        }

        RecruitmentConfig config = cachedConfigs.get(category.getId());
        if (config == null) {
            System.err.println("配置为空，类别ID: " + category.getId());
            return new ArrayList<>();
        }

        if (config.getUnitTypes() == null) {
            System.err.println("unitTypes为空，类别ID: " + category.getId());
            return new ArrayList<>();
        }

        // The unit-type map inside each file is itself keyed by category id, so a file must use
        // its own category id as the key; other keys are only logged.
        List<RecruitmentConfig.UnitTypeConfig> unitTypes = config.getUnitTypes().get(category.getId());
        if (unitTypes == null) {
            System.out.println("未找到兵种类型，类别ID: " + category.getId() + "，可用键: " + config.getUnitTypes().keySet());
            return new ArrayList<>();
        }

        // 检查条件，返回玩家应该看到的内容
        List<RecruitmentConfig.UnitTypeConfig> availableUnitTypes = new ArrayList<>();

        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            // 创建新的兵种配置，只包含可用的记录
            RecruitmentConfig.UnitTypeConfig availableUnitType = new RecruitmentConfig.UnitTypeConfig();
            availableUnitType.setId(unitType.getId());
            availableUnitType.setTranslationKey(unitType.getTranslationKey());

            // 只复制可用的记录
            List<RecruitmentConfig.ArmyLevelConfig> availableLevels = new ArrayList<>();
            for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                if (RecruitmentConditionChecker.checkConditions(player, level)) {
                    availableLevels.add(level);
                }
            }

            // 只有有可用记录的兵种才添加到结果中
            if (!availableLevels.isEmpty()) {
                // Unit types with no passing level are left out, so an empty result can mean
                // either no data or nothing unlocked.
                availableUnitType.setLevels(availableLevels);
                availableUnitTypes.add(availableUnitType);
            }
        }

        System.out.println("类别 " + category.getId() + " 可用兵种数量: " + availableUnitTypes.size());
        return availableUnitTypes;
    }

    /**
     * Returns the matching level entry, or null when the category, unit type or level is absent;
     * conditions are not checked here.
     */
    public static RecruitmentConfig.ArmyLevelConfig getArmyLevelConfig(String categoryId, String unitTypeId, int level) {
        if (!isLoaded) {
            loadAllConfigs();
        }

        RecruitmentConfig config = cachedConfigs.get(categoryId);
        if (config == null || config.getUnitTypes() == null) {
            return null;
        }

        List<RecruitmentConfig.UnitTypeConfig> unitTypes = config.getUnitTypes().get(categoryId);
        if (unitTypes == null) {
            return null;
        }

        // Searches in config order, so with duplicate unit ids or level numbers the first match
        // wins.
        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            if (unitType.getId().equals(unitTypeId)) {
                for (RecruitmentConfig.ArmyLevelConfig levelConfig : unitType.getLevels()) {
                    if (levelConfig.getLevel() == level) {
                        return levelConfig;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Experience is only compared, not deducted. Example: a level with expCost 160 and no
     * conditions passes for a player at level 10 with no progress (total 160) and fails one point
     * below.
     */
    public static boolean canPlayerRecruit(class_1657 player, String categoryId, String unitTypeId, int level) {
        RecruitmentConfig.ArmyLevelConfig armyConfig = getArmyLevelConfig(categoryId, unitTypeId, level);
        if (armyConfig == null) {
            return false;
        }

        // 首先检查条件
        if (!RecruitmentConditionChecker.checkConditions(player, armyConfig)) {
            return false;
        }

        // 检查玩家经验
        int playerExp = getTotalExperience(player);
        if (playerExp < armyConfig.getExpCost()) {
            return false;
        }

        return true;
    }

    public static List<RecruitmentCategory> getAllCategories() {
        // Arrays.asList wraps a fresh values() array in a fixed-size list, so callers cannot add
        // or remove categories through it.
        return Arrays.asList(RecruitmentCategory.values());
    }

    /**
     * Same computation as RecruitmentConditionChecker.getTotalExperience, so cost checks and
     * exp_required_ conditions agree.
     */
    private static int getTotalExperience(class_1657 player) {
        int currentExp = (int) (player.field_7510 * player.method_7349());
        currentExp += getTotalExperienceForLevel(player.field_7520);

        return currentExp;
    }

    /**
     * Example: level 16 is the last in the first range, 256 + 96 = 352; level 17 uses the second,
     * 722.5 - 688.5 + 360 = 394.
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
