package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.registry.HywCompatRegistry;

/**
 * Wither skeleton variant of the iron mage, the counterpart of the skeleton mage: it reuses the
 * mage's attributes and spell behaviour, with wither skeleton sounds, a single skin, no daylight
 * burning and immunity to fire like the wither skeleton unit.
 */
public class HywWitherSkeletonMageEntity extends IronMageEntity {

    public HywWitherSkeletonMageEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createHywWitherSkeletonMageAttributes() {
        // Uses the iron mage's attributes unchanged, so tuning those values changes this mob as
        // well.
        return createIronMageAttributes();
    }

    @Override
    public int getSkinCounts() {
        // Only one skin texture exists for this variant.
        return 1;
    }

    @Override
    public Item getScrollType() {
        // The scroll comes from the compatibility registry, as for the skeleton mage, and does
        // not depend on the equipment level.
        return HywCompatRegistry.getHywWitherSkeletonMageScroll();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.WITHER_SKELETON_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_SKELETON_DEATH;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_SKELETON_AMBIENT;
    }

    @Override
    protected boolean isSunBurnTick() {
        // Always false, so daylight never sets this mage on fire.
        return false;
    }

    @Override
    public boolean fireImmune() {
        // Fire damage, including burning and lava, never hurts this mob.
        return true;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Returning true makes healing effects damage this mob and harming effects heal it, as for
        // other undead.
        return true;
    }
}
