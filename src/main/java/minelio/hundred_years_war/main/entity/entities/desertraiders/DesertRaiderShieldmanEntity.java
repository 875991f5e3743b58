package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEliteEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * Desert raider shield soldier, built on the elite bandit soldier (a shieldman with sword and
 * shield), with its own attributes, scroll and skin pool.
 */
public class DesertRaiderShieldmanEntity extends BanditSoldierEliteEntity {
    /**
     * Same reach as the shieldman.
     */
    private static final float ATTACK_REACH = 2.0f;
    /**
     * Slower than the shieldman's 0.3.
     */
    private static final float MOVEMENT_SPEED = 0.28f;

    public DesertRaiderShieldmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Built from plain mob defaults, like the elite bandit soldier's: 30 health and 15 armour.
     */
    public static AttributeSupplier.Builder createDesertRaiderShieldmanAttributes() {
        // Armour 15 against the shieldman's 5, but no knockback resistance and 1 attack damage.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 15.0)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public Item getScrollType() {
        // One scroll at every equipment level, unlike the shieldman's levelled scrolls.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SHIELDMAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Four skins to pick from.
        return 4;
    }
}
