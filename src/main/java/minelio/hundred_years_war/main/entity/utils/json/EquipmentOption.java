/*
 * One equipment choice for a slot, read from JSON. The item comes from item or id, or from a
 * weighted item_pool or gun_pool, and carries a count, a roll probability, nbt text, gun settings,
 * enchantments and a spell container. Getters for builder, count and ammo_count apply defaults or
 * floors; the rest return raw fields, which are often null.
 */
package minelio.hundred_years_war.main.entity.utils.json;

import java.util.List;
import java.util.Map;

public class EquipmentOption {
    private String builder;
    private String item;
    private String id;
    private List<EquipmentWeightedItemData> item_pool;
    /**
     * This initializer takes effect when Gson builds the object through its no-argument
     * constructor and the key is absent.
     */
    private int count = 1;
    /**
     * An absent key means 0.0, and unlike EnchantmentData the value is returned without clamping.
     */
    private double probability;
    private String nbt;
    private int ammo_count;
    private boolean ammo_in_barrel;
    private String fire_mode;
    private Map<String, String> attachments;
    private Map<String, List<EquipmentWeightedAttachmentData>> attachment_pools;
    private List<EquipmentTaczGunData> gun_pool;
    private List<EnchantmentData> enchantments;
    private EquipmentSpellContainerData spell_container;

    public String getBuilder() {
        // A null or blank value falls back to "item", so the result is never null or blank.
        return builder == null || builder.isBlank() ? "item" : builder;
    }

    public String getItem() {
        return item;
    }

    public String getId() {
        return id;
    }

    public String getResolvedItemId() {
        // item wins when it is non-blank; otherwise id is returned as is, and it can itself be
        // null or blank.
        return item == null || item.isBlank() ? id : item;
    }

    public List<EquipmentWeightedItemData> getItemPool() {
        return item_pool;
    }

    public int getCount() {
        // Floor of 1, so a count of 0 or -3 in the JSON reads as 1.
        return Math.max(count, 1);
    }

    public double getProbability() {
        return probability;
    }

    public String getNbt() {
        return nbt;
    }

    public int getAmmoCount() {
        // Negative ammo counts read as 0.
        return Math.max(ammo_count, 0);
    }

    public boolean isAmmoInBarrel() {
        return ammo_in_barrel;
    }

    public String getFireMode() {
        return fire_mode;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    public Map<String, List<EquipmentWeightedAttachmentData>> getAttachmentPools() {
        return attachment_pools;
    }

    public List<EquipmentTaczGunData> getGunPool() {
        return gun_pool;
    }

    public List<EnchantmentData> getEnchantments() {
        return enchantments;
    }

    public EquipmentSpellContainerData getSpellContainer() {
        return spell_container;
    }

    /**
     * A non-blank value set here takes precedence over id in getResolvedItemId.
     */
    public void setItem(String item) {
        this.item = item;
    }
}
