/*
 * Runs a mounted lance soldier that spawns its own horse, keeps riding it across saves, and fights
 * with two weapons. Two stacks live in tracked data: a charge weapon and a main weapon. A flag
 * picks which one goes into the hand slot. On each update inside the world-flag guard, the rider
 * first spawns or re-links the horse and then steps the charge state machine. That machine takes
 * up the lance after idling, charges targets 5 to 30 blocks away when facing them, pushes the
 * horse forward, strikes on reach, and then cools down. Sneaking players can swap weapons by
 * hitting the rider, and a sneaking main-hand interaction recalls the rider and its horse into a
 * scroll item.
 */
package minelio.hundred_years_war.entity.entities.mounted;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1361;
import net.minecraft.class_1496;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.config.ServerModConfig;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.entity.entities.UseShield;
import minelio.hundred_years_war.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.entity.utils.Chargeable;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.item.BaseScrollItem;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;
import minelio.hundred_years_war.utils.ServerRelationHelper;
import minelio.hundred_years_war.utils.WeaponTypeHelper;

/**
 * Charge progress is held in three plain int counters plus the tracked charging flag. The counters
 * are written to and read from the compound, so a charge or cooldown resumes after a reload.
 */
public class MountedLancerRiderEntity extends BaseCombatEntity implements HorseRider, UseShield, CavalryUnit, HeavyUnit, CounterHeavy, CounterSiege, Chargeable {

    /**
     * Serves as the default of the custom reach attribute and as the fallback in
     * getChargeAttackReach, so with no attribute instance the charge reach is 3.0 + 0.5 = 3.5.
     */
    private static final float ATTACK_REACH = 3.0f;
    /**
     * Read only by the attribute builder at the end of the class.
     */
    private static final float MOVEMENT_SPEED = 0.33f;

    // 冲锋相关常量
    protected static float BASE_CHARGE_SPEED_MULTIPLIER = 0.25f;
    protected static float BASE_CHARGE_DAMAGE_MULTIPLIER = 3.0f;
    /**
     * Returned unchanged by getChargeKnockbackStrength and passed to the target when a charge
     * attack lands.
     */
    protected static float BASE_CHARGE_KNOCKBACK_STRENGTH = 1.5f;
    /**
     * Kept squared because it is compared directly with the result of method_5858, with no square
     * root taken, so a 5 block gap appears as 25.
     */
    protected static float MIN_CHARGE_DISTANCE_SQUARED = 25.0f; // 5米距离的平方
    protected static float MAX_CHARGE_DISTANCE_SQUARED = 900.0f; // 30米距离的平方

    // 冲锋冷却相关常量
    protected static int BASE_CHARGE_COOLDOWN_TICKS = 240; // 12秒冷却
    /**
     * The charge ends as a miss once chargeDurationCounter reaches this value, whether or not a
     * target still exists.
     */
    protected static int BASE_MAX_CHARGE_DURATION_TICKS = 160; // 8秒
    /**
     * readyStanceCounter must be greater than this value, so the lance is taken up on the 41st
     * update in a row without a target.
     */
    protected static int BASE_READY_STANCE_DELAY = 40; // 无目标2秒后重新拿起冲锋武器

    /**
     * Used only for the 50% shield block roll in the damage override.
     */
    private final Random shieldBlockRandom = new Random();

    // 冲锋状态相关字段
    protected int chargeCooldownCounter = 0;
    /**
     * Counts updates since startCharge and is reset to 0 by both startCharge and endCharge.
     */
    protected int chargeDurationCounter = 0;
    /**
     * Grows only while the cooldown is zero and no target is set. It drops back to 0 on any update
     * that has a target.
     */
    protected int readyStanceCounter = 0; // 无目标时的计时器

    /**
     * Together with horseUUID, this is persisted so a reloaded rider can find its old horse again
     * instead of spawning a second one.
     */
    private boolean horseSpawned = false;
    /**
     * Not saved. After a load it stays null until spawnHorse or the UUID search in the update
     * override fills it.
     */
    protected class_1496 mountedHorse;
    private UUID horseUUID;
    /**
     * Filled only by the load override and consumed by spawnHorse. The recall path writes the same
     * key so the horse comes back with the rider.
     */
    private class_2487 savedHorseData; // 临时存储马的NBT数据
    /**
     * Set only by the load override when saved horse data exists, and cleared once the update
     * override has called spawnHorse for it.
     */
    private boolean needsHorseSpawn = false; // 标记是否需要重新召唤马

    // 冲锋状态追踪
    private static final class_2940<Boolean> IS_CHARGING =
        class_2945.method_12791(MountedLancerRiderEntity.class, class_2943.field_13323);

    // 武器系统数据
    protected static final class_2940<class_1799> DATA_CHARGE_WEAPON =
        class_2945.method_12791(MountedLancerRiderEntity.class, class_2943.field_13322);
    /**
     * Both weapon stacks sit in the tracked data (field_6011) rather than in plain fields. Only
     * setUsingChargeWeapon and the swap branches of the damage override copy them into the hand
     * slot.
     */
    protected static final class_2940<class_1799> DATA_MAIN_WEAPON =
        class_2945.method_12791(MountedLancerRiderEntity.class, class_2943.field_13322);
    /**
     * Selects which of the two stacks setUsingChargeWeapon puts into slot field_6173. It is not
     * written by the save override, so after a load it starts at its registered default of false.
     */
    protected static final class_2940<Boolean> DATA_IS_USING_CHARGE_WEAPON =
        class_2945.method_12791(MountedLancerRiderEntity.class, class_2943.field_13323);

    public MountedLancerRiderEntity(class_1299<? extends class_1314> entityType, class_1937 level) {
        super(entityType, level);
        // 可以直接跨上一格高的方块
        this.method_49477(1.0f);
    }

    /**
     * The superclass entries must be registered first. Each of these four entries needs a default
     * here before any getter such as isCharging reads it.
     */
    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(DATA_CHARGE_WEAPON, getDefaultChargeWeapon());
        this.field_6011.method_12784(DATA_MAIN_WEAPON, getDefaultMainWeapon());
        this.field_6011.method_12784(DATA_IS_USING_CHARGE_WEAPON, false);
        this.field_6011.method_12784(IS_CHARGING, false);
    }

    /**
     * Subclasses override this to carry a different lance. Each call builds a new stack.
     */
    protected class_1799 getDefaultChargeWeapon() {
        return new class_1799(HywItemRegistry.WOODEN_LANCE);
    }

    /**
     * Subclasses override this to carry a different sidearm. Each call builds a new stack.
     */
    protected class_1799 getDefaultMainWeapon() {
        return new class_1799(class_1802.field_8371);
    }

    // 冲锋武器相关方法
    public class_1799 getChargeWeapon() {
        return this.field_6011.method_12789(DATA_CHARGE_WEAPON);
    }

    /**
     * Only the tracked entry changes. Callers that need the hand to show the new lance while it is
     * in use must also set slot field_6173, as the damage override does.
     */
    public void setChargeWeapon(class_1799 stack) {
        this.field_6011.method_12778(DATA_CHARGE_WEAPON, stack);
    }

    public class_1799 getMainWeapon() {
        return this.field_6011.method_12789(DATA_MAIN_WEAPON);
    }

    public void setMainWeapon(class_1799 stack) {
        this.field_6011.method_12778(DATA_MAIN_WEAPON, stack);
    }

    public boolean isUsingChargeWeapon() {
        return this.field_6011.method_12789(DATA_IS_USING_CHARGE_WEAPON);
    }

    /**
     * Writing false here puts the main weapon into the hand, so setDefaultEquipment and endCharge
     * both return the rider to its sidearm through this one call.
     */
    public void setUsingChargeWeapon(boolean isUsing) {
        this.field_6011.method_12778(DATA_IS_USING_CHARGE_WEAPON, isUsing);
        // 更新实际装备，用于渲染
        this.method_5673(class_1304.field_6173, isUsing ? getChargeWeapon() : getMainWeapon());
    }

    // 冲锋状态
    @Override
    public boolean isCharging() {
        return this.field_6011.method_12789(IS_CHARGING);
    }

    /**
     * Only the flag is changed. startCharge and endCharge manage the duration counter and the
     * cooldown that belong with it.
     */
    public void setCharging(boolean charging) {
        this.field_6011.method_12778(IS_CHARGING, charging);
    }

    @Override
    protected void setDefaultEquipment() {
        // 设置默认的主武器和冲锋武器
        setMainWeapon(getDefaultMainWeapon());
        // The weapons are set before the flag so that setUsingChargeWeapon(false) reads the new
        // main weapon into the hand.
        setChargeWeapon(getDefaultChargeWeapon());
        setUsingChargeWeapon(false); // 默认不使用冲锋武器

        // 设置默认盔甲
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
        // The item placed in slot field_6171 is the one the damage override tests for class_1819
        // before rolling a shield block.
        this.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8255));
    }

    @Override
    public void method_5652(class_2487 compound) {
        // Each weapon stack is written into its own sub-compound under "ChargeWeapon" and
        // "MainWeapon", the keys the load override looks for.
        super.method_5652(compound);
        // 保存武器系统数据
        class_2487 chargeWeaponTag = new class_2487();
        getChargeWeapon().method_7953(chargeWeaponTag);
        compound.method_10566("ChargeWeapon", chargeWeaponTag);

        class_2487 mainWeaponTag = new class_2487();
        getMainWeapon().method_7953(mainWeaponTag);
        compound.method_10566("MainWeapon", mainWeaponTag);

        // 保存马匹数据
        compound.method_10556("HorseSpawned", this.horseSpawned);
        // The UUID is written only once a horse has been spawned, which lets the load override
        // skip the key for riders that never had one.
        if (this.horseUUID != null) {
            compound.method_25927("HorseUUID", this.horseUUID);
        }
        // This is present only between a load or recall and the next spawnHorse call, so a rider
        // saved in that window keeps its pending horse.
        if (this.savedHorseData != null) {
            compound.method_10566("SavedHorseData", this.savedHorseData);
        }

        // 保存冲锋状态
        compound.method_10556("IsCharging", isCharging());
        // Saving the counters lets a charge or cooldown in progress continue after reload, instead
        // of restarting at zero.
        compound.method_10569("ChargeCooldown", chargeCooldownCounter);
        compound.method_10569("ChargeDuration", chargeDurationCounter);

        compound.method_10569("ReadyStance", readyStanceCounter);
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);

        // 读取武器系统数据
        if (compound.method_10545("ChargeWeapon")) {
            class_2487 chargeWeaponTag = compound.method_10562("ChargeWeapon");
            class_1799 chargeWeaponStack = class_1799.method_7915(chargeWeaponTag);
            setChargeWeapon(chargeWeaponStack);
        }

        if (compound.method_10545("MainWeapon")) {
            class_2487 mainWeaponTag = compound.method_10562("MainWeapon");
            class_1799 mainWeaponStack = class_1799.method_7915(mainWeaponTag);
            setMainWeapon(mainWeaponStack);
        }

        // 读取马匹数据
        this.horseSpawned = compound.method_10577("HorseSpawned");
        if (compound.method_25928("HorseUUID")) {
            this.horseUUID = compound.method_25926("HorseUUID");
        }
        if (compound.method_10545("SavedHorseData")) {
            this.savedHorseData = compound.method_10562("SavedHorseData");
            this.needsHorseSpawn = true; // 标记需要召唤马
            this.horseSpawned = false; // 重置状态
        }

        // 读取冲锋状态
        this.setCharging(compound.method_10577("IsCharging"));
        this.chargeCooldownCounter = compound.method_10550("ChargeCooldown");
        this.chargeDurationCounter = compound.method_10550("ChargeDuration");
        this.readyStanceCounter = compound.method_10550("ReadyStance");
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // Horse handling and charge logic run only when field_9236 of the world is false. Any
        // other update only runs the superclass update.
        if (!this.method_37908().field_9236) {
            // 处理需要重新召唤的马
            if (needsHorseSpawn && this.method_5805()) {
                spawnHorse();
                needsHorseSpawn = false;
            } else if (!horseSpawned && this.method_5805() && !this.method_5765()) {
                // 正常的马召唤逻辑
                spawnHorse();
            }

            // 尝试重新连接到已存在的马
            if (horseSpawned && mountedHorse == null && horseUUID != null) {
                List<class_1496> entities = this.method_37908().method_18467(class_1496.class, this.method_5829().method_1014(10.0));
                for (class_1496 entity : entities) {
                    if (entity.method_5667().equals(horseUUID)) {
                        mountedHorse = entity;
                        if (!this.method_5765()) {
                            this.method_5873(mountedHorse, true);
                        }
                        break;
                    }
                }
            }

            // 处理冲锋逻辑
            handleChargeLogic();

            // 管理马匹速度 - 在冲锋时增加，其他时候恢复正常
            manageHorseChargeSpeed();
        }
    }

    /**
     * Builds the horse at the rider's position and links the rider to it. It then restores saved
     * data or applies the default equipment for the current level, adds the horse to the world,
     * mounts it, and records the UUID used for saving and re-linking.
     */
    private void spawnHorse() {
        mountedHorse = createHorseEntity();
        if (mountedHorse != null) {
            mountedHorse.method_5814(this.method_23317(), this.method_23318(), this.method_23321());

            // Configure the horse BEFORE adding it to the world
            if (mountedHorse instanceof BaseCombatSupport baseCombatSupport) {
                baseCombatSupport.method_6732(this.method_6139());
            }

            // Mark as NPC horse
            if (mountedHorse instanceof HywHorseEntity hormount) {
                hormount.setRiderEntity(this);
                hormount.setNpcHorse(true); // Mark this as an NPC-spawned horse
            }

            // The saved compound is read after the rider link is set, so any fields in the saved
            // data override those set just above. If the read throws, savedHorseData is kept and
            // the horse is still added with whatever state it had reached.
            if (savedHorseData != null) {
                // 如果有保存的马数据，恢复它
                try {
                    mountedHorse.method_5749(savedHorseData);
                    savedHorseData = null;
                } catch (Exception e) {
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            } else {
                // 使用默认设置
                if (mountedHorse instanceof BaseCombatSupport baseCombatSupport) {
                    baseCombatSupport.setEquipment(getEquipmentLevel());
                }
            }

            // The horse is added to the world before the rider mounts it, and horseUUID is taken
            // from the added horse so the save and re-link paths refer to this instance.
            this.method_37908().method_8649(mountedHorse);
            this.method_5873(mountedHorse, true);
            horseSpawned = true;
            horseUUID = mountedHorse.method_5667();
        }
    }

    /**
     * Subclasses may return a different horse type. A null result makes spawnHorse do nothing.
     */
    protected HywHorseEntity createHorseEntity() {
        return HywEntityRegistry.HORSE.method_5883(this.method_37908());
    }

    /**
     * 处理冲锋逻辑
     */
    private void handleChargeLogic() {
        // 冷却计时器更新
        if (chargeCooldownCounter > 0) {
            chargeCooldownCounter--;
        } else {
            // 如果当前没有目标，超过延迟后就拿起冲锋武器
            if (this.getHywTarget() == null) {
                readyStanceCounter++;
                if (readyStanceCounter > getReadyStanceDelay() && !isUsingChargeWeapon() && this.getHywTarget() == null) {
                    setUsingChargeWeapon(true);
                }
            } else {
                readyStanceCounter = 0;
            }
        }

        // 检查是否可以开始冲锋（目标距离在5-30格之间且面向目标）
        if (getHywTarget() != null) {
            double distanceToTarget = this.method_5858(getHywTarget());

            // 如果未在冲锋且目标距离小于最小冲锋距离，则换回非冲锋武器
            if (!isCharging() && distanceToTarget < getMinChargeDistanceSquared()) {
                setUsingChargeWeapon(false);
            }

            if (canCharge() &&
                !isCharging() &&
                isFacingTarget(getHywTarget(), 10.0f)) {
                startCharge();
            }
        }

        // 冲锋状态处理
        if (isCharging()) {
            // If the target is lost mid-charge, the rider keeps pushing and counting until the
            // duration limit ends the charge as a miss.
            chargeDurationCounter++;

            // 应用冲锋冲击
            applyChargeImpulse();

            // 达到最大冲锋持续时间或接近目标，结束冲锋
            if (chargeDurationCounter >= getMaxChargeDurationTicks()) {
                endCharge(false); // 未击中目标
            } else if (getHywTarget() != null &&
                this.method_5858(getHywTarget()) <= getChargeAttackReach() * getChargeAttackReach()) {
                // 接近目标，执行攻击
                performChargeAttack();
                endCharge(true); // 击中目标
            }
        }
    }

    /**
     * Override this method to change the minimum charge distance requirement in subclasses
     * Default distance is 25.0f (5 blocks squared)
     *
     * @return The minimum squared distance required to start a charge
     */
    protected float getMinChargeDistanceSquared() {
        return MIN_CHARGE_DISTANCE_SQUARED;
    }

    /**
     * Override this method to change the maximum charge distance requirement in subclasses
     * Default distance is 900.0f (30 blocks squared)
     *
     * @return The maximum squared distance allowed to start a charge
     */
    protected float getMaxChargeDistanceSquared() {
        return MAX_CHARGE_DISTANCE_SQUARED;
    }

    /**
     * Override this method to change charge cooldown time in ticks
     * Default cooldown is 240 ticks (12 seconds)
     *
     * @return The cooldown duration in ticks
     */
    protected int getChargeCooldownTicks() {
        return BASE_CHARGE_COOLDOWN_TICKS;
    }

    /**
     * Override this method to change maximum charge duration in ticks
     * Default duration is 160 ticks (8 seconds)
     *
     * @return The maximum charge duration in ticks
     */
    protected int getMaxChargeDurationTicks() {
        return BASE_MAX_CHARGE_DURATION_TICKS;
    }

    /**
     * Override this method to change the horse speed multiplier during charge
     * Default multiplier is 0.25
     *
     * @return The speed multiplier for charge movement
     */
    protected float getChargeSpeedMultiplier() {
        return BASE_CHARGE_SPEED_MULTIPLIER;
    }

    /**
     * Override this method to change the damage multiplier during charge attacks
     * Default multiplier is 6.0
     *
     * @return The damage multiplier for charge attacks
     */
    protected float getChargeDamageMultiplier() {
        return 6.0F;
    }

    /**
     * Override this method to change the knockback strength during charge attacks
     * Default strength is 1.5
     *
     * @return The knockback strength for charge attacks
     */
    protected float getChargeKnockbackStrength() {
        return BASE_CHARGE_KNOCKBACK_STRENGTH;
    }

    /**
     * Override this method to change how long to wait without a target before
     * re-equipping the charge weapon (in ticks)
     * Default delay is 40 ticks (2 seconds)
     *
     * @return The delay in ticks without a target before re-equipping the charge weapon
     */
    protected int getReadyStanceDelay() {
        return BASE_READY_STANCE_DELAY;
    }

    /**
     * Override this method to change the attack reach when charging
     * Default reach is the entity's attack reach attribute plus 0.5
     *
     * @return The attack reach during charge
     */
    public float getChargeAttackReach() {
        // 从实体属性中获取攻击距离，并增加0.5
        class_1324 attackReachAttr = this.method_5996(HywAttributes.ATTACK_REACH);
        // Example: an attribute value of 3.0 gives a charge reach of 3.5.
        float baseReach = attackReachAttr != null ? (float) attackReachAttr.method_6194() : ATTACK_REACH;
        return baseReach + 0.5f;
    }

    /**
     * 检查是否可以冲锋
     * 
     * @return 如果可以冲锋则返回true
     */
    protected boolean canCharge() {
        // 检查冷却时间
        if (chargeCooldownCounter > 0) {
            return false;
        }

        // 检查是否有目标且正在使用冲锋武器
        if (getHywTarget() == null || !isUsingChargeWeapon()) {
            return false;
        }

        // 检查是否处于仅移动状态（仅移动时不能冲锋）
        if (shouldMoveOnly()) {
            return false;
        }

        if (method_5854() == null || !(method_5854() instanceof class_1496)) {
            return false;
        }

        // 坚守指令下不能冲锋
        if (this.isHolding()) {
            return false;
        }

        // 检查距离是否在可冲锋范围内 (5-30格)
        double distance = this.method_5858(getHywTarget());
        return distance >= getMinChargeDistanceSquared() && distance <= getMaxChargeDistanceSquared();
    }

    /**
     * 检查当前实体是否面向目标
     * 
     * @param target 目标实体
     * @param maxAngle 最大允许角度（度数）
     * @return 如果面向目标则返回true
     */
    protected boolean isFacingTarget(class_1309 target, float maxAngle) {
        // The vehicle's yaw is used while mounted, because the rider's own yaw may differ from the
        // direction the horse is running.
        float yaw = this.method_5854() != null ? this.method_5854().method_36454() : this.method_36454(); // 绕Y轴的旋转角度
        // Both vectors are flattened to the horizontal plane and normalized, so height differences
        // do not affect the angle. The yaw in degrees becomes a unit vector built from the
        // negative sine and the cosine of yaw in radians.
        class_243 lookVec = new class_243(
            -class_3532.method_15374(yaw * 3.1415927F / 180.0F),
            0,
            class_3532.method_15362(yaw * 3.1415927F / 180.0F)
        ).method_1029();

        class_243 targetVec = new class_243(
            target.method_23317() - this.method_23317(),
            0,
            target.method_23321() - this.method_23321()
        ).method_1029();

        double dot = lookVec.method_1026(targetVec);
        // acos of the dot product gives the angle between the two directions in degrees. With the
        // 10 degree limit used by handleChargeLogic, the dot product must be at least cos 10°,
        // about 0.985.
        double angle = Math.acos(dot) * (180.0 / Math.PI);

        return angle <= maxAngle;
    }

    /**
     * 开始冲锋
     */
    protected void startCharge() {
        // The cooldown is not touched here. endCharge sets it when the charge finishes.
        setCharging(true);
        chargeDurationCounter = 0;
    }

    /**
     * 执行冲锋攻击
     */
    protected void performChargeAttack() {
        class_1309 target = getHywTarget();
        if (target != null) {
            // 计算武器伤害
            float weaponDamage = getMainHandWeaponDamage();
            // Example: with a hand item that is not a class_1829, an attack attribute of 6.0 and
            // equipment level 3, the damage is 6.0 × 6 + 1.0 = 37.0.
            float chargeDamage = weaponDamage * getChargeDamageMultiplier() + getChargeDamageBonus();

            // 应用伤害
            target.method_5643(this.method_48923().method_48812(this), chargeDamage);

            // 应用击退效果
            target.method_6005(getChargeKnockbackStrength(),
                this.method_23317() - target.method_23317(),
                this.method_23321() - target.method_23321());
        }
    }

    /**
     * 获取主手武器伤害
     * @return 武器伤害值
     */
    private float getMainHandWeaponDamage() {
        // This reads whatever is in the hand slot at the moment of the hit, which is the charge
        // weapon during a charge, rather than the tracked main weapon.
        class_1799 mainHandItem = this.method_5998(class_1268.field_5808);

        // 检查是否是剑类武器并获取准确伤害值
        if (mainHandItem.method_7909() instanceof class_1829 swordItem) {
            return swordItem.method_8020();
        }

        // 回退到实体默认攻击伤害
        return (float) this.method_26825(class_5134.field_23721);
    }

    /**
     * 根据装备等级计算冲锋伤害加成
     * @return 冲锋伤害加成
     */
    private float getChargeDamageBonus() {
        // Example: level 1 adds 0, and level 4 adds 1.5.
        return (getEquipmentLevel() - 1) * 0.5f;
    }

    /**
     * 结束冲锋
     * 
     * @param attacked 是否成功攻击到目标
     */
    protected void endCharge(boolean attacked) {
        // A hit and a miss take the same path. Both start the full cooldown, clear the duration
        // counter and put the main weapon back in the hand.
        setCharging(false);
        chargeCooldownCounter = getChargeCooldownTicks();
        chargeDurationCounter = 0;

        setUsingChargeWeapon(false);
    }

    /**
     * 获取攻击动画持续时间
     * 
     * @return 攻击动画持续时间
     */
    @Override
    public int getBaseAttackAnimationTime(){
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay(){
        return 5;
    }

    /**
     * 获取攻击冷却持续时间 - 随机化为3-10tick
     * 
     * @return 攻击冷却持续时间
     */
    @Override
    public int getAttackCoolDownDuration() {
        // 随机生成3-10的冷却时间
        Random random = new Random();
        // nextInt(8) yields 0 to 7, so the cooldown falls in the range 3 to 10.
        return 3 + random.nextInt(8);
    }

    protected void method_6060(class_1309 pEntity) {
        // 不执行任何操作
    }

    @Override
    protected void method_5959() {
        // Registered ahead of the superclass goals, at priority 6, with the player class and the
        // argument 4.0.
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0f));
        super.method_5959();
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        // 增加属性值
        class_1324 maxHealth = this.method_5996(class_5134.field_23716);
        if (maxHealth != null) {
            // The base value rises by 2.0 on each level-up, after the superclass increase.
            // Example: from 34.0, three level-ups give 40.0, and method_6025 is called with the
            // same 2.0.
            maxHealth.method_6192(maxHealth.method_6201() + 2.0);
            this.method_6025(2.0f);
        }

        class_1324 attackDamage = this.method_5996(class_5134.field_23721);
        if (attackDamage != null) {
            // Each level-up adds 0.2, so 6.0 becomes 6.6 after three level-ups.
            attackDamage.method_6192(attackDamage.method_6201() + 0.2);
        }
    }

    /**
     * The horse's 0-damage call, the shield roll and the attacker recording happen before the swap
     * branches. A swap therefore still records the attacker even though it returns false without
     * calling super.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // 如果骑士被攻击，马匹也会受到0点伤害
        if (mountedHorse != null && mountedHorse.method_5805()) {
            mountedHorse.method_5643(source,0.0F);
        }

        // 检查是否使用盾牌格挡攻击
        if (this.method_6118(class_1304.field_6171).method_7909() instanceof class_1819) {
            // 检查盾牌是否激活（是否正在使用物品）
            if (this.method_6115() && shieldBlockRandom.nextInt(100) < 50) { // 50%概率格挡
                // A successful block keeps 20% of the damage. Example: 10.0 becomes 2.0, and a
                // sound plays.
                amount *= 0.2f;
                this.method_5783(class_3417.field_15150, this.method_6107(), this.method_6017());
            }
        }

        class_1297 attackerEntity = source.method_5526();
        if(attackerEntity instanceof class_1309) {
            class_1309 attacker = (class_1309) attackerEntity;
            // 记录攻击者
            this.method_6090(attacker);
        }

        // Handle weapon replacement when hit by a sneaking player holding an appropriate weapon
        if (source.method_5529() instanceof class_1657 player) {
            // Swapping needs the attacking player to be sneaking, the player to hold control over
            // this rider or have method_7337 true, and the server config to allow equipment
            // changes. Any other hit falls through to normal damage.
            if (player.method_5715() && (ServerRelationHelper.hasControlOver(player, this) || player.method_7337()) && ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
                class_1799 playerItem = player.method_5998(class_1268.field_5808);

                // Check if player is holding a lance-like weapon
                if (WeaponTypeHelper.isLanceLikeWeapon(playerItem)) {
                    // Check context-specific cooldown
                    long currentTime = System.currentTimeMillis();
                    // lastWeaponReplaceTime is shared by both swap kinds, so any swap blocks every
                    // swap for 1000 ms. Hits during that window also return false and skip damage.
                    if (currentTime - lastWeaponReplaceTime < 1000) {
                        return false; // Still in cooldown, don't process
                    }

                    // Exchange lance weapons
                    class_1799 entityItem = getChargeWeapon();
                    // The rider takes a copy of the player's item, and the hand slot is refreshed
                    // only if the lance is the weapon currently held. The player's hand is emptied
                    // first and then given the rider's old lance if that lance is not empty.
                    setChargeWeapon(playerItem.method_7972());
                    if (isUsingChargeWeapon()) {
                        this.method_5673(class_1304.field_6173, playerItem.method_7972());
                    }
                    player.method_6122(class_1268.field_5808, class_1799.field_8037);
                    if (!entityItem.method_7960()) {
                        player.method_6122(class_1268.field_5808, entityItem);
                    }

                    // Update the last weapon replacement time
                    lastWeaponReplaceTime = currentTime;
                    return false;
                }
                // Check if player is holding a sword-like weapon
                else if (WeaponTypeHelper.isSwordLikeWeapon(playerItem)) {
                    // Check context-specific cooldown
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastWeaponReplaceTime < 1000) {
                        return false; // Still in cooldown, don't process
                    }

                    // Exchange sword weapons
                    class_1799 entityItem = getMainWeapon();
                    // This mirrors the lance swap for the main weapon. The hand slot is refreshed
                    // only while the lance is not in use.
                    setMainWeapon(playerItem.method_7972());
                    if (!isUsingChargeWeapon()) {
                        this.method_5673(class_1304.field_6173, playerItem.method_7972());
                    }
                    player.method_6122(class_1268.field_5808, class_1799.field_8037);
                    if (!entityItem.method_7960()) {
                        player.method_6122(class_1268.field_5808, entityItem);
                    }

                    // Update the last weapon replacement time
                    lastWeaponReplaceTime = currentTime;
                    return false;
                }
            }
        }

        // Damage reduced by a shield block is passed on here.
        return super.method_5643(source, amount);
    }

    /**
     * 检查物品是否是冲锋武器（可由子类重写）
     * 
     * @param stack 要检查的物品
     * @return 如果是冲锋武器返回true
     */
    protected boolean isChargeWeaponItem(class_1799 stack) {
        // Use the universal weapon type helper to determine if it's a lance-like weapon
        return WeaponTypeHelper.isLanceLikeWeapon(stack);
    }

    /**
     * The reach value registered here is the attribute that getChargeAttackReach reads.
     */
    public static class_5132.class_5133 createMountedLancerRiderAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 30.0D)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 6.0D)
                .method_26868(class_5134.field_23724, 6.0D)
                .method_26868(class_5134.field_23716, 34.0D)
                .method_26868(class_5134.field_23718, 0.5D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH); // 延伸攻击距离
    }

    /**
     * The hand slot is not refreshed here. It shows the new weapons only when setUsingChargeWeapon
     * is next called.
     */
    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        // 首先调用父类方法处理通用装备
        super.setEquipmentFromLevelData(levelData);

        // 处理特殊武器装备
        loadWeaponsFromLevelData(levelData);
    }

    /**
     * 从等级数据加载武器装备
     */
    protected void loadWeaponsFromLevelData(EquipmentLevelData levelData) {
        // 装备冲锋武器 (lance_weapon)
        EquipmentOption chargeWeaponOption = selectRandomItem(levelData.getLanceWeapon());
        class_1799 chargeWeaponStack = createItemStack(chargeWeaponOption);
        setChargeWeapon(chargeWeaponStack);

        // 装备备用主武器 (main_weapon)
        EquipmentOption mainWeaponOption = selectRandomItem(levelData.getMainWeapon());
        class_1799 mainWeaponStack = createItemStack(mainWeaponOption);
        setMainWeapon(mainWeaponStack);
    }

    @Override
    @NotNull
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
         // Recall works only for a sneaking interaction with the main hand. When the config
         // forbids recall, only players with method_7337 true may recall.
         if(player.method_5715() && hand == class_1268.field_5808) {
             if(!ServerModConfig.INSTANCE.isAllowSoldierRecall() && !player.method_7337()) {
                 return class_1269.field_5811;
             }
             // A null scroll type, which comes from an equipment level outside 1 to 4, makes
             // recall return field_5811 without changes.
             if(getScrollType() != null){
                 class_1799 stack = new class_1799(getScrollType());

                 class_2487 entityData = new class_2487();

                  // 保存马的数据
                 if (mountedHorse != null && mountedHorse.method_5805()) {
                     class_2487 horseData = new class_2487();
                     this.method_5848();
                     // Clear the rider reference before saving
                     if (mountedHorse instanceof HywHorseEntity hywHorse) {
                         hywHorse.setRiderEntity(null);
                     }
                     mountedHorse.method_5647(horseData);
                     entityData.method_10566("SavedHorseData", horseData);
                     // 直接移除
                     mountedHorse.method_31472();
                     mountedHorse = null;
                 }

                 // The rider is written into the same compound that already holds the horse data,
                 // so one scroll carries both.
                 this.method_5647(entityData);

                 // The cast relies on every item returned by getScrollType being a BaseScrollItem.
                 BaseScrollItem baseScrollItem = (BaseScrollItem) stack.method_7909();
                 baseScrollItem.saveEntityDataToItem(stack, entityData);

                 // If the inventory refuses the scroll, it is dropped through method_7328 so the
                 // recalled unit is not lost.
                 if (!player.method_31548().method_7394(stack)) {
                     player.method_7328(stack, false);
                 }
                 spawnDespawnParticles();

                 this.method_31472();
                 return class_1269.field_5812;
             }
             return class_1269.field_5811;
        }
        return super.method_5992(player, hand);
    }

    /**
     * Produces 40 single-count particle calls at the rider's position raised by 0.5. The spread is
     * x and z in [-0.5, 0.5) and y in [0.5, 1.0). Nothing happens unless the world is a
     * class_3218.
     */
    private void spawnDespawnParticles() {
        int particleCount = 40;
        if (this.method_37908() instanceof class_3218 serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = (this.method_37908().field_9229.method_43058() - 0.5) * 1.0;
                double offsetY = this.method_37908().field_9229.method_43058() * 0.5 + 0.5;
                double offsetZ = (this.method_37908().field_9229.method_43058() - 0.5) * 1.0;
                serverLevel.method_14199(
                    class_2398.field_11204,
                    this.method_23317(), this.method_23318() + 0.5, this.method_23321(),
                    1, offsetX, offsetY, offsetZ, 0);
            }
        }
    }

    /**
     * 应用冲锋冲击
     */
    protected void applyChargeImpulse() {
        // 向目标方向加速骑兵
        if (this.method_5854() != null && this.method_5854() instanceof class_1496 horse) {
            // No push is applied while the horse's method_24828 is false, so the horse gains no
            // speed in the air.
            if(!horse.method_24828()) {
                return;
            }

            class_1309 target = this.getHywTarget();

            if (target != null) {
                // 稍微偏向目标前进
                double deltaX = target.method_23317() - horse.method_23317();
                double deltaZ = target.method_23321() - horse.method_23321();

                // The direction is normalized before scaling, so the push size stays the same at
                // any range. Example: a target 3 blocks east and 4 blocks south gives (0.6, 0.8),
                // which becomes (0.15, 0, 0.2) each update. A zero distance skips the division.
                double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
                if (distance > 0) {
                    deltaX /= distance;
                    deltaZ /= distance;

                    horse.method_5762(
                        deltaX * getChargeSpeedMultiplier(),  // 使用可配置的速度乘数
                        0,
                        deltaZ * getChargeSpeedMultiplier()
                    );
                }

            }
        }
    }

    @Override
    public double getLightDamageModifier() {
        return 1.0D;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.5D;
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.2D;
    }

    @Override
    public class_1309 asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        return 0.38D;
    }

    @Override
    public class_1792 getScrollType() {
        // Each equipment level from 1 to 4 maps to its own scroll item. Any other level gives
        // null, which blocks recall.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LANCER;
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_1;
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_2;
            case 4 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_3;
            default -> null;
        };
    }

    @Override
    public void method_6078(class_1282 damageSource) {
        // 确保在死亡时杀死坐骑
        if (mountedHorse != null && mountedHorse.method_5805()) {
            // The horse is killed before the superclass death handling, so a rider's horse does
            // not outlive it.
            mountedHorse.method_5768();
        }
        super.method_6078(damageSource);
    }

    @Override
    public float getRotationLimit() {
        return 30.0f;
    }

    @Override
    public double getArrivalThreshold() {
        return 2.0;
    }
}
