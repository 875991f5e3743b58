/*
 * Weighted item candidate read from JSON; the item id comes from item when it is non-blank and
 * from id otherwise, and the weight defaults to 1.0.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentWeightedItemData {
    private String item;
    private String id;
    private double weight = 1.0;

    public String getResolvedItemId() {
        return item == null || item.isBlank() ? id : item;
    }

    public double getWeight() {
        return weight;
    }
}
