/*
 * Configures a light variant of the mounted lancer by overriding MountedLancerRiderEntity hooks
 * with fixed values instead of adding new behaviour, so tuning the charge means editing the
 * numbers returned by the charge getters. It also supplies its own default loadout and
 * charge-weapon test, maps equipment levels 1 to 4 onto scroll items, and raises health and attack
 * on each level-up. A static builder provides the base attributes. CounterRanged and CounterSiege
 * contribute the two damage multipliers near the end, while CavalryUnit and LightUnit have no
 * overrides in this class.
 */
package minelio.hundred_years_war.entity.entities.mounted;

import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

/**
 * 骑乘轻型长枪骑兵实体
 * 快速侦察骑兵，有额外的反远程和反攻城能力
 * 继承自MountedLancerRiderEntity
 */
public class MountedLightLancerRiderEntity extends MountedLancerRiderEntity implements CavalryUnit, LightUnit, CounterRanged, CounterSiege {

    /**
     * Normal reach 3.0 goes into the HywAttributes.ATTACK_REACH attribute in the builder below,
     * while getChargeAttackReach returns the separate 3.5, so a charging rider hits from half a
     * block further.
     */
    private static final float ATTACK_REACH = 3.0f;
    private static final float LIGHT_LANCER_CHARGE_ATTACK_REACH = 3.5f;

    /**
     * Used only as the movement-speed value in createMountedLightLancerRiderAttributes.
     */
    private static final float MOVEMENT_SPEED = 0.35f;

    // 轻枪骑兵冲锋属性
    private static final int LIGHT_LANCER_CHARGE_COOLDOWN_TICKS = 180; // 9秒冷却
    private static final float LIGHT_LANCER_CHARGE_SPEED_MULTIPLIER = 0.3f;
    private static final float LIGHT_LANCER_CHARGE_DAMAGE_MULTIPLIER = 1.0f;
    private static final float LIGHT_LANCER_CHARGE_KNOCKBACK_STRENGTH = 1.2f;
    public MountedLightLancerRiderEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);

        // 设置步高
        this.method_49477(1f);
    }

    // 重写设置默认装备方法
    @Override
    protected void setDefaultEquipment() {
        // The main weapon is assigned before the charge weapon, and usingChargeWeapon is then
        // reset to false, so a freshly equipped rider starts with its main weapon in use. The five
        // method_5673 calls then fill the listed slots with fixed vanilla stacks.
        this.setMainWeapon(getDefaultMainWeapon());
        this.setChargeWeapon(getDefaultChargeWeapon());
        this.setUsingChargeWeapon(false);
        this.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8255));
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
    }

    // 获取默认冲锋武器
    @Override
    protected class_1799 getDefaultChargeWeapon() {
        // Default charge weapon is the iron charge pike, one of the *_PIKE_CHARGE items that
        // isChargeWeaponItem below checks for.
        return new class_1799(HywItemRegistry.IRON_PIKE_CHARGE);
    }

    // 重写NBT保存方法
    @Override
    public void method_5652(class_2487 nbt) {
        // Only delegates to the parent. This class declares no instance fields, so it has nothing
        // extra to save, and the same holds for the read override below.
        super.method_5652(nbt);
    }

    // 重写NBT读取方法
    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
    }

    // 根据装备等级获取卷轴类型
    @Override()
    public class_1792 getScrollType() {
        // Equipment level picks the scroll: level 1 gives the base scroll, and levels 2, 3 and 4
        // give the _1, _2 and _3 tiers. Any other level, including 0 or 5, returns null, so
        // callers must handle a missing scroll.
        return switch (this.getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER;
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_1;
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_2;
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_LIGHT_LANCER_3;
            default -> null;
        };
    }

    // ========== 轻枪骑兵冲锋系统重写 ==========

    @Override
    protected float getMinChargeDistanceSquared() {
        // Both charge distances are squared: 25 is 5 times 5, and the maximum below, 900, is 30
        // times 30, so a target 10 blocks away shows up as 100 against this range.
        return 25.0f;  // 5格距离
    }

    @Override
    protected float getMaxChargeDistanceSquared() {
        return 900.0f;  // 30格距离
    }

    @Override
    protected int getChargeCooldownTicks() {
        return LIGHT_LANCER_CHARGE_COOLDOWN_TICKS;
    }

    @Override
    protected int getMaxChargeDurationTicks() {
        return 160;  // 8秒
    }

    @Override
    protected float getChargeSpeedMultiplier() {
        return LIGHT_LANCER_CHARGE_SPEED_MULTIPLIER;
    }

    @Override
    protected float getChargeDamageMultiplier() {
        return 3.0f;  // 冲锋伤害倍率
    }

    @Override
    protected float getChargeKnockbackStrength() {
        return LIGHT_LANCER_CHARGE_KNOCKBACK_STRENGTH;
    }

    @Override
    protected int getReadyStanceDelay() {
        return 40;  // 2秒预备延迟
    }

    @Override
    public float getChargeAttackReach() {
        return LIGHT_LANCER_CHARGE_ATTACK_REACH;  // 冲锋攻击范围
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // 增加最大生命值 2点
        class_1324 maxHealthAttribute = this.method_5996(class_5134.field_23716);
        // method_5996 may return null, and each attribute is checked on its own, so a missing
        // health attribute does not stop the attack increase below.
        if (maxHealthAttribute != null) {
            // Reads the current value with method_6201 and writes it back raised by 2, so from the
            // builder's 30 it goes to 32, 34 and 36 over three level-ups. method_6025 then adds
            // the same 2 to current health, so the gap to the new maximum does not grow.
            maxHealthAttribute.method_6192(maxHealthAttribute.method_6201() + 2.0);
            this.method_6025(2.0f); // 当前血量也增加
        }

        // 增加攻击力 0.25点
        class_1324 attackDamageAttribute = this.method_5996(class_5134.field_23721);
        if (attackDamageAttribute != null) {
            // Attack grows by 0.25 per level from the builder's base of 2.0, giving 2.25 after one
            // level-up and 3.0 after four.
            attackDamageAttribute.method_6192(attackDamageAttribute.method_6201() + 0.25);
        }
    }

    /**
     * 创建骑乘轻型长枪骑兵的属性配置
     */
    public static class_5132.class_5133 createMountedLightLancerRiderAttributes() {
        // Starts from class_1308.method_26828 and overrides seven attributes. ATTACK_REACH comes
        // from this mod's HywAttributes rather than from the vanilla class_5134 set.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 30.0)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 2.0)          // 基础攻击力
                .method_26868(class_5134.field_23724, 2.0)          // 基础护甲
                .method_26868(class_5134.field_23716, 30.0)         // 基础血量
                .method_26868(class_5134.field_23718, 0.3)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    /**
     * 重写冲锋武器识别方法，使用轻枪骑兵冲锋物品
     */
    @Override
    protected boolean isChargeWeaponItem(class_1799 stack) {
        // Only the six *_PIKE_CHARGE items count as charge weapons. A plain pike does not match.
        return stack.method_31574(HywItemRegistry.WOODEN_PIKE_CHARGE) ||
               stack.method_31574(HywItemRegistry.STONE_PIKE_CHARGE) ||
               stack.method_31574(HywItemRegistry.IRON_PIKE_CHARGE) ||
               stack.method_31574(HywItemRegistry.GOLDEN_PIKE_CHARGE) ||
               stack.method_31574(HywItemRegistry.DIAMOND_PIKE_CHARGE) ||
               stack.method_31574(HywItemRegistry.NETHERITE_PIKE_CHARGE);
    }

    // ========== 接口实现方法 ==========

    /**
     * 实现CounterRanged接口：获取对抗远程单位的伤害倍率
     */
    @Override
    public double getRangedDamageModifier() {
        return 2.0; // 200%伤害
    }

    /**
     * 实现CounterSiege接口：获取对抗攻城单位的伤害倍率
     */
    @Override
    public double getSiegeDamageModifier() {
        return 1.5; // 150%对攻城单位的伤害
    }

    /**
     * 获取到达目标的距离阈值
     */
    @Override
    public double getArrivalThreshold() {
        return 2.0;
    }
}
