/*
 * Loads, merges and serves the recruitment unit definitions, and answers whether a player may see
 * or recruit a unit level. loadAllConfigs reads one bundled JSON per RecruitmentCategory into a
 * static cache, appends optional overlay files for each integration mod that is loaded, and
 * registers the races it finds. The query methods trigger that load lazily through the isLoaded
 * flag. Unit types for a category are flattened from top-level and per-race lists, then filtered
 * by RecruitmentUnlockData for visibility and by RecruitmentConditionChecker for level conditions,
 * with a total-experience check added for recruiting.
 */
package minelio.hundred_years_war.main.recruitment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.HywRaceRegistry;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public class RecruitmentConfigManager {
    public static final String DEFAULT_RACE_ID = "mercenary";

    private static final Logger LOGGER = HywLogger.LOGGER;
    
    // 缓存各分类的配置
    private static final Map<String, RecruitmentConfig> cachedConfigs = new HashMap<>();
    
    // 是否已加载配置
    private static boolean isLoaded = false;
    
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * 加载所有分类的招募配置文件
     */
    public static void loadAllConfigs() {
        LOGGER.info("Loading recruitment configs...");
        
        // 加载每个分类的JSON文件
        for (RecruitmentCategory category : RecruitmentCategory.values()) {
            // This runs once per enum constant, GENERIC included, and each category is cached
            // under its id.
            loadCategoryConfig(category);
        }
        
        // The flag is set only after every category has been cached, so the lazy loaders do not
        // reload on later calls.
        isLoaded = true;
        LOGGER.info("Finished loading recruitment configs");
    }
    
    /**
     * 加载单个分类的配置文件
     */
    private static void loadCategoryConfig(RecruitmentCategory category) {
        String configPath = "/assets/hundred_years_war/recruitment/" + category.getId() + ".json";
        // A missing base file is warned about, unlike missing overlays.
        RecruitmentConfig config = readConfig(configPath, true);
        if (config == null) {
            // A missing or unparsable file still caches an empty config, so lookups find a
            // non-null config with no units.
            config = new RecruitmentConfig();
        }

        // Overlays are merged after the base file, so their units follow the base units in each
        // list, and the second integration's units follow the first's.
        applyCompatOverlay(config, category.getId(), "irons_spellbooks", IronsSpellbooksIntegration.isModLoaded());
        applyCompatOverlay(config, category.getId(), "tacz", TaczIntegration.isModLoaded());
        // Registration runs after merging, so races added only by overlays are registered too.
        registerConfiguredRaces(config);

        cachedConfigs.put(category.getId(), config);
        LOGGER.info("Loaded config: {}", category.getId());
    }
    
    /**
     * 重新加载配置
     */
    public static void reloadConfigs() {
        LOGGER.info("Reloading recruitment configs...");
        // The cache and flag are reset first so the load starts from nothing; merged overlay lists
        // are rebuilt rather than appended again.
        cachedConfigs.clear();
        isLoaded = false;
        loadAllConfigs();
    }
    
    /**
     * 获取指定分类中玩家可以看到和招募的兵种列表
     * 只显示玩家已解锁的兵种
     */
    public static List<RecruitmentConfig.UnitTypeConfig> getAvailableUnitTypes(Player player, RecruitmentCategory category) {
        if (!isLoaded) {
            // This lazy load runs on the first query when nothing has called loadAllConfigs yet.
            loadAllConfigs();
        }

        // Each category's own file is cached under its id, and units are then looked up under that
        // same id inside it.
        RecruitmentConfig config = cachedConfigs.get(category.getId());
        if (config == null) {
            LOGGER.warn("Recruitment config empty, category id: {}", category.getId());
            return new ArrayList<>();
        }

        List<RecruitmentConfig.UnitTypeConfig> unitTypes = getUnitTypesForCategory(config, category.getId());
        if (unitTypes == null) {
            LOGGER.warn("unitTypes is null, category id: {}", category.getId());
            return new ArrayList<>();
        }

        List<RecruitmentConfig.UnitTypeConfig> availableUnitTypes = new ArrayList<>();
        
        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            // Locked units are skipped whole, before any level is checked.
            if (!RecruitmentUnlockData.canRecruitUnit(player, unitType)) {
                continue;
            }
            
            // 创建新的UnitTypeConfig，只包含可用的等级
            RecruitmentConfig.UnitTypeConfig availableUnitType = new RecruitmentConfig.UnitTypeConfig();
            // The unit is copied, so the filtered level list does not replace the cached one; the
            // race id is normalised on the copy.
            availableUnitType.setId(unitType.getId());
            availableUnitType.setRaceId(normalizeRaceId(unitType.getRaceId()));
            availableUnitType.setTranslationKey(unitType.getTranslationKey());
            
            // 过滤可用的等级
            List<RecruitmentConfig.ArmyLevelConfig> availableLevels = new ArrayList<>();
            for (RecruitmentConfig.ArmyLevelConfig level : unitType.getLevels()) {
                // The player's conditions are checked for each level on its own.
                if (RecruitmentConditionChecker.checkConditions(player, level)) {
                    availableLevels.add(level);
                }
            }
            
            // An unlocked unit with no passing level is left out of the result.
            if (!availableLevels.isEmpty()) {
                availableUnitType.setLevels(availableLevels);
                availableUnitTypes.add(availableUnitType);
            }
        }
        
        // This logs at info level on every call.
        LOGGER.info("Category {} available unit types: {}", category.getId(), availableUnitTypes.size());
        return availableUnitTypes;
    }
    
    /**
     * 获取指定兵种和等级的配置
     */
    public static RecruitmentConfig.ArmyLevelConfig getArmyLevelConfig(String categoryId, String unitTypeId, int level) {
        RecruitmentConfig.UnitTypeConfig unitType = getUnitTypeConfig(categoryId, unitTypeId);
        if (unitType == null) return null;
        
        // The first level whose number matches wins; unitType.getLevels() is assumed non-null.
        for (RecruitmentConfig.ArmyLevelConfig levelConfig : unitType.getLevels()) {
            if (levelConfig.getLevel() == level) {
                return levelConfig;
            }
        }
        
        return null;
    }
    
    /**
     * 检查玩家是否可以访问（看到）指定的兵种
     * 只检查该兵种是否已解锁
     */
    public static boolean canPlayerAccessUnit(Player player, String categoryId, String unitTypeId) {
        RecruitmentConfig.UnitTypeConfig unitType = getUnitTypeConfig(categoryId, unitTypeId);
        // Only existence and unlock are checked here, not level conditions or experience.
        return unitType != null && RecruitmentUnlockData.canRecruitUnit(player, unitType);
    }
    
    /**
     * 获取指定兵种的配置
     */
    private static RecruitmentConfig.UnitTypeConfig getUnitTypeConfig(String categoryId, String unitTypeId) {
        if (!isLoaded) {
            loadAllConfigs();
        }

        RecruitmentConfig config = cachedConfigs.get(categoryId);
        if (config == null) return null;

        List<RecruitmentConfig.UnitTypeConfig> unitTypes = getUnitTypesForCategory(config, categoryId);
        if (unitTypes == null) return null;

        for (RecruitmentConfig.UnitTypeConfig unitType : unitTypes) {
            // The first matching id wins, so when an overlay repeats an id the base entry is
            // returned.
            if (unitType.getId().equals(unitTypeId)) {
                return unitType;
            }
        }
        
        return null;
    }
    
    /**
     * 检查玩家是否可以招募指定的兵种和等级
     * 先检查兵种是否可访问，再检查经验和条件
     */
    public static boolean canPlayerRecruit(Player player, String categoryId, String unitTypeId, int level) {
        RecruitmentConfig.ArmyLevelConfig armyConfig = getArmyLevelConfig(categoryId, unitTypeId, level);
        // After confirming the level exists, the unlock check runs before the creative shortcut,
        // so creative players still need the unit unlocked.
        if (armyConfig == null) return false;

        // 检查兵种是否可访问；若不可访问则直接拒绝
        if (!canPlayerAccessUnit(player, categoryId, unitTypeId)) {
            return false;
        }

        // 检查创造模式
        if (player.isCreative()) {
            // Creative mode skips both the conditions and the experience cost.
            return true;
        }

        // 检查条件
        if (!RecruitmentConditionChecker.checkConditions(player, armyConfig)) {
            return false;
        }

        // 检查经验值
        int playerExp = getTotalExperience(player);
        // Experience is only compared, not deducted. With expCost 100 and level 7 on an empty bar,
        // the total is 49 + 42 = 91, so the result is false.
        if (playerExp < armyConfig.getExpCost()) {
            return false;
        }

        return true;
    }

    public static List<RecruitmentCategory> getAllCategories() {
        // The list is fixed-size and built from a fresh values() copy, so callers cannot add to it
        // or alter the enum.
        return Arrays.asList(RecruitmentCategory.values());
    }

    public static String normalizeRaceId(String raceId) {
        return HywRaceRegistry.normalizeRaceId(raceId);
    }

    private static RecruitmentConfig readConfig(String configPath, boolean warnIfMissing) {
        // The path is absolute from the classpath root, so it resolves inside the mod's bundled
        // assets; try-with-resources closes the stream.
        try (InputStream is = RecruitmentConfigManager.class.getResourceAsStream(configPath)) {
            if (is == null) {
                if (warnIfMissing) {
                    LOGGER.warn("Recruitment config not found: {}", configPath);
                }
                // A missing resource returns null, and the caller decides whether to substitute an
                // empty config.
                return null;
            }

            Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            RecruitmentConfig config = gson.fromJson(reader, RecruitmentConfig.class);
            // Gson returns null for empty input, which becomes an empty config rather than null.
            return config != null ? config : new RecruitmentConfig();
        } catch (JsonParseException e) {
            LOGGER.error("Invalid recruitment config JSON: {}", configPath, e);
            // Malformed JSON is logged with the path and reported as null, like a missing file.
            return null;
        } catch (IOException e) {
            LOGGER.error("Failed to load recruitment config: {}", configPath, e);
            return null;
        }
    }

    private static void applyCompatOverlay(RecruitmentConfig config, String categoryId, String modId, boolean enabled) {
        if (!enabled) {
            return;
        }

        String compatPath = "/assets/hundred_years_war/recruitment/compat/" + modId + "/" + categoryId + ".json";
        // Overlays are optional, so a missing one returns null silently.
        RecruitmentConfig compatConfig = readConfig(compatPath, false);
        if (compatConfig == null) {
            return;
        }

        mergeConfig(config, compatConfig);
    }

    private static void mergeConfig(RecruitmentConfig target, RecruitmentConfig overlay) {
        if (target == null || overlay == null) {
            return;
        }

        // Overlay unit types are appended into the target's category lists, creating the map if
        // the base had none.
        if (overlay.getUnitTypes() != null && !overlay.getUnitTypes().isEmpty()) {
            Map<String, List<RecruitmentConfig.UnitTypeConfig>> targetUnitTypes = target.getUnitTypes();
            if (targetUnitTypes == null) {
                targetUnitTypes = new LinkedHashMap<>();
                target.setUnitTypes(targetUnitTypes);
            }
            mergeUnitTypeMap(targetUnitTypes, overlay.getUnitTypes());
        }

        if (overlay.getRaces() != null && !overlay.getRaces().isEmpty()) {
            Map<String, RecruitmentConfig.RaceConfig> targetRaces = target.getRaces();
            if (targetRaces == null) {
                targetRaces = new LinkedHashMap<>();
                target.setRaces(targetRaces);
            }

            for (Map.Entry<String, RecruitmentConfig.RaceConfig> entry : overlay.getRaces().entrySet()) {
                String raceId = entry.getKey();
                RecruitmentConfig.RaceConfig overlayRace = entry.getValue();

                // Null race entries from JSON are skipped.
                if (overlayRace == null) {
                    continue;
                }

                RecruitmentConfig.RaceConfig targetRace = targetRaces.get(raceId);
                if (targetRace == null) {
                    // A race new to the target is stored as the overlay's own object, not a copy.
                    targetRaces.put(raceId, overlayRace);
                    continue;
                }

                // The overlay's translation key is used only when the target's key is null or
                // blank; a non-blank base key always wins.
                if ((targetRace.getTranslationKey() == null || targetRace.getTranslationKey().isBlank())
                        && overlayRace.getTranslationKey() != null && !overlayRace.getTranslationKey().isBlank()) {
                    targetRace.setTranslationKey(overlayRace.getTranslationKey());
                }

                Map<String, List<RecruitmentConfig.UnitTypeConfig>> targetCategories = targetRace.getCategories();
                if (targetCategories == null) {
                    targetCategories = new LinkedHashMap<>();
                    targetRace.setCategories(targetCategories);
                }

                if (overlayRace.getCategories() != null && !overlayRace.getCategories().isEmpty()) {
                    mergeUnitTypeMap(targetCategories, overlayRace.getCategories());
                }
            }
        }
    }

    private static void mergeUnitTypeMap(Map<String, List<RecruitmentConfig.UnitTypeConfig>> target,
                                         Map<String, List<RecruitmentConfig.UnitTypeConfig>> overlay) {
        for (Map.Entry<String, List<RecruitmentConfig.UnitTypeConfig>> entry : overlay.entrySet()) {
            List<RecruitmentConfig.UnitTypeConfig> overlayUnits = entry.getValue();
            if (overlayUnits == null || overlayUnits.isEmpty()) {
                continue;
            }

            // Lists are appended without de-duplicating by id, and the UnitTypeConfig objects are
            // shared with the overlay.
            target.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).addAll(overlayUnits);
        }
    }

    private static void registerConfiguredRaces(RecruitmentConfig config) {
        if (config == null || config.getRaces() == null) {
            return;
        }

        for (Map.Entry<String, RecruitmentConfig.RaceConfig> raceEntry : config.getRaces().entrySet()) {
            // Race keys are normalised before registration, matching how getUnitTypesForCategory
            // tags units.
            String raceId = HywRaceRegistry.normalizeRaceId(raceEntry.getKey());
            RecruitmentConfig.RaceConfig raceConfig = raceEntry.getValue();

            // Races without a non-blank translation key are not registered.
            if (raceConfig != null
                    && raceConfig.getTranslationKey() != null
                    && !raceConfig.getTranslationKey().isBlank()) {
                HywRaceRegistry.register(raceId, raceConfig.getTranslationKey());
            }
        }
    }

    private static List<RecruitmentConfig.UnitTypeConfig> getUnitTypesForCategory(RecruitmentConfig config, String categoryId) {
        if (config == null) {
            return null;
        }

        // When races are present, top-level units for the category come first, followed by each
        // race's units.
        if (config.getRaces() != null && !config.getRaces().isEmpty()) {
            // A new list is built on every call, so adding to it does not touch the cache.
            List<RecruitmentConfig.UnitTypeConfig> flattened = new ArrayList<>();
            if (config.getUnitTypes() != null && config.getUnitTypes().get(categoryId) != null) {
                flattened.addAll(config.getUnitTypes().get(categoryId));
            }

            // Race units follow the races map's iteration order.
            for (Map.Entry<String, RecruitmentConfig.RaceConfig> raceEntry : config.getRaces().entrySet()) {
                String raceId = HywRaceRegistry.normalizeRaceId(raceEntry.getKey());
                RecruitmentConfig.RaceConfig raceConfig = raceEntry.getValue();

                if (raceConfig == null || raceConfig.getCategories() == null) {
                    continue;
                }

                List<RecruitmentConfig.UnitTypeConfig> categoryUnits = raceConfig.getCategories().get(categoryId);
                if (categoryUnits == null) {
                    continue;
                }

                for (RecruitmentConfig.UnitTypeConfig unitType : categoryUnits) {
                    if (unitType == null) {
                        continue;
                    }

                    if (unitType.getRaceId() == null || unitType.getRaceId().isBlank()) {
                        // This fills in the raceId on the cached object itself, so the normalised
                        // race key stays after the first call.
                        unitType.setRaceId(raceId);
                    }
                    flattened.add(unitType);
                }
            }

            // With races present, an empty list is returned rather than null when no units match.
            return flattened;
        }

        if (config.getUnitTypes() == null) {
            return null;
        }

        // Without races, the cached list itself is returned, or null when the category key is
        // absent.
        return config.getUnitTypes().get(categoryId);
    }
    
    /**
     * 计算玩家总经验
     */
    private static int getTotalExperience(Player player) {
        // 基础经验值 = 当前等级所需经验 + 当前等级经验进度
        int currentExp = (int)(player.experienceProgress * player.getXpNeededForNextLevel()) + 
                        getTotalExperienceForLevel(player.experienceLevel);
        // This mirrors RecruitmentConditionChecker: bar fraction times the level's span,
        // truncated, plus the total for the current level.
        return currentExp;
    }
    
    /**
     * 计算到达指定等级需要的总经验
     */
    private static int getTotalExperienceForLevel(int level) {
        // Negative levels count as zero experience.
        if (level < 0) return 0;
        if (level <= 16) {
            // Level 16 gives 256 + 96 = 352.
            return level * level + 6 * level;
        } else if (level <= 31) {
            // Level 17 gives 394, and level 31 gives 1507.
            return (int)(2.5 * level * level - 40.5 * level + 360);
        } else {
            // Level 32 gives 1628; the int cast drops any fraction.
            return (int)(4.5 * level * level - 162.5 * level + 2220);
        }
    }
}
