/*
 * A desert raider archer that keeps all of BanditArcherEntity's behaviour. It changes only its
 * attribute set, the scroll item it maps to and the number of skins.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderArcherEntity extends BanditArcherEntity {
    public DesertRaiderArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Follow range and reach are both 100, so it can engage targets that are far away. The ranged
     * damage of 2 is set apart from the melee attack damage of 1.
     */
    public static AttributeSupplier.Builder createDesertRaiderArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0)
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0)
                .add(HywAttributes.ATTACK_REACH, 100.0D)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 2.0D);

    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_ARCHER.get();
    }

    /**
     * Returns a fixed count of six skin variants, which replaces whatever the parent archer
     * reports.
     */
    @Override
    public int getSkinCounts() {
        return 6;
    }
}
