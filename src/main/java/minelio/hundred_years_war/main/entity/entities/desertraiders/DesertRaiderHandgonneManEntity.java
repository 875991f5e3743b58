/*
 * Desert raider variant of the bandit handgonne man. It keeps the inherited firearm behaviour and
 * supplies its own attribute set, scroll item and a skin count of six.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditHandgonneManEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderHandgonneManEntity extends BanditHandgonneManEntity {
    public DesertRaiderHandgonneManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Starts from the vanilla mob base and adds the mod's reach and ranged-damage attributes.
     * Follow range and reach are both 80. Ranged damage of 1.5 is the lowest of the desert raider
     * foot shooters, against 3.0 for the crossbowman and 2.0 for the matchlock man.
     */
    public static AttributeSupplier.Builder createDesertRaiderHandgonneManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, 80.0D)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.5D);
    }

    @Override
    public Item getScrollType() {
        // Returns the same scroll at every equipment level.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_HANDGONNE_MAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Reports six as the skin count, matching the other desert raider units.
        return 6;
    }
}
