/*
 * Holds army definitions read from JSON by Gson, which fills the private fields by reflection, so
 * there are no setters. Each army has a name, an optional translation key, a probability, an
 * experience range, an experience cost and a list of unit entries; each unit names an entity type
 * string, a count range and an equipment level. Snake_case JSON keys map to fields through
 * @SerializedName.
 */
package minelio.hundred_years_war.main.item.army;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArmyData {
    /**
     * Stays null when the JSON has no "armies" key, because Gson leaves absent fields at their
     * defaults.
     */
    private List<Army> armies;

    public List<Army> getArmies() {
        return armies;
    }

    public static class Army {
        private String name;
        @SerializedName("translation_key")
        private String translationKey;
        private double probability;
        @SerializedName("exp_range")
        private ExpRange expRange;
        @SerializedName("exp_cost")
        private int expCost;
        private List<UnitEntry> units;

        public String getName() {
            return name;
        }

        public String getTranslationKey() {
            // An explicit key wins; otherwise the key is built from the name, so "Heavy Cavalry"
            // becomes "army.hundred_years_war.heavy_cavalry".
            if (translationKey != null) {
                return translationKey;
            }
            return "army.hundred_years_war." + name.toLowerCase().replace(' ', '_');
        }

        public double getProbability() {
            return probability;
        }

        public ExpRange getExpRange() {
            return expRange;
        }

        public int getExpCost() {
            return expCost;
        }

        public List<UnitEntry> getUnits() {
            return units;
        }
    }

    public static class ExpRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        /**
         * Both bounds are inclusive, so with min 10 and max 20, points of 10 and 20 match and 21
         * does not.
         */
        public boolean isInRange(int points) {
            return points >= min && points <= max;
        }
    }

    public static class UnitEntry {
        @SerializedName("entity_type")
        private String entityType;
        @SerializedName("count_range")
        private CountRange countRange;
        @SerializedName("equipment_level")
        private int equipmentLevel;

        public String getEntityType() {
            return entityType;
        }

        public CountRange getCountRange() {
            return countRange;
        }

        public int getEquipmentLevel() {
            return equipmentLevel;
        }
    }

    public static class CountRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public int getRandomCount() {
            // Math.random() is in [0, 1), so with min 2 and max 4 the product is below 3 and
            // truncates to 0, 1 or 2, giving a uniform count from 2 to 4 inclusive.
            return min + (int) (Math.random() * (max - min + 1));
        }
    }
}
