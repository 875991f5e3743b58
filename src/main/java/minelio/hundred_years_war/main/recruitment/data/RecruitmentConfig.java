package minelio.hundred_years_war.main.recruitment.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One recruitment category's config, read by Gson from
 * {@code assets/hundred_years_war/recruitment/<category>.json}.
 *
 * <p>Units are listed either by race ({@code races: {raceId: {translationKey, categories:
 * {categoryId: [unit types]}}}}) or, without races, directly ({@code unitTypes: {categoryId:
 * [unit types]}}); when races are present the direct list is ignored (see
 * RecruitmentConfigManager). A unit type has levels; each level costs experience, time and items,
 * may have conditions, and yields a list of units.
 */
public class RecruitmentConfig {
    /**
     * Gson calls the implicit no-arg constructor, so a key absent from the JSON keeps these empty
     * maps and callers can iterate without a null check; an explicit null in the JSON still
     * replaces them.
     */
    private Map<String, List<UnitTypeConfig>> unitTypes = new LinkedHashMap<>();
    private Map<String, RaceConfig> races = new LinkedHashMap<>();

    public Map<String, List<UnitTypeConfig>> getUnitTypes() {
        return unitTypes;
    }

    public void setUnitTypes(Map<String, List<UnitTypeConfig>> unitTypes) {
        this.unitTypes = unitTypes;
    }

    public Map<String, RaceConfig> getRaces() {
        return races;
    }

    public void setRaces(Map<String, RaceConfig> races) {
        this.races = races;
    }

    /** A race: its display name and its unit types by category id. */
    public static class RaceConfig {
        private String translationKey;
        private Map<String, List<UnitTypeConfig>> categories = new LinkedHashMap<>();

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public Map<String, List<UnitTypeConfig>> getCategories() {
            return categories;
        }

        public void setCategories(Map<String, List<UnitTypeConfig>> categories) {
            this.categories = categories;
        }
    }

    /** A kind of unit that can be recruited, with its levels. */
    public static class UnitTypeConfig {
        private String id;
        private String raceId;
        private String translationKey;
        private List<ArmyLevelConfig> levels = new ArrayList<>();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRaceId() {
            return raceId;
        }

        public void setRaceId(String raceId) {
            this.raceId = raceId;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public List<ArmyLevelConfig> getLevels() {
            return levels;
        }

        public void setLevels(List<ArmyLevelConfig> levels) {
            this.levels = levels;
        }
    }

    /** One level of a unit type: what it costs, what it needs and which units it gives. */
    public static class ArmyLevelConfig {
        /**
         * An absent "level" reads as level 1 and an absent translation key as "".
         */
        private int level = 1;
        private String translationKey = "";
        /**
         * Absent costs read as 0: no experience and no waiting time.
         */
        private int expCost;
        private int timeCostSeconds;
        private List<ItemCost> itemCosts = new ArrayList<>();
        private List<UnitEntry> units = new ArrayList<>();
        private List<String> conditions = new ArrayList<>();

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public void setTranslationKey(String translationKey) {
            this.translationKey = translationKey;
        }

        public int getExpCost() {
            return expCost;
        }

        public void setExpCost(int expCost) {
            this.expCost = expCost;
        }

        public int getTimeCostSeconds() {
            return timeCostSeconds;
        }

        public void setTimeCostSeconds(int timeCostSeconds) {
            this.timeCostSeconds = timeCostSeconds;
        }

        public List<ItemCost> getItemCosts() {
            return itemCosts;
        }

        public void setItemCosts(List<ItemCost> itemCosts) {
            this.itemCosts = itemCosts;
        }

        public List<UnitEntry> getUnits() {
            return units;
        }

        public void setUnits(List<UnitEntry> units) {
            this.units = units;
        }

        public List<String> getConditions() {
            return conditions;
        }

        public void setConditions(List<String> conditions) {
            this.conditions = conditions;
        }
    }

    /** An item (or material id) and how many of it one recruitment takes. */
    public static class ItemCost {
        private String itemId;
        private int count;

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /** The units one recruitment gives: an entity type, how many, and their equipment level. */
    public static class UnitEntry {
        private String entityType;
        /**
         * A unit entry without "countRange" gives exactly one unit (min 1, max 1).
         */
        private CountRange countRange = new CountRange();
        private int equipmentLevel = 1;

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String entityType) {
            this.entityType = entityType;
        }

        public CountRange getCountRange() {
            return countRange;
        }

        public void setCountRange(CountRange countRange) {
            this.countRange = countRange;
        }

        public int getEquipmentLevel() {
            return equipmentLevel;
        }

        public void setEquipmentLevel(int equipmentLevel) {
            this.equipmentLevel = equipmentLevel;
        }
    }

    /** A count between min and max, both included. */
    public static class CountRange {
        /**
         * Both bounds default to 1, so a range given only as {"max": 3} draws from 1 to 3.
         */
        private int min = 1;
        private int max = 1;

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
        }

        /** A count drawn evenly from min to max; a max below min gives min. */
        public int getRandomCount() {
            // Equal bounds need no random draw. A max below min also returns min, because nextInt
            // would throw IllegalArgumentException for a bound of zero or less.
            if (max <= min) {
                return min;
            }
            // The bound counts both ends: min 2, max 5 gives nextInt(4), which is 0 to 3, so the
            // result is 2 to 5.
            return min + ThreadLocalRandom.current().nextInt(max - min + 1);
        }
    }
}
