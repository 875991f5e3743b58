/*
 * Builds a bandit soldier variant marked with the SiegeEngineer interface. It keeps the soldier's
 * attributes and behaviour, but carries a sword and spyglass, has its four armor slots set empty,
 * and returns its own scroll item.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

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

public class BanditSiegeEngineerEntity extends BanditSoldierEntity implements SiegeEngineer {
    public BanditSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditSiegeEngineerAttributes() {
        // This reuses the soldier's builder, so any change to the soldier's attributes applies
        // here too.
        return BanditSoldierEntity.createBanditSoldierAttributes();
    }

    @Override
    protected void setDefaultEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));
        // The armor slots are set to empty stacks explicitly, so this default setup leaves the
        // entity with no armor.
        setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }
    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_SIEGE_ENGINEER_2.get();
    }
}
