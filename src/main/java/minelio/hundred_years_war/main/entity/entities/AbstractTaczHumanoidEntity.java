/*
 * Shared base for gun-carrying humanoid units that are tagged light, ranged and mountable.
 * Subclasses must supply the gun id through getDefaultGunId and may override the ammo count and
 * barrel loading. setDefaultEquipment passes these values to TaczIntegration to build the
 * main-hand item, while createFallbackTaczMainhand returns a fixed gun stack.
 * createTaczHumanoidAttributes is the static attribute builder for these entity types.
 */
package minelio.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.TaczIntegration;

public abstract class AbstractTaczHumanoidEntity extends BaseTaczCombatEntity
        implements LightUnit, RangedUnit, Mountable {
    private static final float MOVEMENT_SPEED = 0.27f;
    private static final float DEFAULT_ATTACK_REACH = 100.0f;

    protected AbstractTaczHumanoidEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Starts from the base mob attributes and adds movement speed 0.27, follow range and attack
     * reach of 100, health 20, armor 2, no knockback resistance, and 1 for both melee and ranged
     * damage.
     */
    public static AttributeSupplier.Builder createTaczHumanoidAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, DEFAULT_ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, 1.0);
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND,
                TaczIntegration.createGunItemStack(getDefaultGunId(), getDefaultAmmoCount(), isDefaultGunAmmoInBarrel()));
        // The off hand and all four armor slots are cleared, so the unit spawns holding only the
        // gun.
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    protected ItemStack createFallbackTaczMainhand() {
        // Seventeen rounds with the barrel loaded, matching the overridable defaults below.
        return TaczIntegration.createGunItemStack("tacz:glock_17", 17, true);
    }

    /**
     * The only hook subclasses must implement; its id selects the main-hand gun.
     */
    protected abstract String getDefaultGunId();

    protected int getDefaultAmmoCount() {
        return 17;
    }

    protected boolean isDefaultGunAmmoInBarrel() {
        return true;
    }
}
