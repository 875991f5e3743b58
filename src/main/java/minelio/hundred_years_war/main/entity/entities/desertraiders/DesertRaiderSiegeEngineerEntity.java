/*
 * Defines a desert-raider soldier variant marked with the SiegeEngineer interface. It reuses the
 * soldier's attribute set and behaviour, equips an iron sword and a spyglass with every armour
 * slot set empty, and names its own scroll item.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderSiegeEngineerEntity extends DesertRaiderSoldierEntity implements SiegeEngineer {
    public DesertRaiderSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createDesertRaiderSiegeEngineerAttributes() {
        // Returns the soldier attribute set unchanged, so stats match the soldier.
        return DesertRaiderSoldierEntity.createDesertRaiderSoldierAttributes();
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
        // The armour slots are set to empty explicitly, so this variant spawns without armour.
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // The scroll registered for this unit is the one whose registry name ends in _2.
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SIEGE_ENGINEER_2.get();
    }
}
