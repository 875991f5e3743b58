/*
 * Defines a militia variant that reuses the militia attributes unchanged. It spawns with an iron
 * sword and a spyglass and no armor, and it maps its equipment level to one of four siege engineer
 * scrolls.
 */
package minelio.hundred_years_war.main.entity.entities;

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

public class SiegeEngineerEntity extends MilitiaEntity implements SiegeEngineer {

    public SiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createSiegeEngineerAttributes() {
        return MilitiaEntity.createMilitiaAttributes();
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS));

        // The armor slots are cleared explicitly so no piece from another default survives.
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // Levels 0 through 3 each have a scroll; any other level yields null.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER.get();
            case 1 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_1.get();
            case 2 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_2.get();
            case 3 -> HywItemRegistry.SCROLL_SIEGE_ENGINEER_3.get();
            default -> null;
        };
    }
}
