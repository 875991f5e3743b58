/*
 * A desert raider melee mob that keeps all behaviour from BanditShieldAxemanEntity and only
 * supplies its own stats, starting weapons, recall scroll and number of skins.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditShieldAxemanEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class DesertRaiderWarriorEntity extends BanditShieldAxemanEntity {
    /**
     * Given to the mob through the HywAttributes.ATTACK_REACH entry in the attribute builder
     * below.
     */
    private static final float ATTACK_REACH = 2.35f;
    private static final float MOVEMENT_SPEED = 0.29F;

    public DesertRaiderWarriorEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Builds a fresh vanilla mob attribute set instead of extending the parent's builder, so any
     * attribute not added here keeps its vanilla default.
     */
    public static AttributeSupplier.Builder createDesertRaiderWarriorAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.2D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    protected void setDefaultEquipment() {
        // Overrides the parent's loadout: a sickle sword in the main hand and a desert round
        // shield in the off hand.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.SICKLE_SWORD.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.DESERT_ROUND_SHIELD.get()));
    }

    @Override
    public Item getScrollType(){
        return HywItemRegistry.SCROLL_DESERT_RAIDER_WARRIOR.get();
    }

    @Override
    public int getSkinCounts() {
        // Number of skin variants this mob can pick from.
        return 6;
    }
}
