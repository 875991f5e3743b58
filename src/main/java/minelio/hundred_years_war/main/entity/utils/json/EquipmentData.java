/*
 * Top-level shape of an equipment JSON file: a map from each level key to that level's slot
 * options.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.Map;

public class EquipmentData {
    private Map<String, EquipmentLevelData> levels;

    public Map<String, EquipmentLevelData> getLevels() { return levels; }
}
