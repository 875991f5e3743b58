package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Basic desert raider foot soldier, built on the bandit soldier like the other desert raider
 * units on their bandit counterparts, with its own attributes, scroll and skin pool. The desert
 * raider siege engineer takes its attributes from here.
 */
public class DesertRaiderSoldierEntity extends BanditSoldierEntity {
    /**
     * Reach 2.5, half a block more than the desert raider shieldman.
     */
    private static final float ATTACK_REACH = 2.5f;
    /**
     * The same speed as the desert raider shieldman.
     */
    private static final float MOVEMENT_SPEED = 0.28f;

    public DesertRaiderSoldierEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Attributes are built from plain mob defaults rather than the bandit soldier's, so every value
     * the soldier needs is listed here.
     */
    public static AttributeSupplier.Builder createDesertRaiderSoldierAttributes() {
        // 20 health and 10 armour; the desert raider shieldman has 30 and 15.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public Item getScrollType() {
        // The same scroll at every equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SOLDIER.get();
    }

    @Override
    public int getSkinCounts() {
        // Six skins, more than the desert raider shieldman and spearman.
        return 6;
    }
}
