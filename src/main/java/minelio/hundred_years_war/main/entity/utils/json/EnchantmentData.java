/*
 * Holds one enchantment entry read from JSON: an id string, a level and an optional chance of
 * being applied.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EnchantmentData {
    private String enchantment;
    private int level;
    private Double probability;

    public String getEnchantment() { return enchantment; }
    public int getLevel() { return level; }

    /**
     * 附魔应用概率（0.0 ~ 1.0），默认 1.0（100%必定生效）。
     * 若JSON中未设置该字段，返回1.0。
     */
    public double getProbability() {
        // Out-of-range values are clamped, so 1.5 reads as 1.0 and -0.2 reads as 0.0.
        return probability == null ? 1.0 : Math.max(0.0, Math.min(1.0, probability));
    }
}
