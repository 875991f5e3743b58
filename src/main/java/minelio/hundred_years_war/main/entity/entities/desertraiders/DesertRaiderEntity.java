/*
 * Mounted desert raider built on the dual-form mounted archer. It spawns with a bow as its ranged
 * weapon and an iron scimitar as its melee weapon, and it rides a single-rider camel built by
 * DesertRaiderCamelRiderSupport. Its scroll is chosen from the equipment level. The static
 * attribute builder takes its speed, reach and ranged damage from the class constants, while the
 * overrides fix the loadout, sounds and potion handling. DesertRaiderGoldenCavalryEntity extends
 * it and replaces the equipment, health, mount armour and scroll.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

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

import minelio.hundred_years_war.main.entity.entities.mounted.DualFormMountedArcherEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderEntity extends DualFormMountedArcherEntity {
    /**
     * These private constants are read only by this class's attribute builder. The golden cavalry
     * subclass declares its own copies with the same values, so changing these does not change
     * that subclass.
     */
    private static final float ATTACK_REACH = 80.0f;
    private static final float MOVEMENT_SPEED = 0.32f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.6f;

    public DesertRaiderEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createDesertRaiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    /**
     * Fills both weapon slots before switching to ranged mode, so the rider starts with the bow.
     * The off hand is then cleared and a full chainmail set is put on.
     */
    @Override
    protected void setDefaultEquipment() {
        setRangedWeapon(new ItemStack(Items.BOW));
        setMeleeWeapon(new ItemStack(HywItemRegistry.IRON_SCIMITAR.get()));
        setUsingRanged(true);
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    protected AbstractHorse createHorseEntity() {
        return DesertRaiderCamelRiderSupport.createSingleRiderCamel(this);
    }

    @Override
    public Item getScrollType() {
        // Maps equipment level 1, 2 or 3 to its matching scroll. Any other level, for example 0,
        // yields null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_DESERT_RAIDER_1.get();
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_2.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_3.get();
            default -> null;
        };
    }

    @Override
    public int getSkinCounts() {
        return 6;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // A null ambient sound means the raider makes no idle noise. Hurt and death use the
        // generic sounds.
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.GENERIC_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    /**
     * Returning false keeps normal potion handling, so healing heals and harming hurts, unlike
     * undead mobs.
     */
    @Override
    public boolean isInvertedHealAndHarm() {
        return false;
    }
}
