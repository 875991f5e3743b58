// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.DiggerItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    /**
     * Hits cost no durability here; Minecraft's digger items lose two per hit.
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }
}
