/*
 * Bandit variant of the iron mage that keeps all of the parent's behaviour. It only changes its
 * scroll item, which it takes from the compatibility registry rather than the item registry.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;

public class BanditMageEntity extends IronMageEntity {
    public BanditMageEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getBanditMageScroll();
    }
}
