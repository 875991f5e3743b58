/*
 * Desert raider variant of the bandit crossbowman. It keeps the inherited crossbow behaviour and
 * supplies its own attribute set, its own scroll item and a skin count of six.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditCrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderCrossbowmanEntity extends BanditCrossbowmanEntity {
    public DesertRaiderCrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Starts from the vanilla mob base and adds the mod's reach and ranged-damage attributes. The
     * 80-block follow range matches the 80 attack reach. Ranged damage of 3.0 is above the desert
     * raider handgonne man's 1.5 and the matchlock man's 2.0.
     */
    public static AttributeSupplier.Builder createDesertRaiderCrossbowmanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, 80.0D)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 3.0D);
    }

    @Override
    public Item getScrollType() {
        // Returns one fixed scroll item that does not depend on equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_CROSSBOWMAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Reports six as this unit's skin count, the same as the other desert raider units.
        return 6;
    }
}
