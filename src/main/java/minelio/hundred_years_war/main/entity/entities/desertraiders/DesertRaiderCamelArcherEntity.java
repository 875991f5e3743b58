/*
 * Defines a bow-armed mounted rider that rides a camel. It sets base attributes and gives
 * chainmail with a bow. Its equipment JSON path points at a per-unit folder, and it picks a scroll
 * item by equipment level. The mount comes from DesertRaiderCamelRiderSupport in single-rider
 * mode, which copies the owner, supply requirement and equipment level from this rider.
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

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderCamelArcherEntity extends MountedArcherRiderEntity {
    /**
     * A reach of 80 and a follow range of 100 allow engagement from far off.
     */
    private static final float ATTACK_REACH = 80.0f;
    private static final float MOVEMENT_SPEED = 0.30f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;

    public DesertRaiderCamelArcherEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
    }

    public static AttributeSupplier.Builder createDesertRaiderCamelArcherAttributes() {
        // Melee attack damage stays at 1.0, while ranged damage has its own attribute with a base
        // of 2.0.
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, 100.0D)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 1.0D)
            .add(Attributes.ARMOR, 0.0D)
            .add(Attributes.MAX_HEALTH, 30.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
            .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // The off hand is emptied, so the bow is the only held item.
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name comes from the server config, so the chosen equipment file under this
        // folder follows that setting.
        return "hundred_years_war:hyw/npc/desert_raider_camel_archer/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Override
    protected AbstractHorse createHorseEntity() {
        // Returns a single-rider camel, or null if the entity type yields no instance.
        return DesertRaiderCamelRiderSupport.createSingleRiderCamel(this);
    }

    @Override
    public Item getScrollType() {
        // Levels 1 to 3 map to their scrolls; any other level returns null, so callers must handle
        // a missing scroll.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_DESERT_RAIDER_CAMEL_ARCHER_3.get();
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
