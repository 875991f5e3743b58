/*
 * A crossbow-armed bandit built on CrossbowmanEntity. It changes only stats, starting equipment,
 * scroll item, skin count and the equipment-replacement flag, and takes its combat behaviour from
 * the parent. The static builder supplies the attribute set, and the overrides answer the parent's
 * hooks.
 */
package minelio.hundred_years_war.main.entity.entities.bandits;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditCrossbowmanEntity extends CrossbowmanEntity {
    /**
     * The same 80-block value feeds both FOLLOW_RANGE and the custom ATTACK_REACH attribute, so
     * the bandit tracks targets out to the distance it is allowed to shoot.
     */
    private static final float ATTACK_REACH = 80.0f;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final double BASE_RANGED_ATTACK_DAMAGE = 3;

    public BanditCrossbowmanEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditCrossbowmanAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
            .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
            .add(Attributes.ATTACK_DAMAGE, 1.0)
            .add(Attributes.ARMOR, 4.0)
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
            .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
            .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    protected void setDefaultEquipment() {
            // The main hand gets a fresh crossbow stack and the off hand is explicitly emptied, so
            // nothing is left in either hand beside the crossbow.
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
            setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_CROSSBOWMAN.get();
    }

    @Override
    public int getSkinCounts() {
        // Reports seven skin variants to the parent class.
        return 7;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        // Answers false to the parent's equipment-replacement check.
        return false;
    }
}
