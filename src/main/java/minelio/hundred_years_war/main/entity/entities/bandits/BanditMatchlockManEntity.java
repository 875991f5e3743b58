/*
 * Defines a bandit version of the matchlock unit. It keeps the parent's behaviour and supplies its
 * own attribute set, starting gear, scroll item and skin count. The static attribute builder gives
 * it 2.0 ranged damage, 10 armor and 20 health.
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

import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditMatchlockManEntity extends MatchlockManEntity {
    private static final float ATTACK_REACH = 100.0F;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final double BASE_RANGED_ATTACK_DAMAGE = 2.0D;

    public BanditMatchlockManEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditMatchlockManAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    protected void setDefaultEquipment() {
        // A fresh stack is made on each call, so every spawned bandit holds its own matchlock.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.MATCHLOCK.get()));
        // The off hand is cleared explicitly, so the default loadout is the matchlock alone.
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_MATCHLOCK_MAN_2.get();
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
