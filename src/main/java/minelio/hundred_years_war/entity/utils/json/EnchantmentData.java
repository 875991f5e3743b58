/*
 * Read-only pair of an enchantment id string and its level, with no setters.
 */
package minelio.hundred_years_war.entity.utils.json;

public class EnchantmentData {
    private String enchantment;
    private int level;
    
    public String getEnchantment() {
        return enchantment;
    }
    
    public int getLevel() {
        return level;
    }
}
