/*
 * Defines a skeleton light cavalry rider that fights with a main weapon and uses an iron pike as
 * its charge weapon. It rides a skeleton horse that it creates through the entity registry. While
 * it is not holding its sword-like main weapon, it shows that weapon on its back. The same
 * MOVEMENT_SPEED constant sets both the base speed attribute and the mounted speed, while the
 * dismounted speed is 0.28. Equipment tiers 0 to 3 select scroll items, and skeleton sounds plus
 * inverted heal and harm give it undead behavior.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.entity.utils.BackItemHolder;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class HywSkeletonLightCavalryEntity extends MountedLightLancerRiderEntity
    implements BackItemHolder {

  private static final float ATTACK_REACH = 3.0f;
  private static final float MOVEMENT_SPEED = 0.34f;

  public HywSkeletonLightCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
    super(entityType, world);
  }

  @Override
  protected double getMountedMovementSpeed() {
    return MOVEMENT_SPEED;
  }

  @Override
  protected double getDismountedMovementSpeed() {
    return 0.28D;
  }

  public static AttributeSupplier.Builder createSkeletonLightCavalryAttributes() {
    return Mob.createMobAttributes()
        .add(Attributes.FOLLOW_RANGE, 20D)
        .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
        .add(Attributes.ATTACK_DAMAGE, 1.0D)
        .add(Attributes.ARMOR, 0.0D)
        .add(Attributes.MAX_HEALTH, 28.0D)
        .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
        .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
  }

  @Override
  protected void setDefaultEquipment() {
    setMainWeapon(getDefaultMainWeapon());
    setChargeWeapon(getDefaultChargeWeapon());
    // Begins with the charge-weapon flag off, so the main weapon set above is the starting one.
    setUsingChargeWeapon(false);

    // 副手为空
    this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);

    // Only head and chest get iron armor; legs and feet are explicitly emptied so earlier items do
    // not remain.
    this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
    this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
    this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
    this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
  }

  @Override
  protected ItemStack getDefaultChargeWeapon() {
    return new ItemStack(HywItemRegistry.IRON_PIKE.get());
  }

  @Override
  public ItemStack getBackItem() {
    ItemStack mainWeapon = getMainWeapon();
    // Nothing goes on the back unless a sword-like main weapon exists.
    if (mainWeapon.isEmpty() || !WeaponTypeHelper.isSwordLikeWeapon(mainWeapon)) {
      return ItemStack.EMPTY;
    }
    ItemStack heldItem = this.getMainHandItem();
    // Example: with an iron sword as main weapon, the back shows it while the pike is in hand. It
    // shows nothing once that same sword, with the same components, is in the main hand.
    boolean holdingSword = WeaponTypeHelper.isSwordLikeWeapon(heldItem)
        && ItemStack.isSameItemSameComponents(heldItem, mainWeapon);
    return holdingSword ? ItemStack.EMPTY : mainWeapon;
  }

  @Override
  public void setBackItem(ItemStack itemStack) {
    // The back slot has no storage of its own; setting it replaces the main weapon.
    setMainWeapon(itemStack);
  }

  @Override
  public boolean shouldRenderBackItem() {
    return !getBackItem().isEmpty();
  }

  @Override
  protected AbstractHorse createHorseEntity() {
    // The mount is a skeleton horse, not a regular horse.
    return HywEntityRegistry.HYW_SKELETON_HORSE.get().create(this.level());
  }

  @Override
  public Item getScrollType() {
    // Any level outside 0 to 3 yields null.
    return switch (getEquipmentLevel()) {
      case 0 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY.get();
      case 1 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY_1.get();
      case 2 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY_2.get();
      case 3 -> HywItemRegistry.SCROLL_SKELETON_LIGHT_CAVALRY_3.get();
      default -> null;
    };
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
