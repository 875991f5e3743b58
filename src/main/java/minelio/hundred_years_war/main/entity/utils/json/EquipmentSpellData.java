/*
 * One fixed spell entry read from JSON, with an id, a level, a lock flag, an optional slot index
 * and optional level bounds.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentSpellData {
    private String id;
    private int level = 1;
    private boolean use_tier_level;
    private boolean locked;
    private Integer index;
    private Integer min_level;
    private Integer max_level;

    public String getId() {
        return id;
    }

    public int getLevel() {
        // Level defaults to 1 when absent and is floored at 1, so 0 reads as 1.
        return Math.max(level, 1);
    }

    public boolean usesTierLevel() {
        return use_tier_level;
    }

    public boolean isLocked() {
        return locked;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getMinLevel() {
        // Bounds stay null when absent, and present values below 1 are raised to 1.
        return min_level == null ? null : Math.max(min_level, 1);
    }

    public Integer getMaxLevel() {
        return max_level == null ? null : Math.max(max_level, 1);
    }
}
