/*
 * An NPC cavalry soldier that fights from a horse it spawns for itself and keeps track of. It
 * holds two weapons in synced data: a lance-like charge weapon and a main melee weapon. Each
 * server tick runs the mount lifecycle in a fixed order: a deferred spawn from saved horse data, a
 * fresh spawn, keeping or re-finding the linked horse, or giving it up after a timeout. While the
 * rider sits on that horse, the same tick runs the charge state machine: cooldown, a ready stance
 * that switches to the charge weapon, starting the charge, pushing the horse, and hitting or
 * timing out. Each weapon slot also keeps an intrinsic fallback copy, and player-supplied external
 * stacks can replace or be dropped from a slot. Wear, repair and low-durability stowing all finish
 * by calling setUsingChargeWeapon, which is the one place that writes the visible main hand.
 */
package minelio.hundred_years_war.main.entity.entities.mounted;

import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.HorseModeAction;
import minelio.hundred_years_war.main.entity.action.ShieldModeAction;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.Chargeable;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.item.BaseScrollItem;
import minelio.hundred_years_war.main.item.ChargeDamageProvider;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class MountedLancerRiderEntity extends BaseCombatEntity implements HorseRider, UseShield, CavalryUnit, HeavyUnit, CounterHeavy, CounterSiege, Chargeable, CavalryMountToggleable, TemplateVehicleAware {
    /**
     * The reach attribute defaults to this value, and getChargeAttackReach falls back to it. The
     * charge hit range is this plus 0.5, which gives 3.5 blocks by default.
     */
    private static final float ATTACK_REACH = 3.0f; // 近战攻击距离
    /**
     * This is both the base MOVEMENT_SPEED attribute and the mounted speed. Each server tick
     * re-applies it, or 0.28 when the horse is disabled.
     */
    private static final float MOVEMENT_SPEED = 0.33f;

    // 冲锋攻击数值
    protected static float BASE_CHARGE_SPEED_MULTIPLIER = 0.18f; // 冲锋速度倍率
    /**
     * This strength is passed to target.knockback after every charge attack, even when the hurt
     * call itself returned false.
     */
    protected static float BASE_CHARGE_KNOCKBACK_STRENGTH = 1.5f; // 冲锋击退强度
    /**
     * The charge range limits are squared because they are compared against distanceToSqr. A
     * target counts only when it is between 5 and 30 blocks away, inclusive. Closer than 5 blocks
     * also makes a non-charging rider switch back to the main weapon.
     */
    protected static float MIN_CHARGE_DISTANCE_SQUARED = 25f; // 最小冲锋距离 (5格)
    protected static float MAX_CHARGE_DISTANCE_SQUARED = 900f; // 最大冲锋距离 (30格)
    /**
     * endCharge reloads the cooldown with this value. It only counts down inside
     * handleChargeLogic, so it does not shrink while the rider is off its horse.
     */
    protected static int BASE_CHARGE_COOLDOWN_TICKS = 240; // 冲锋冷却时间 (12秒)
    /**
     * Once chargeDurationCounter reaches this value, the charge ends without an attack and the
     * full cooldown starts.
     */
    protected static int BASE_MAX_CHARGE_DURATION_TICKS = 160; // 最大冲锋持续时间 (8秒)
    /**
     * The switch needs readyStanceCounter to be strictly greater than this value. The charge
     * weapon therefore comes out on the 41st counted tick.
     */
    protected static int BASE_READY_STANCE_DELAY = 40; // 准备姿态延迟 (2秒)
    /**
     * The search box is the rider's bounding box inflated by this amount, so it reaches 32 blocks
     * past the rider on every side.
     */
    private static final int HORSE_SEARCH_RADIUS = 32; // 重新连接马的搜索半径
    /**
     * Only ticks where reconnection fails and the rider rides nothing count toward this timeout.
     * After 200 such ticks the horse is forgotten, and a later tick spawns a new one.
     */
    private static final int HORSE_REATTACH_TIMEOUT_TICKS = 200; // 约10秒后放弃重新连接马匹

    // 实例变量
    protected int chargeCooldownCounter = 0; // 冲锋冷却计数器
    /**
     * Set to 0 by startCharge and endCharge, and raised once per charging tick.
     */
    protected int chargeDurationCounter = 0; // 冲锋持续时间计数器
    /**
     * Reset to 0 while on cooldown or when the target is closer than the minimum charge distance.
     * Switching weapons does not reset it.
     */
    protected int readyStanceCounter = 0; // 换枪延迟计数器
    /**
     * Created in initCustomActions; getActions refreshes its state before every return.
     */
    private ShieldModeAction shieldModeAction; // 盾牌模式动作
    private HorseModeAction horseModeAction; // 骑兵坐骑开关动作
    /**
     * True once a horse has been created or adopted and linked. It is cleared on the reconnect
     * timeout, on a failed mount, on disable, and before a fresh spawn.
     */
    private boolean horseSpawned = false; // 是否已生成马匹
    /**
     * Held only in memory and never written to NBT. After a load it is rebuilt by spawnHorse,
     * tryReconnectHorse or restoreTemplateVehicle.
     */
    protected AbstractHorse mountedHorse; // 直接使用父类类型
    /**
     * Used by tryReconnectHorse for lookup. It is cleared whenever the horse is abandoned or
     * respawned from saved data.
     */
    private java.util.UUID horseUUID; // 存储马匹UUID以便重新连接
    /**
     * This is the server's authority on whether to ride. On the client, isHorseEnabled reports
     * isPassenger instead, because this plain field is not synced.
     */
    private boolean horseEnabled = true;
    /**
     * Set to 600 ticks on each toggle. It counts down on both sides; the client gets its value
     * through setClientHorseToggleCooldownTicks.
     */
    private int horseToggleCooldownTicks = 0;
    /**
     * Consumed by spawnHorse, which clears it only after a successful read. A failed read keeps it
     * so the next spawn can try again.
     */
    private CompoundTag savedHorseData; // 保存的马匹实体数据
    /**
     * Set when loading finds saved horse data. tick clears it only in the branch that actually
     * calls spawnHorse, so while the horse is disabled the spawn stays pending.
     */
    private boolean needsHorseSpawn = false; // 标记是否需要在tick中生成马匹
    /**
     * Counts consecutive ticks with no horse and no vehicle. Reset whenever a horse is found,
     * spawned or adopted, and on every load.
     */
    private int horseMissingTicks = 0;
    /**
     * Synced so clients see the charge state. It is also written as IsCharging so a charge in
     * progress resumes after loading.
     */
    private static final EntityDataAccessor<Boolean> IS_CHARGING =
            SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The charge weapon actually carried, which may be intrinsic or external. It appears in the
     * main hand only while DATA_IS_USING_CHARGE_WEAPON is true.
     */
    protected static final EntityDataAccessor<net.minecraft.world.item.ItemStack> DATA_CHARGE_WEAPON =
            SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.ITEM_STACK);

    protected static final EntityDataAccessor<net.minecraft.world.item.ItemStack> DATA_MAIN_WEAPON =
            SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Chooses which of the two weapons setUsingChargeWeapon puts into the main hand.
     */
    protected static final EntityDataAccessor<Boolean> DATA_IS_USING_CHARGE_WEAPON =
            SynchedEntityData.defineId(MountedLancerRiderEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Every save writes this flag as true. A compound without it takes the migration path in
     * readAdditionalSaveData, which treats the stored weapons as intrinsic.
     */
    private static final String INTRINSIC_WEAPON_STATE_NBT = "HywMountedLancerIntrinsicWeaponState";
    private static final String INTRINSIC_CHARGE_WEAPON_NBT = "HywMountedLancerIntrinsicChargeWeapon";
    private static final String INTRINSIC_MAIN_WEAPON_NBT = "HywMountedLancerIntrinsicMainWeapon";

    /**
     * The unit's own fallback weapon copies. dropManagedWeapon restores a slot from them after an
     * external weapon is removed, and death drops them through dropHywIntrinsicEquipment.
     */
    private net.minecraft.world.item.ItemStack intrinsicChargeWeapon = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack intrinsicMainWeapon = net.minecraft.world.item.ItemStack.EMPTY;

    public MountedLancerRiderEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The synced defaults are a fresh wooden lance and iron sword, so the data holds real
        // stacks even before any equipment setup runs.
        builder.define(DATA_CHARGE_WEAPON, getDefaultChargeWeapon());
        builder.define(DATA_MAIN_WEAPON, getDefaultMainWeapon());
        builder.define(DATA_IS_USING_CHARGE_WEAPON, false);
        builder.define(IS_CHARGING, false);
    }

    /**
     * Health starts at 35 and attack damage at 2.0; increaseStatsOnLevelUp later raises both base
     * values. The reach attribute here feeds getChargeAttackReach.
     */
    public static AttributeSupplier.Builder createMountedLancerRiderAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 35.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getLightDamageModifier() {
        return 1f; // 对轻单位伤害加成
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.2; // 对重甲单位伤害加成
    }

    @Override
    public double getSiegeDamageModifier() {
        return 1.2; // 对重型攻城单位伤害加成
    }

    @Override
    public double getHorseSpeed() {
        return 0.34;
    }

    protected double getMountedMovementSpeed() {
        return MOVEMENT_SPEED;
    }

    protected double getDismountedMovementSpeed() {
        return 0.28;
    }

    protected void updateRiderMovementSpeedForMountState() {
        // Called every server tick, so the speed follows horseEnabled within one tick: 0.33
        // mounted and 0.28 on foot.
        setAttributeBaseValue(Attributes.MOVEMENT_SPEED, horseEnabled ? getMountedMovementSpeed() : getDismountedMovementSpeed());
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // A new Random is made on each call. nextInt(8) yields 0 to 7, so the cooldown ranges from
        // 5 to 12 ticks inclusive.
        Random random = new Random();
        return 5 + random.nextInt(8);
    }

    protected net.minecraft.world.item.ItemStack getDefaultChargeWeapon() {
        return new net.minecraft.world.item.ItemStack(HywItemRegistry.WOODEN_LANCE.get());
    }

    protected net.minecraft.world.item.ItemStack getDefaultMainWeapon() {
        return new net.minecraft.world.item.ItemStack(Items.IRON_SWORD);
    }

    public net.minecraft.world.item.ItemStack getChargeWeapon() {
        return this.entityData.get(DATA_CHARGE_WEAPON);
    }

    public void setChargeWeapon(net.minecraft.world.item.ItemStack stack) {
        // A null stack is stored as EMPTY, so the synced value is always a stack and callers can
        // clear the slot by passing null.
        this.entityData.set(DATA_CHARGE_WEAPON, stack == null ? net.minecraft.world.item.ItemStack.EMPTY : stack);
    }

    public net.minecraft.world.item.ItemStack getMainWeapon() {
        return this.entityData.get(DATA_MAIN_WEAPON);
    }

    public void setMainWeapon(net.minecraft.world.item.ItemStack stack) {
        this.entityData.set(DATA_MAIN_WEAPON, stack == null ? net.minecraft.world.item.ItemStack.EMPTY : stack);
    }

    public boolean isUsingChargeWeapon() {
        return this.entityData.get(DATA_IS_USING_CHARGE_WEAPON);
    }

    public void setUsingChargeWeapon(boolean usingChargeWeapon) {
        // The flag is written first, then the main hand is derived from the chosen weapon. A
        // stowed weapon, or an intrinsic one while intrinsic equipment is disabled, leaves the
        // hand empty. For example, while charging with a stowed lance, DATA_CHARGE_WEAPON keeps
        // the lance but MAINHAND is EMPTY. Every weapon change in this class ends with a call here
        // to refresh the hand.
        this.entityData.set(DATA_IS_USING_CHARGE_WEAPON, usingChargeWeapon);

        net.minecraft.world.item.ItemStack activeWeapon = usingChargeWeapon ? getChargeWeapon() : getMainWeapon();
        if (isRepairStowedEquipment(activeWeapon)) {
            activeWeapon = net.minecraft.world.item.ItemStack.EMPTY;
        } else if (!isIntrinsicEquipmentEnabled() && isIntrinsicEquipmentItem(activeWeapon)) {
            // Intrinsic weapons stay out of the visible main hand slot while intrinsic equipment is disabled.
            activeWeapon = net.minecraft.world.item.ItemStack.EMPTY;
        }
        this.setItemSlot(EquipmentSlot.MAINHAND, activeWeapon);
    }

    @Override
    public boolean isCharging() {
        return this.entityData.get(IS_CHARGING);
    }

    public void setCharging(boolean charging) {
        // This only flips the synced flag. Duration and cooldown counters are handled by
        // startCharge and endCharge.
        this.entityData.set(IS_CHARGING, charging);
    }

    @Override
    protected void setDefaultEquipment() {
        // Each intrinsic copy is set before the synced slot, so the slot receives the
        // intrinsic-normalized stack rather than the raw default. The rider then starts with the
        // main weapon out.
        setIntrinsicMainWeapon(getDefaultMainWeapon());
        setMainWeapon(intrinsicMainWeapon);
        setIntrinsicChargeWeapon(getDefaultChargeWeapon());
        setChargeWeapon(intrinsicChargeWeapon);
        setUsingChargeWeapon(false);
        setItemSlot(EquipmentSlot.OFFHAND, new net.minecraft.world.item.ItemStack(Items.SHIELD));
        setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(Items.IRON_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new net.minecraft.world.item.ItemStack(Items.IRON_CHESTPLATE));
        setItemSlot(EquipmentSlot.LEGS, new net.minecraft.world.item.ItemStack(Items.IRON_LEGGINGS));
        setItemSlot(EquipmentSlot.FEET, new net.minecraft.world.item.ItemStack(Items.IRON_BOOTS));
    }

    @Override
    public void setEquipment(int level) {
        // The base setup may put a main-hand item into the intrinsic slot. It is cleared because
        // this class drives the main hand from its two weapon fields, and the hand is then
        // re-derived from the current flag.
        super.setEquipment(level);
        setIntrinsicEquipment(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
        setUsingChargeWeapon(isUsingChargeWeapon());
    }

    @Override
    protected boolean usesCustomManagedMainhand() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.put("ChargeWeapon", getChargeWeapon().saveOptional(this.registryAccess()));
        compound.put("MainWeapon", getMainWeapon().saveOptional(this.registryAccess()));
        compound.putBoolean("UsingChargeWeapon", isUsingChargeWeapon());
        // Always written as true, so reloading a save from this code never re-runs the legacy
        // migration.
        compound.putBoolean(INTRINSIC_WEAPON_STATE_NBT, true);
        // Empty intrinsic copies are not written, and readAdditionalSaveData turns a missing tag
        // back into EMPTY.
        if (!intrinsicChargeWeapon.isEmpty()) {
            compound.put(INTRINSIC_CHARGE_WEAPON_NBT, intrinsicChargeWeapon.saveOptional(this.registryAccess()));
        }
        if (!intrinsicMainWeapon.isEmpty()) {
            compound.put(INTRINSIC_MAIN_WEAPON_NBT, intrinsicMainWeapon.saveOptional(this.registryAccess()));
        }
        compound.putBoolean("HorseSpawned", this.horseSpawned);
        compound.putBoolean("HorseEnabled", this.horseEnabled);
        compound.putInt("HorseToggleCooldown", this.horseToggleCooldownTicks);
        // Only written when set. After a timeout, a disable or a deferred-spawn load the UUID is
        // null, and no key is saved.
        if (this.horseUUID != null) {
            compound.putUUID("HorseUUID", this.horseUUID);
        }
        // 保存马匹数据到compound中
        if (this.savedHorseData != null) {
            compound.put("SavedHorseData", this.savedHorseData);
        }
        // The charge flag and all three counters are saved, so cooldown, duration and ready stance
        // carry over a reload.
        compound.putBoolean("IsCharging", this.isCharging());
        compound.putInt("ChargeCooldown", chargeCooldownCounter);
        compound.putInt("ChargeDuration", chargeDurationCounter);
        compound.putInt("ReadyStance", readyStanceCounter);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Each weapon is parsed, then passed through loadManagedWeaponStack so its intrinsic or
        // external marking decides how it is normalized.
        if (compound.contains("ChargeWeapon")) {
            CompoundTag chargeWeaponTag = compound.getCompound("ChargeWeapon");
            net.minecraft.world.item.ItemStack chargeWeaponStack = net.minecraft.world.item.ItemStack.parseOptional(this.registryAccess(), chargeWeaponTag);
            setChargeWeapon(loadManagedWeaponStack(chargeWeaponStack));
        }
        if (compound.contains("MainWeapon")) {
            CompoundTag mainWeaponTag = compound.getCompound("MainWeapon");
            net.minecraft.world.item.ItemStack mainWeaponStack = net.minecraft.world.item.ItemStack.parseOptional(this.registryAccess(), mainWeaponTag);
            setMainWeapon(loadManagedWeaponStack(mainWeaponStack));
        }
        // A missing tag matches addAdditionalSaveData skipping an empty copy, so the field becomes
        // EMPTY instead of keeping its current value.
        if (compound.contains(INTRINSIC_CHARGE_WEAPON_NBT)) {
            intrinsicChargeWeapon = loadIntrinsicEquipment(net.minecraft.world.item.ItemStack.parseOptional(
                    this.registryAccess(), compound.getCompound(INTRINSIC_CHARGE_WEAPON_NBT)));
        } else {
            intrinsicChargeWeapon = net.minecraft.world.item.ItemStack.EMPTY;
        }
        if (compound.contains(INTRINSIC_MAIN_WEAPON_NBT)) {
            intrinsicMainWeapon = loadIntrinsicEquipment(net.minecraft.world.item.ItemStack.parseOptional(
                    this.registryAccess(), compound.getCompound(INTRINSIC_MAIN_WEAPON_NBT)));
        } else {
            intrinsicMainWeapon = net.minecraft.world.item.ItemStack.EMPTY;
        }

        // Compounds without the state flag are migrated: any non-empty stored weapon becomes
        // intrinsic and is written to both the slot and the fallback copy.
        if (!compound.getBoolean(INTRINSIC_WEAPON_STATE_NBT)) {
            if (!getChargeWeapon().isEmpty()) {
                net.minecraft.world.item.ItemStack migratedChargeWeapon = asIntrinsicEquipment(getChargeWeapon());
                intrinsicChargeWeapon = migratedChargeWeapon;
                setChargeWeapon(migratedChargeWeapon);
            }
            if (!getMainWeapon().isEmpty()) {
                net.minecraft.world.item.ItemStack migratedMainWeapon = asIntrinsicEquipment(getMainWeapon());
                intrinsicMainWeapon = migratedMainWeapon;
                setMainWeapon(migratedMainWeapon);
            }
        }

        // If no intrinsic copy was stored but the slot itself is intrinsic-marked, the copy is
        // rebuilt from the slot so the fallback exists again.
        if (intrinsicChargeWeapon.isEmpty() && isIntrinsicEquipmentItem(getChargeWeapon())) {
            intrinsicChargeWeapon = loadIntrinsicEquipment(getChargeWeapon());
        }
        if (intrinsicMainWeapon.isEmpty() && isIntrinsicEquipmentItem(getMainWeapon())) {
            intrinsicMainWeapon = loadIntrinsicEquipment(getMainWeapon());
        }
        // The main hand is cleared from intrinsic equipment here, the same way setEquipment does,
        // because setUsingChargeWeapon rebuilds it below.
        setIntrinsicEquipment(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);

        // When the flag is absent, the code infers it: the rider was using the charge weapon if
        // the loaded main-hand stack has the same item and components as the charge weapon.
        boolean usingChargeWeapon = compound.contains("UsingChargeWeapon")
                ? compound.getBoolean("UsingChargeWeapon")
                : net.minecraft.world.item.ItemStack.isSameItemSameComponents(
                        this.getItemBySlot(EquipmentSlot.MAINHAND), getChargeWeapon());
        setUsingChargeWeapon(usingChargeWeapon);
        // Runs after the flag is restored, so any weapon below the durability threshold is stowed
        // and the hand is refreshed from that state.
        evaluateManagedWeaponRepairState();
        this.horseSpawned = compound.getBoolean("HorseSpawned");
        // A missing HorseEnabled key counts as true, so compounds without it keep the rider
        // mounted.
        this.horseEnabled = !compound.contains("HorseEnabled") || compound.getBoolean("HorseEnabled");
        this.horseToggleCooldownTicks = compound.getInt("HorseToggleCooldown");
        if (compound.hasUUID("HorseUUID")) {
            this.horseUUID = compound.getUUID("HorseUUID");
        }
        // 读取保存的马匹数据（延迟到tick中生成）
        if (compound.contains("SavedHorseData")) {
            // Saved horse data wins over any stored UUID. The old link is dropped and the next
            // server tick spawns the horse from this data instead of searching for it.
            this.savedHorseData = compound.getCompound("SavedHorseData");
            this.needsHorseSpawn = true;
            this.horseSpawned = false;
            this.horseUUID = null;
        }
        this.setCharging(compound.getBoolean("IsCharging"));
        chargeCooldownCounter = compound.getInt("ChargeCooldown");
        chargeDurationCounter = compound.getInt("ChargeDuration");
        readyStanceCounter = compound.getInt("ReadyStance");
        // The missing-horse count restarts on each load, so the 200-tick timeout is measured from
        // load time.
        this.horseMissingTicks = 0;
        // Runs last, after weapons, armor and flags are all in place, so it judges the fully
        // loaded state.
        restoreLoadoutIfCorrupted();
    }

    @Override
    public void tick() {
        super.tick();
        // Counts down on both sides. The server sets it to 600 ticks on a toggle, and the client
        // gets its value through setClientHorseToggleCooldownTicks.
        if (this.horseToggleCooldownTicks > 0) {
            this.horseToggleCooldownTicks--;
        }
        if (!this.level().isClientSide) {
            updateRiderMovementSpeedForMountState();
            // The branches are tried in order. A pending deferred spawn goes first and does not
            // check passenger state. A fresh spawn needs the rider to be off any vehicle.
            // Otherwise an existing link is kept, re-found or given up.
            if (this.horseEnabled && this.needsHorseSpawn && this.isAlive()) {
                spawnHorse();
                this.needsHorseSpawn = false;
            } else if (this.horseEnabled && !horseSpawned && this.isAlive() && !this.isPassenger()) {
                // 生成马匹
                spawnHorse();
            } else if (this.horseEnabled && horseSpawned && this.isAlive()) {
                // The healthy case is riding its own live horse. The missing count is reset, and
                // owner, supply flag, saddle and rider link are pushed to the horse again every
                // tick.
                if (mountedHorse != null && mountedHorse.isAlive() && this.getVehicle() == mountedHorse) {
                    horseMissingTicks = 0;
                    ensureHorseLink(mountedHorse);
                } else if (tryReconnectHorse()) {
                    horseMissingTicks = 0;
                } else if (!this.isPassenger()) {
                    // 未骑乘任何载具时累计失联时间，超时后放弃原马匹
                    horseMissingTicks++;
                    // After 200 consecutive failed ticks the link is dropped entirely. On the next
                    // tick the fresh-spawn branch runs if the rider is still on foot.
                    if (horseMissingTicks >= HORSE_REATTACH_TIMEOUT_TICKS) {
                        mountedHorse = null;
                        horseUUID = null;
                        horseSpawned = false;
                        horseMissingTicks = 0;
                    }
                }
            }
            // Checked every server tick, so a stripped rider gets its level's equipment back
            // quickly.
            restoreLoadoutIfCorrupted();
            // The charge logic runs when the horse is enabled and the current vehicle is the same
            // reference as mountedHorse. In every other case the charge flag and charge weapon are
            // cleared each tick.
            if (this.horseEnabled && this.getVehicle() == mountedHorse) {
                handleChargeLogic();
                manageHorseChargeSpeed();
            } else {
                // 未骑马时停止冲锋并切回主武器
                this.setCharging(false);
                this.setUsingChargeWeapon(false);
            }
        }
    }

    /**
     * 生成马匹实体
     */
    private void spawnHorse() {
        // createHorseEntity can return null; in that case no state changes and a later tick tries
        // again.
        this.mountedHorse = createHorseEntity();
        if (this.mountedHorse != null) {
            // The horse is placed on the rider before it joins the level, so the forced mount
            // below needs no travel.
            this.mountedHorse.setPos(this.getX(), this.getY(), this.getZ());

            // 如果有保存的马匹数据，恢复它
            if (this.savedHorseData != null) {
                try {
                    // Only the additional save data is read into the new entity, so its position
                    // still comes from the setPos above.
                    this.mountedHorse.readAdditionalSaveData(this.savedHorseData);
                    // 读取后清空，避免重复读取
                    this.savedHorseData = null;
                } catch (Exception e) {
                    // 如果读取失败，记录错误但继续执行
                    System.err.println("Failed to restore horse data: " + e.getMessage());
                }
            } else if (this.mountedHorse instanceof BaseCombatSupport combatSupport) {
                // 只在没有保存数据时才设置装备等级
                combatSupport.setEquipment(getEquipmentLevel());
            }

            // Rotation and the owner/rider link are set before addFreshEntity, so the horse enters
            // the world already linked.
            initializeSpawnedMountRotation(this.mountedHorse);
            ensureHorseLink(this.mountedHorse);
            this.level().addFreshEntity(this.mountedHorse);
            // The forced startRiding can still fail. If so, the new horse is discarded and the
            // spawn state reset, so the fresh-spawn branch in tick retries later.
            if (!this.startRiding(this.mountedHorse, true)) {
                this.mountedHorse.discard();
                this.mountedHorse = null;
                this.horseUUID = null;
                this.horseSpawned = false;
                return;
            }
            this.horseSpawned = true;
            // The new UUID is recorded so tryReconnectHorse can find this horse again after the
            // reference is lost.
            this.horseUUID = this.mountedHorse.getUUID();
            this.horseMissingTicks = 0;
        }
    }

    private boolean tryReconnectHorse() {
        // Needs a server level and a known UUID; otherwise it reports failure and tick counts a
        // missing tick.
        if (!(this.level() instanceof final ServerLevel serverLevel) || this.horseUUID == null) {
            return false;
        }

        AbstractHorse foundHorse = null;
        // The direct lookup by UUID comes first. A dead or non-horse result is ignored, which
        // leads to the area scan.
        final Entity byUuid = serverLevel.getEntity(this.horseUUID);
        if (byUuid instanceof AbstractHorse horse && horse.isAlive()) {
            foundHorse = horse;
        }

        if (foundHorse == null) {
            // The fallback scan looks at horses within 32 blocks of the rider's box and takes the
            // first live one with the stored UUID.
            final java.util.List<AbstractHorse> nearbyHorses = serverLevel.getEntitiesOfClass(
                    AbstractHorse.class,
                    this.getBoundingBox().inflate(HORSE_SEARCH_RADIUS));
            for (final AbstractHorse candidateHorse : nearbyHorses) {
                if (candidateHorse.getUUID().equals(this.horseUUID) && candidateHorse.isAlive()) {
                    foundHorse = candidateHorse;
                    break;
                }
            }
        }

        if (foundHorse == null) {
            return false;
        }

        // A found horse is adopted and relinked before any mount attempt.
        this.mountedHorse = foundHorse;
        ensureHorseLink(this.mountedHorse);
        if (!this.isPassenger()) {
            // A rider on foot tries a forced mount, and the result of that mount is returned.
            return this.startRiding(this.mountedHorse, true);
        }
        // A rider already on some vehicle is not dismounted. Success then means that vehicle is
        // this horse; any other vehicle returns false.
        return this.getVehicle() == this.mountedHorse;
    }

    private void ensureHorseLink(final AbstractHorse horse) {
        // Owner and supply requirement are copied from the rider on every call, so changes to the
        // rider reach the horse within a tick.
        if (horse instanceof BaseCombatSupport combatSupport) {
            combatSupport.setOwnerUUID(this.getOwnerUUID());
            combatSupport.setRequiresSupply(this.requiresSupply());
        }
        this.ensureHorseSaddled(horse);
        // Mod horses get a back-reference to this rider and are flagged as NPC horses.
        if (horse instanceof HywHorseEntity hywHorse) {
            hywHorse.setRiderEntity(this);
            hywHorse.setNpcHorse(true);
        }
    }

    private void restoreLoadoutIfCorrupted() {
        // Repair triggers when both weapon fields are empty, or when shield and all armor slots
        // are empty while the main hand is empty too. For example, a rider stripped of all armor
        // but still showing a sword is left alone.
        boolean missingMainAndCharge = this.getMainWeapon().isEmpty() && this.getChargeWeapon().isEmpty();
        boolean missingArmorAndShield = this.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()
                && this.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && this.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && this.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && this.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        boolean missingMainHand = this.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty();

        if (!missingMainAndCharge && !(missingArmorAndShield && missingMainHand)) {
            return;
        }

        // Non-empty offhand and armor stacks are copied first, because setEquipment rebuilds every
        // slot from the equipment level.
        EnumMap<EquipmentSlot, net.minecraft.world.item.ItemStack> retainedEquipment = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.OFFHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            net.minecraft.world.item.ItemStack stack = this.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                retainedEquipment.put(slot, stack.copy());
            }
        }

        // The level is clamped to at least 0 before rebuilding.
        int level = Math.max(0, this.getEquipmentLevel());
        this.setEquipment(level);
        // Retained items go back into their slots. Intrinsic-marked ones are routed through the
        // intrinsic equipment store, so the slot gets that store's version.
        retainedEquipment.forEach((retainedSlot, retainedStack) -> {
            if (isIntrinsicEquipmentItem(retainedStack)) {
                setIntrinsicEquipment(retainedSlot, retainedStack);
                this.setItemSlot(retainedSlot, getIntrinsicEquipment(retainedSlot));
            } else {
                this.setItemSlot(retainedSlot, retainedStack);
            }
        });
        // The main hand is re-derived after the rebuild, which reset the weapon fields.
        this.setUsingChargeWeapon(this.isUsingChargeWeapon());
    }

    /**
     * 创建马匹实体（子类可覆盖以指定具体马种类）
     */
    protected AbstractHorse createHorseEntity() {
        // Creates the mod's horse type; subclasses can override this for other mounts. A null from
        // create is handled by spawnHorse.
        return (AbstractHorse) HywEntityRegistry.HORSE.get().create(this.level());
    }

    @Override
    public void restoreTemplateVehicle(final Entity vehicle) {
        if (!(vehicle instanceof AbstractHorse horse)) {
            return;
        }
        this.mountedHorse = horse;
        this.horseUUID = horse.getUUID();
        this.horseSpawned = true;
        this.needsHorseSpawn = false;
        this.horseMissingTicks = 0;
        this.ensureHorseLink(horse);
    }

    private void handleChargeLogic() {
        // The cooldown goes down by one per call, and this method only runs while tick's riding
        // condition holds.
        if (chargeCooldownCounter > 0) {
            chargeCooldownCounter--;
        }

        // The pursuit target drives the stance decisions and the impulse. canCharge and the reach
        // check use getHywTarget instead.
        final LivingEntity target = this.getHywTargetForPursuitMovement();
        if (chargeCooldownCounter <= 0) {
            // With no target, the ready stance still builds up, so an idle rider lowers its lance
            // after 41 off-cooldown ticks.
            if (target == null) {
                readyStanceCounter++;
                if (readyStanceCounter > getReadyStanceDelay() && !isUsingChargeWeapon()) {
                    setUsingChargeWeapon(true); // 准备姿态时切换为冲锋武器
                }
            } else if (!this.isCharging()) {
                double distanceToTarget = distanceToSqr(target);
                // For example, a target 8 blocks away gives 64, which is at least 25, so the
                // stance counter grows. After 41 such ticks the charge weapon comes out.
                if (distanceToTarget >= getMinChargeDistanceSquared()) {
                    readyStanceCounter++;
                    if (readyStanceCounter > getReadyStanceDelay() && !isUsingChargeWeapon()) {
                        setUsingChargeWeapon(true);
                    }
                } else {
                    // A target inside 5 blocks resets the stance, so the rider keeps the main
                    // weapon for close fighting.
                    readyStanceCounter = 0;
                }
            }
        } else {
            readyStanceCounter = 0;
        }

        if (target != null) {
            double distanceToTarget = distanceToSqr(target);
            // This is a separate check on every tick. When not charging and the target is within 5
            // blocks, the rider switches back to the main weapon even if it is on cooldown.
            if (!this.isCharging() && distanceToTarget < this.getMinChargeDistanceSquared()) {
                setUsingChargeWeapon(false);
            }

            // Starting a charge also needs the vehicle's heading within 10 degrees of the target;
            // see isFacingTarget.
            if (this.canCharge() && !this.isCharging() && this.isFacingTarget(target, 10.0f)) {
                this.startCharge();
            }
        }

        if (this.isCharging()) {
            // Entering water aborts the charge immediately and still starts the full cooldown
            // through endCharge.
            if (getVehicle() instanceof AbstractHorse horse && horse.isInWaterOrBubble()) {
                this.endCharge(false);
                return;
            }

            // The duration is counted and the horse pushed before the end checks, so even the last
            // tick of a charge moves the horse.
            chargeDurationCounter++;
            this.applyChargeImpulse();

            if (chargeDurationCounter >= getMaxChargeDurationTicks()) {
                this.endCharge(false);
            } else if (this.getHywTarget() != null && this.distanceToSqr(this.getHywTarget()) <= getChargeAttackReach() * getChargeAttackReach()) {
                this.performChargeAttack();
                this.endCharge(true);
            }
        }
    }

    /**
     * These overridable hooks return the static charge tunings, so a subclass can change
     * distances, timings, speed and knockback per unit.
     */
    protected float getMinChargeDistanceSquared() {
        return MIN_CHARGE_DISTANCE_SQUARED;
    }

    protected float getMaxChargeDistanceSquared() {
        return MAX_CHARGE_DISTANCE_SQUARED;
    }

    protected int getChargeCooldownTicks() {
        return BASE_CHARGE_COOLDOWN_TICKS;
    }

    protected int getMaxChargeDurationTicks() {
        return BASE_MAX_CHARGE_DURATION_TICKS;
    }

    protected float getChargeSpeedMultiplier() {
        return BASE_CHARGE_SPEED_MULTIPLIER;
    }

    protected float getChargeKnockbackStrength() {
        return BASE_CHARGE_KNOCKBACK_STRENGTH;
    }

    protected int getReadyStanceDelay() {
        return BASE_READY_STANCE_DELAY;
    }

    public float getChargeAttackReach() {
        AttributeInstance attackReachAttr = this.getAttribute(HywAttributes.ATTACK_REACH);
        // The current attribute value, including modifiers, is used when present. For example, 3.0
        // gives a charge reach of 3.5.
        float baseReach = attackReachAttr != null ? (float) attackReachAttr.getValue() : ATTACK_REACH;
        return baseReach + 0.5f;
    }

    protected boolean canCharge() {
        // Every gate must pass: cooldown zero, a target, charge weapon out, no move-only order,
        // riding an AbstractHorse not in water, not holding, and the target in the distance band.
        if (chargeCooldownCounter > 0 || getHywTarget() == null) {
            return false;
        }

        if (!isUsingChargeWeapon() || shouldMoveOnly()) {
            return false;
        }

        // Any horse vehicle qualifies here; it does not have to be mountedHorse.
        if (!(this.getVehicle() != null) || !(this.getVehicle() instanceof AbstractHorse horse)) {
            return false;
        }

        if (horse.isInWaterOrBubble()) {
            return false;
        }

        if (this.isHolding()) {
            return false;
        }

        // 目标在合适范围内
        double distance = this.distanceToSqr(this.getHywTarget());
        // Both ends of the band are inclusive, so 5 to 30 blocks, or 25 to 900 in squared units.
        return distance >= getMinChargeDistanceSquared() && distance <= getMaxChargeDistanceSquared();
    }

    protected boolean isFacingTarget(LivingEntity target, float maxAngle) {
        // The heading comes from the vehicle's yaw when riding, because the horse turns while the
        // rider may look elsewhere.
        float yaw = this.getVehicle() != null ? this.getVehicle().getYRot() : this.getYRot();
        // Minecraft yaw 0 faces +Z, and the vector is (-sin, 0, cos) of the yaw in radians. For
        // example, yaw 90 gives (-1, 0, 0), facing -X.
        Vec3 forward = new Vec3(-Mth.sin(yaw * Mth.PI / 180), 0, Mth.cos(yaw * Mth.PI / 180)).normalize();
        Vec3 toTarget = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ()).normalize();
        double dot = forward.dot(toTarget);
        // The unit-vector dot product becomes an angle in degrees. A target straight ahead gives
        // dot 1 and 0 degrees; one directly to the side gives 90.
        double angle = Math.acos(dot) * (180 / Math.PI);
        return angle <= maxAngle;
    }

    protected void startCharge() {
        // Only the flag and duration change here; the cooldown is applied when endCharge runs.
        this.setCharging(true);
        chargeDurationCounter = 0;
    }

    protected void performChargeAttack() {
        LivingEntity target = this.getHywTarget();
        if (target != null) {
            // Damage is the attack attribute plus the weapon's charge damage for the rider's
            // equipment level. For example, 2.0 plus a weapon providing 4 gives 6.
            float chargeDamage = getChargeBaseDamage() + getChargeWeaponDamage();
            if (target.hurt(damageSources().mobAttack(this), chargeDamage)) {
                // Wear and the repair-state check happen only when the hurt call succeeded. A
                // lance dropping below the threshold is then stowed and disappears from the hand.
                this.setChargeWeapon(damageManagedEquipment(getChargeWeapon(), 1));
                if (isIntrinsicEquipmentItem(getChargeWeapon())) {
                    intrinsicChargeWeapon = loadIntrinsicEquipment(getChargeWeapon());
                }
                evaluateManagedWeaponRepairState();
            }
            // The knockback direction arguments are rider minus target, which pushes the target
            // away from the rider along the horizontal line between them.
            target.knockback(getChargeKnockbackStrength(), this.getX() - target.getX(), this.getZ() - target.getZ());
        }
    }

    /**
     * 初始化自定义动作。
     * 覆盖基类方法以添加盾牌模式与坐骑开关动作。
     */
    @Override
    protected void initCustomActions() {
        // 创建并添加盾牌切换与坐骑开关动作
        shieldModeAction = new ShieldModeAction(getShieldUseMode().getId());
        // The horse action starts from the current enabled state, and getActions keeps it current
        // afterwards.
        horseModeAction = new HorseModeAction(this.isHorseEnabled());
        getActions().add(shieldModeAction);
        getActions().add(horseModeAction);
    }

    /**
     * 获取任务动作列表。
     * 在返回前更新骑兵坐骑动作与盾牌模式动作的当前状态。
     */
    @Override
    public List<Action> getActions() {
        // 同步盾牌模式动作的当前状态
        if (shieldModeAction != null) {
            // Both actions are re-synced on every call, so a mode or horse toggle made elsewhere
            // shows up the next time the list is read.
            shieldModeAction.setStateIndex(getShieldUseMode().getId());
        }
        if (horseModeAction != null) {
            horseModeAction.setCurrentState(this.isHorseEnabled());
        }
        return super.getActions();
    }

    protected float getChargeBaseDamage() {
        // This is the current attribute value, so each level-up's +0.2 adds to charge damage too.
        return (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    protected float getChargeWeaponDamage() {
        net.minecraft.world.item.ItemStack chargeWeapon = getChargeWeapon();
        // Only items that implement ChargeDamageProvider add damage. Any other charge weapon
        // leaves the charge dealing just the attack attribute.
        if (chargeWeapon.getItem() instanceof ChargeDamageProvider chargeWeaponItem) {
            return chargeWeaponItem.getChargeDamage(getEquipmentLevel());
        }
        // 如果获取不到，使用默认值
        return 0;
    }

    protected void endCharge(boolean attacked) {
        // Hit or miss, the charge ends with the full cooldown, a zero duration and the main weapon
        // back in hand.
        this.setCharging(false);
        chargeCooldownCounter = getChargeCooldownTicks();
        chargeDurationCounter = 0;
        this.setUsingChargeWeapon(false);
    }

    protected void blockedByShield(LivingEntity livingEntity) {
    }

    @Override
    protected void registerGoals() {
        // The goals registered here come after the base class's, at priorities 5 to 7: a
        // water-avoiding stroll at 0.75 speed, watching players within 4 blocks, and random
        // looking.
        super.registerGoals();
        goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // Each level-up adds 2 max health, healed at once so current health rises too, and 0.2
        // base attack. For example, three level-ups from 35 and 2.0 give 41 and 2.6.
        super.increaseStatsOnLevelUp();
        // 提高生命值属性
        AttributeInstance maxHealth = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double newMaxHealth = maxHealth.getBaseValue() + 2.0;
            maxHealth.setBaseValue(newMaxHealth);

            // 同时恢复增加的生命值
            this.heal(2.0f);
        }

        // 提高攻击力（基础伤害）
        AttributeInstance attackDamage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue() + 0.2);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Suffocation while riding is refused before the mount sync, so the horse does not react
        // to it either.
        if (shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }
        // 坐骑在士兵受击时同步受击效果
        if (mountedHorse != null && mountedHorse.isAlive()) {
            if (mountedHorse instanceof HywCamelEntity) {
                HywCamelEntity.hurtForMountedDamageSync(mountedHorse, source);
            } else {
                HywHorseEntity.hurtForMountedDamageSync(mountedHorse, source);
            }
        }
        return super.hurt(source, amount);
    }

    protected boolean isChargeWeaponItem(net.minecraft.world.item.ItemStack stack) {
        return WeaponTypeHelper.isLanceLikeWeapon(stack);
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        // Base slots are filled first, then both weapons are rolled from the same level data.
        super.setEquipmentFromLevelData(levelData);
        loadWeaponsFromLevelData(levelData);
    }

    protected void loadWeaponsFromLevelData(EquipmentLevelData levelData) {
        // The lance list falls back to the main-hand list, and the main-weapon list falls back to
        // the melee list. An empty result uses the default stack, and each slot takes the new
        // intrinsic copy.
        List<EquipmentOption> chargeWeaponOptions = levelData.getLanceWeapon();
        if (chargeWeaponOptions == null || chargeWeaponOptions.isEmpty()) {
            chargeWeaponOptions = levelData.getMainHand();
        }
        EquipmentOption chargeWeaponOption = selectRandomItem(chargeWeaponOptions);
        net.minecraft.world.item.ItemStack chargeWeaponStack = createItemStack(chargeWeaponOption);
        if (chargeWeaponStack.isEmpty()) {
            chargeWeaponStack = getDefaultChargeWeapon();
        }
        setIntrinsicChargeWeapon(chargeWeaponStack);
        setChargeWeapon(intrinsicChargeWeapon);

        List<EquipmentOption> mainWeaponOptions = levelData.getMainWeapon();
        if (mainWeaponOptions == null || mainWeaponOptions.isEmpty()) {
            mainWeaponOptions = levelData.getMeleeWeapon();
        }
        EquipmentOption mainWeaponOption = selectRandomItem(mainWeaponOptions);
        net.minecraft.world.item.ItemStack mainWeaponStack = createItemStack(mainWeaponOption);
        if (mainWeaponStack.isEmpty()) {
            mainWeaponStack = getDefaultMainWeapon();
        }
        setIntrinsicMainWeapon(mainWeaponStack);
        setMainWeapon(intrinsicMainWeapon);
    }

    @Override
    public boolean tryReplaceEquipment(Player player) {
        // Replacement needs a sneaking player, the config switch, control over this unit or
        // creative control of all units, and replacement allowed on this unit.
        if (player == null || !player.isShiftKeyDown() || !ServerModConfig.INSTANCE.isAllowEquipmentChange()) {
            return false;
        }
        if (!(ServerRelationHelper.hasControlOver(player, this) || CreativeModeSettings.canControlAllUnits(player)) || !allowEquipmentReplacement()) {
            return false;
        }

        ItemStack playerItem = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        // An empty hand first drops one external weapon, trying the active slot first. Only if
        // nothing was dropped does it fall through to the base replacement, after which the main
        // hand is refreshed.
        if (playerItem.isEmpty()) {
            if (dropFirstExternalManagedWeapon()) {
                return true;
            }
            boolean replaced = super.tryReplaceEquipment(player);
            if (replaced) {
                setUsingChargeWeapon(isUsingChargeWeapon());
            }
            return replaced;
        }
        // Lance-like items go to the charge slot and sword-like items to the main slot. Anything
        // else is handled by the base class.
        if (WeaponTypeHelper.isLanceLikeWeapon(playerItem)) {
            return replaceManagedWeapon(player, true);
        }
        if (WeaponTypeHelper.isSwordLikeWeapon(playerItem)) {
            return replaceManagedWeapon(player, false);
        }
        return super.tryReplaceEquipment(player);
    }

    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        // The hint follows the same item checks as tryReplaceEquipment. It skips the sneak, config
        // and control checks and only needs a player and replacement allowed.
        if (player == null || !allowEquipmentReplacement()) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack playerItem = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            return hasExternalManagedWeaponForHint(getChargeWeapon()) || hasExternalManagedWeaponForHint(getMainWeapon())
                    ? EquipmentInteractionHintAction.DROP_EXTERNAL
                    : super.getEquipmentInteractionHintAction(player);
        }
        if (WeaponTypeHelper.isLanceLikeWeapon(playerItem) || WeaponTypeHelper.isSwordLikeWeapon(playerItem)) {
            return canUseManagedEquipmentForReplacement(playerItem)
                    ? EquipmentInteractionHintAction.REPLACE
                    : EquipmentInteractionHintAction.NONE;
        }
        return super.getEquipmentInteractionHintAction(player);
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
    }

    @Override
    protected void dropCustomDeathLoot(final ServerLevel serverLevel, final DamageSource damageSource, final boolean hitByPlayer) {
        // Computed before super runs. The active weapon is skipped when it is external and matches
        // the visible main hand; otherwise, for example when stowed or hidden, it is dropped
        // explicitly below.
        net.minecraft.world.item.ItemStack activeWeapon = isUsingChargeWeapon() ? getChargeWeapon() : getMainWeapon();
        boolean activeVisibleExternal = !activeWeapon.isEmpty()
                && !isIntrinsicEquipmentItem(activeWeapon)
                && ItemStack.isSameItemSameComponents(this.getItemBySlot(EquipmentSlot.MAINHAND), activeWeapon);

        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);

        int looting = 0;

        if (!activeVisibleExternal) {
            dropManagedExternalWeapon(activeWeapon);
        }
        // The weapon not in hand is dropped whenever it is external. Intrinsic copies go through
        // the separate intrinsic drop path with the hit-by-player flag.
        dropManagedExternalWeapon(getHiddenWeapon());
        dropIntrinsicManagedWeapon(intrinsicChargeWeapon, looting, hitByPlayer);
        dropIntrinsicManagedWeapon(intrinsicMainWeapon, looting, hitByPlayer);
    }

    @Override
    protected void applyAttackEquipmentWear() {
        // Only the weapon in hand wears, by 1. An intrinsic weapon's fallback copy is kept in
        // step, then both weapons are checked for stowing.
        if (isUsingChargeWeapon()) {
            setChargeWeapon(damageManagedEquipment(getChargeWeapon(), 1));
            if (isIntrinsicEquipmentItem(getChargeWeapon())) {
                intrinsicChargeWeapon = loadIntrinsicEquipment(getChargeWeapon());
            }
        } else {
            setMainWeapon(damageManagedEquipment(getMainWeapon(), 1));
            if (isIntrinsicEquipmentItem(getMainWeapon())) {
                intrinsicMainWeapon = loadIntrinsicEquipment(getMainWeapon());
            }
        }
        evaluateManagedWeaponRepairState();
    }

    @Override
    protected void recoverCustomManagedEquipmentDurability(final long cycles) {
        // Both slots are repaired by the same cycle count before the low-durability check
        // re-evaluates what can be shown.
        repairManagedWeapon(true, cycles);
        repairManagedWeapon(false, cycles);
        evaluateManagedWeaponRepairState();
    }

    private void setIntrinsicChargeWeapon(net.minecraft.world.item.ItemStack stack) {
        // Every intrinsic copy goes through loadIntrinsicEquipment, so the fallback fields always
        // hold intrinsic-normalized stacks.
        intrinsicChargeWeapon = loadIntrinsicEquipment(stack);
    }

    private void setIntrinsicMainWeapon(net.minecraft.world.item.ItemStack stack) {
        intrinsicMainWeapon = loadIntrinsicEquipment(stack);
    }

    private net.minecraft.world.item.ItemStack getHiddenWeapon() {
        // The weapon not currently in the main hand, chosen by the same flag setUsingChargeWeapon
        // uses.
        return isUsingChargeWeapon() ? getMainWeapon() : getChargeWeapon();
    }

    private boolean hasExternalManagedWeaponForHint(net.minecraft.world.item.ItemStack stack) {
        return !stack.isEmpty() && !isIntrinsicEquipmentItem(stack);
    }

    private boolean dropFirstExternalManagedWeapon() {
        // The active slot is tried first, then the other. For example, with an external lance out
        // and an external sword sheathed, the first empty-hand click drops the lance and a second
        // click drops the sword.
        if (isUsingChargeWeapon()) {
            if (dropManagedWeapon(true)) {
                return true;
            }
            return dropManagedWeapon(false);
        }
        if (dropManagedWeapon(false)) {
            return true;
        }
        return dropManagedWeapon(true);
    }

    private void dropManagedExternalWeapon(net.minecraft.world.item.ItemStack stack) {
        if (!stack.isEmpty() && !isIntrinsicEquipmentItem(stack)) {
            spawnEquipmentDrop(clearIntrinsicMarker(stack.copy()));
        }
    }

    private boolean dropManagedWeapon(boolean chargeWeapon) {
        net.minecraft.world.item.ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        // Intrinsic or empty slots are never dropped, so players can only take back external
        // items.
        if (currentWeapon.isEmpty() || isIntrinsicEquipmentItem(currentWeapon)) {
            return false;
        }
        // A copy with the marker cleared is dropped, then the slot falls back to its intrinsic
        // copy, or to EMPTY if there is none.
        spawnEquipmentDrop(clearIntrinsicMarker(currentWeapon.copy()));
        net.minecraft.world.item.ItemStack fallbackWeapon = chargeWeapon ? intrinsicChargeWeapon : intrinsicMainWeapon;
        net.minecraft.world.item.ItemStack restoredWeapon = fallbackWeapon.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : fallbackWeapon;
        if (chargeWeapon) {
            setChargeWeapon(restoredWeapon);
        } else {
            setMainWeapon(restoredWeapon);
        }
        setUsingChargeWeapon(isUsingChargeWeapon());
        return true;
    }

    private boolean replaceManagedWeapon(Player player, boolean chargeWeapon) {
        long currentTime = System.currentTimeMillis();
        // Wall-clock throttle: a second replacement within 1000 ms is refused without taking the
        // player's item.
        if (currentTime - lastWeaponReplaceTime < 1000L) {
            return false;
        }
        ItemStack playerItem = player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (!canUseManagedEquipmentForReplacement(playerItem)) {
            return false;
        }
        net.minecraft.world.item.ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        net.minecraft.world.item.ItemStack droppedWeapon = net.minecraft.world.item.ItemStack.EMPTY;
        // Only an external weapon already in the slot is dropped. An intrinsic one is discarded
        // from the slot but stays in its fallback field.
        if (!currentWeapon.isEmpty() && !isIntrinsicEquipmentItem(currentWeapon)) {
            droppedWeapon = clearIntrinsicMarker(currentWeapon.copy());
        }
        // The whole held stack is copied, marked external and placed in the slot, then the
        // player's main hand is emptied.
        net.minecraft.world.item.ItemStack replacementWeapon = asExternalEquipment(playerItem.copy());
        if (chargeWeapon) {
            setChargeWeapon(replacementWeapon);
        } else {
            setMainWeapon(replacementWeapon);
        }
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        if (!droppedWeapon.isEmpty()) {
            spawnEquipmentDrop(droppedWeapon);
        }
        lastWeaponReplaceTime = currentTime;
        // A worn-out replacement is stowed right away, and the hand is refreshed through
        // setUsingChargeWeapon.
        evaluateManagedWeaponRepairState();
        return true;
    }

    private void repairManagedWeapon(boolean chargeWeapon, long cycles) {
        net.minecraft.world.item.ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        // An intrinsic weapon in the slot is repaired once, and the same stack is written both to
        // the slot and to the fallback copy.
        if (!currentWeapon.isEmpty() && isIntrinsicEquipmentItem(currentWeapon)) {
            net.minecraft.world.item.ItemStack repairedIntrinsic = repairManagedEquipment(currentWeapon, cycles);
            if (chargeWeapon) {
                setChargeWeapon(repairedIntrinsic);
                intrinsicChargeWeapon = loadIntrinsicEquipment(repairedIntrinsic);
            } else {
                setMainWeapon(repairedIntrinsic);
                intrinsicMainWeapon = loadIntrinsicEquipment(repairedIntrinsic);
            }
            return;
        }
        // For an external or empty slot, the slot and the intrinsic backup are repaired
        // separately, so the fallback recovers even while unused.
        if (chargeWeapon) {
            setChargeWeapon(repairManagedEquipment(currentWeapon, cycles));
            intrinsicChargeWeapon = repairManagedEquipment(intrinsicChargeWeapon, cycles);
        } else {
            setMainWeapon(repairManagedEquipment(currentWeapon, cycles));
            intrinsicMainWeapon = repairManagedEquipment(intrinsicMainWeapon, cycles);
        }
    }

    private void evaluateManagedWeaponRepairState() {
        // Both slots are checked, then the hand is refreshed so newly stowed weapons leave it.
        evaluateManagedWeaponRepairState(true);
        evaluateManagedWeaponRepairState(false);
        setUsingChargeWeapon(isUsingChargeWeapon());
    }

    private void evaluateManagedWeaponRepairState(boolean chargeWeapon) {
        net.minecraft.world.item.ItemStack currentWeapon = chargeWeapon ? getChargeWeapon() : getMainWeapon();
        // A slot weapon below the threshold is marked stowed, and if it is intrinsic the fallback
        // copy gets the same marking.
        if (!currentWeapon.isEmpty() && isBelowLowDurabilityThreshold(currentWeapon)) {
            net.minecraft.world.item.ItemStack stowedWeapon = markRepairStowed(currentWeapon);
            if (chargeWeapon) {
                setChargeWeapon(stowedWeapon);
                if (isIntrinsicEquipmentItem(stowedWeapon)) {
                    intrinsicChargeWeapon = loadIntrinsicEquipment(stowedWeapon);
                }
            } else {
                setMainWeapon(stowedWeapon);
                if (isIntrinsicEquipmentItem(stowedWeapon)) {
                    intrinsicMainWeapon = loadIntrinsicEquipment(stowedWeapon);
                }
            }
        }
        net.minecraft.world.item.ItemStack intrinsicWeapon = chargeWeapon ? intrinsicChargeWeapon : intrinsicMainWeapon;
        // The fallback copy is checked too. When it is stowed, the slot is replaced only if the
        // slot currently holds intrinsic equipment, so an external weapon stays in place.
        if (!intrinsicWeapon.isEmpty() && isBelowLowDurabilityThreshold(intrinsicWeapon)) {
            net.minecraft.world.item.ItemStack stowedIntrinsic = markRepairStowed(loadIntrinsicEquipment(intrinsicWeapon));
            if (chargeWeapon) {
                intrinsicChargeWeapon = stowedIntrinsic;
                if (isIntrinsicEquipmentItem(getChargeWeapon())) {
                    setChargeWeapon(stowedIntrinsic);
                }
            } else {
                intrinsicMainWeapon = stowedIntrinsic;
                if (isIntrinsicEquipmentItem(getMainWeapon())) {
                    setMainWeapon(stowedIntrinsic);
                }
            }
        }
    }

    private net.minecraft.world.item.ItemStack loadManagedWeaponStack(net.minecraft.world.item.ItemStack stack) {
        // Intrinsic-marked stacks and external stacks are normalized by their own loaders, keeping
        // the marking they were saved with.
        return isIntrinsicEquipmentItem(stack) ? loadIntrinsicEquipment(stack) : loadExternalEquipment(stack);
    }

    private void dropIntrinsicManagedWeapon(net.minecraft.world.item.ItemStack stack, int looting, boolean recentlyHit) {
        dropHywIntrinsicEquipment(stack, looting, recentlyHit);
    }

    @Override
    @NotNull
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A sneaking main-hand click never reaches super. It either converts the unit to a scroll
        // or passes.
        if (player.isShiftKeyDown() && hand == InteractionHand.MAIN_HAND) {
            if (canConvertToScroll(player)) {
                return handleScrollConversion(player);
            }
            return InteractionResult.PASS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean canConvertToScroll(Player player) {
        // Needs a scroll for the equipment level, which exists only for levels 0 to 3. Recall must
        // be allowed by config, or the player must be in creative and allowed to control all
        // units.
        return player != null
                && this.getScrollType() != null
                && (ServerModConfig.INSTANCE.isAllowSoldierRecall()
                || (player.isCreative() && CreativeModeSettings.canControlAllUnits(player)));
    }

    private InteractionResult handleScrollConversion(Player player) {
        ItemStack stack = new ItemStack(this.getScrollType());
        CompoundTag entityData = new CompoundTag();

        // 如果有坐骑，先保存坐骑数据
        if (mountedHorse != null && mountedHorse.isAlive()) {
            CompoundTag horseData = new CompoundTag();
            // The horse is dismounted and unlinked before either save. Its data goes under
            // SavedHorseData, which readAdditionalSaveData later turns into a deferred respawn.
            this.stopRiding(); // 停止骑乘
            if (mountedHorse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null); // 清除关联
            }
            mountedHorse.saveWithoutId(horseData);
            entityData.put("SavedHorseData", horseData);
            // The horse is removed and its reference cleared, so the rider's own save that follows
            // records no live horse reference.
            mountedHorse.discard(); // 移除坐骑
            mountedHorse = null;
        }

        // 保存骑兵的数据（使用 saveWithoutId 保存全部状态）
        this.saveWithoutId(entityData);

        // 将实体数据保存到物品中
        ((BaseScrollItem) stack.getItem()).saveEntityDataToItem(stack, entityData);

        // 将物品给予玩家
        if (!player.getInventory().add(stack)) {
            // When the inventory is full, the scroll is dropped at the player instead.
            player.drop(stack, false);
        }

        // 播放消失粒子效果
        spawnDespawnParticles();
        // The rider is removed only after its state has gone into the scroll and the scroll has
        // gone to the player.
        this.discard();
        return InteractionResult.SUCCESS;
    }

    private void spawnDespawnParticles() {
        // Sends 40 single cloud particles from half a block above the feet. Each gets random
        // offset arguments: x and z from -0.5 to 0.5, and y from 0.5 to 1.0.
        int particleCount = 40;
        if (this.level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < particleCount; i++) {
                double offsetX = (this.level().random.nextDouble() - 0.5D) * 1.0D;
                double offsetY = this.level().random.nextDouble() * 0.5D + 0.5D;
                double offsetZ = (this.level().random.nextDouble() - 0.5D) * 1.0D;
                serverLevel.sendParticles(ParticleTypes.CLOUD,
                        this.getX(),
                        this.getY() + 0.5D,
                        this.getZ(),
                        1, offsetX, offsetY, offsetZ, 0);
            }
        }
    }

    protected void applyChargeImpulse() {
        if (this.getVehicle() == null) return;
        if (!(this.getVehicle() instanceof final AbstractHorse horse)) {
            return;
        }

        // Pushes are applied only while the horse is on the ground or in water, so a horse in a
        // jump keeps its arc.
        if (!horse.onGround() && !horse.isInWaterOrBubble()) {
            return;
        }

        LivingEntity target = this.getHywTargetForPursuitMovement();
        if (target == null) {
            return;
        }

        double deltaX = target.getX() - horse.getX();
        double deltaZ = target.getZ() - horse.getZ();
        // Only the horizontal distance is used. Zero distance returns early, because the direction
        // cannot be normalized.
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        if (distance <= 0) {
            return;
        }

        // The direction is a unit vector scaled by 0.18 and added to the horse's motion every
        // tick. For example, a target 3 east and 4 north gives distance 5 and a push of (0.108, 0,
        // -0.144).
        deltaX = (deltaX / distance) * getChargeSpeedMultiplier();
        deltaZ = (deltaZ / distance) * getChargeSpeedMultiplier();
        horse.push(deltaX, 0, deltaZ);
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return getHywTarget() != null;
    }

    @Override
    public boolean isHorseEnabled() {
        // The client cannot see the server-only field, so riding anything stands in for "enabled"
        // there.
        if (this.level().isClientSide) {
            return this.isPassenger();
        }
        return this.horseEnabled;
    }

    @Override
    public int getHorseToggleCooldownTicks() {
        return this.horseToggleCooldownTicks;
    }

    @Override
    public void setClientHorseToggleCooldownTicks(final int ticks) {
        if (this.level().isClientSide) {
            // Only the client takes this value, and negatives are clamped to 0.
            this.horseToggleCooldownTicks = Math.max(0, ticks);
        }
    }

    @Override
    public boolean setHorseEnabled(final boolean enabled) {
        // Rejected on the client, when nothing changes, or while canToggleHorse refuses. A
        // rejected call leaves all state untouched.
        if (this.level().isClientSide || this.horseEnabled == enabled || !this.canToggleHorse()) {
            return false;
        }

        this.horseEnabled = enabled;
        this.resetArrivalDistance();
        // 600 ticks between toggles.
        this.horseToggleCooldownTicks = 12 * 50;
        this.updateRiderMovementSpeedForMountState();
        this.spawnDespawnParticles();

        if (enabled) {
            // Enabling forgets any old horse and spawns a new one at once if the rider is on foot;
            // otherwise the tick loop handles it.
            this.horseSpawned = false;
            this.horseUUID = null;
            if (this.isAlive() && !this.isPassenger()) {
                this.spawnHorse();
            }
        } else {
            // Disabling ends any charge, which also starts the full cooldown, puts the main weapon
            // back, and removes the horse.
            this.endCharge(false);
            this.setUsingChargeWeapon(false);
            this.dismissMountedHorseForToggle();
        }
        return true;
    }

    private void dismissMountedHorseForToggle() {
        AbstractHorse horse = this.mountedHorse;
        // With no tracked horse, any horse the rider is sitting on is dismissed instead.
        if (horse == null && this.getVehicle() instanceof AbstractHorse vehicle) {
            horse = vehicle;
        }
        if (horse != null) {
            if (this.getVehicle() == horse) {
                this.stopRiding();
            }
            if (horse instanceof HywHorseEntity hywHorse) {
                hywHorse.setRiderEntity(null);
            }
            horse.discard();
        }
        // The spawn state is cleared in every case, so re-enabling starts from a new horse.
        this.mountedHorse = null;
        this.horseUUID = null;
        this.horseSpawned = false;
    }

    @Override
    public Item getScrollType() {
        // Levels 0 to 3 map to their scrolls. Any other level returns null, which makes
        // canConvertToScroll refuse.
        return switch (getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_MOUNTED_LANCER.get();
            case 1 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_1.get();
            case 2 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_2.get();
            case 3 -> HywItemRegistry.SCROLL_MOUNTED_LANCER_3.get();
            default -> null;
        };
    }

    @Override
    public void die(DamageSource damageSource) {
        // The mount is dealt with before the base death handling runs, and the reference is
        // dropped so nothing uses it afterwards.
        killMountAfterDismount(mountedHorse);
        mountedHorse = null;
        super.die(damageSource);
    }
}
