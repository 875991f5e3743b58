/*
 * Defines a skeleton mounted archer on the dual-form mounted archer base. It spawns a skeleton
 * horse through the entity registry and uses the skeleton bow sound when it shoots. Its attribute
 * set carries both vanilla attributes and the mod's ATTACK_REACH and RANGED_ATTACK_DAMAGE. Tiers 0
 * to 3 select scroll items, and other levels give null.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.mounted.DualFormMountedArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywSkeletonMountedArcherEntity extends DualFormMountedArcherEntity {

  /**
   * 80 serves as both follow range and attack reach, so the archer tracks targets out to the same
   * distance it is given as reach.
   */
  private static final float ATTACK_REACH = 80.0f;
  private static final float MOVEMENT_SPEED = 0.32f;
  /**
   * Base value for the mod's ranged damage attribute, kept apart from the melee ATTACK_DAMAGE of
   * 1.0.
   */
  private static final float BASE_RANGED_ATTACK_DAMAGE = 1.0f;

  public HywSkeletonMountedArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
    super(entityType, world);
  }

  public static AttributeSupplier.Builder createSkeletonMountedArcherAttributes() {
    return Mob.createMobAttributes()
        .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
        .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
        .add(Attributes.ATTACK_DAMAGE, 1.0D)
        .add(Attributes.ARMOR, 0.0D)
        .add(Attributes.MAX_HEALTH, 22.0D)
        .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
        .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
        .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
  }

  @Override
  protected AbstractHorse createHorseEntity() {
    // The mount is a skeleton horse, matching the rider.
    return HywEntityRegistry.HYW_SKELETON_HORSE.get().create(this.level());
  }

  @Override
  public Item getScrollType() {
    // Any level outside 0 to 3 yields null.
    return switch (getEquipmentLevel()) {
      case 0 -> HywItemRegistry.SCROLL_SKELETON_MOUNTED_ARCHER.get();
      case 1 -> HywItemRegistry.SCROLL_SKELETON_MOUNTED_ARCHER_1.get();
      case 2 -> HywItemRegistry.SCROLL_SKELETON_MOUNTED_ARCHER_2.get();
      case 3 -> HywItemRegistry.SCROLL_SKELETON_MOUNTED_ARCHER_3.get();
      default -> null;
    };
  }

  @Override
  protected SoundEvent getBowShootSound() {
    return SoundEvents.SKELETON_SHOOT;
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
