/*
 * Defines a bandit version of the mounted archer rider. It keeps the parent's behaviour and
 * supplies its own attribute set, a vanilla bow as main-hand weapon, a scroll item and a skin
 * count. The static attribute builder gives it 30 health, no armor, 0.3 movement speed and 2.0
 * ranged damage.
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

import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class BanditMountedArcherEntity extends MountedArcherRiderEntity {
    private static final float ATTACK_REACH = 80;
    private static final float MOVEMENT_SPEED = 0.3f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;

    public BanditMountedArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createBanditMountedArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    protected void setDefaultEquipment() {
        // Uses the vanilla bow rather than an item from the mod's registry.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // The off hand is cleared explicitly, so the default loadout is the bow alone.
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_BANDIT_MOUNTED_ARCHER_1.get();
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
