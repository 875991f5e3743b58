/*
 * Weighted spell candidate from a spell pool read from JSON, with optional lock, slot index and
 * level settings.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentWeightedSpellData {
    private String id;
    private double weight = 1.0;
    private Boolean locked;
    private Integer index;
    private Integer level;
    private Integer min_level;
    private Integer max_level;

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isLocked() {
        // An absent value means locked: null yields true, the opposite of EquipmentSpellData's
        // default of false.
        return locked == null || locked;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getLevel() {
        // Level and bounds stay null when absent, and present values below 1 read as 1.
        return level == null ? null : Math.max(level, 1);
    }

    public Integer getMinLevel() {
        return min_level == null ? null : Math.max(min_level, 1);
    }

    public Integer getMaxLevel() {
        return max_level == null ? null : Math.max(max_level, 1);
    }
}
