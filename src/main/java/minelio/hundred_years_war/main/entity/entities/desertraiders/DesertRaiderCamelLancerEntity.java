/*
 * Defines a camel-mounted lancer with a scimitar as main weapon, a lance as charge weapon and a
 * shield. It sets base attributes and chainmail armor, and picks a scroll item by equipment level.
 * The mount comes from DesertRaiderCamelRiderSupport in single-rider mode, which copies the owner,
 * supply requirement and equipment level from this rider.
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

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderCamelLancerEntity extends MountedLancerRiderEntity {
    private static final float ATTACK_REACH = 3.0f;
    private static final float MOVEMENT_SPEED = 0.33f;

    public DesertRaiderCamelLancerEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    public static AttributeSupplier.Builder createDesertRaiderCamelLancerAttributes() {
        // Armor of 10 and 35 health give it a sturdier base than the camel archer's 0 armor and 30
        // health.
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, 30.0D)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 2.5D)
            .add(Attributes.ARMOR, 10.0D)
            .add(Attributes.MAX_HEALTH, 35.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // Both weapons are set through the parent's setters, and then the charge-weapon flag is
        // cleared, so it starts with the charge weapon not in use.
        this.setMainWeapon(this.getDefaultMainWeapon());
        this.setChargeWeapon(this.getDefaultChargeWeapon());
        this.setUsingChargeWeapon(false);
        // The shield sits in the off hand, alongside whichever weapon is active.
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    protected ItemStack getDefaultMainWeapon() {
        // Each call builds a new stack, so a returned stack is never shared between calls.
        return new ItemStack(HywItemRegistry.IRON_SCIMITAR.get());
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_LANCE.get());
    }

    @Override
    protected AbstractHorse createHorseEntity() {
        // Returns a single-rider camel, or null if the entity type yields no instance.
        return DesertRaiderCamelRiderSupport.createSingleRiderCamel(this);
    }

    @Override
    public Item getScrollType() {
        // Levels 1 to 3 map to their scrolls; any other level returns null.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_LANCER_1.get();
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_LANCER_3.get();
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
}
