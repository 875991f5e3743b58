/*
 * Defines a bandit version of the handgonne unit. It keeps all of the parent's behaviour and
 * supplies its own attribute set, starting gear, scroll item and skin count. The static attribute
 * builder gives it 1.5 ranged damage, 4 armor and 20 health.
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
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditHandgonneManEntity extends HandgonneManEntity {
    private static final float ATTACK_REACH = 80.0F;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final double BASE_RANGED_ATTACK_DAMAGE = 1.5D;

    public BanditHandgonneManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditHandgonneManAttributes() {
        // Follow range and the custom attack reach both read ATTACK_REACH, so the unit can notice
        // targets at the same 80-block distance it may shoot them.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    protected void setDefaultEquipment() {
        // A fresh stack is made on each call, so every spawned bandit holds its own handgonne.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.HANDGONNE.get()));
        // The off hand is cleared explicitly, so the default loadout is the handgonne alone.
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_HANDGONNE_MAN_1.get();
    }

    @Override
    public int getSkinCounts() {
        return 7;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        // Returning false turns off equipment replacement for this unit.
        return false;
    }
}
