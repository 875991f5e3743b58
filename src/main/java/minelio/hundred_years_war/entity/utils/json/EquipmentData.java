/*
 * Maps a level key string to that level's EquipmentLevelData; no code here assigns it.
 */
package minelio.hundred_years_war.entity.utils.json;

import java.util.Map;

public class EquipmentData {
    private Map<String, EquipmentLevelData> levels;

    public Map<String, EquipmentLevelData> getLevels() {
        return levels;
    }
}
