// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.TieredItem: only what this mod calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(withDurability(tier, properties));
        this.tier = tier;
    }

    /**
     * Minecraft always sets the tier's uses, even over a durability already set.
     */
    private static Item.Properties withDurability(Tier tier, Item.Properties properties) {
        // Vanilla sets the tier's durability as the default; an explicit durability() on the
        // properties takes its place.
        if (properties.maxDamage == 0) {
            properties.durability(tier.getUses());
        }
        return properties;
    }

    public Tier getTier() {
        return tier;
    }

    @Override
    public int getEnchantmentValue() {
        return tier.getEnchantmentValue();
    }
}
