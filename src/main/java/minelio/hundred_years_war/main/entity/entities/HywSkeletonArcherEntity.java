/*
 * Skeleton-themed archer that keeps DualFormArcherEntity's attributes and behaviour. It changes
 * the scroll item, which is chosen by equipment level, replaces the bow, hurt, death and ambient
 * sounds with skeleton ones, and inverts how healing and harming effects work on it.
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

import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 骷髅弓箭手 - 基于DualFormArcherEntity，使用骷髅音效
 */
public class HywSkeletonArcherEntity extends DualFormArcherEntity {

    public HywSkeletonArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createHywSkeletonArcherAttributes() {
        // 使用DualFormArcherEntity的基础属性
        return DualFormArcherEntity.createDualFormArcherAttributes();
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 each map to their own scroll; any other level returns null, so
        // no scroll item is given.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON_ARCHER.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_ARCHER_3.get();
            default -> null;
        };
    }

    /**
     * 重写弓箭发射音效为骷髅射击音效
     */
    @Override
    protected SoundEvent getBowShootSound() {
        return SoundEvents.SKELETON_SHOOT;
    }

    /**
     * 重写受伤音效为骷髅受伤音效
     */
    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.SKELETON_HURT;
    }

    /**
     * 重写死亡音效为骷髅死亡音效
     */
    protected SoundEvent getDeathSound() {
        return SoundEvents.SKELETON_DEATH;
    }

    /**
     * 重写环境音效为骷髅环境音效
     */
    protected SoundEvent getAmbientSound() {
        return SoundEvents.SKELETON_AMBIENT;
    }

    @Override
    public boolean isInvertedHealAndHarm() {
        // Treated as undead, so healing effects harm it and harming effects heal it.
        return true;
    }
}
