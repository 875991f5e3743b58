/*
 * Golden-equipped desert raider cavalry that reuses DesertRaiderEntity's behaviour and changes
 * only what it overrides. It has 40 health instead of 30, a golden sickle sword, full gold armour
 * and one fixed scroll. It still rides the single-rider camel, and the configureSpawnedMount hook
 * puts golden camel armour on that mount.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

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

import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderGoldenCavalryEntity extends DesertRaiderEntity {
    /**
     * These have the same values as DesertRaiderEntity's private constants, and each class reads
     * only its own copy.
     */
    private static final float ATTACK_REACH = 80.0f;
    private static final float MOVEMENT_SPEED = 0.32f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.6f;

    public DesertRaiderGoldenCavalryEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createDesertRaiderGoldenCavalryAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    /**
     * Follows the parent's loadout order and keeps the bow and ranged mode. Only the melee weapon
     * changes, to a gold sickle sword, and the armour changes to gold.
     */
    @Override
    protected void setDefaultEquipment() {
        setRangedWeapon(new ItemStack(Items.BOW));
        setMeleeWeapon(new ItemStack(HywItemRegistry.GOLD_SICKLE_SWORD.get()));
        setUsingRanged(true);
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.GOLDEN_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.GOLDEN_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.GOLDEN_BOOTS));
    }

    @Override
    protected AbstractHorse createHorseEntity() {
        return DesertRaiderCamelRiderSupport.createSingleRiderCamel(this);
    }

    @Override
    protected void configureSpawnedMount(AbstractHorse mountedHorse) {
        // Golden camel armour is applied only when the mount is a HywCamelEntity. Any other
        // AbstractHorse is left as it was spawned.
        if (mountedHorse instanceof HywCamelEntity camel) {
            camel.setDefaultCamelArmor(new ItemStack(HywItemRegistry.GOLDEN_CAMEL_ARMOR.get()));
        }
    }

    @Override
    public Item getScrollType() {
        // Unlike the parent, the scroll does not depend on equipment level, so this never falls
        // through to null.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_GOLDEN_CAVALRY.get();
    }
}
