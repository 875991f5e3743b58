package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Desert raider spearman: the spearman unit with its attributes (the registry takes them from
 * SpearManEntity.createSpearManAttributes), with the desert raider scroll and skin pool.
 */
public class DesertRaiderSpearManEntity extends SpearManEntity {
    public DesertRaiderSpearManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public Item getScrollType() {
        // The same scroll at every equipment level, replacing the spearman's.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SPEAR_MAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Four skins to pick from.
        return 4;
    }
}
