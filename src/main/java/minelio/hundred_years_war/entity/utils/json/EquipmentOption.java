/*
 * One candidate for a slot: an item id string, a probability as a double, and its list of
 * EnchantmentData entries.
 */
package minelio.hundred_years_war.entity.utils.json;

import java.util.List;

public class EquipmentOption {
    private String item;
    private double probability;
    private List<EnchantmentData> enchantments;
    
    public String getItem() {
        return item;
    }
    
    public double getProbability() {
        return probability;
    }
    
    public List<EnchantmentData> getEnchantments() {
        return enchantments;
    }
}
