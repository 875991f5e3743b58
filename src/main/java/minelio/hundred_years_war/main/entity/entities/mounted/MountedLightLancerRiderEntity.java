/*
 * A light lancer cavalry unit that only retunes MountedLancerRiderEntity; its charge behaviour
 * comes from the parent. It sets its own base attributes, mounted and dismounted speeds, and
 * damage multipliers against ranged and siege units. It also sets charge parameters: a 5 to 30
 * block distance window, a 180-tick cooldown, at most 160 ticks per charge and a 40-tick ready
 * delay. It starts in iron gear with a shield, gives a scroll per equipment level, grows on
 * level-up, and accepts six pike tiers as charge weapons.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/**
 * 轻装长枪骑兵实体类 - 克制远程与攻城单位
 */
public class MountedLightLancerRiderEntity extends MountedLancerRiderEntity implements CavalryUnit, LightUnit, CounterRanged, CounterSiege {
    // 攻击距离（轻枪类）
    private static final float ATTACK_REACH = 3.0f;
    /**
     * Half a block longer than the normal 3.0 reach, used while charging.
     */
    private static final float LIGHT_LANCER_CHARGE_ATTACK_REACH = 3.5f;
    // 移动速度
    private static final float MOVEMENT_SPEED = 0.35f;
    /**
     * 180 ticks is 9 seconds at 20 ticks per second.
     */
    private static final int LIGHT_LANCER_CHARGE_COOLDOWN_TICKS = 180;
    private static final float LIGHT_LANCER_CHARGE_SPEED_MULTIPLIER = 0.18f;
    private static final float LIGHT_LANCER_CHARGE_KNOCKBACK_STRENGTH = 1.2f;

    public MountedLightLancerRiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder createMountedLightLancerRiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 30.0D)  // 标准近战范围
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)  // 基础攻击1点
                .add(Attributes.ARMOR, 0.0D)  // 骑兵轻装无护甲值
                .add(Attributes.MAX_HEALTH, 30.0D)  // 基础生命值
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    /**
     * Same 0.35 as MOVEMENT_SPEED.
     */
    @Override
    public double getHorseSpeed() {
        return 0.35; // 轻装骑兵速度
    }

    @Override
    protected double getMountedMovementSpeed() {
        return MOVEMENT_SPEED; // 骑兵高速移动
    }

    @Override
    protected double getDismountedMovementSpeed() {
        // Speed when dismounted, below the 0.35 mounted speed.
        return 0.26;
    }

    // 实现远程克制
    @Override
    public double getRangedDamageModifier() {
        // Multiplier against ranged units. A 1.5 here is above the 1.2 siege value.
        return 1.5;
    }

    // 实现攻城克制
    @Override
    public double getSiegeDamageModifier() {
        return 1.2;
    }

    @Override
    protected float getMinChargeDistanceSquared() {
        // Squared so it compares with squared distances without a square root. 25 means a charge
        // needs the target at least 5 blocks away, and the 900 below caps it at 30 blocks.
        return 5.0f * 5.0f;
    }

    @Override
    protected float getMaxChargeDistanceSquared() {
        return 30.0f * 30.0f;
    }

    @Override
    protected int getChargeCooldownTicks() {
        return LIGHT_LANCER_CHARGE_COOLDOWN_TICKS;
    }

    @Override
    protected int getMaxChargeDurationTicks() {
        // 160 ticks is 8 seconds.
        return 160;
    }

    @Override
    protected float getChargeSpeedMultiplier() {
        return LIGHT_LANCER_CHARGE_SPEED_MULTIPLIER;
    }

    @Override
    protected float getChargeKnockbackStrength() {
        return LIGHT_LANCER_CHARGE_KNOCKBACK_STRENGTH;
    }

    /**
     * 40 ticks is 2 seconds.
     */
    @Override
    protected int getReadyStanceDelay() {
        return 40;
    }

    @Override
    public float getChargeAttackReach() {
        return LIGHT_LANCER_CHARGE_ATTACK_REACH;
    }

    @Override
    protected void setDefaultEquipment() {
        // The main weapon is active at first, and the iron pike is held in reserve as the charge
        // weapon.
        setMainWeapon(getDefaultMainWeapon());
        setChargeWeapon(getDefaultChargeWeapon());
        setUsingChargeWeapon(false);

        // 盾牌和铁甲
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
    }

    @Override
    protected ItemStack getDefaultChargeWeapon() {
        return new ItemStack(HywItemRegistry.IRON_PIKE_CHARGE.get());
    }


    /**
     * Pass-through: this class adds no fields of its own to save or load.
     */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.addAdditionalSaveData(compound);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.readAdditionalSaveData(compound);
    }

    @Override
    public Item getScrollType() {
        // Equipment levels 0 to 3 each map to a scroll. Any other level gives null.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER.get();
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3.get();
            default -> null;
        };
    }

    /**
     * Does not call super, so the parent's level-up gains are replaced. Each level adds 2 max
     * health, healed at once, and 0.25 attack, taking 30 health and 1.0 attack to 32 and 1.25.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
        // 轻装骑兵升级：生命值和攻击力提升
        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() + 2.0);
            heal(2.0f);  // 恢复新增的生命值
        }

        // 攻击力提升
        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.25);
        }
    }

    @Override
    protected boolean isChargeWeaponItem(ItemStack stack) {
        // Any of the six pike tiers, from wooden to netherite, counts as a charge weapon.
        return stack.is(HywItemRegistry.WOODEN_PIKE_CHARGE.get())
                || stack.is(HywItemRegistry.STONE_PIKE_CHARGE.get())
                || stack.is(HywItemRegistry.IRON_PIKE_CHARGE.get())
                || stack.is(HywItemRegistry.GOLDEN_PIKE_CHARGE.get())
                || stack.is(HywItemRegistry.DIAMOND_PIKE_CHARGE.get())
                || stack.is(HywItemRegistry.NETHERITE_PIKE_CHARGE.get());
    }
}
