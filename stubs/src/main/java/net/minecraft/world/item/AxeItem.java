// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.AxeItem: only what this mod calls.
package net.minecraft.world.item;

/**
 * Using it on a block passes here; Minecraft's axe strips, scrapes or unwaxes.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }
}
