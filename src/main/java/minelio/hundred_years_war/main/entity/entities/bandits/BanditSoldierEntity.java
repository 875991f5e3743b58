/*
 * Defines the basic bandit melee soldier as a MilitiaEntity. It has its own attributes, an iron
 * sword, a scroll item, a skin count and no equipment replacement. The siege engineer extends this
 * class and reuses its attribute builder.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditSoldierEntity extends MilitiaEntity {
    private static final float ATTACK_REACH = 2.5f;
    private static final float MOVEMENT_SPEED = 0.28f;

    public BanditSoldierEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * The siege engineer builds its attributes with this method, so edits here change both
     * entities.
     */
    public static AttributeSupplier.Builder createBanditSoldierAttributes() {
        return createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED) // 快速移动
                .add(Attributes.ATTACK_DAMAGE, 1.0) // 中等伤害
                .add(Attributes.ARMOR, 10.0) // 低护甲
                .add(Attributes.MAX_HEALTH, 20.0) // 较低生命值
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // 装备铁剑
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_SOLDIER.get();
    }

    @Override
    public int getSkinCounts() {
        // Reports 7, the highest count among these bandits: the raider reports 3, and the shield
        // axeman and elite soldier report 4.
        return 7;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        // Returns false, as the raider, shield axeman and elite soldier also do.
        return false;
    }
}
