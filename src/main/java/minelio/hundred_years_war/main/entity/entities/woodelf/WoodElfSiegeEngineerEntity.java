/*
 * Builds a militia-based unit that also implements SiegeEngineer, with fixed gear, three skins and
 * its own scroll item. It defines no stats of its own and borrows the warrior's builder instead.
 */
package minelio.hundred_years_war.main.entity.entities.woodelf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class WoodElfSiegeEngineerEntity extends MilitiaEntity implements SiegeEngineer {

    public WoodElfSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createWoodElfSiegeEngineerAttributes() {
        // Shares the warrior's builder: 50 health, 15 armour, reach 4 and a 20-block follow range.
        // Any change there changes this unit too.
        return WoodElfWarriorEntity.createWoodElfWarriorAttributes();
    }

    @Override
    protected void setDefaultEquipment() {
        // Iron sword in the main hand and spyglass in the off hand; every armour slot is cleared.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_WOOD_ELF_SIEGE_ENGINEER_2.get();
    }

    @Override
    public int getSkinCounts() {
        return 3;
    }

    @Override
    protected boolean allowEquipmentReplacement(){
        return false;
    }
}
