/*
 * Reuses IronMageEntity unchanged except for the scroll item, which comes from a compat registry
 * helper rather than a registry entry's get().
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.registry.HywCompatRegistry;

public class WoodElfMageEntity extends IronMageEntity {

    public WoodElfMageEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getWoodElfMageScroll();
    }
}
