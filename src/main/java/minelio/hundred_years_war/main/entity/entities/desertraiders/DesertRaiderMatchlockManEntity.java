/*
 * Desert raider variant of the bandit matchlock man that changes only its attributes, its scroll
 * item and its skin count of six.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditMatchlockManEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderMatchlockManEntity extends BanditMatchlockManEntity {
    public DesertRaiderMatchlockManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Gives the longest range of the desert raider foot shooters: follow range and attack reach
     * are both 100, against 80 for the crossbowman and handgonne man. It has ranged damage of 2.0
     * and the same 20 health.
     */
    public static AttributeSupplier.Builder createDesertRaiderMatchlockManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, 100.0D)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 2.0D);
    }

    @Override
    public Item getScrollType() {
        // Returns a fixed scroll that does not depend on equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_MATCHLOCK_MAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Reports six as the skin count, as the other desert raider units do.
        return 6;
    }
}
