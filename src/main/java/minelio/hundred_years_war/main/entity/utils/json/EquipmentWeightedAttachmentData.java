/*
 * Weighted attachment candidate read from JSON: an id with a weight that defaults to 1.0.
 */
package minelio.hundred_years_war.main.entity.utils.json;

public class EquipmentWeightedAttachmentData {
    private String id;
    private double weight = 1.0;

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }
}
