/*
 * Defines a fast, lightly built variant of the zombie mob with its own attribute set and a quick
 * melee timing. It spawns with no equipment, maps four equipment levels to scroll items, and grows
 * health, damage and speed on each level-up. Incoming damage is raised by 5% before normal
 * handling. Its equipment file is looked up in the zombie folder under a name taken from the
 * server config.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.Random;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public class HywFastZombieEntity extends HywZombieEntity {

    private static final float ATTACK_REACH = 2.2F;
    private static final float MOVEMENT_SPEED = 0.30F;

    public HywFastZombieEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Compared with the handgonne man, it has a short reach of 2.2, a follow range of 26, 5 melee
     * damage and 26 health.
     */
    public static AttributeSupplier.Builder createHywFastZombieAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 26)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 26.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public int getBaseAttackAnimationTime() {

        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {

        // Damage lands 3 ticks into the 10-tick attack animation.
        return 3;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        Random rnd = new Random();
        // nextInt(6) adds 0 to 5, so the cooldown is 3 to 8 ticks.
        return 3 + rnd.nextInt(6);
    }

    /**
     * All six slots are cleared, so it starts unarmed and unarmoured.
     */
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 each have their own scroll item; any other level yields null.
        return switch(getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_FAST_ZOMBIE.get();
            case 1 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_1.get();
            case 2 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_2.get();
            case 3 -> HywItemRegistry.SCROLL_FAST_ZOMBIE_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // The parent's level-up logic is not called, so only these increases apply.
        var health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(health.getBaseValue() + 3);
            // Healing by the same 3 keeps current health in step with the raised maximum, for
            // example 26 of 26 becomes 29 of 29.
            heal(3);
        }
        var attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null)
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.4);
        var movementSpeed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null)
            movementSpeed.setBaseValue(movementSpeed.getBaseValue() + 0.01);
    }

    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        // Scales every hit by 1.05 before normal handling, so a 10-damage hit arrives as 10.5.
        pAmount *= 1.05f;
        return super.hurt(pSource, pAmount);
    }

    @Override
    protected String getEquipmentJsonPath() {
        // The file name comes from the server config each time this is called, so it follows the
        // current config setting.
        String equipmentFile = ServerModConfig.getCurrentEquipmentFileName();
        return "hundred_years_war:hyw/npc/hyw_zombie/" + equipmentFile;
    }

}
