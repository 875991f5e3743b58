/*
 * Defines a skeleton siege engineer that reuses the HywSkeletonEntity attributes and behavior and
 * implements the SiegeEngineer interface. It changes only the default gear and the scroll items,
 * which cover tiers 0 to 3 and give null for any other level.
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

public class HywSkeletonSiegeEngineerEntity extends HywSkeletonEntity implements SiegeEngineer {

    public HywSkeletonSiegeEngineerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createHywSkeletonSiegeEngineerAttributes() {
        // Same attributes as the plain skeleton, with no siege-specific stats.
        return HywSkeletonEntity.createHywSkeletonAttributes();
    }

    @Override
    protected void setDefaultEquipment() {
        // Main hand gets an iron sword and head and chest get iron armor; legs and feet are
        // emptied so no earlier items remain.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SPYGLASS)); // 添加望远镜
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // Levels outside 0 to 3 yield null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER.get();
            case 1 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_1.get();
            case 2 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_2.get();
            case 3 -> HywItemRegistry.SCROLL_SKELETON_SIEGE_ENGINEER_3.get();
            default -> null;
        };
    }
}
