/*
 * Runs a mob that carries a projectile weapon and a melee weapon and switches between a ranged
 * form and a melee form. On the server, tick() picks the form from the combat form mode: RANGED or
 * MELEE forces it, and AUTO decides by squared distance to the target and by a cached, staggered
 * path-reachability check. Every form or weapon change goes through setUsingRanged, which copies
 * the active weapon into the main hand and adjusts follow range. Ranged shots go through
 * performRangedAttackInternal, which steps the launch speed to find a lob or flat angle, can lead
 * a moving target, and spawns the arrow. The rest of the class keeps intrinsic and player-supplied
 * weapons apart through replacement, wear, repair stowing, death drops and NBT save and load.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import minelio.hundred_years_war.main.entity.action.CombatFormAction;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.BackItemHolder;
import minelio.hundred_years_war.main.entity.utils.CombatFormMode;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.NavigationReachabilityUtil;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Its interfaces are answered by overrides below: form switching for MeleeCapableRangedAttacker,
 * the stowed weapon for BackItemHolder, and shots at coordinates for PositionAttackable.
 */
public class DualFormArcherEntity extends BaseCombatEntity implements
        RangedAttackMob,
        MeleeCapableRangedAttacker,
        BackItemHolder,
        LightUnit,
        RangedUnit,
        CounterRanged,
        Mountable,
        PositionAttackable {

    /**
     * Used both as the base FOLLOW_RANGE and as the base HywAttributes.ATTACK_REACH. With the
     * melee modifier of -80 added by ADD_VALUE, follow range drops from 100 to 20 while in melee
     * form, as long as nothing else modifies it.
     */
    private static final float ATTACK_REACH = 100f;
    private static final float MOVEMENT_SPEED = 0.28f;
    /**
     * Arrow base damage is this attribute times 3, so 2.5 gives 7.5 for a lob shot. A flat shot
     * multiplies that by 0.33, giving about 2.48.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.5f;
    /**
     * Passed to arrow.shoot as its inaccuracy. Lob shots use 1.5 and direct shots switch to the
     * larger 2.5.
     */
    private static final float LOB_INACCURACY = 1.5f;
    private static final float DIRECT_INACCURACY = 2.5f;
    private float currentSpeed = MOVEMENT_SPEED;
    /**
     * Synced trajectory choice of the last shot attempt: -1 means no usable trajectory was found,
     * 0 means the lob angle (angles[0]) and 1 means the flat angle (angles[1]). The value is also
     * used directly as an index into the launch-angle array when the shot leads a target.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE =
            SynchedEntityData.defineId(
                    DualFormArcherEntity.class,
                    EntityDataSerializers.INT);
    /**
     * A fixed UUID makes the derived modifier id the same on every load, so the presence check and
     * the removal in updateFollowRangeForCombatForm find the same modifier.
     */
    private static final UUID MELEE_FOLLOW_RANGE_MODIFIER_UUID = UUID.fromString("d1a2e1a8-2d7f-4c9a-bb2f-6b2a3a1b9f6a");
    private static final AttributeModifier MELEE_FOLLOW_RANGE_MODIFIER = new AttributeModifier(
            AttributeModifierIdUtil.id(MELEE_FOLLOW_RANGE_MODIFIER_UUID),
            -80.0,
            AttributeModifier.Operation.ADD_VALUE
    );

    /**
     * Both weapon stacks live in synced data so clients can render the hand and back items. They
     * default to a bow and an iron sword, but setDefaultEquipment and setEquipmentFromLevelData
     * overwrite them.
     */
    private static final EntityDataAccessor<ItemStack> WEAPON_RANGED = SynchedEntityData.defineId(
            DualFormArcherEntity.class,
            EntityDataSerializers.ITEM_STACK
    );
    private static final EntityDataAccessor<ItemStack> WEAPON_MELEE = SynchedEntityData.defineId(
            DualFormArcherEntity.class,
            EntityDataSerializers.ITEM_STACK
    );
    /**
     * True means ranged form. This flag, not the combat form mode, decides which weapon is held,
     * which reach applies and whether ranged attacks fire.
     */
    private static final EntityDataAccessor<Boolean> IS_USING_RANGED =
            SynchedEntityData.defineId(
                    DualFormArcherEntity.class,
                    EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ATTACK_MODE =
            SynchedEntityData.defineId(
                    DualFormArcherEntity.class,
                    EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COMBAT_FORM_MODE =
            SynchedEntityData.defineId(
                    DualFormArcherEntity.class,
                    EntityDataSerializers.INT);
    /**
     * Only this presence flag is synced. The coordinates themselves are kept in positionTarget on
     * the side that sets them and are written to NBT by addAdditionalSaveData.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(
            DualFormArcherEntity.class, EntityDataSerializers.BOOLEAN
    );
    private Vec3 positionTarget;
    private ArcherAttackModeAction attackModeAction;
    private CombatFormAction combatFormAction;
    /**
     * Counts consecutive server ticks in AUTO mode without a target. Once it reaches
     * SWITCH_THRESHOLD (100 ticks) while in melee form, the unit returns to ranged form and the
     * counter restarts.
     */
    private int noTargetTicks = 0;
    private static final int SWITCH_THRESHOLD = 100;
    /**
     * Squared distances: 30 is about 5.48 blocks and 35 is about 5.92 blocks. The gap between them
     * is the band in which the current form is kept.
     */
    private static final double MELEE_SWITCH_DISTANCE_SQ = 30.0;
    private static final double RANGED_SWITCH_DISTANCE_SQ = 35.0;
    /**
     * A reachability search runs at most once per 20 ticks plus a per-entity offset of 0 to 4
     * ticks, and each search is capped at 16 blocks and 512 visited nodes. A melee unit whose
     * target stays unreachable for 40 ticks switches back to ranged.
     */
    private static final int MELEE_REACHABILITY_CHECK_INTERVAL_TICKS = 20;
    private static final int MELEE_REACHABILITY_CHECK_STAGGER_TICKS = 5;
    private static final int MELEE_REACHABILITY_MAX_SEARCH_DISTANCE = 16;
    private static final int MELEE_REACHABILITY_MAX_VISITED_NODES = 512;
    private static final int UNREACHABLE_MELEE_PATH_SWITCH_THRESHOLD = 40;
    /**
     * The reachability cache is keyed by the target and the mob that does the pathing.
     * Long.MIN_VALUE in the two tick fields means "not scheduled" or "timer not running".
     */
    private LivingEntity meleeReachabilityTarget;
    private Mob meleeReachabilityPathingMob;
    private boolean hasCachedMeleeReachability;
    private boolean cachedMeleeReachability;
    private long nextMeleeReachabilityCheckTick = Long.MIN_VALUE;
    private long unreachableMeleePathSinceTick = Long.MIN_VALUE;
    /**
     * NBT keys for the intrinsic weapon copies and for the flag that tells readAdditionalSaveData
     * the save already carries intrinsic state, which skips migration.
     */
    private static final String INTRINSIC_WEAPON_STATE_NBT = "HywSkeletonArcherIntrinsicWeaponState";
    private static final String INTRINSIC_RANGED_WEAPON_NBT = "HywSkeletonArcherIntrinsicRangedWeapon";
    private static final String INTRINSIC_MELEE_WEAPON_NBT = "HywSkeletonArcherIntrinsicMeleeWeapon";
    /**
     * The weapons the unit was given from level data, kept apart from the equipped stacks so they
     * can be restored after a player-supplied weapon is dropped and repaired on their own.
     */
    private ItemStack intrinsicRangedWeapon = ItemStack.EMPTY;
    private ItemStack intrinsicMeleeWeapon = ItemStack.EMPTY;

    public DualFormArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // A new unit has no position target, which matches the false default of
        // HAS_POSITION_TARGET.
        this.positionTarget=null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // USE_ANGLE starts at 1 (flat). Every shot attempt overwrites it, first with -1.
        builder.define(USE_ANGLE, 1);
        builder.define(WEAPON_RANGED, new ItemStack(Items.BOW));
        builder.define(WEAPON_MELEE, new ItemStack(Items.IRON_SWORD));
        builder.define(IS_USING_RANGED, true);
        builder.define(ATTACK_MODE, RangedAttackMode.AUTO.getId());
        builder.define(COMBAT_FORM_MODE, CombatFormMode.AUTO.getId());
        builder.define(HAS_POSITION_TARGET, false);
    }


    /**
     * FOLLOW_RANGE and the custom ATTACK_REACH both start at 100. Melee damage starts at 1.0, and
     * ranged damage is the separate RANGED_ATTACK_DAMAGE attribute, which increaseStatsOnLevelUp
     * raises.
     */
    public static AttributeSupplier.Builder createDualFormArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0f)
                .add(Attributes.ARMOR, 0.0f)
                .add(Attributes.MAX_HEALTH, 20.0f)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0f)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.2;
    }

    /**
     * Melee reach of 2.5 blocks: it is returned by getAttackReach in melee form, and squared to
     * 6.25 for the immediate-melee distance test.
     */
    @Override
    public float getMeleeAttackReach() {
        return 2.5f;
    }

    @Override
    public boolean shouldMaintainCombatDistance() {
        return false;
    }

    @Override
    public float getAttackReach() {
        // In ranged form the reach comes from the base class, which canFireAtPosition also relies
        // on for its range check.
        if (isUsingRanged()) {
            return super.getAttackReach();
        }
        return getMeleeAttackReach();
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // Ranged attacks animate for 15 ticks and melee attacks for 6.
        return isUsingRanged() ? 15 : 6;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Ranged damage lands after 15 minus 0 to 4 ticks, that is 11 to 15, so the floor of 5
        // never applies there. Melee damage always lands after 5 ticks.
        Random random = new Random();
        return isUsingRanged() ? Math.max(getBaseAttackAnimationTime() - random.nextInt(5), 5) : 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Cooldown is 10 to 17 ticks for ranged and 1 to 5 ticks for melee. A new Random is
        // created on each call.
        Random random = new Random();
        return isUsingRanged() ? 10 + random.nextInt(8) : 1 + random.nextInt(5);
    }

    public ItemStack getRangedWeapon() {
        return this.entityData.get(WEAPON_RANGED);
    }

    /**
     * Only a ProjectileWeaponItem counts, so an empty slot, or one holding a sword, makes the unit
     * reject ranged targets.
     */
    private boolean hasUsableRangedWeapon() {
        return getRangedWeapon().getItem() instanceof ProjectileWeaponItem;
    }

    public void setRangedWeapon(ItemStack stack) {
        // Null is stored as EMPTY, so readers of WEAPON_RANGED never see null. The melee setter
        // below does the same.
        this.entityData.set(WEAPON_RANGED, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMeleeWeapon() {
        return this.entityData.get(WEAPON_MELEE);
    }

    public void setMeleeWeapon(ItemStack stack) {
        this.entityData.set(WEAPON_MELEE, stack == null ? ItemStack.EMPTY : stack);
    }

    @Override
    public boolean isUsingRanged() {
        return this.entityData.get(IS_USING_RANGED);
    }

    /**
     * Stores the form and then copies the matching weapon into MAINHAND. A stack flagged as
     * repair-stowed, or an intrinsic stack while intrinsic equipment is disabled, is shown as an
     * empty hand instead. Many methods call this with the current value only to resync the main
     * hand after a weapon slot changes.
     */
    @Override
    public void setUsingRanged(boolean usingRanged) {
        this.entityData.set(IS_USING_RANGED, usingRanged);
        ItemStack activeWeapon = usingRanged ? getRangedWeapon() : getMeleeWeapon();
        if (isRepairStowedEquipment(activeWeapon)) {
            activeWeapon = ItemStack.EMPTY;
        } else if (!isIntrinsicEquipmentEnabled() && isIntrinsicEquipmentItem(activeWeapon)) {
            activeWeapon = ItemStack.EMPTY;
        }
        this.setItemSlot(EquipmentSlot.MAINHAND, activeWeapon);
        updateFollowRangeForCombatForm();
    }

    public CombatFormMode getCombatFormMode() {
        return CombatFormMode.fromId(this.entityData.get(COMBAT_FORM_MODE));
    }

    /**
     * Null becomes AUTO. Clients only record the id; on the server RANGED and MELEE switch the
     * form at once, while AUTO leaves the current form for tick() to manage.
     */
    public void setCombatFormMode(CombatFormMode mode) {
        if (mode == null) {
            mode = CombatFormMode.AUTO;
        }
        this.entityData.set(COMBAT_FORM_MODE, mode.getId());
        if (level().isClientSide) {
            return;
        }
        if (mode == CombatFormMode.RANGED) {
            setUsingRanged(true);
        } else if (mode == CombatFormMode.MELEE) {
            setUsingRanged(false);
        }
    }

    // Melee form shortens follow range so the unit does not chase far-away targets
    private void updateFollowRangeForCombatForm() {
        AttributeInstance followRange = this.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange == null) {
            return;
        }

        // The presence check matters because the attribute refuses a second transient modifier
        // with the same id. Removing an absent modifier needs no check.
        if (!isUsingRanged()) {
            if (followRange.getModifier(AttributeModifierIdUtil.id(MELEE_FOLLOW_RANGE_MODIFIER_UUID)) == null) {
                followRange.addTransientModifier(MELEE_FOLLOW_RANGE_MODIFIER);
            }
        } else {
            followRange.removeModifier(AttributeModifierIdUtil.id(MELEE_FOLLOW_RANGE_MODIFIER_UUID));
        }
    }

    public RangedAttackMode getAttackMode() {
        return RangedAttackMode.fromId(this.entityData.get(ATTACK_MODE));
    }

    public void setAttackMode(RangedAttackMode mode) {
        if (mode == null) {
            mode = RangedAttackMode.AUTO;
        }
        this.entityData.set(ATTACK_MODE, mode.getId());
    }

    @Override
    public ItemStack getBackItem() {
        ItemStack backItem = isUsingRanged() ? getMeleeWeapon() : getRangedWeapon();
        if (isRepairStowedEquipment(backItem)) {
            return ItemStack.EMPTY;
        }
        if (!isIntrinsicEquipmentEnabled() && isIntrinsicEquipmentItem(backItem)) {
            return ItemStack.EMPTY;
        }
        return backItem;
    }

    @Override
    public void setBackItem(ItemStack itemStack) {
        // Writes to the inactive slot, mirroring getBackItem. The main hand is not resynced here.
        if (isUsingRanged()) {
            setMeleeWeapon(itemStack);
        } else {
            setRangedWeapon(itemStack);
        }
    }

    @Override
    public boolean shouldRenderBackItem() {
        return !getBackItem().isEmpty();
    }

    @Override
    public void tick() {
        // All form logic runs only on the server. Clients follow through the synced
        // IS_USING_RANGED and main-hand data.
        super.tick();

        if (!level().isClientSide()) {
            // While a defensive block pose is active or pending, form switching is paused and the
            // idle counter and reachability cache are reset. This keeps a stale timer from firing
            // as soon as the pose ends.
            if (hasActiveOrPendingDefensiveBlockPose()) {
                noTargetTicks = 0;
                clearMeleeReachabilityState();
                return;
            }

            // A fixed form mode is re-enforced every tick, so a change made elsewhere, such as the
            // hint or replacement flow, cannot leave the unit in the wrong form.
            CombatFormMode formMode = getCombatFormMode();
            if (formMode == CombatFormMode.RANGED) {
                noTargetTicks = 0;
                clearMeleeReachabilityState();
                if (!isUsingRanged()) {
                    setUsingRanged(true);
                }
            } else if (formMode == CombatFormMode.MELEE) {
                noTargetTicks = 0;
                clearMeleeReachabilityState();
                if (isUsingRanged()) {
                    setUsingRanged(false);
                }
            } else {
                LivingEntity target = getHywTarget();
                if (target != null) {
                    noTargetTicks = 0;
                    updateAutomaticCombatForm(target);
                } else {
                    clearMeleeReachabilityState();
                    // Example in AUTO mode with no target: a melee-form unit switches to ranged on
                    // the 100th consecutive idle tick. A unit already in ranged form keeps
                    // counting, but nothing changes.
                    noTargetTicks++;
                    if (noTargetTicks >= SWITCH_THRESHOLD && !isUsingRanged()) {
                        setUsingRanged(true);
                        noTargetTicks = 0;
                    }
                }
            }
        }
    }

    // Distances between the melee and ranged thresholds keep the current form (hysteresis)
    private void updateAutomaticCombatForm(LivingEntity target) {
        // Example: a target 5 blocks away gives 25, below 30, so melee is considered. At 6 blocks
        // it gives 36, above 35, so the unit goes ranged. At 5.7 blocks it gives 32.49, which
        // keeps the current form and drops the reachability cache.
        double distanceToTargetSq = distanceToSqr(target);
        if (distanceToTargetSq > RANGED_SWITCH_DISTANCE_SQ) {
            clearMeleeReachabilityState();
            if (!isUsingRanged()) {
                setUsingRanged(true);
            }
        } else if (distanceToTargetSq < MELEE_SWITCH_DISTANCE_SQ) {
            // Melee is chosen if the target is already within reach and unobstructed, which costs
            // no path search, or if the cached path check says it can be reached. Otherwise a
            // ranged unit simply stays ranged, and a melee unit starts or continues the 40-tick
            // unreachable timer.
            if (canAttackTargetImmediatelyWithMelee(target, distanceToTargetSq)
                    || canReachTargetForMeleeSwitchCached(target)) {
                resetUnreachableMeleePathTimer();
                if (isUsingRanged()) {
                    setUsingRanged(false);
                }
            } else if (!isUsingRanged() && shouldSwitchToRangedForUnreachableMeleePath()) {
                setUsingRanged(true);
            }
        } else {
            clearMeleeReachabilityState();
        }
    }

    /**
     * Example: with reach 2.5, a target at squared distance 6.0 qualifies if not obstructed, and
     * one at 7.0 does not.
     */
    private boolean canAttackTargetImmediatelyWithMelee(LivingEntity target, double distanceToTargetSq) {
        double meleeReach = getMeleeAttackReach();
        return distanceToTargetSq <= meleeReach * meleeReach && !isMeleeAttackObstructed(target);
    }

    /**
     * Returns false until the first scheduled check has run for the current target and pathing
     * mob. A change of target or mount resets the cache, reschedules the check and restarts the
     * unreachable timer.
     */
    private boolean canReachTargetForMeleeSwitchCached(LivingEntity target) {
        Mob pathingMob = getMeleeSwitchPathingMob();
        if (pathingMob == null) {
            clearMeleeReachabilityState();
            return false;
        }

        long gameTime = level().getGameTime();
        if (meleeReachabilityTarget != target || meleeReachabilityPathingMob != pathingMob) {
            meleeReachabilityTarget = target;
            meleeReachabilityPathingMob = pathingMob;
            hasCachedMeleeReachability = false;
            cachedMeleeReachability = false;
            // Stagger checks by entity id so many units do not path-search on the same tick
            nextMeleeReachabilityCheckTick = gameTime + Math.floorMod(getId(), MELEE_REACHABILITY_CHECK_STAGGER_TICKS);
            resetUnreachableMeleePathTimer();
        }

        if (gameTime < nextMeleeReachabilityCheckTick) {
            return hasCachedMeleeReachability && cachedMeleeReachability;
        }

        cachedMeleeReachability = canReachTargetForMeleeSwitch(target);
        hasCachedMeleeReachability = true;
        nextMeleeReachabilityCheckTick = gameTime + MELEE_REACHABILITY_CHECK_INTERVAL_TICKS
                + Math.floorMod(getId(), MELEE_REACHABILITY_CHECK_STAGGER_TICKS);
        return cachedMeleeReachability;
    }

    private Mob getMeleeSwitchPathingMob() {
        // When riding a Mob, the mount does the walking, so its navigation is used for the
        // reachability search. Otherwise this unit's own navigation is used.
        Entity pathingEntity = this.getVehicle() instanceof Mob ? this.getVehicle() : this;
        return pathingEntity instanceof Mob pathingMob && pathingMob.getNavigation() != null
                ? pathingMob
                : null;
    }

    /**
     * A bounded search through NavigationReachabilityUtil that leaves the pathing mob's current
     * navigation path untouched. It is protected so subclasses can change how reachability is
     * judged.
     */
    protected boolean canReachTargetForMeleeSwitch(LivingEntity target) {
        Mob pathingMob = getMeleeSwitchPathingMob();
        if (target == null || pathingMob == null) {
            return false;
        }

        return NavigationReachabilityUtil.canReachLivingTargetWithoutMutatingNavigation(
                pathingMob,
                target,
                MELEE_REACHABILITY_MAX_SEARCH_DISTANCE,
                MELEE_REACHABILITY_MAX_VISITED_NODES
        );
    }

    /**
     * The first call only starts the timer and returns false. Later calls return true once 40 game
     * ticks have passed, unless a reachable result, a target change or a cache clear has reset the
     * timer in between.
     */
    protected boolean shouldSwitchToRangedForUnreachableMeleePath() {
        long gameTime = level().getGameTime();
        if (unreachableMeleePathSinceTick == Long.MIN_VALUE) {
            unreachableMeleePathSinceTick = gameTime;
            return false;
        }
        return gameTime - unreachableMeleePathSinceTick >= UNREACHABLE_MELEE_PATH_SWITCH_THRESHOLD;
    }

    private void resetUnreachableMeleePathTimer() {
        unreachableMeleePathSinceTick = Long.MIN_VALUE;
    }

    /**
     * Resets everything keyed to a melee target, so the next approach starts with a fresh
     * staggered search and a fresh unreachable timer.
     */
    private void clearMeleeReachabilityState() {
        meleeReachabilityTarget = null;
        meleeReachabilityPathingMob = null;
        hasCachedMeleeReachability = false;
        cachedMeleeReachability = false;
        nextMeleeReachabilityCheckTick = Long.MIN_VALUE;
        resetUnreachableMeleePathTimer();
    }

    @Override
    protected void setDefaultEquipment() {
        setIntrinsicRangedWeapon(ItemStack.EMPTY);
        setRangedWeapon(ItemStack.EMPTY);
        setIntrinsicMeleeWeapon(ItemStack.EMPTY);
        setMeleeWeapon(ItemStack.EMPTY);
    }

    @Override
    public void setEquipment(int level) {
        // After the base class equips the unit, its intrinsic main-hand entry is cleared and the
        // active managed weapon is copied into the main hand again.
        super.setEquipment(level);
        setIntrinsicEquipment(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        setUsingRanged(isUsingRanged());
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Ignored in melee form. Otherwise the configured attack mode is used and the shot leads
        // the target.
        if (!isUsingRanged()) {
            return;
        }
        performRangedAttackInternal(null, target, getAttackMode(), true,pullProgress);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition,float pullProgress) {
        if (!isUsingRanged()) {
            return;
        }
        // Shots at fixed coordinates are always lobbed and never lead a target, because no entity
        // is given.
        performRangedAttackInternal(targetPosition, null, RangedAttackMode.LOB, false,pullProgress);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (!isUsingRanged()) {
            return false;
        }
        if (targetPosition == null) {
            return false;
        }
        // A plain squared-distance test against the ranged reach; no trajectory or line of sight
        // is checked here.
        double distanceSq = this.distanceToSqr(targetPosition.x, targetPosition.y, targetPosition.z);
        double attackReach = this.getAttackReach();
        return distanceSq <= attackReach * attackReach;
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target){
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        performRangedAttackInternal(targetPosition, target, getAttackMode(), target != null,1.0f);
    }

    private void performRangedAttackInternal(Vec3 targetPosition, LivingEntity target, RangedAttackMode mode, boolean predictTarget,float pullProgress) {
        // Runs in four steps: find a trajectory by raising the launch speed, optionally re-aim at
        // where a moving target will be, build the velocity vector, then spawn the arrow. Any step
        // that finds nothing usable returns without firing.
        mode = getEffectiveAttackMode(mode);

        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if (targetPosition == null) {
            return;
        }
        ItemStack bowStack = getRangedWeapon();
        // With no projectile weapon, nothing is fired and USE_ANGLE keeps its old value, because
        // it is only reset below.
        if (!(bowStack.getItem() instanceof ProjectileWeaponItem)) {
            return;
        }

        // The arrow is built from this mob and the held bow, so its spawn height is the one used
        // for dy below. Its damage is set from the ranged attribute rather than left at the
        // arrow's default.
        AbstractArrow arrow =
                ProjectileUtil.getMobArrow(this,new ItemStack(Items.ARROW), pullProgress, bowStack);

        arrow.setBaseDamage(
                this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE) * 3
        );

        // Horizontal offsets are measured from the mob's feet. The height difference is measured
        // from the arrow's spawn point to the target's middle, or to the given point when there is
        // no target.
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        double targetY = target != null ? target.getY(0.5) : targetPosition.y;
        double dy = targetY - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below has no horizontal direction to aim along, so no shot is
        // made.
        if (distance == 0) return;

        // Speeds tried are 2.0, 2.25, 2.5, 2.75 and 3.0, five attempts in all, each with gravity
        // 0.05 per tick.
        float speed = 2.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        final float MAX_ARROW_SPEED = 3.0f;
        float miss = LOB_INACCURACY;

        // -1 marks "no trajectory yet". It stays set when every speed fails, and the check after
        // the loop then aborts the shot.
        setUseAngle(-1);

        // Raise the launch speed step by step until a usable trajectory is found
        while (speed <= MAX_ARROW_SPEED) {
            double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

            // LOB takes the high angle as soon as it exists, with no block check. FLAT needs the
            // low angle and a clear five-block start of the path.
            if (mode == RangedAttackMode.LOB) {
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                    setUseAngle(0);
                    break;
                }
            } else if (mode == RangedAttackMode.FLAT) {
                if (!Double.isNaN(angles[1]) && isPathClear(arrow, angles[1], speed, dx, dy, dz, distance, target)) {
                    angle = angles[1];
                    setUseAngle(1);
                    break;
                }
            } else {
                // AUTO prefers a direct shot when the target is unobstructed and the low angle
                // exists, or when it is closer than 5 blocks. Otherwise it falls back to a lob
                // whose first five blocks are clear.
                if (target != null && !isObstructed(target) && (!Double.isNaN(angles[1]) || distance < 5.0)) {
                    angle = angles[1];
                    setUseAngle(1);
                    break;
                } else if (!Double.isNaN(angles[0]) && isPathClear(arrow, angles[0], speed, dx, dy, dz, distance, target)) {
                    angle = angles[0];
                    setUseAngle(0);
                    break;
                }
            }

            speed += 0.25f;
            if (speed > MAX_ARROW_SPEED) break;
        }

        if (getUseAngle() == -1) return;

        // Without prediction, the aim point is the original target position.
        double predictedX = targetPosition.x;
        double predictedZ = targetPosition.z;

        if (predictTarget && target != null) {
            // The random offset in [-0.25, 0.75) is subtracted from the speed to get a rough
            // horizontal flight time. Example: distance 20, speed 2.0, offset 0.5 and an angle of
            // 0.1 radians give 20 / (1.5 × 0.995), about 13.4. The aim point is then moved by the
            // target's horizontal velocity times 13.4.
            double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;

            predictedX = target.getX() + targetVelocityX * timeToTarget;
            predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt(
                    (predictedX - this.getX()) * (predictedX - this.getX()) +
                            (predictedZ - this.getZ()) * (predictedZ - this.getZ())
            );

            // Angles are recomputed for the new distance at the same speed and height difference,
            // and the same branch (lob or flat) chosen earlier is kept by indexing with USE_ANGLE.
            double[] predictedAngles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);

            if (Double.isNaN(predictedAngles[0]) && Double.isNaN(predictedAngles[1])) {
                return;
            }

            angle = predictedAngles[getUseAngle()];
        }

        // The velocity points at the aim point: the horizontal speed, speed × cos(angle), is split
        // between x and z by their share of the horizontal distance, and the vertical part is
        // speed × sin(angle).
        dx = predictedX - this.getX();
        dz = predictedZ - this.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0) return;

        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) (verticalSpeed);
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // Direct shots trade accuracy and damage for a flatter path: inaccuracy rises to 2.5 and
        // damage drops to a third.
        if (getUseAngle() == 1) {
            miss = DIRECT_INACCURACY;
            arrow.setBaseDamage(arrow.getBaseDamage() * 0.33);
        }

        // arrow.shoot normalizes the given vector, so it only sets the direction. The launch speed
        // comes from the speed argument, with random spread scaled by the inaccuracy.
        arrow.shoot(velocityX, velocityY, velocityZ, speed, miss);
        // The pitch is 1 divided by a value in [0.8, 1.2), so it varies between about 0.83 and
        // 1.25.
        this.playSound(getBowShootSound(),
                1.0f, 1.0f / (this.getRandom().nextFloat() * 0.4f + 0.8f));
        this.level().addFreshEntity(arrow);
        // Ends the bow-drawing use state once the arrow is in the world.
        this.stopUsingItem();
    }

    /**
     * Casts a five-block ray from the eyes along the launch direction against block colliders,
     * ignoring fluids and using the arrow for the collision context. Only the start of the arc is
     * tested; blocks farther along it do not affect the result.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle,
                                float speed,
                                double dx,
                                double dy,
                                double dz,
                                double distance,
                                LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        // Horizontal components are divided by the horizontal distance, so tan(angle) gives the
        // matching vertical slope before the vector is normalized.
        Vec3 direction = new Vec3(
                dx / distance,
                Math.tan(angle),
                dz / distance
        ).normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));

        BlockHitResult hitResult = this.level().clip(
                new ClipContext(
                        startPos,
                        endPos,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        arrow
                )
        );

        return hitResult.getType() == HitResult.Type.MISS;
    }

    private boolean isTargetExposedToSky(LivingEntity target) {
        return ProjectileVisibilityUtils.isEntitySkyExposedForLob(target);
    }

    /**
     * Per the callers, index 0 holds the high (lob) angle and index 1 the low (flat) angle. An
     * angle is NaN when the target cannot be reached at that speed.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public int getUseAngle() {
        return this.entityData.get(USE_ANGLE);
    }

    public void setUseAngle(int useAngle) {
        this.entityData.set(USE_ANGLE, useAngle);
    }

    /**
     * A null mode is treated as AUTO.
     */
    private RangedAttackMode getEffectiveAttackMode(RangedAttackMode mode) {
        if (mode == null) {
            return RangedAttackMode.AUTO;
        }
        return mode;
    }

    protected SoundEvent getBowShootSound() {
        return SoundEvents.ARROW_SHOOT;
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // The wandering and looking goals use priorities 5 to 7, so they run only when the base
        // class's higher-priority goals do not.
        super.registerGoals();
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void initCustomActions() {
        // Both action objects start with the current mode ids; getActions() refreshes those
        // indexes on every later call.
        attackModeAction = new ArcherAttackModeAction(getAttackMode().getId());
        combatFormAction = new CombatFormAction(getCombatFormMode().getId());
        List<Action> actions = this.getActions();
        if (!actions.contains(attackModeAction)) {
            actions.add(attackModeAction);
        }
        this.getActions().add(combatFormAction);
    }

    @Override
    public List<Action> getActions() {
        updateActionVisibility();
        if (attackModeAction != null) {
            attackModeAction.setStateIndex(getAttackMode().getId());
        }
        if (combatFormAction != null) {
            combatFormAction.setStateIndex(getCombatFormMode().getId());
        }
        return super.getActions();
    }

    /**
     * Works on the base list directly, not on getActions(), so it does not call itself. At most
     * one PositionAttackAction is added, since the check looks for any instance of that type.
     */
    private void updateActionVisibility() {
        List<Action> actions = super.getActions();

        if (attackModeAction != null && !actions.contains(attackModeAction)) {
            actions.add(attackModeAction);
        }

        boolean hasPositionAttack = actions.stream()
                .anyMatch(action -> action instanceof PositionAttackAction);
        if (!hasPositionAttack) {
            actions.add(new PositionAttackAction());
        }
    }

    @Override
    public void addTargetSelector() {
        // The predicate calls isValidTarget when it runs, so target acceptance follows the current
        // form and weapon rather than those at registration time.
        Predicate<LivingEntity> unifiedPredicate = (innerTarget) -> {
            return isValidTarget(innerTarget);
        };

        this.targetSelector.addGoal(1,
                new SkyExposedTargetGoal(this, LivingEntity.class, 10, true, false, unifiedPredicate)
        );
    }

    /**
     * In melee form any target the base class accepts is valid. In ranged form a projectile weapon
     * is required, plus either an unobstructed direct line or a usable lob, whatever the chosen
     * attack mode.
     */
    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (!super.isValidTarget(potentialTarget)) {
            return false;
        }

        if (!isUsingRanged()) {
            return true;
        }

        if (!hasUsableRangedWeapon()) {
            return false;
        }

        return canAttackTargetWithAnyTrajectory(potentialTarget);
    }

    /**
     * Unlike isValidTarget, this respects the chosen attack mode: FLAT needs a direct line, LOB
     * needs a lob, and AUTO accepts either.
     */
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (!super.canFireAtTarget(target)) {
            return false;
        }

        if (!isUsingRanged()) {
            return true;
        }

        if (!hasUsableRangedWeapon()) {
            return false;
        }

        return canAttackTargetWithMode(target, getEffectiveAttackMode(getAttackMode()));
    }

    private boolean canAttackTargetWithMode(LivingEntity target, RangedAttackMode mode) {
        if (target == null) return false;
        if (mode == RangedAttackMode.FLAT) {
            return canDirectAttackTarget(target);
        } else if (mode == RangedAttackMode.LOB) {
            return canLobAttackTarget(target);
        } else {
            return canAttackTargetWithAnyTrajectory(target);
        }
    }

    private boolean canAttackTargetWithAnyTrajectory(LivingEntity target) {
        if (target == null) return false;
        if (canDirectAttackTarget(target)) {
            return true;
        }
        return canLobAttackTarget(target);
    }

    /**
     * A direct shot only needs the target not to be obstructed; no launch angle is computed here.
     */
    private boolean canDirectAttackTarget(LivingEntity target) {
        if (target == null) {
            return false;
        }
        if (isObstructed(target)) {
            return false;
        }
        return true;
    }

    private boolean canLobAttackTarget(LivingEntity target) {
        // Runs the same speed steps as an actual shot, from 2.0 to 3.0 in steps of 0.25, but only
        // for the lob angle. It succeeds on the first speed whose lob angle exists and whose first
        // five blocks are clear.
        if (target == null || !ProjectileVisibilityUtils.canUseLobTrajectory(this, target)) {
            return false;
        }

        if (!hasUsableRangedWeapon()) {
            return false;
        }
        // This arrow is never added to the world. It only supplies the spawn height for dy and the
        // collision context for the ray test.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(
                this,
                new ItemStack(Items.ARROW),
                1.0F,
                getRangedWeapon());

        Vec3 targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        double dy = targetPosition.y - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        if (distance == 0) return false;

        float initialSpeed = 2.0f;
        final float MAX_ARROW_SPEED = 3.0f;
        double gravity = 0.05;

        float speed = initialSpeed;

        while (speed <= MAX_ARROW_SPEED) {
            double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

            if (!Double.isNaN(angles[0])) {
                if (isPathClear(arrow, angles[0], speed, dx, dy, dz, distance, target)) {
                    return true;
                }
            }

            speed += 0.25f;
        }

        return false;
    }

    public boolean isShaking() {
        return false;
    }

    @Override
    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        // After the base class applies the level data, each weapon slot is emptied and then
        // refilled with one random option from its list. An absent or empty list leaves that slot
        // empty.
        super.setEquipmentFromLevelData(levelData);

        setIntrinsicRangedWeapon(ItemStack.EMPTY);
        setRangedWeapon(ItemStack.EMPTY);
        setIntrinsicMeleeWeapon(ItemStack.EMPTY);
        setMeleeWeapon(ItemStack.EMPTY);

        if (levelData.getRangedWeapon() != null && !levelData.getRangedWeapon().isEmpty()) {
            EquipmentOption rangedWeaponOption = selectRandomItem(levelData.getRangedWeapon());
            if (rangedWeaponOption != null) {
                ItemStack rangedWeaponStack = createItemStack(rangedWeaponOption);
                // The chosen stack is stored as the intrinsic copy first, and the equipped slot
                // then takes that loaded copy, so both hold the same intrinsic-marked stack.
                setIntrinsicRangedWeapon(rangedWeaponStack);
                setRangedWeapon(intrinsicRangedWeapon);
            }
        }

        if (levelData.getMeleeWeapon() != null && !levelData.getMeleeWeapon().isEmpty()) {
            EquipmentOption meleeWeaponOption = selectRandomItem(levelData.getMeleeWeapon());
            if (meleeWeaponOption != null) {
                ItemStack meleeWeaponStack = createItemStack(meleeWeaponOption);
                setIntrinsicMeleeWeapon(meleeWeaponStack);
                setMeleeWeapon(intrinsicMeleeWeapon);
            }
        }

        // Units built from level data always start in ranged form.
        setUsingRanged(true);
    }

    @Override
    protected boolean usesCustomManagedMainhand() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        // Modes, position target, both equipped weapons, the intrinsic copies and the current form
        // are written to NBT. The coordinates are stored only while a position target is set.
        super.addAdditionalSaveData(compound);
        compound.putInt("AttackMode", getAttackMode().getId());
        compound.putInt("CombatFormMode", getCombatFormMode().getId());
        compound.putBoolean("HasPositionTarget", hasPositionTarget());

        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }

        compound.put("RangedWeapon", getRangedWeapon().saveOptional(this.registryAccess()));
        compound.put("MeleeWeapon", getMeleeWeapon().saveOptional(this.registryAccess()));
        // Always written as true, so saves made by this method skip the migration in
        // readAdditionalSaveData.
        compound.putBoolean(INTRINSIC_WEAPON_STATE_NBT, true);
        if (!intrinsicRangedWeapon.isEmpty()) {
            compound.put(INTRINSIC_RANGED_WEAPON_NBT, intrinsicRangedWeapon.saveOptional(this.registryAccess()));
        }
        if (!intrinsicMeleeWeapon.isEmpty()) {
            compound.put(INTRINSIC_MELEE_WEAPON_NBT, intrinsicMeleeWeapon.saveOptional(this.registryAccess()));
        }
        compound.putBoolean("IsUsingRanged", isUsingRanged());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        // Order matters: modes and the position target are read first, then the weapons, then
        // intrinsic copies and their migration. Only after that are the form and the fixed combat
        // mode applied, with repair stowing evaluated last.
        super.readAdditionalSaveData(compound);

        if (compound.contains("AttackMode")) {
            setAttackMode(RangedAttackMode.fromId(compound.getInt("AttackMode")));
        }
        if (compound.contains("CombatFormMode")) {
            // On the server this can already switch the form, but with weapons not yet loaded. The
            // same mode is applied again once the weapons are in place.
            setCombatFormMode(CombatFormMode.fromId(compound.getInt("CombatFormMode")));
        }

        if (compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }
        // Each equipped stack is reloaded as intrinsic or external according to its own marker,
        // through loadManagedWeaponStack.
        if (compound.contains("RangedWeapon")) {
            CompoundTag rangedWeaponTag = compound.getCompound("RangedWeapon");
            ItemStack rangedWeaponStack = ItemStack.parseOptional(this.registryAccess(), rangedWeaponTag);
            setRangedWeapon(loadManagedWeaponStack(rangedWeaponStack));
        }
        if (compound.contains("MeleeWeapon")) {
            CompoundTag meleeWeaponTag = compound.getCompound("MeleeWeapon");
            ItemStack meleeWeaponStack = ItemStack.parseOptional(this.registryAccess(), meleeWeaponTag);
            setMeleeWeapon(loadManagedWeaponStack(meleeWeaponStack));
        }
        if (compound.contains(INTRINSIC_RANGED_WEAPON_NBT)) {
            intrinsicRangedWeapon = loadIntrinsicEquipment(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(INTRINSIC_RANGED_WEAPON_NBT)));
        } else {
            intrinsicRangedWeapon = ItemStack.EMPTY;
        }
        if (compound.contains(INTRINSIC_MELEE_WEAPON_NBT)) {
            intrinsicMeleeWeapon = loadIntrinsicEquipment(ItemStack.parseOptional(this.registryAccess(), compound.getCompound(INTRINSIC_MELEE_WEAPON_NBT)));
        } else {
            intrinsicMeleeWeapon = ItemStack.EMPTY;
        }
        // Saves without the intrinsic state flag treat their stored weapons as intrinsic
        if (!compound.getBoolean(INTRINSIC_WEAPON_STATE_NBT)) {
            if (!getRangedWeapon().isEmpty()) {
                ItemStack migratedRanged = asIntrinsicEquipment(getRangedWeapon());
                intrinsicRangedWeapon = migratedRanged;
                setRangedWeapon(migratedRanged);
            }
            if (!getMeleeWeapon().isEmpty()) {
                ItemStack migratedMelee = asIntrinsicEquipment(getMeleeWeapon());
                intrinsicMeleeWeapon = migratedMelee;
                setMeleeWeapon(migratedMelee);
            }
        }
        // If an intrinsic copy is missing but the equipped stack carries the intrinsic marker, the
        // copy is rebuilt from the equipped stack, so dropManagedWeapon has something to fall back
        // on.
        if (intrinsicRangedWeapon.isEmpty() && isIntrinsicEquipmentItem(getRangedWeapon())) {
            intrinsicRangedWeapon = loadIntrinsicEquipment(getRangedWeapon());
        }
        if (intrinsicMeleeWeapon.isEmpty() && isIntrinsicEquipmentItem(getMeleeWeapon())) {
            intrinsicMeleeWeapon = loadIntrinsicEquipment(getMeleeWeapon());
        }
        // Clears the base class's intrinsic main-hand entry; this class fills the main hand itself
        // through setUsingRanged.
        setIntrinsicEquipment(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        // Saves without the form flag load in ranged form.
        if (compound.contains("IsUsingRanged")) {
            boolean isUsingRanged = compound.getBoolean("IsUsingRanged");
            setUsingRanged(isUsingRanged);
        } else {
            setUsingRanged(true);
        }
        // A fixed RANGED or MELEE mode overrides the saved IsUsingRanged value.
        if (getCombatFormMode() != CombatFormMode.AUTO) {
            setCombatFormMode(getCombatFormMode());
        }
        // Stows any weapon below its durability threshold and finishes with a main-hand resync.
        evaluateManagedWeaponRepairState();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return super.hurt(source, amount);
    }

    @Override
    public boolean tryReplaceEquipment(Player player) {
        // Changes need a sneaking player, equipment changes allowed by the server config, control
        // over this unit, and replacement allowed for it. Otherwise the interaction is refused.
        if (player == null || !player.isShiftKeyDown()
                || !ServerModConfig.INSTANCE.isAllowEquipmentChange()
                || !ServerRelationHelper.hasControlOver(player, this)
                || !allowEquipmentReplacement()) {
            return false;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.getItem() instanceof ArmorItem armorItem) {
            EquipmentSlot slot = armorItem.getEquipmentSlot();
            // Leg and foot armor is refused outright, before the base class is consulted.
            if (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                return false;
            }
        }

        // An empty hand first takes back a player-supplied weapon, trying the active form's slot
        // first. Only if none exists does the base class handle it, after which the main hand is
        // resynced.
        if (playerItem.isEmpty()) {
            if (dropFirstExternalManagedWeapon()) {
                return true;
            }
            boolean replaced = super.tryReplaceEquipment(player);
            if (replaced) {
                setUsingRanged(isUsingRanged());
            }
            return replaced;
        }

        // Bow-like items go to the ranged slot and sword- or axe-like items to the melee slot.
        // Anything else is left to the base class.
        if (WeaponTypeHelper.isBowLikeWeapon(playerItem)) {
            return replaceManagedWeapon(player, true);
        }
        if (WeaponTypeHelper.isSwordLikeWeapon(playerItem) || WeaponTypeHelper.isAxeLikeWeapon(playerItem)) {
            return replaceManagedWeapon(player, false);
        }

        return super.tryReplaceEquipment(player);
    }

    @Override
    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        if (player == null || !allowEquipmentReplacement()) {
            return EquipmentInteractionHintAction.NONE;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (playerItem.isEmpty()) {
            if (hasExternalManagedWeaponForHint(getRangedWeapon())
                    || hasExternalManagedWeaponForHint(getMeleeWeapon())) {
                return EquipmentInteractionHintAction.DROP_EXTERNAL;
            }
            return super.getEquipmentInteractionHintAction(player);
        }

        if (playerItem.getItem() instanceof ArmorItem armorItem) {
            EquipmentSlot slot = armorItem.getEquipmentSlot();
            if (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET) {
                return EquipmentInteractionHintAction.NONE;
            }
        }

        if (WeaponTypeHelper.isBowLikeWeapon(playerItem)
                || WeaponTypeHelper.isSwordLikeWeapon(playerItem)
                || WeaponTypeHelper.isAxeLikeWeapon(playerItem)) {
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
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        // The active weapon and its visibility are worked out before the base class drops its
        // loot, because the base class drops what is shown in the main hand.
        ItemStack activeWeapon = isUsingRanged() ? getRangedWeapon() : getMeleeWeapon();
        // An external weapon visible in the main hand is already dropped by the base class
        boolean activeVisibleExternal = !activeWeapon.isEmpty()
                && !isIntrinsicEquipmentItem(activeWeapon)
                && ItemStack.isSameItemSameComponents(getItemBySlot(EquipmentSlot.MAINHAND), activeWeapon);

        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);

        // Looting is always 0 for the intrinsic drops.
        int looting = 0;

        if (!activeVisibleExternal) {
            dropManagedExternalWeapon(activeWeapon);
        }
        // The hidden weapon is never in the main hand, so a player-supplied one is always dropped
        // here. Intrinsic copies go through dropHywIntrinsicEquipment instead.
        dropManagedExternalWeapon(getHiddenWeapon());
        dropIntrinsicManagedWeapon(intrinsicRangedWeapon, looting, hitByPlayer);
        dropIntrinsicManagedWeapon(intrinsicMeleeWeapon, looting, hitByPlayer);
    }

    @Override
    protected void applyAttackEquipmentWear() {
        if (isUsingRanged()) {
            setRangedWeapon(damageManagedEquipment(getRangedWeapon(), 1));
            if (isIntrinsicEquipmentItem(getRangedWeapon())) {
                intrinsicRangedWeapon = loadIntrinsicEquipment(getRangedWeapon());
            }
        } else {
            setMeleeWeapon(damageManagedEquipment(getMeleeWeapon(), 1));
            if (isIntrinsicEquipmentItem(getMeleeWeapon())) {
                intrinsicMeleeWeapon = loadIntrinsicEquipment(getMeleeWeapon());
            }
        }
        evaluateManagedWeaponRepairState();
    }

    @Override
    protected void recoverCustomManagedEquipmentDurability(long cycles) {
        repairManagedWeapon(true, cycles);
        repairManagedWeapon(false, cycles);
        evaluateManagedWeaponRepairState();
    }

    private void setIntrinsicRangedWeapon(ItemStack stack) {
        intrinsicRangedWeapon = loadIntrinsicEquipment(stack);
    }

    private void setIntrinsicMeleeWeapon(ItemStack stack) {
        intrinsicMeleeWeapon = loadIntrinsicEquipment(stack);
    }

    /**
     * Same slot as getBackItem, but without hiding stowed or disabled items. Death drops use it.
     */
    private ItemStack getHiddenWeapon() {
        return isUsingRanged() ? getMeleeWeapon() : getRangedWeapon();
    }

    private boolean hasExternalManagedWeaponForHint(ItemStack stack) {
        return !stack.isEmpty() && !isIntrinsicEquipmentItem(stack);
    }

    /**
     * Returns after the first successful drop, so one interaction removes at most one
     * player-supplied weapon.
     */
    private boolean dropFirstExternalManagedWeapon() {
        if (isUsingRanged()) {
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

    private void dropManagedExternalWeapon(ItemStack stack) {
        // Empty and intrinsic stacks are skipped. A copy with the intrinsic marker removed is
        // spawned, and the entity's own slot is not changed.
        if (stack.isEmpty() || isIntrinsicEquipmentItem(stack)) {
            return;
        }
        spawnEquipmentDrop(clearIntrinsicMarker(stack.copy()));
    }

    /**
     * Drops a player-supplied weapon from one slot, puts the intrinsic copy back in its place (or
     * leaves the slot empty if there is none), and resyncs the main hand. Intrinsic weapons cannot
     * be taken this way.
     */
    private boolean dropManagedWeapon(boolean rangedWeapon) {
        ItemStack currentWeapon = rangedWeapon ? getRangedWeapon() : getMeleeWeapon();
        if (currentWeapon.isEmpty() || isIntrinsicEquipmentItem(currentWeapon)) {
            return false;
        }

        spawnEquipmentDrop(clearIntrinsicMarker(currentWeapon.copy()));
        ItemStack fallbackWeapon = rangedWeapon ? intrinsicRangedWeapon : intrinsicMeleeWeapon;
        ItemStack restoredWeapon = fallbackWeapon.isEmpty() ? ItemStack.EMPTY : fallbackWeapon;
        if (rangedWeapon) {
            setRangedWeapon(restoredWeapon);
        } else {
            setMeleeWeapon(restoredWeapon);
        }
        setUsingRanged(isUsingRanged());
        return true;
    }

    private boolean replaceManagedWeapon(Player player, boolean rangedWeapon) {
        long currentTime = System.currentTimeMillis();
        // Replacements closer than 1000 ms of wall-clock time to the last one are refused, so one
        // long click does not swap weapons several times.
        if (currentTime - lastWeaponReplaceTime < 1000) {
            return false;
        }

        ItemStack playerItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!canUseManagedEquipmentForReplacement(playerItem)) {
            return false;
        }

        ItemStack currentWeapon = rangedWeapon ? getRangedWeapon() : getMeleeWeapon();
        ItemStack droppedWeapon = ItemStack.EMPTY;
        // Only a player-supplied weapon is dropped. An intrinsic one stays in its intrinsic field
        // and comes back when the new weapon is removed.
        if (!currentWeapon.isEmpty() && !isIntrinsicEquipmentItem(currentWeapon)) {
            droppedWeapon = clearIntrinsicMarker(currentWeapon.copy());
        }

        // The whole stack in the player's hand moves to the unit, marked as external, and the hand
        // is emptied. The re-evaluation afterwards resyncs the main hand and may stow a badly worn
        // replacement at once.
        ItemStack replacementWeapon = asExternalEquipment(playerItem.copy());
        if (rangedWeapon) {
            setRangedWeapon(replacementWeapon);
        } else {
            setMeleeWeapon(replacementWeapon);
        }

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (!droppedWeapon.isEmpty()) {
            spawnEquipmentDrop(droppedWeapon);
        }
        lastWeaponReplaceTime = currentTime;
        evaluateManagedWeaponRepairState();
        return true;
    }

    private void repairManagedWeapon(boolean rangedWeapon, long cycles) {
        // An equipped intrinsic weapon is repaired once and copied into the intrinsic field.
        // Otherwise the player-supplied weapon and the intrinsic copy are repaired separately.
        ItemStack currentWeapon = rangedWeapon ? getRangedWeapon() : getMeleeWeapon();
        if (!currentWeapon.isEmpty() && isIntrinsicEquipmentItem(currentWeapon)) {
            ItemStack repairedIntrinsic = repairManagedEquipment(currentWeapon, cycles);
            if (rangedWeapon) {
                setRangedWeapon(repairedIntrinsic);
                intrinsicRangedWeapon = loadIntrinsicEquipment(repairedIntrinsic);
            } else {
                setMeleeWeapon(repairedIntrinsic);
                intrinsicMeleeWeapon = loadIntrinsicEquipment(repairedIntrinsic);
            }
            return;
        }

        if (rangedWeapon) {
            setRangedWeapon(repairManagedEquipment(currentWeapon, cycles));
            intrinsicRangedWeapon = repairManagedEquipment(intrinsicRangedWeapon, cycles);
        } else {
            setMeleeWeapon(repairManagedEquipment(currentWeapon, cycles));
            intrinsicMeleeWeapon = repairManagedEquipment(intrinsicMeleeWeapon, cycles);
        }
    }

    private void evaluateManagedWeaponRepairState() {
        // The final setUsingRanged moves weapons stowed by the checks out of the main hand, or
        // back into it.
        evaluateManagedWeaponRepairState(true);
        evaluateManagedWeaponRepairState(false);
        setUsingRanged(isUsingRanged());
    }

    /**
     * Marks a weapon below the low-durability threshold as repair-stowed, keeping the intrinsic
     * field equal to the equipped stack when that stack is intrinsic. The intrinsic copy is
     * checked too, and it replaces the equipped stack only while the equipped stack is intrinsic.
     */
    private void evaluateManagedWeaponRepairState(boolean rangedWeapon) {
        ItemStack currentWeapon = rangedWeapon ? getRangedWeapon() : getMeleeWeapon();
        if (!currentWeapon.isEmpty() && isBelowLowDurabilityThreshold(currentWeapon)) {
            ItemStack stowedWeapon = markRepairStowed(currentWeapon);
            if (rangedWeapon) {
                setRangedWeapon(stowedWeapon);
                if (isIntrinsicEquipmentItem(stowedWeapon)) {
                    intrinsicRangedWeapon = loadIntrinsicEquipment(stowedWeapon);
                }
            } else {
                setMeleeWeapon(stowedWeapon);
                if (isIntrinsicEquipmentItem(stowedWeapon)) {
                    intrinsicMeleeWeapon = loadIntrinsicEquipment(stowedWeapon);
                }
            }
        }

        ItemStack intrinsicWeapon = rangedWeapon ? intrinsicRangedWeapon : intrinsicMeleeWeapon;
        if (!intrinsicWeapon.isEmpty() && isBelowLowDurabilityThreshold(intrinsicWeapon)) {
            ItemStack stowedIntrinsic = markRepairStowed(loadIntrinsicEquipment(intrinsicWeapon));
            if (rangedWeapon) {
                intrinsicRangedWeapon = stowedIntrinsic;
                if (isIntrinsicEquipmentItem(getRangedWeapon())) {
                    setRangedWeapon(stowedIntrinsic);
                }
            } else {
                intrinsicMeleeWeapon = stowedIntrinsic;
                if (isIntrinsicEquipmentItem(getMeleeWeapon())) {
                    setMeleeWeapon(stowedIntrinsic);
                }
            }
        }
    }

    private ItemStack loadManagedWeaponStack(ItemStack stack) {
        // Rebuilds a stack read from NBT with the matching marker, so later checks of
        // isIntrinsicEquipmentItem on it give the same answer.
        return isIntrinsicEquipmentItem(stack) ? loadIntrinsicEquipment(stack) : loadExternalEquipment(stack);
    }

    private void dropIntrinsicManagedWeapon(ItemStack stack, int looting, boolean hitByPlayer) {
        dropHywIntrinsicEquipment(stack, looting, hitByPlayer);
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Each level adds 0.1 to the base ranged damage. Since arrow damage is three times
            // this value, a lob arrow gains 0.3 per level.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1);
        }
    }

}
