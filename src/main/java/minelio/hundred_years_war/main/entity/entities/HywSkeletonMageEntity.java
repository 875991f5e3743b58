/*
 * Defines a skeleton mage as an IronMageEntity that reuses its attributes and behavior. It changes
 * only the skin count, the scroll item, the sounds and heal and harm handling. The scroll comes
 * from HywCompatRegistry rather than a per-tier switch, so this class does not vary it with
 * equipment level.
 */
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

public class HywSkeletonMageEntity extends IronMageEntity {

    public HywSkeletonMageEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createHywSkeletonMageAttributes() {
        return createIronMageAttributes();
    }

    @Override
    public int getSkinCounts() {
        // Only a single skin variant is offered.
        return 1;
    }

    @Override
    public Item getScrollType() {
        return HywCompatRegistry.getHywSkeletonMageScroll();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HURT;
    }

    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        return true;
    }
}
