package minelio.hundred_years_war.main.entity.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.HywGlobalModifierConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.AttackAction;
import minelio.hundred_years_war.main.entity.action.CancelAction;
import minelio.hundred_years_war.main.entity.action.DismountAction;
import minelio.hundred_years_war.main.entity.action.HoldAction;
import minelio.hundred_years_war.main.entity.action.PatrolAction;
import minelio.hundred_years_war.main.entity.action.UnloadAction;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.CounterSiege;
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.AutoMountEngineerOperatedSiegeGoal;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.CommandedGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.HoldGoal;
import minelio.hundred_years_war.main.entity.goals.HywFloatGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.HywNearestAttackableTargetGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.entity.utils.BetterCombatState;
import minelio.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;
import minelio.hundred_years_war.main.entity.utils.ExternalCompatAttackMob;
import minelio.hundred_years_war.main.entity.utils.MeleeAttackVisibilityUtils;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.entity.utils.ShieldUseMode;
import minelio.hundred_years_war.main.entity.utils.TemporaryHostileTargetManager;
import minelio.hundred_years_war.main.entity.utils.json.EnchantmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentDataCache;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentLevelData;
import minelio.hundred_years_war.main.entity.utils.json.EquipmentOption;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;
import minelio.hundred_years_war.main.utils.HywDamageModifierHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * The base of every unit: a pathfinding mob that belongs to a player (its owner), takes orders
 * through a queue of commanded goals (move, form up, attack, follow, hold, patrol), fights on its
 * own through an attack cycle (wind-up, hit tick, cooldown) against its HYW target, and keeps its
 * equipment level, skin, formation membership and combat switches in synced data and in its save.
 *
 * <p>Subclasses set the timing of their attack (getBaseAttackAnimationTime,
 * getAttackDamageTickDelay, getEntityAttackCoolDownDuration), their default equipment, scroll and
 * skins, and may add ranged, position or shield behaviour through the interfaces they implement.
 */
public abstract class BaseCombatEntity extends PathfinderMob implements BaseCombatSupport {
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> UNIT_LEVEL = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> EQUIPMENT_LEVEL = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KILL_COUNT = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> HAS_TARGET = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SKIN_INDEX = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> CUSTOM_SKIN_ID = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> CUSTOM_SKIN_SLIM = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CUSTOM_SKIN_HIDE_ARMOR = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> ASSIGNED_PACK_SKIN_ID = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> SKIN_HIDE_ARMOR_INITIALIZED = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SHIELD_USE_MODE = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ATTACK_STRATEGY = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Optional<UUID>> FORMATION_GROUP_ID = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> FORMATION_TYPE = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Optional<UUID>> COMBINED_FORMATION_ID = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> SHOULD_RENDER = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> ARRIVAL_DISTANCE = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DEFENSIVE_BLOCK_POSE = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> MOUNTED_VEHICLE_BODY_ROT = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> REQUIRES_SUPPLY = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ATTACKING = SynchedEntityData.defineId(BaseCombatEntity.class, EntityDataSerializers.BOOLEAN);

    /** Marks an item as part of the unit's own kit (not handed over by a player); kept in the item's custom data. */
    public static final String INTRINSIC_EQUIPMENT_TAG = "hyw_intrinsic";
    /** Marks a weapon the unit put away because its durability ran low, to be repaired while stowed. */
    public static final String REPAIR_STOWED_TAG = "hyw_repair_stowed";
    /** Below this share of durability a managed weapon is stowed for repair. */
    public static final double LOW_DURABILITY_THRESHOLD = 0.1;
    /** Durability points restored per repair cycle of a stowed or intrinsic item. */
    public static final int REPAIR_PER_CYCLE = 1;
    /**
     * One fixed modifier id is shared by every attribute the global multipliers touch. Each
     * attribute holds its modifiers in its own instance.
     */
    private static final UUID GLOBAL_MULTIPLIER_UUID = UUID.fromString("8c3f5a41-6d2e-4b7a-9e15-2f4c7d9a0b63");

    private final BetterCombatState betterCombatState = new BetterCombatState();

    // Orders
    private final Queue<PrioritizedGoal> goalQueue = new LinkedList<>();
    @Nullable private PrioritizedGoal currentCommandedGoal;
    private final List<Goal> heldCommandGoals = new ArrayList<>();
    private boolean shouldExecuteNext;
    private boolean goalFinishPending;
    private boolean queueMode;
    private boolean commandHold;
    @Nullable private BlockPos homePosition;
    @Nullable private BlockPos commandHomePosition;
    private double defaultArrivalDistance = -1.0;
    @Nullable private Float idleFacingDirection;
    private final List<BlockPos> patrolPoints = new ArrayList<>();
    private boolean returningHomeMovement;
    private boolean moveCommandActive;
    private boolean moveCommandArrived;
    @Nullable private UUID activeMoveCommandId;
    @Nullable private UUID formationUUID;

    // Combat alert (counter-moves when attacked while idle)
    @Nullable private BlockPos combatAlertReturnPosition;
    private boolean combatAlertObjectivePending;
    private boolean combatAlertObjectiveArrived;

    // Targets
    @Nullable private LivingEntity hywTarget;
    private boolean forceAttackTarget;
    private boolean forceMoveOnly;
    private final Map<UUID, Boolean> moveAttackPursuitReachability = new HashMap<>();
    private boolean combatTargetLost;
    private int combatTargetLostTicks;
    private boolean kiteEdgeGuardActive;
    private boolean wanderEdgeGuardActive;

    // Follow
    @Nullable private LivingEntity followTarget;
    @Nullable private Entity followVehicleTarget;

    // Attack cycle
    private int attackAnimationTime;
    private int attackDamageTick;
    private int attackCoolDown;
    @Nullable private LivingEntity attackCycleTarget;
    @Nullable private Vec3 attackCycleTargetPosition;
    private int comboCount;
    public long lastWeaponReplaceTime;

    // Formations
    @Nullable private Vec3 combinedFormationLogicalWorldPosition;
    @Nullable private Vec3 combinedFormationLogicalWorldCenter;
    private float combinedFormationLogicalFacingYaw;

    // Equipment
    private final Map<EquipmentSlot, ItemStack> intrinsicEquipment = new HashMap<>();
    private boolean intrinsicEquipmentEnabled = true;
    private long lastEquipmentRepairTick;

    // Cross-domain and direct movement
    private boolean crossDomainMovementActive;
    @Nullable private Vec3 directResolvedTarget;
    private double directResolvedSpeed;

    // Visual rotation kept apart from the logical body rotation
    private float visualBodyRotCurrent;
    private float visualBodyRotPrevious;
    private float visualHeadRotCurrent;
    private float visualPitchCurrent;
    private boolean visualRotationOverridden;
    private float savedBodyRot;
    private float savedBodyRotO;
    private float savedHeadRot;
    private float savedHeadRotO;
    private float savedXRot;
    private float savedXRotO;
    private float mountedVehicleVisualBodyRotPrevious;

    private int summonWeaknessTimer;
    protected List<Action> actions;

    protected BaseCombatEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Units never despawn on their own.
        this.setPersistenceRequired();
        this.moveControl = new LadderAwareMoveControl(this);
        // Runs in the constructor, so loaded units get it too. Transient modifiers are not saved,
        // so they cannot stack across loads. The health set here is replaced by the saved value
        // when the unit is loaded.
        this.applyGlobalAttributeMultipliers();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(UNIT_LEVEL, 1);
        builder.define(EQUIPMENT_LEVEL, 0);
        builder.define(KILL_COUNT, 0);
        builder.define(HAS_TARGET, false);
        builder.define(SKIN_INDEX, 0);
        builder.define(CUSTOM_SKIN_ID, "");
        builder.define(CUSTOM_SKIN_SLIM, false);
        builder.define(CUSTOM_SKIN_HIDE_ARMOR, false);
        builder.define(ASSIGNED_PACK_SKIN_ID, "");
        builder.define(SKIN_HIDE_ARMOR_INITIALIZED, false);
        builder.define(SHIELD_USE_MODE, ShieldUseMode.AUTO.getId());
        builder.define(ATTACK_STRATEGY, AttackStrategy.DEFAULT.getId());
        builder.define(FORMATION_GROUP_ID, Optional.empty());
        builder.define(FORMATION_TYPE, "");
        builder.define(COMBINED_FORMATION_ID, Optional.empty());
        builder.define(SHOULD_RENDER, true);
        builder.define(ARRIVAL_DISTANCE, 1.0F);
        builder.define(DEFENSIVE_BLOCK_POSE, false);
        builder.define(MOUNTED_VEHICLE_BODY_ROT, 0.0F);
        builder.define(REQUIRES_SUPPLY, true);
        builder.define(ATTACKING, false);
    }

    // ------------------------------------------------------------------------------------------
    // Goals
    // ------------------------------------------------------------------------------------------

    /**
     * The goals every unit runs, in the order the units that replace them keep (see the
     * ribauldequin): floating, following its leader, an engineer boarding a free siege engine,
     * fighting, patrolling, following an ordered target without limit, going home; then target
     * selection.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new HywFloatGoal(this));
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.goalSelector.addGoal(1, new AutoMountEngineerOperatedSiegeGoal(this, 1.0));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        this.addTargetSelector();
    }

    /**
     * Target selection: the nearest living entity this unit may attack (isValidTarget), scanned
     * every 20 ticks, seen, reach not required. Units with their own rules replace it.
     */
    public void addTargetSelector() {
        this.targetSelector.addGoal(1, new HywNearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false, this::isValidTarget));
    }

    // ------------------------------------------------------------------------------------------
    // Tick
    // ------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        if (!this.level().isClientSide()) {
            BetterCombatIntegration.onEntityTickStart(this);
        }
        // The previous values are captured before super.tick, so renderers can interpolate between
        // last tick and this one.
        this.visualBodyRotPrevious = this.visualBodyRotCurrent;
        this.mountedVehicleVisualBodyRotPrevious = this.getSyncedMountedVehicleVisualBodyRot();
        super.tick();
        if (this.level().isClientSide()) {
            this.updateAnimationState();
        }
        // Units without decoupled rotation copy the logical rotation. While a render override is
        // in place neither branch runs, so the saved and visual values are not overwritten.
        if (!this.visualRotationOverridden && !this.usesDecoupledVisualRotation()) {
            this.visualHeadRotPrevious = this.visualHeadRotCurrent;
            this.visualPitchPrevious = this.visualPitchCurrent;
            this.visualBodyRotCurrent = this.yBodyRot;
            this.visualHeadRotCurrent = this.yHeadRot;
            this.visualPitchCurrent = this.getXRot();
        } else if (!this.visualRotationOverridden) {
            this.tickDecoupledVisualRotation();
        }
        if (!this.level().isClientSide()) {
            // Skin index 0 means none picked yet. The first server tick picks one, and later loads
            // keep the saved index.
            if (this.getCurrentSkinIndex() == 0) {
                this.randomizeSkin();
            }
            // Pending order switches are handled first and the target is checked next, so the
            // attack cycle sees the state after both.
            this.tickCommandQueue();
            this.tickTargetState();
            minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator.tick(this);
            this.tickAttackCycle();
            this.tickDefensiveBlockPose();
            this.tickShieldUse();
            this.tickDirectResolvedMovement();
            this.tickEquipmentRepair();
            if (this.summonWeaknessTimer > 0) {
                this.summonWeaknessTimer--;
            }
            // A living vehicle reports its body yaw and any other its plain yaw. After
            // dismounting, the last value stays.
            if (this.getVehicle() != null) {
                this.entityData.set(MOUNTED_VEHICLE_BODY_ROT, this.getVehicle() instanceof LivingEntity living ? living.yBodyRot : this.getVehicle().getYRot());
            }
            BetterCombatIntegration.onEntityTickEnd(this);
        }
    }

    @Override
    protected void serverAiStep() {
        // The /hyw_ai switch stops goals, navigation and controls for every unit on the server.
        if (BaseCombatAiControl.isDisabled(this.getServer())) {
            return;
        }
        // So does a seat that turns its passenger's AI off (inside a siege tower or battering ram).
        if (this.getVehicle() instanceof MultiSeatVehicle vehicle
                && vehicle.getSeatForEntity(this).filter(seat -> vehicle.shouldDisablePassengerAi(this, seat)).isPresent()) {
            return;
        }
        super.serverAiStep();
    }

    private void tickTargetState() {
        LivingEntity target = this.getHywTarget();
        // A target that died, was removed or changed level is dropped here, before the attack
        // cycle runs later this tick.
        if (target != null && (!target.isAlive() || target.isRemoved() || target.level() != this.level())) {
            this.setHywTarget(null);
            this.markCombatTargetLost();
        }
        // The pause flag stays set for 20 ticks after the loss and clears on the 21st.
        if (this.combatTargetLost && ++this.combatTargetLostTicks > 20) {
            this.combatTargetLost = false;
        }
        boolean hasTarget = this.getHywTarget() != null;
        // HAS_TARGET mirrors the server-only HYW target for the client.
        if (this.entityData.get(HAS_TARGET) != hasTarget) {
            this.entityData.set(HAS_TARGET, hasTarget);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Owner, level, equipment level, supply
    // ------------------------------------------------------------------------------------------

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    @Override
    public void setOwnerUUID(@Nullable UUID uuid) {
        this.entityData.set(OWNER_UUID, Optional.ofNullable(uuid));
    }

    /** The owning player, when online in this level. */
    @Nullable
    public Player getOwner() {
        UUID owner = this.getOwnerUUID();
        // Null while the owner is offline or in another level.
        return owner == null ? null : this.level().getPlayerByUUID(owner);
    }

    public int getLevel() {
        return this.entityData.get(UNIT_LEVEL);
    }

    public void setLevel(int level) {
        // Levels below 1 are stored as 1.
        this.entityData.set(UNIT_LEVEL, Math.max(1, level));
    }

    /**
     * Raises the unit from its current level to the given one, applying the per-level stat gains
     * once for each level gained; a lower level only sets the number.
     */
    public void applyLevelWithStats(int level) {
        int target = Math.max(1, level);
        // Example: from level 3 to 5 the gains run twice, adding 2 max health and 0.4 attack
        // damage.
        while (this.getLevel() < target) {
            this.setLevel(this.getLevel() + 1);
            this.increaseStatsOnLevelUp();
        }
        // A lower target only sets the number; stats already gained stay.
        this.setLevel(target);
        // In both cases the unit is healed to its new maximum.
        this.setHealth(this.getMaxHealth());
    }

    /**
     * Stat gains for one level: more health and melee damage. Subclasses add their own.
     */
    protected void increaseStatsOnLevelUp() {
        this.increaseHealthOnLevelUp();
        AttributeInstance damage = this.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(damage.getBaseValue() + 0.2D);
        }
    }

    protected void increaseHealthOnLevelUp() {
        AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(health.getBaseValue() + 1.0D);
            this.heal(1.0F);
        }
    }

    /**
     * The server's global multipliers (HywGlobalModifierConfig) on max health and speed, and on a
     * ranged unit's attack and follow range, added as HYW horses and camels add theirs; a new unit
     * starts at the scaled maximum.
     */
    private void applyGlobalAttributeMultipliers() {
        HywGlobalModifierConfig config = HywGlobalModifierConfig.INSTANCE;
        this.addGlobalMultiplier(Attributes.MAX_HEALTH, config.getExtraHealthMultiplier());
        this.addGlobalMultiplier(Attributes.MOVEMENT_SPEED, config.getGlobalMovementSpeedMultiplier());
        if (this instanceof RangedUnit) {
            this.addGlobalMultiplier(HywAttributes.ATTACK_REACH, config.getGlobalRangedAttackRangeMultiplier());
            this.addGlobalMultiplier(Attributes.FOLLOW_RANGE, config.getGlobalRangedAttackRangeMultiplier());
        }
        this.setHealth(this.getMaxHealth());
    }

    private void addGlobalMultiplier(Holder<Attribute> attribute, double multiplier) {
        AttributeInstance instance = this.getAttribute(attribute);
        // A multiplier within a millionth of 1 adds nothing. ADD_MULTIPLIED_TOTAL with the
        // multiplier minus one scales the final value: 1.5 adds 0.5, so 20 max health becomes 30.
        if (instance != null && Math.abs(multiplier - 1.0) > 1.0E-6) {
            instance.addTransientModifier(new AttributeModifier(AttributeModifierIdUtil.id(GLOBAL_MULTIPLIER_UUID),
                    multiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    public int getKillCount() {
        return this.entityData.get(KILL_COUNT);
    }

    public void addKill() {
        this.entityData.set(KILL_COUNT, this.getKillCount() + 1);
    }

    @Override
    public int getEquipmentLevel() {
        return this.entityData.get(EQUIPMENT_LEVEL);
    }

    @Override
    public void setEquipmentLevel(int level) {
        this.entityData.set(EQUIPMENT_LEVEL, level);
    }

    @Override
    public boolean requiresSupply() {
        return this.entityData.get(REQUIRES_SUPPLY);
    }

    @Override
    public void setRequiresSupply(boolean requires) {
        this.entityData.set(REQUIRES_SUPPLY, requires);
    }

    @Override
    public double getDailySupplyConsumption() {
        return 1.0D;
    }

    @Override
    @Nullable
    public Item getScrollType() {
        return null;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    /**
     * The recall scroll is handed back to a player who controls the unit, for units that have one,
     * when the server allows recalling (or the player may control all units in creative).
     */
    public boolean canConvertToScroll(Player player) {
        return player != null && this.getScrollType() != null
                && ServerRelationHelper.hasControlOver(player, this)
                && (ServerModConfig.INSTANCE.isAllowSoldierRecall()
                || player.isCreative() && minelio.hundred_years_war.main.utils.CreativeModeSettings.canControlAllUnits(player));
    }

    /**
     * Sneak + right-click with the main hand turns the unit back into its scroll, carrying its
     * data; a plain right-click by a controlling player opens the unit's control screen.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client answers PASS, and all handling is on the server.
        if (hand != InteractionHand.MAIN_HAND || this.level().isClientSide()) {
            return InteractionResult.PASS;
        }
        if (player.isShiftKeyDown()) {
            // canConvertToScroll checks the scroll type first, so the stack is never built from a
            // null item.
            if (this.canConvertToScroll(player) && new ItemStack(this.getScrollType()).getItem() instanceof minelio.hundred_years_war.main.item.BaseScrollItem<?> scrollItem) {
                ItemStack stack = new ItemStack(this.getScrollType());
                CompoundTag entityData = new CompoundTag();
                // Saved before discard, so the scroll carries the unit's state as it was.
                this.saveWithoutId(entityData);
                scrollItem.saveEntityDataToItem(stack, entityData);
                // A full inventory drops the scroll at the player's feet.
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false);
                }
                this.discard();
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer && ServerRelationHelper.hasControlOver(player, this)) {
            minelio.hundred_years_war.main.network.packets.EntityControlScreenPacket.send(serverPlayer, this, true);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    public void setSummonWeaknessTimer(int ticks) {
        // Negative durations are stored as 0.
        this.summonWeaknessTimer = Math.max(0, ticks);
    }

    public int getSummonWeaknessTimer() {
        return this.summonWeaknessTimer;
    }

    // ------------------------------------------------------------------------------------------
    // Command goals: a queue of orders run one after another
    // ------------------------------------------------------------------------------------------

    /**
     * Adds an order. With no order running it starts now; otherwise it waits in the queue until
     * the running one finishes.
     */
    public void addCustomGoal(int priority, Goal goal) {
        PrioritizedGoal prioritizedGoal = new PrioritizedGoal(priority, goal);
        // Later orders wait in arrival order whatever their priority. The priority only sets their
        // place in the goal selector once started.
        if (this.currentCommandedGoal == null) {
            this.startCommandedGoal(prioritizedGoal);
        } else {
            this.goalQueue.add(prioritizedGoal);
        }
    }

    private void startCommandedGoal(PrioritizedGoal prioritizedGoal) {
        this.currentCommandedGoal = prioritizedGoal;
        this.goalSelector.addGoal(prioritizedGoal.priority, prioritizedGoal.goal);
    }

    /**
     * Called by a commanded goal when it is done. The switch to the next order happens on the
     * unit's next tick, so the goal selector is never changed while it runs the goal.
     */
    public void goalFinished() {
        this.goalFinishPending = true;
    }

    public void setShouldExecuteNext(boolean shouldExecuteNext) {
        this.shouldExecuteNext = shouldExecuteNext;
    }

    private void tickCommandQueue() {
        // A hold keeps its goal registered until the hold flag is cleared.
        if (!this.commandHold && !this.heldCommandGoals.isEmpty()) {
            for (Goal goal : this.heldCommandGoals) {
                this.goalSelector.removeGoal(goal);
            }
            this.heldCommandGoals.clear();
        }
        if (!this.goalFinishPending) {
            return;
        }
        // The finished order is unset before the next starts, since executeNextGoal starts nothing
        // while an order is set.
        this.goalFinishPending = false;
        PrioritizedGoal finished = this.currentCommandedGoal;
        this.currentCommandedGoal = null;
        if (finished != null) {
            // A finished hold stays registered while the hold flag is set, so the unit keeps
            // holding with no order running.
            if (finished.goal instanceof HoldGoal && this.commandHold) {
                this.heldCommandGoals.add(finished.goal);
            } else {
                this.goalSelector.removeGoal(finished.goal);
            }
        }
        // Without shouldExecuteNext the finished order is removed but the queue waits. The next
        // order starts only through a later executeNextGoal call.
        if (this.shouldExecuteNext) {
            this.shouldExecuteNext = false;
            this.executeNextGoal();
        }
    }

    /** Starts the next queued order, if any. */
    public void executeNextGoal() {
        // Does nothing while an order runs, so repeated calls never run two orders at once.
        if (this.currentCommandedGoal != null) {
            return;
        }
        PrioritizedGoal next = this.goalQueue.poll();
        if (next != null) {
            this.startCommandedGoal(next);
        }
    }

    @Nullable
    public PrioritizedGoal getCurrentCommandedGoal() {
        return this.currentCommandedGoal;
    }

    public Queue<PrioritizedGoal> getGoalQueue() {
        return this.goalQueue;
    }

    /** Replaces the queued orders (used when a puppet's orders are handed back). */
    public void setGoalQueue(Queue<PrioritizedGoal> queue) {
        // Clearing first also ends a hold and resets the move order state. The given orders only
        // wait here; none is started.
        this.clearCommandedGoals();
        if (queue != null) {
            this.goalQueue.addAll(queue);
        }
    }

    public void clearGoalQueue() {
        this.goalQueue.clear();
    }

    public boolean hasQueuedCommandAfterCurrent() {
        return !this.goalQueue.isEmpty();
    }

    /**
     * Drops the running order and every queued one, and ends a hold.
     */
    public void clearCommandedGoals() {
        if (this.currentCommandedGoal != null) {
            this.goalSelector.removeGoal(this.currentCommandedGoal.goal);
            this.currentCommandedGoal = null;
        }
        for (PrioritizedGoal queued : this.goalQueue) {
            this.goalSelector.removeGoal(queued.goal);
        }
        this.goalQueue.clear();
        for (Goal goal : this.heldCommandGoals) {
            this.goalSelector.removeGoal(goal);
        }
        this.heldCommandGoals.clear();
        this.goalFinishPending = false;
        this.shouldExecuteNext = false;
        this.commandHold = false;
        this.clearMoveCommandState();
    }

    /** Drops every order but a patrol, which keeps running. */
    public void clearNonPatrolCommandedGoals() {
        // When the running order is dropped, the next kept one (a queued patrol) starts at once.
        // Held goals and the hold flag stay as they are.
        this.goalQueue.removeIf(queued -> !(queued.goal instanceof PatrolGoal));
        if (this.currentCommandedGoal != null && !(this.currentCommandedGoal.goal instanceof PatrolGoal)) {
            this.goalSelector.removeGoal(this.currentCommandedGoal.goal);
            this.currentCommandedGoal = null;
            this.executeNextGoal();
        }
    }

    public boolean getQueueMode() {
        return this.queueMode;
    }

    public void setQueueMode(boolean queueMode) {
        this.queueMode = queueMode;
    }

    public boolean commandHold() {
        return this.commandHold;
    }

    public void setCommandHold(boolean commandHold) {
        this.commandHold = commandHold;
    }

    // ------------------------------------------------------------------------------------------
    // Home, arrival, facing, patrol
    // ------------------------------------------------------------------------------------------

    @Override
    public void setHomePosition(@Nullable BlockPos pos) {
        this.homePosition = pos;
    }

    @Override
    @Nullable
    public BlockPos getHomePosition() {
        return this.homePosition;
    }

    /** Home set by a move order; the unit returns there after fighting. */
    public void setCommandHomePosition(@Nullable BlockPos pos) {
        this.commandHomePosition = pos;
        this.homePosition = pos;
    }

    @Nullable
    public BlockPos getCommandHomePosition() {
        return this.commandHomePosition;
    }

    /** Units on free fight chase freely and do not keep to their home. */
    public boolean shouldIgnoreHomePosition() {
        return this.isAutoCombatStrategy() && this.getHywTarget() != null;
    }

    public double getArrivalDistance() {
        return this.entityData.get(ARRIVAL_DISTANCE);
    }

    public void setArrivalDistance(double distance) {
        this.entityData.set(ARRIVAL_DISTANCE, (float) distance);
    }

    /** How close to an order's target counts as arrived; about the unit's own width. */
    public double getDefaultArrivalDistance() {
        // A non-positive stored default falls back to the width, at least 1. Example: width 0.6
        // gives 1.0, width 1.4 gives 1.4.
        return this.defaultArrivalDistance > 0.0 ? this.defaultArrivalDistance : Math.max(1.0, this.getBbWidth());
    }

    public void resetArrivalDistance() {
        this.setArrivalDistance(this.getDefaultArrivalDistance());
    }

    /** The spacing kept to other units. */
    @Override
    public double getDesiredDistance() {
        // Example: width 0.6 gives 1.0, width 1.4 gives 1.8.
        return Math.max(1.0, this.getBbWidth() + 0.4);
    }

    public double getSameFormationDesiredDistance() {
        return this.getDesiredDistance();
    }

    public double getMountedCollisionDesiredDistance() {
        return Math.max(1.5, this.getDesiredDistance());
    }

    /** Ground area one unit takes in a formation, from its spacing. */
    public static double getUnitOccupiedArea(BaseCombatEntity entity) {
        double spacing = entity.getDesiredDistance();
        // Example: a spacing of 1.8 takes 3.24 square blocks.
        return spacing * spacing;
    }

    public void setIdleFacingDirection(@Nullable Float yaw) {
        this.idleFacingDirection = yaw;
    }

    public void setIdleFacingDirection(float yaw) {
        this.idleFacingDirection = yaw;
    }

    @Nullable
    public Float getIdleFacingDirection() {
        return this.idleFacingDirection;
    }

    public void clearIdleFacingDirection() {
        this.idleFacingDirection = null;
    }

    public List<BlockPos> getPatrolPoints() {
        return this.patrolPoints;
    }

    public void clearPatrolPoints() {
        this.patrolPoints.clear();
    }

    public void setReturningHomeMovement(boolean returning) {
        this.returningHomeMovement = returning;
    }

    public boolean isReturningHomeMovement() {
        return this.returningHomeMovement;
    }

    /** Wandering stops while the unit holds, follows, patrols or carries out an order. */
    public boolean shouldSuppressWanderBehavior() {
        return this.commandHold || this.currentCommandedGoal != null || this.followTarget != null
                || !this.patrolPoints.isEmpty() || this.getHywTarget() != null;
    }

    // ------------------------------------------------------------------------------------------
    // Move orders and formations
    // ------------------------------------------------------------------------------------------

    public void startMoveCommand(@Nullable UUID moveCommandId) {
        this.activeMoveCommandId = moveCommandId;
        this.moveCommandActive = true;
        this.moveCommandArrived = false;
    }

    public void markMoveCommandArrived() {
        this.moveCommandArrived = true;
        this.moveCommandActive = false;
    }

    public boolean isMoveCommandArrived() {
        return this.moveCommandArrived;
    }

    /** A move-attack order is one that also fights on the way; the unit then stops for targets. */
    public boolean isMoveAttackCommandActive() {
        // The flag alone is not enough; the running order must also be a block move. Arrival
        // clears the flag.
        return this.moveCommandActive && this.currentCommandedGoal != null && this.currentCommandedGoal.goal instanceof MoveToBlockGoal;
    }

    public void clearMoveCommandState() {
        this.activeMoveCommandId = null;
        this.moveCommandActive = false;
        this.moveCommandArrived = false;
        // Reachability notes belong to one move order and are dropped with it.
        this.moveAttackPursuitReachability.clear();
    }

    @Nullable
    public UUID getFormationUUID() {
        return this.formationUUID;
    }

    public void setFormationUUID(@Nullable UUID formationUUID) {
        this.formationUUID = formationUUID;
    }

    /** True while the unit is still walking to its slot in a formation move's first stage. */
    public boolean isFormationMoveFirstStageActive() {
        return this.currentCommandedGoal != null
                && this.currentCommandedGoal.goal instanceof minelio.hundred_years_war.main.entity.goals.FormMoveGoal formMoveGoal
                && formMoveGoal.isFirstStageActive();
    }

    /** Members of one formation walking to their slots don't push each other, as its FormMoveGoal allows. */
    @Override
    public void push(Entity entity) {
        // Both units must share one formation id, and this unit's running FormMoveGoal must allow
        // it. Anything else pushes as usual.
        if (entity instanceof BaseCombatEntity other && this.formationUUID != null && this.formationUUID.equals(other.getFormationUUID())
                && this.currentCommandedGoal != null
                && this.currentCommandedGoal.goal instanceof minelio.hundred_years_war.main.entity.goals.FormMoveGoal formMoveGoal
                && formMoveGoal.canIgnoreSameFormationCollisionInFirstStage()) {
            return;
        }
        super.push(entity);
    }

    /** During the first stage of a formation move-attack the unit keeps its slot rather than chasing. */
    public boolean shouldDeferPursuitInFormationMoveAttack() {
        return this.isFormationMoveFirstStageActive();
    }

    @Nullable
    public UUID getFormationGroupId() {
        return this.entityData.get(FORMATION_GROUP_ID).orElse(null);
    }

    public String getFormationType() {
        return this.entityData.get(FORMATION_TYPE);
    }

    public void setFormationType(String formationType) {
        this.entityData.set(FORMATION_TYPE, formationType == null ? "" : formationType);
    }

    public void assignFormationGroup(@Nullable UUID groupId, @Nullable String formationType) {
        this.entityData.set(FORMATION_GROUP_ID, Optional.ofNullable(groupId));
        this.setFormationType(formationType);
    }

    public void clearFormationGroup() {
        this.entityData.set(FORMATION_GROUP_ID, Optional.empty());
        this.setFormationType("");
    }

    @Nullable
    public UUID getCombinedFormationId() {
        return this.entityData.get(COMBINED_FORMATION_ID).orElse(null);
    }

    public void setCombinedFormation(@Nullable UUID combinedFormationId, @Nullable Vec3 logicalWorldPosition,
                                     @Nullable Vec3 logicalWorldCenter, float logicalFacingYaw) {
        this.entityData.set(COMBINED_FORMATION_ID, Optional.ofNullable(combinedFormationId));
        this.combinedFormationLogicalWorldPosition = logicalWorldPosition;
        this.combinedFormationLogicalWorldCenter = logicalWorldCenter;
        this.combinedFormationLogicalFacingYaw = logicalFacingYaw;
    }

    public boolean hasCombinedFormation() {
        return this.getCombinedFormationId() != null;
    }

    public void clearCombinedFormation() {
        this.setCombinedFormation(null, null, null, 0.0F);
    }

    @Nullable
    public Vec3 getCombinedFormationLogicalWorldPosition() {
        return this.combinedFormationLogicalWorldPosition;
    }

    @Nullable
    public Vec3 getCombinedFormationLogicalWorldCenter() {
        return this.combinedFormationLogicalWorldCenter;
    }

    public float getCombinedFormationLogicalFacingYaw() {
        return this.combinedFormationLogicalFacingYaw;
    }

    // ------------------------------------------------------------------------------------------
    // Navigation helpers
    // ------------------------------------------------------------------------------------------

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new BaseCombatNavigation(this, level);
    }

    /**
     * The block to path to for a logical target: the target converted into the coordinate space
     * the unit walks in (a moving Sable sub-level, or the world), as the compat layer does it.
     */
    public BlockPos resolveNavigationTarget(BlockPos logicalTarget) {
        return minelio.hundred_years_war.main.utils.SableEntityRotationCompat.resolveNavigationTarget(this.getPathingPositionTarget(), logicalTarget);
    }

    public Vec3 resolveNavigationTarget(Vec3 logicalTarget) {
        return minelio.hundred_years_war.main.utils.SableEntityRotationCompat.resolveNavigationTarget(this.getPathingPositionTarget(), logicalTarget);
    }

    /**
     * A target in another coordinate space than the unit (on or off a moving sub-level) needs
     * cross-domain movement; asking marks that movement as active until it is stopped.
     */
    public boolean isCrossDomainTarget(BlockPos target) {
        if (target == null) {
            return false;
        }
        boolean crossDomain = !minelio.hundred_years_war.main.utils.SableEntityRotationCompat
                .isInSameCoordinateSpace(this.getPathingPositionTarget(), Vec3.atCenterOf(target));
        // Asking only ever switches the flag on; stopCrossDomainMovement is the only way back off.
        if (crossDomain) {
            this.crossDomainMovementActive = true;
        }
        return crossDomain;
    }

    public boolean isCrossDomainMovementActive() {
        return this.crossDomainMovementActive;
    }

    public void stopCrossDomainMovement() {
        this.crossDomainMovementActive = false;
    }

    /** The entity whose position pathing is measured from: the vehicle when riding. */
    public Entity getPathingPositionTarget() {
        Entity vehicle = this.getVehicle();
        return vehicle != null ? vehicle : this;
    }

    /** The entity whose width sets this unit's path footprint: its mount when mounted. */
    @Nullable
    public Entity getCollisionSizeTarget() {
        return this.getVehicle();
    }

    /** Units carried by another entity go where their vehicle goes. */
    public boolean canUseIndependentNavigation() {
        // Horse riders steer their mount; any other vehicle moves its passengers itself.
        return !this.isPassenger() || this.getVehicle() instanceof AbstractHorse;
    }

    /** Direct movement is allowed over short, open distances the path finder need not plan. */
    public boolean canUseDirectResolvedMovement(Vec3 target) {
        // 16 blocks, compared squared as 256.
        return target != null && this.canUseIndependentNavigation() && this.distanceToSqr(target) < 16.0 * 16.0;
    }

    /**
     * Walks straight at the target without a path, when that is allowed; true when the straight
     * walk was started.
     */
    public boolean updateDirectResolvedMovement(Vec3 target, double speed) {
        if (!this.canUseDirectResolvedMovement(target)) {
            // Clearing the target here also stops a straight walk already under way.
            this.directResolvedTarget = null;
            return false;
        }
        this.directResolvedTarget = target;
        this.directResolvedSpeed = speed;
        return true;
    }

    private void tickDirectResolvedMovement() {
        if (this.directResolvedTarget == null) {
            return;
        }
        // Within half a block (0.25 squared) the walk ends; until then the wanted position is set
        // again every tick.
        if (this.distanceToSqr(this.directResolvedTarget) < 0.25) {
            this.directResolvedTarget = null;
            return;
        }
        this.getMoveControl().setWantedPosition(this.directResolvedTarget.x, this.directResolvedTarget.y,
                this.directResolvedTarget.z, this.directResolvedSpeed);
    }

    public boolean canStandOnFluid(FluidState fluidState) {
        return false;
    }

    /**
     * Debug trace of navigation writes during move-attack orders, on HywLogger's switch and at most
     * once per its interval per unit.
     */
    public void logMoveAttackNavigationWrite(String source, BlockPos target, double speed) {
        // Logs only on ticks where tickCount is a multiple of the interval.
        if (!HywLogger.ENABLE_MOVE_ATTACK_NAV_DEBUG || this.tickCount % HywLogger.MOVE_ATTACK_NAV_LOG_INTERVAL_TICKS != 0) {
            return;
        }
        HywLogger.LOGGER.info("[MoveAttackNav] {} {} -> {} speed={}", source, this.getUUID(), target, speed);
    }

    public void logMoveAttackNavigationWrite(String source, Vec3 target, double speed) {
        this.logMoveAttackNavigationWrite(source, BlockPos.containing(target.x, target.y, target.z), speed);
    }

    // ------------------------------------------------------------------------------------------
    // Combat alert
    // ------------------------------------------------------------------------------------------

    public void rememberCombatAlertReturnPositionIfAbsent() {
        if (this.combatAlertReturnPosition == null) {
            this.combatAlertReturnPosition = this.blockPosition();
        }
    }

    @Nullable
    public BlockPos getCombatAlertReturnPosition() {
        return this.combatAlertReturnPosition;
    }

    public boolean hasCombatAlertReturnPosition() {
        return this.combatAlertReturnPosition != null;
    }

    public void clearCombatAlertReturnPosition() {
        this.combatAlertReturnPosition = null;
        this.combatAlertObjectivePending = false;
        this.combatAlertObjectiveArrived = false;
    }

    public void markCombatAlertObjectivePending() {
        this.combatAlertObjectivePending = true;
        this.combatAlertObjectiveArrived = false;
    }

    public void markCombatAlertObjectiveArrived() {
        this.combatAlertObjectivePending = false;
        this.combatAlertObjectiveArrived = true;
    }

    public boolean hasCombatAlertObjectiveArrived() {
        return this.combatAlertObjectiveArrived;
    }

    public boolean isCurrentCommandedCombatAlertMove() {
        return this.currentCommandedGoal != null && this.currentCommandedGoal.goal instanceof MoveToBlockGoal moveGoal
                && moveGoal.isCombatAlertMovement();
    }

    public boolean isCurrentCommandedCombatAlertReturnMove() {
        return this.currentCommandedGoal != null && this.currentCommandedGoal.goal instanceof MoveToBlockGoal moveGoal
                && moveGoal.isCombatAlertReturnMovement();
    }

    /** Drops the running alert move; false when the running order is something else. */
    public boolean clearCurrentCombatAlertMoveCommand() {
        // Queued alert moves are dropped along with the running one. The next queued order is not
        // started here.
        if (!this.isCurrentCommandedCombatAlertMove()) {
            return false;
        }
        this.goalSelector.removeGoal(this.currentCommandedGoal.goal);
        this.currentCommandedGoal = null;
        this.goalQueue.removeIf(queued -> queued.goal instanceof MoveToBlockGoal moveGoal && moveGoal.isCombatAlertMovement());
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Targets
    // ------------------------------------------------------------------------------------------

    @Nullable
    public LivingEntity getHywTarget() {
        return this.hywTarget;
    }

    public void setHywTarget(@Nullable LivingEntity target) {
        LivingEntity oldTarget = this.hywTarget;
        // Losing a target starts the short pause, whatever caused the loss.
        if (oldTarget != null && target == null) {
            this.markCombatTargetLost();
        }
        this.hywTarget = target;
        // The alert coordinator hears only of real changes, and only on the server.
        if (oldTarget != target && !this.level().isClientSide()) {
            minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator.onTargetChanged(this, oldTarget, target);
        }
        // A forced attack ends with its target; the next target is picked under the normal rules
        // unless forced again.
        if (target == null) {
            this.forceAttackTarget = false;
        }
    }

    /** The target to chase; none while the unit is ordered only to move. */
    @Nullable
    public LivingEntity getHywTargetForPursuitMovement() {
        return this.forceMoveOnly ? null : this.getHywTarget();
    }

    public boolean getHasTarget() {
        return this.entityData.get(HAS_TARGET);
    }

    public boolean isForceAttackTarget() {
        return this.forceAttackTarget;
    }

    public void setForceAttackTarget(boolean force) {
        this.forceAttackTarget = force;
    }

    public boolean shouldMoveOnly() {
        return this.forceMoveOnly;
    }

    public void setForceMoveOnly(boolean forceMoveOnly) {
        this.forceMoveOnly = forceMoveOnly;
    }

    /**
     * Whether the unit may pick this target on its own: alive, not itself, not a riderless unit
     * mount, not blacklisted or protected by relation; and either someone who hit it lately, a
     * listed target, fair game for an aggressive ownerless unit, or an enemy by relation.
     */
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (potentialTarget == null || potentialTarget == this || !potentialTarget.isAlive() || potentialTarget.isRemoved()) {
            return false;
        }
        // Creative and spectator players are never picked, whatever their relation.
        if (potentialTarget instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // These refusals come first and beat everything below, including a unit that hit this one.
        if (CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(potentialTarget)
                || CombatTargetingHelper.shouldRejectInvisibleBaseCombatTarget(this, potentialTarget)
                || CombatTargetingHelper.isBlacklistedTarget(this, potentialTarget)) {
            return false;
        }
        // Recent attackers, listed targets and the aggressive ownerless rule are accepted before
        // relation protection is looked at. They are attacked even when the relation would protect
        // them.
        if (TemporaryHostileTargetManager.isHostile(this, potentialTarget)
                || CombatTargetingHelper.isListedTarget(this, potentialTarget)
                || CombatTargetingHelper.shouldAggressiveNullOwnerUnitAttack(this, potentialTarget)) {
            return true;
        }
        if (CombatTargetingHelper.isNullOwnerAllyTarget(this, potentialTarget)
                || ServerRelationHelper.isRelationProtected(this, potentialTarget)) {
            return false;
        }
        return ServerRelationHelper.isEnemyRelation(this, potentialTarget);
    }

    /** A target ordered by the player is attacked even when it would not be picked on its own. */
    public boolean isValidOrForcedAttackTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        // An order bypasses the normal rules only for the target it named, and only while that is
        // still the HYW target.
        if (this.forceAttackTarget && target == this.hywTarget) {
            return true;
        }
        return this.isValidTarget(target);
    }

    public void markCombatTargetLost() {
        this.combatTargetLost = true;
        this.combatTargetLostTicks = 0;
    }

    /** A short pause after losing a target, so the unit does not jerk straight back to its order. */
    public boolean shouldPauseCombatMovementAfterTargetLoss() {
        return this.combatTargetLost;
    }

    public boolean hasMoveAttackPursuitReachability(LivingEntity target) {
        return target != null && this.moveAttackPursuitReachability.containsKey(target.getUUID());
    }

    public boolean isMoveAttackPursuitAllowed(LivingEntity target) {
        // A target not yet checked counts as reachable.
        return target != null && this.moveAttackPursuitReachability.getOrDefault(target.getUUID(), Boolean.TRUE);
    }

    public void setMoveAttackPursuitReachability(LivingEntity target, boolean reachable) {
        if (target != null) {
            this.moveAttackPursuitReachability.put(target.getUUID(), reachable);
        }
    }

    public void clearMoveAttackPursuitReachability() {
        this.moveAttackPursuitReachability.clear();
    }

    public void setKiteEdgeGuardActive(boolean active) {
        this.kiteEdgeGuardActive = active;
    }

    public boolean isKiteEdgeGuardActive() {
        return this.kiteEdgeGuardActive;
    }

    public void setWanderEdgeGuardActive(boolean active) {
        this.wanderEdgeGuardActive = active;
    }

    public boolean isWanderEdgeGuardActive() {
        return this.wanderEdgeGuardActive;
    }

    // ------------------------------------------------------------------------------------------
    // Attack strategy
    // ------------------------------------------------------------------------------------------

    public AttackStrategy getAttackStrategy() {
        return AttackStrategy.fromId(this.entityData.get(ATTACK_STRATEGY));
    }

    public void setAttackStrategy(AttackStrategy strategy) {
        this.entityData.set(ATTACK_STRATEGY, (strategy == null ? AttackStrategy.DEFAULT : strategy).getId());
    }

    public boolean isAutoCombatStrategy() {
        return this.getAttackStrategy() == AttackStrategy.FREE_FIGHT;
    }

    /** Whether a ranged unit may move to keep its distance while fighting. */
    public boolean allowsRangedCombatMovement() {
        return true;
    }

    /** Range band kept by ranged units in free fight: not closer than this... */
    public double getAutoCombatMinDistance() {
        // Example: the default reach of 3 gives a band of 2 to 3 blocks, and a reach of 20 gives 8
        // to 18. The maximum always stays at least one block beyond the minimum.
        return Math.max(2.0, this.getAttackReach() * 0.4);
    }

    /** ...and not farther than this. */
    public double getAutoCombatMaxDistance() {
        return Math.max(this.getAutoCombatMinDistance() + 1.0, this.getAttackReach() * 0.9);
    }

    public double getAutoCombatRetreatStep() {
        return 3.0;
    }

    public double getAutoCombatRetreatStopDistance() {
        return this.getAutoCombatMinDistance() + 1.0;
    }

    /** Ranged units in free fight step back from targets that come inside their minimum distance. */
    public boolean shouldRetreatFromTarget() {
        LivingEntity target = this.getHywTarget();
        // Melee-capable ranged units retreat only while they use their ranged weapon.
        return target != null && this.isAutoCombatStrategy() && this instanceof RangedAttackMob
                && !(this instanceof MeleeCapableRangedAttacker melee && !melee.isUsingRanged())
                && this.distanceToSqr(target) < this.getAutoCombatMinDistance() * this.getAutoCombatMinDistance();
    }

    public boolean shouldMaintainCombatDistance() {
        return this.isAutoCombatStrategy() && this instanceof RangedAttackMob;
    }

    public boolean shouldFaceCombatTarget(@Nullable LivingEntity target) {
        return target != null && target.isAlive();
    }

    public boolean shouldSkipBaseRotation() {
        return false;
    }

    /** Mounted siege crews only aim; their vehicle moves them. */
    public boolean shouldUseMountedSiegeLookOnlyCombat(LivingEntity target) {
        // The target is not used; any vehicle but a horse makes the unit aim only.
        return this.isPassenger() && !(this.getVehicle() instanceof AbstractHorse);
    }

    /** Crewed siege engines run their firing logic only with a crew; plain units always can. */
    public boolean canExecuteCrewDependentLogic() {
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Attack cycle
    // ------------------------------------------------------------------------------------------

    public float getAttackReach() {
        AttributeInstance reach = this.getAttribute(HywAttributes.ATTACK_REACH);
        return reach != null ? (float) reach.getValue() : 3.0F;
    }

    /** Length of the attack animation in ticks. */
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    /** Ticks from the start of the attack to the hit. */
    public int getAttackDamageTickDelay() {
        // Example: an animation of 10 ticks hits after 5; an animation of 1 tick still waits 1
        // tick.
        return Math.max(1, this.getBaseAttackAnimationTime() / 2);
    }

    /** Ticks to wait after an attack before the next one. */
    public int getEntityAttackCoolDownDuration() {
        return 20;
    }

    public int getAttackCoolDownDuration() {
        return this.getEntityAttackCoolDownDuration();
    }

    public int getAttackCoolDown() {
        return this.attackCoolDown;
    }

    public void setAttackCoolDown(int ticks) {
        this.attackCoolDown = Math.max(0, ticks);
    }

    public int getAttackAnimationTime() {
        return this.attackAnimationTime;
    }

    public int getAttackDamageTick() {
        return this.attackDamageTick;
    }

    /** Whether the unit has begun its attack (models start the swing pose from it). */
    public boolean getStartAttacking() {
        return this.isAttacking();
    }

    public boolean isAttacking() {
        return this.entityData.get(ATTACKING);
    }

    private void setAttacking(boolean attacking) {
        this.entityData.set(ATTACKING, attacking);
    }

    public boolean isTargetWithinAttackRange(LivingEntity target) {
        if (target == null) {
            return false;
        }
        // Reach is measured to the target's centre, plus half its width. Example: a reach of 3
        // against a target 0.6 wide gives 3.3, compared as 10.89 with the squared distance.
        double reach = this.getAttackReach() + target.getBbWidth() / 2.0;
        return this.distanceToSqr(target) <= reach * reach;
    }

    /** Wide enough a cone in front of the unit to start an attack without turning first. */
    public boolean isTargetWithinCombatFacingRange(LivingEntity target) {
        if (target == null) {
            return false;
        }
        // Minecraft yaw is the atan2 angle in degrees minus 90, so a target due south (+Z) gives
        // 0. The difference is folded into -180..180 before its size is taken, and 60 degrees
        // either side makes a 120 degree cone. Example: a yaw to target of 350 against a body yaw
        // of -10 folds to 0.
        double yawToTarget = Math.toDegrees(Math.atan2(target.getZ() - this.getZ(), target.getX() - this.getX())) - 90.0;
        double delta = Math.abs(((yawToTarget - this.getYRot()) % 360.0 + 540.0) % 360.0 - 180.0);
        return delta <= 60.0;
    }

    /** Whether the unit can hit this target from where it stands. */
    public boolean canFireAtTarget(LivingEntity target) {
        return target != null && this.isTargetWithinAttackRange(target) && !this.isMeleeAttackObstructed(target);
    }

    /** Ranged units may start aiming before they are fully in range. */
    public boolean canPrepareRangedAttackAtTarget(LivingEntity target) {
        return this.canFireAtTarget(target);
    }

    public boolean isMeleeAttackObstructed(LivingEntity target) {
        return MeleeAttackVisibilityUtils.isMeleeAttackBlocked(this, target);
    }

    /** A blocked line of sight between eyes stops ranged shots. */
    public boolean isObstructed(LivingEntity target) {
        return target == null || !this.hasLineOfSight(target);
    }

    /**
     * Runs the attack cycle against the HYW target: a new attack starts when the target is in range
     * and the cooldown is over; the hit lands when the damage tick runs out; then the cooldown
     * starts. Better Combat and external compat paths take the whole attack when active.
     */
    private void tickAttackCycle() {
        // Both timers count down before anything else is checked. A cooldown that reaches zero on
        // this tick therefore already lets a new attack start on the same tick. With the defaults
        // (animation 10, hit delay 5, cooldown 20), an attack started on tick T lands on T+5, and
        // the next one may start on T+25.
        if (this.attackCoolDown > 0) {
            this.attackCoolDown--;
        }
        if (this.attackAnimationTime > 0) {
            this.attackAnimationTime--;
        }
        LivingEntity target = this.getHywTarget();
        if (this.isAttacking()) {
            // Only a swing aimed at a living target is cancelled when that target dies or the HYW
            // target changes. A position attack always runs to its hit.
            if (this.attackCycleTarget != null && (!this.attackCycleTarget.isAlive() || this.attackCycleTarget != target)
                    && this.attackCycleTargetPosition == null) {
                this.cancelAttackCycle();
                return;
            }
            if (this.attackDamageTick > 0) {
                this.attackDamageTick--;
                this.onAttackCycleTick(this.attackCycleTarget, this.attackCycleTargetPosition);
            }
            // The hit and the cooldown come on the tick the hit delay reaches zero. A cycle that
            // began with a delay of zero lands on the next tick.
            if (this.attackDamageTick <= 0) {
                this.performAttackHit(this.attackCycleTarget, this.attackCycleTargetPosition);
                this.finishAttackCycle();
            }
            return;
        }
        // Move-only orders and crewless engines never start an attack. A swing already running
        // still finishes above.
        if (this.attackCoolDown > 0 || this.forceMoveOnly || !this.canExecuteCrewDependentLogic()) {
            return;
        }
        // A position target, when the unit has one, wins over the living target. While it cannot
        // be fired at, the unit waits instead of attacking its living target.
        Vec3 positionTarget = this instanceof PositionAttackable positionAttackable && positionAttackable.hasPositionTarget()
                ? positionAttackable.getPositionTarget() : null;
        if (positionTarget != null) {
            if (((PositionAttackable) this).canFireAtPosition(positionTarget)) {
                this.startAttackCycle(null, positionTarget);
            }
            return;
        }
        if (target == null || !this.isValidOrForcedAttackTarget(target) || !this.canFireAtTarget(target)) {
            return;
        }
        // Better Combat runs the whole swing itself. No cycle starts here, ATTACKING stays false,
        // and only the cooldown it reports is kept.
        if (this.usingBetterCombat()) {
            if (BetterCombatIntegration.performBetterCombatAttack(this, target)) {
                this.setAttackCoolDown(BetterCombatIntegration.getCurrentAttackCooldown(this));
            }
            return;
        }
        // The external compat path likewise starts its own attack and leaves this cycle idle.
        if (this instanceof ExternalCompatAttackMob compat && compat.usesExternalCompatAttack()) {
            compat.tryStartExternalCompatAttack(target);
            return;
        }
        this.startAttackCycle(target, null);
    }

    private void startAttackCycle(@Nullable LivingEntity target, @Nullable Vec3 targetPosition) {
        this.attackCycleTarget = target;
        this.attackCycleTargetPosition = targetPosition;
        // The animation length and hit delay are read again for each swing, so a subclass may
        // change them between attacks.
        this.attackAnimationTime = this.getBaseAttackAnimationTime();
        this.attackDamageTick = this.getAttackDamageTickDelay();
        this.setAttacking(true);
        this.swing(InteractionHand.MAIN_HAND);
        this.onAttackCycleStarted(target, targetPosition);
    }

    private void performAttackHit(@Nullable LivingEntity target, @Nullable Vec3 targetPosition) {
        if (targetPosition != null && this instanceof PositionAttackable positionAttackable) {
            positionAttackable.performPositionAttack(targetPosition, 1.0F);
            this.applyAttackEquipmentWear();
            return;
        }
        // A target that died during the wind-up takes no hit and causes no wear; the cooldown
        // still starts.
        if (target == null || !target.isAlive()) {
            return;
        }
        // Units that mix melee and ranged count as ranged only while they use their ranged weapon.
        boolean ranged = this instanceof RangedAttackMob
                && !(this instanceof MeleeCapableRangedAttacker melee && !melee.isUsingRanged());
        // A ranged shot fires whatever the distance is now. A melee hit checks range again, so a
        // target that stepped out of reach takes no damage. Wear and the cooldown follow either
        // way.
        if (ranged) {
            ((RangedAttackMob) this).performRangedAttack(target, 1.0F);
        } else if (this.isTargetWithinAttackRange(target)) {
            this.doHurtTarget(target);
        }
        this.applyAttackEquipmentWear();
    }

    private void finishAttackCycle() {
        this.attackCycleTarget = null;
        this.attackCycleTargetPosition = null;
        this.attackDamageTick = 0;
        this.setAttacking(false);
        // The cooldown begins at the hit, so the time between swings is the hit delay plus the
        // cooldown.
        this.setAttackCoolDown(this.getAttackCoolDownDuration());
        this.onAttackCycleStopped();
    }

    /** Stops an attack before its hit lands; no cooldown is started. */
    public void cancelAttackCycle() {
        // Read before the flag is cleared, so onAttackCycleStopped fires only when a swing was
        // actually running.
        boolean wasAttacking = this.isAttacking();
        this.attackCycleTarget = null;
        this.attackCycleTargetPosition = null;
        this.attackDamageTick = 0;
        this.attackAnimationTime = 0;
        this.setAttacking(false);
        if (wasAttacking) {
            this.onAttackCycleStopped();
        }
    }

    protected void onAttackCycleStarted(@Nullable LivingEntity target, @Nullable Vec3 targetPosition) {
    }

    protected void onAttackCycleTick(@Nullable LivingEntity target, @Nullable Vec3 targetPosition) {
    }

    protected void onAttackCycleStopped() {
    }

    /** Each attack wears the weapon by one point. */
    protected void applyAttackEquipmentWear() {
        ItemStack weapon = this.getMainHandItem();
        // Empty hands and items that cannot take damage are left alone.
        if (!weapon.isEmpty() && weapon.isDamageableItem()) {
            // Stored back because a worn-out external weapon comes back as EMPTY and leaves the
            // hand empty.
            this.setItemSlot(EquipmentSlot.MAINHAND, this.damageManagedEquipment(weapon, 1));
        }
    }

    /** The same wear, for attacks made through a compat path (Better Combat). */
    public void applyCompatAttackEquipmentWear() {
        this.applyAttackEquipmentWear();
    }

    public BetterCombatState getBetterCombatState() {
        return this.betterCombatState;
    }

    public int getComboCount() {
        return this.comboCount;
    }

    public void setComboCount(int comboCount) {
        this.comboCount = Math.max(0, comboCount);
    }

    protected boolean allowBetterCombatAttack() {
        return true;
    }

    protected boolean allowEpicFightAttack() {
        return true;
    }

    /** Better Combat drives the melee attacks of units holding one of its weapons. */
    public boolean usingBetterCombat() {
        return this.allowBetterCombatAttack() && BetterCombatIntegration.isActivated()
                && BetterCombatIntegration.isBetterCombatWeapon(this.getMainHandItem());
    }

    public boolean usingEpicFight() {
        return this.allowEpicFightAttack() && EpicFightIntegration.isActivated();
    }

    /** A short jump toward the direction, used by leaping attacks. */
    public void performDirectionalLeap(Vec3 direction, double horizontalSpeed, double verticalSpeed) {
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        // A direction with no horizontal part gives no leap.
        if (flat.lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 motion = flat.normalize().scale(horizontalSpeed);
        this.setDeltaMovement(motion.x, verticalSpeed, motion.z);
        this.hasImpulse = true;
    }

    // ------------------------------------------------------------------------------------------
    // Damage and defence
    // ------------------------------------------------------------------------------------------

    /** What is left of a hit after blocking and dodging; canceled when nothing gets through. */
    public record DefensiveDamageResult(boolean canceled, float amount) {
    }

    public double getBlockChance() {
        AttributeInstance chance = this.getAttribute(HywAttributes.BLOCK_CHANCE);
        return chance != null ? chance.getValue() : 0.0;
    }

    public double getDodgeChance() {
        AttributeInstance chance = this.getAttribute(HywAttributes.DODGE_CHANCE);
        return chance != null ? chance.getValue() : HywAttributes.DEFAULT_DODGE_CHANCE;
    }

    public double getBlockDamageReduction() {
        AttributeInstance reduction = this.getAttribute(HywAttributes.BLOCK_DAMAGE_REDUCTION);
        return reduction != null ? reduction.getValue() : HywAttributes.DEFAULT_BLOCK_DAMAGE_REDUCTION;
    }

    /**
     * Dodging (any unit) cancels the hit; blocking (shield users with the shield up, not against
     * generic kills) cuts it by the block reduction.
     */
    public DefensiveDamageResult applyDefensiveResponse(DamageSource source, float amount, boolean allowEffects) {
        // Generic kills and falling out of the world are never dodged or blocked.
        if (source == null || source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return new DefensiveDamageResult(false, amount);
        }
        // Dodge is rolled first and needs an attacking entity, so damage with no source entity
        // always gets through.
        if (source.getEntity() != null && this.random.nextDouble() < this.getDodgeChance()) {
            return new DefensiveDamageResult(true, 0.0F);
        }
        // A block needs a shield in the off hand, a shield mode other than OFF and an attacking
        // entity. It is rolled only after a failed dodge.
        if (this instanceof UseShield && this.getOffhandItem().is(Items.SHIELD) && this.getShieldUseMode() != ShieldUseMode.OFF
                && source.getEntity() != null && this.random.nextDouble() < this.getBlockChance()) {
            // With allowEffects false the result can be worked out without raising the block pose.
            if (allowEffects) {
                this.entityData.set(DEFENSIVE_BLOCK_POSE, true);
                this.defensiveBlockPoseTicks = DEFENSIVE_BLOCK_POSE_TICKS;
            }
            // Example: a reduction of 0.4 turns a hit of 10 into 6. A reduction of 1 or more
            // leaves nothing and cancels the hit.
            float reduced = (float) (amount * (1.0 - this.getBlockDamageReduction()));
            return new DefensiveDamageResult(reduced <= 0.0F, reduced);
        }
        return new DefensiveDamageResult(false, amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The checks run in this order: riding suffocation, friendly fire, the damage scaling, and
        // only then dodge and block. A block therefore reduces the already scaled amount.
        if (this.shouldIgnoreRidingSuffocationDamage(source)) {
            return false;
        }
        if (source.getEntity() != null && ServerRelationHelper.shouldCancelFriendlyDamage(source.getEntity(), this)) {
            return false;
        }
        // The server's global multiplier on hits from a living non-player attacker, then a HYW
        // attacker's outgoing ones, as HywCamelEntity.hurt takes them (LivingEntityHurtMixin
        // leaves unit victims to the unit); then the attacker's counter factor.
        if (HywDamageModifierHelper.getLivingAttackSource(source) != null && !HywDamageModifierHelper.isPlayerAttackSource(source)) {
            amount = HywDamageModifierHelper.applyGlobalDamageMultiplier(amount);
        }
        // The HYW outgoing modifiers apply first, and the counter factor scales their result.
        amount = this.applyCounterDamageModifier(source, HywDamageModifierHelper.applyHywOutgoingDamageModifiers(amount, source, false));
        DefensiveDamageResult result = this.applyDefensiveResponse(source, amount, true);
        if (result.canceled()) {
            return false;
        }
        // Taken before super.hurt, so the alert coordinator knows whether the unit already had a
        // target when it was hit.
        boolean hadTarget = this.getHywTarget() != null;
        boolean hurt = super.hurt(source, result.amount());
        // Alerts follow only a hit that actually did damage, and only on the server.
        if (hurt && !this.level().isClientSide()) {
            minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator.onHurt(this, source, hadTarget);
        }
        return hurt;
    }

    /**
     * A hit from a counter unit (tags.Counter*) on a unit of the kind it counters is scaled by its
     * factor for that kind.
     */
    private float applyCounterDamageModifier(DamageSource source, float amount) {
        BaseCombatEntity attacker = HywDamageModifierHelper.getHywAttackSource(source);
        double factor = 1.0;
        // A unit tagged both Light and Heavy gets both factors multiplied. An attacker that is
        // both CounterLight and CounterHeavy uses its CounterLight values. An absent or non-HYW
        // attacker leaves the factor at 1.
        if (this instanceof LightUnit) {
            factor *= attacker instanceof CounterLight light ? light.getLightDamageModifier()
                    : attacker instanceof CounterHeavy heavy ? heavy.getLightDamageModifier() : 1.0;
        }
        if (this instanceof HeavyUnit) {
            factor *= attacker instanceof CounterLight light ? light.getHeavyDamageModifier()
                    : attacker instanceof CounterHeavy heavy ? heavy.getHeavyDamageModifier() : 1.0;
        }
        if (this instanceof RangedUnit && attacker instanceof CounterRanged counter) {
            factor *= counter.getRangedDamageModifier();
        }
        if (this instanceof CavalryUnit && attacker instanceof CounterCavalry counter) {
            factor *= counter.getCavalryDamageModifier();
        }
        if (this instanceof SiegeUnit && attacker instanceof CounterSiege counter) {
            factor *= counter.getSiegeDamageModifier();
        }
        // Example: a Light and Ranged unit hit by an attacker with a light factor of 1.5 and a
        // ranged factor of 1.2 takes 1.8 times the damage.
        return (float) (amount * factor);
    }

    /** Riders wedged into a wall by their mount are not choked by it. */
    protected boolean shouldIgnoreRidingSuffocationDamage(DamageSource source) {
        return source != null && source.is(DamageTypes.IN_WALL) && this.isPassenger();
    }

    /** How long the shield stays raised after a blocked hit. */
    private static final int DEFENSIVE_BLOCK_POSE_TICKS = 10;
    private int defensiveBlockPoseTicks;

    private void tickDefensiveBlockPose() {
        // The pose clears on the tick the counter reaches zero. A new block resets the counter to
        // its full length, so back-to-back blocks keep the pose up.
        if (this.defensiveBlockPoseTicks > 0 && --this.defensiveBlockPoseTicks == 0) {
            this.entityData.set(DEFENSIVE_BLOCK_POSE, false);
        }
    }

    public boolean isDefensiveBlockPoseActive() {
        return this.entityData.get(DEFENSIVE_BLOCK_POSE);
    }

    public boolean hasActiveOrPendingDefensiveBlockPose() {
        return this.isDefensiveBlockPoseActive();
    }

    /**
     * Shield users raise the shield in their off hand as the mode says: ON always, OFF never, AUTO
     * while a target is within eight blocks and no attack is under way.
     */
    private void tickShieldUse() {
        if (!(this instanceof UseShield) || !this.getOffhandItem().is(Items.SHIELD)) {
            return;
        }
        ShieldUseMode mode = this.getShieldUseMode();
        LivingEntity target = this.getHywTarget();
        // In AUTO, a target 7 blocks away raises the shield, while one at 9 blocks, or any swing
        // under way, lowers it. The distance is compared with 64, eight squared.
        boolean wanted = mode == ShieldUseMode.ON
                || mode == ShieldUseMode.AUTO && target != null && !this.isAttacking() && this.distanceToSqr(target) <= 8.0 * 8.0;
        boolean raised = this.isUsingItem() && this.getUsedItemHand() == InteractionHand.OFF_HAND;
        // The shield is never raised over another item in use, and only a raised off-hand shield
        // is lowered here.
        if (wanted && !raised && !this.isUsingItem()) {
            this.startUsingItem(InteractionHand.OFF_HAND);
        } else if (!wanted && raised) {
            this.stopUsingItem();
        }
    }

    public ShieldUseMode getShieldUseMode() {
        return ShieldUseMode.fromId(this.entityData.get(SHIELD_USE_MODE));
    }

    public void setShieldUseMode(ShieldUseMode mode) {
        this.entityData.set(SHIELD_USE_MODE, (mode == null ? ShieldUseMode.AUTO : mode).getId());
    }

    // ------------------------------------------------------------------------------------------
    // Follow
    // ------------------------------------------------------------------------------------------

    public void setFollowTarget(@Nullable LivingEntity target) {
        this.followTarget = target;
        this.followVehicleTarget = null;
    }

    @Nullable
    public LivingEntity getFollowTarget() {
        return this.followTarget;
    }

    public void setFollowVehicleTarget(@Nullable Entity vehicle) {
        this.followVehicleTarget = vehicle;
    }

    /** The entity being followed: the vehicle target when set, otherwise the follow target while alive. */
    @Nullable
    public Entity getActiveFollowTargetEntity() {
        // A vehicle target wins while alive, and when it dies the follow target is used again.
        // setFollowTarget clears the vehicle target, so the vehicle must be set after it.
        if (this.followVehicleTarget != null && this.followVehicleTarget.isAlive()) {
            return this.followVehicleTarget;
        }
        return this.followTarget != null && this.followTarget.isAlive() ? this.followTarget : null;
    }

    public void clearFollowTargets() {
        this.followTarget = null;
        this.followVehicleTarget = null;
    }

    // ------------------------------------------------------------------------------------------
    // Vehicles and rendering helpers
    // ------------------------------------------------------------------------------------------

    /** Gets off the current vehicle, as ordered from the control screen. */
    public void leaveVehicleAction() {
        if (this.isPassenger()) {
            this.stopRiding();
            this.getNavigation().stop();
        }
    }

    public boolean hasEntityControlUiMountAction() {
        return false;
    }

    public boolean hasEntityControlUiDismountAction() {
        return this.isPassenger();
    }

    public boolean handleEntityControlUiMount(Player player) {
        return false;
    }

    /** New mounts face where their rider faces. */
    protected void initializeSpawnedMountRotation(AbstractHorse mount) {
        if (mount == null) {
            return;
        }
        // The previous values are set as well, so the mount does not visibly turn on its first
        // frame.
        mount.setYRot(this.getYRot());
        mount.yRotO = this.getYRot();
        mount.yBodyRot = this.yBodyRot;
        mount.yBodyRotO = this.yBodyRot;
        mount.yHeadRot = this.yHeadRot;
        mount.yHeadRotO = this.yHeadRot;
    }

    /** A mount spawned for a rider goes away with the rider leaving it. */
    protected void killMountAfterDismount(AbstractHorse mount) {
        // A mount that still carries someone is kept.
        if (mount != null && mount.isAlive() && mount.getPassengers().isEmpty()) {
            mount.discard();
        }
    }

    public double getRidingOffsetFactor() {
        return 1.0;
    }

    /** Units that dash through others do not keep their spacing while doing so. */
    protected boolean shouldIgnoreDesiredDistanceCollision() {
        return false;
    }

    /** Played by the attack animation of the unit's model while an attack runs. */
    public final net.minecraft.world.entity.AnimationState attackAnimationState = new net.minecraft.world.entity.AnimationState();

    /** Client-side animation states, stepped each tick. */
    protected void updateAnimationState() {
        this.attackAnimationState.animateWhen(this.isAttacking(), this.tickCount);
    }

    public boolean getShouldRender() {
        return this.entityData.get(SHOULD_RENDER);
    }

    public void setShouldRender(boolean shouldRender) {
        this.entityData.set(SHOULD_RENDER, shouldRender);
    }

    public float getTeamIndicatorHeight() {
        return this.getBbHeight() + 0.6F;
    }

    public float getTeamIndicatorSize() {
        return 1.0F;
    }

    public float getEntityControlUiScale() {
        return 1.0F;
    }

    /** The body yaw without any visual override. */
    public float getTrueYBodyRot() {
        return this.yBodyRot;
    }

    public boolean usesDecoupledVisualRotation() {
        return false;
    }

    public float getVisualBodyRotCurrent() {
        return this.visualBodyRotCurrent;
    }

    public float getVisualBodyRotPrevious() {
        return this.visualBodyRotPrevious;
    }

    /** Sets logical and visual rotation at once, with no turning in between. */
    public void setImmediateVisualRotation(float bodyYaw, float headYaw, float pitch) {
        this.setYRot(bodyYaw);
        this.yRotO = bodyYaw;
        this.yBodyRot = bodyYaw;
        this.yBodyRotO = bodyYaw;
        this.yHeadRot = headYaw;
        this.yHeadRotO = headYaw;
        this.setXRot(pitch);
        this.xRotO = pitch;
        this.syncDecoupledVisualRotation(bodyYaw, headYaw, pitch);
        // The previous body value is set too, so renderers do not sweep from the old angle.
        this.visualBodyRotPrevious = bodyYaw;
    }

    public void syncDecoupledVisualRotation(float bodyYaw, float headYaw, float pitch) {
        this.visualBodyRotCurrent = bodyYaw;
        this.visualHeadRotCurrent = headYaw;
        this.visualPitchCurrent = pitch;
    }

    /** A passenger turns with its vehicle; its head too when locked to it. */
    public void syncPassengerVehicleVisualRotation(float vehicleYaw, boolean lockHeadToVehicle, float pitch) {
        this.yBodyRot = vehicleYaw;
        this.yBodyRotO = vehicleYaw;
        if (lockHeadToVehicle) {
            this.yHeadRot = vehicleYaw;
            this.yHeadRotO = vehicleYaw;
            this.setYRot(vehicleYaw);
            this.setXRot(pitch);
        }
        // Without the head lock, head and pitch keep their own values.
        this.syncDecoupledVisualRotation(vehicleYaw, lockHeadToVehicle ? vehicleYaw : this.yHeadRot, lockHeadToVehicle ? pitch : this.getXRot());
    }

    /** For one render: the visual rotation replaces the logical one until restored. */
    public void applyVisualRotationForRender(float partialTick) {
        // Must be paired with restoreVisualRotationAfterRender. A second apply before restoring is
        // ignored, so the saved values are not overwritten.
        if (this.visualRotationOverridden || !this.usesDecoupledVisualRotation()) {
            return;
        }
        this.savedBodyRot = this.yBodyRot;
        this.savedBodyRotO = this.yBodyRotO;
        this.savedHeadRot = this.yHeadRot;
        this.savedHeadRotO = this.yHeadRotO;
        this.savedXRot = this.getXRot();
        this.savedXRotO = this.xRotO;
        this.yBodyRot = this.visualBodyRotCurrent;
        this.yBodyRotO = this.visualBodyRotPrevious;
        this.yHeadRot = this.visualHeadRotCurrent;
        // The previous head and pitch are set to the current ones, so they do not interpolate
        // during the render.
        this.yHeadRotO = this.visualHeadRotCurrent;
        this.setXRot(this.visualPitchCurrent);
        this.xRotO = this.visualPitchCurrent;
        this.visualRotationOverridden = true;
    }

    public void restoreVisualRotationAfterRender() {
        if (!this.visualRotationOverridden) {
            return;
        }
        this.yBodyRot = this.savedBodyRot;
        this.yBodyRotO = this.savedBodyRotO;
        this.yHeadRot = this.savedHeadRot;
        this.yHeadRotO = this.savedHeadRotO;
        this.setXRot(this.savedXRot);
        this.xRotO = this.savedXRotO;
        this.visualRotationOverridden = false;
    }

    public float getSyncedMountedVehicleVisualBodyRot() {
        return this.entityData.get(MOUNTED_VEHICLE_BODY_ROT);
    }

    public float getMountedVehicleVisualBodyRotCurrent() {
        return this.getSyncedMountedVehicleVisualBodyRot();
    }

    public float getMountedVehicleVisualBodyRotPrevious() {
        return this.mountedVehicleVisualBodyRotPrevious;
    }

    // ------------------------------------------------------------------------------------------
    // Actions shown on the command bar
    // ------------------------------------------------------------------------------------------

    public List<Action> getActions() {
        // The list is built once per unit and reused, so actions added in initCustomActions keep
        // their place.
        if (this.actions == null) {
            this.actions = new ArrayList<>();
            this.initActions();
        }
        // Riding changes over time, so the dismount order is listed only while the unit rides.
        this.actions.removeIf(DismountAction.class::isInstance);
        if (this.isPassenger()) {
            this.actions.add(new DismountAction());
        }
        return this.actions;
    }

    /** The orders every unit takes; then the unit's own. */
    protected void initActions() {
        this.actions.add(new AttackAction());
        this.actions.add(new HoldAction());
        this.actions.add(new PatrolAction());
        this.actions.add(new CancelAction());
        if (this instanceof UnloadPassengerable) {
            this.actions.add(new UnloadAction());
        }
        this.initCustomActions();
    }

    protected void initCustomActions() {
    }

    // ------------------------------------------------------------------------------------------
    // Skins
    // ------------------------------------------------------------------------------------------

    /** How many built-in skins the unit has; one is picked at spawn. */
    public int getSkinCounts() {
        return 1;
    }

    public int getCurrentSkinIndex() {
        return this.entityData.get(SKIN_INDEX);
    }

    /**
     * Built-in skins are numbered from 1 (texture "name1.png" is the first); 0 means none picked
     * yet, and the unit picks one on its first server tick.
     */
    public void setCurrentSkinIndex(int index) {
        int count = Math.max(1, this.getSkinCounts());
        // Example with 3 skins: 5 is stored as 3, and -2 as 0, which makes the unit pick a skin
        // again next tick.
        this.entityData.set(SKIN_INDEX, index <= 0 ? 0 : Math.min(index, count));
    }

    public void randomizeSkin() {
        // Gives a number from 1 to the skin count inclusive.
        this.setCurrentSkinIndex(1 + this.random.nextInt(Math.max(1, this.getSkinCounts())));
    }

    public String getCustomSkinId() {
        return this.entityData.get(CUSTOM_SKIN_ID);
    }

    public void setCustomSkinId(String skinId) {
        this.entityData.set(CUSTOM_SKIN_ID, skinId == null ? "" : skinId);
    }

    public boolean hasCustomSkin() {
        return !this.getCustomSkinId().isEmpty();
    }

    public boolean isCustomSkinSlim() {
        return this.entityData.get(CUSTOM_SKIN_SLIM);
    }

    public void setCustomSkinSlim(boolean slim) {
        this.entityData.set(CUSTOM_SKIN_SLIM, slim);
    }

    public boolean isCustomSkinHideArmor() {
        return this.entityData.get(CUSTOM_SKIN_HIDE_ARMOR);
    }

    public void setCustomSkinHideArmor(boolean hideArmor) {
        this.entityData.set(CUSTOM_SKIN_HIDE_ARMOR, hideArmor);
    }

    public void clearCustomSkin() {
        this.setCustomSkinId("");
        this.setCustomSkinSlim(false);
        this.setCustomSkinHideArmor(false);
    }

    public String getAssignedPackSkinId() {
        return this.entityData.get(ASSIGNED_PACK_SKIN_ID);
    }

    public void setAssignedPackSkinId(String skinId) {
        this.entityData.set(ASSIGNED_PACK_SKIN_ID, skinId == null ? "" : skinId);
    }

    public boolean hasAssignedPackSkin() {
        return !this.getAssignedPackSkinId().isEmpty();
    }

    public boolean isSkinHideArmorInitialized() {
        return this.entityData.get(SKIN_HIDE_ARMOR_INITIALIZED);
    }

    public void markSkinHideArmorInitialized() {
        this.entityData.set(SKIN_HIDE_ARMOR_INITIALIZED, true);
    }

    // ------------------------------------------------------------------------------------------
    // Equipment from the JSON tables
    // ------------------------------------------------------------------------------------------

    /**
     * Level numbers are looked up as string keys in the JSON levels map, so level 2 reads key "2".
     * A missing key or table gives the default equipment; the level is stored either way.
     */
    @Override
    public void setEquipment(int level) {
        // Cleared in finally, so an exception while equipping cannot leave later slot changes
        // counted as intrinsic.
        this.capturingIntrinsicEquipment = true;
        try {
            this.applyEquipmentForLevel(level);
        } finally {
            this.capturingIntrinsicEquipment = false;
        }
        // Each worn item is copied into the intrinsic map and the worn stack is marked too, so
        // both carry the intrinsic flag.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                this.setIntrinsicEquipment(slot, stack.copy());
                this.setItemSlot(slot, this.asIntrinsicEquipment(stack));
            }
        }
    }

    private void applyEquipmentForLevel(int level) {
        EquipmentData equipmentData = this.loadEquipmentData();
        // Levels are keyed by strings, so level 2 looks up "2".
        EquipmentLevelData levelData = equipmentData != null && equipmentData.getLevels() != null
                ? equipmentData.getLevels().get(String.valueOf(level)) : null;
        if (levelData != null) {
            this.setEquipmentFromLevelData(levelData);
        } else {
            this.setDefaultEquipment();
        }
        this.setEquipmentLevel(level);
        // A zero drop chance for every slot means vanilla never drops the unit's worn equipment.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0F);
        }
    }

    /** "hundred_years_war:hyw/npc/<entity path>/<config file>", from the registry name and config. */
    @Nullable
    protected String getEquipmentJsonPath() {
        ResourceLocation entityId = EntityType.getKey(this.getType());
        if (entityId == null) {
            return null;
        }
        return "hundred_years_war:hyw/npc/" + entityId.getPath() + "/" + ServerModConfig.getCurrentEquipmentFileName();
    }

    @Nullable
    protected EquipmentData loadEquipmentData() {
        String path = this.getEquipmentJsonPath();
        return path == null ? null : EquipmentDataCache.load(this.getClass(), path);
    }

    protected void setEquipmentFromLevelData(EquipmentLevelData levelData) {
        this.equipSlotFromOptions(EquipmentSlot.MAINHAND, levelData.getMainHand());
        this.equipSlotFromOptions(EquipmentSlot.OFFHAND, levelData.getOffHand());
        this.equipSlotFromOptions(EquipmentSlot.HEAD, levelData.getHead());
        this.equipSlotFromOptions(EquipmentSlot.CHEST, levelData.getChest());
        this.equipSlotFromOptions(EquipmentSlot.LEGS, levelData.getLegs());
        this.equipSlotFromOptions(EquipmentSlot.FEET, levelData.getFeet());
    }

    private void equipSlotFromOptions(EquipmentSlot slot, @Nullable List<EquipmentOption> options) {
        // A slot the level data leaves out, or lists with no options, keeps its current item.
        if (options == null || options.isEmpty()) {
            return;
        }
        this.setItemSlot(slot, this.createItemStack(this.selectRandomItem(options)));
    }

    /** Equipment used when the JSON table has nothing for the level. */
    protected void setDefaultEquipment() {
    }

    /**
     * Weighted pick where the weights need not sum to 1; null for an empty list.
     */
    @Nullable
    protected EquipmentOption selectRandomItem(List<EquipmentOption> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        // Example: weights 2, 1 and 1 sum to 4. A roll of 2.5 passes the first (cumulative 2) and
        // stops at the second (cumulative 3).
        double total = 0;
        for (EquipmentOption option : options) {
            total += option.getProbability();
        }
        double roll = this.random.nextDouble() * total;
        double cumulative = 0;
        for (EquipmentOption option : options) {
            cumulative += option.getProbability();
            if (roll <= cumulative) {
                return option;
            }
        }
        return null;
    }

    /** The stack an option names, with its count and enchantments; empty for unknown items. */
    protected ItemStack createItemStack(@Nullable EquipmentOption option) {
        if (option == null || option.getResolvedItemId() == null) {
            return ItemStack.EMPTY;
        }
        ResourceLocation itemId = ResourceLocation.tryParse(option.getResolvedItemId());
        Item item = itemId == null ? null : BuiltInRegistries.ITEM.get(itemId);
        // An unregistered id resolves to air, which counts as no item.
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        // A count below 1 still gives one item.
        ItemStack stack = new ItemStack(item, Math.max(1, option.getCount()));
        if (option.getEnchantments() != null) {
            for (EnchantmentData enchantmentData : option.getEnchantments()) {
                ResourceLocation enchantmentId = ResourceLocation.tryParse(enchantmentData.getEnchantment());
                // Malformed enchantment ids, and ones not in the registry, are skipped without
                // error.
                if (enchantmentId == null) {
                    continue;
                }
                this.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                        .getHolder(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENCHANTMENT, enchantmentId))
                        .ifPresent(holder -> stack.enchant(holder, enchantmentData.getLevel()));
            }
        }
        return stack;
    }

    /** Sets an attribute's base value, when the unit has the attribute. */
    public void setAttributeBaseValue(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Intrinsic (own) and external (handed over) equipment
    // ------------------------------------------------------------------------------------------

    public boolean isIntrinsicEquipmentEnabled() {
        return this.intrinsicEquipmentEnabled;
    }

    public void setIntrinsicEquipmentEnabled(boolean enabled) {
        this.intrinsicEquipmentEnabled = enabled;
    }

    public ItemStack getIntrinsicEquipment(EquipmentSlot slot) {
        return this.intrinsicEquipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setIntrinsicEquipment(EquipmentSlot slot, ItemStack stack) {
        // Null or empty stacks are stored as EMPTY. Others get the intrinsic mark on the given
        // stack itself.
        this.intrinsicEquipment.put(slot, stack == null || stack.isEmpty() ? ItemStack.EMPTY : this.asIntrinsicEquipment(stack));
    }

    private static CompoundTag customTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /**
     * Edits the given stack in place and returns it. The tag is a copy, so changes apply only once
     * set back.
     */
    private static ItemStack withFlag(ItemStack stack, String key, boolean value) {
        if (stack.isEmpty()) {
            return stack;
        }
        CompoundTag tag = customTag(stack);
        if (value) {
            tag.putBoolean(key, true);
        } else {
            tag.remove(key);
        }
        // Clearing the last flag removes the custom data component rather than leaving an empty
        // one.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    public boolean isIntrinsicEquipmentItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && customTag(stack).getBoolean(INTRINSIC_EQUIPMENT_TAG);
    }

    public ItemStack asIntrinsicEquipment(ItemStack stack) {
        return withFlag(stack, INTRINSIC_EQUIPMENT_TAG, true);
    }

    public ItemStack asExternalEquipment(ItemStack stack) {
        return withFlag(stack, INTRINSIC_EQUIPMENT_TAG, false);
    }

    public ItemStack clearIntrinsicMarker(ItemStack stack) {
        return withFlag(withFlag(stack, INTRINSIC_EQUIPMENT_TAG, false), REPAIR_STOWED_TAG, false);
    }

    public ItemStack loadIntrinsicEquipment(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : this.asIntrinsicEquipment(stack);
    }

    public ItemStack loadExternalEquipment(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : this.asExternalEquipment(stack);
    }

    public boolean isRepairStowedEquipment(ItemStack stack) {
        return stack != null && !stack.isEmpty() && customTag(stack).getBoolean(REPAIR_STOWED_TAG);
    }

    public ItemStack markRepairStowed(ItemStack stack) {
        return withFlag(stack, REPAIR_STOWED_TAG, true);
    }

    public boolean isBelowLowDurabilityThreshold(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) {
            return false;
        }
        int max = stack.getMaxDamage();
        // Example: max 250 with 230 damage leaves 20/250 = 0.08, which is below. 225 damage leaves
        // exactly 0.1, which is not. An item with no max damage never counts.
        return max > 0 && (double) (max - stack.getDamageValue()) / (double) max < LOW_DURABILITY_THRESHOLD;
    }

    /**
     * Wears a managed item. An intrinsic item never breaks (it stops at one point left); an
     * external one breaks when worn out and is then gone.
     */
    public ItemStack damageManagedEquipment(ItemStack stack, int amount) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || amount <= 0) {
            return stack;
        }
        // Callers must store the result: it is either the same stack or EMPTY for a broken
        // external item.
        int newDamage = stack.getDamageValue() + amount;
        if (newDamage >= stack.getMaxDamage()) {
            if (this.isIntrinsicEquipmentItem(stack)) {
                // Example: max 100 with damage 95, worn by 10, stops at 99, one point left.
                stack.setDamageValue(stack.getMaxDamage() - 1);
                return stack;
            }
            return ItemStack.EMPTY;
        }
        stack.setDamageValue(newDamage);
        return stack;
    }

    /** Restores durability for each repair cycle passed; a fully repaired stowed item loses its stow mark. */
    public ItemStack repairManagedEquipment(ItemStack stack, long cycles) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem() || cycles <= 0) {
            return stack;
        }
        // Cycles are capped at Integer.MAX_VALUE before subtracting, and the result never goes
        // below 0. Example: damage 30 after 12 cycles is 18. After 40 cycles it is 0, which also
        // removes the stow mark.
        int repaired = (int) Math.max(0, stack.getDamageValue() - Math.min(Integer.MAX_VALUE, cycles * REPAIR_PER_CYCLE));
        stack.setDamageValue(repaired);
        if (repaired == 0) {
            withFlag(stack, REPAIR_STOWED_TAG, false);
        }
        return stack;
    }

    /** Intrinsic and stowed items mend slowly over time: one cycle every 20 seconds. */
    private void tickEquipmentRepair() {
        long gameTime = this.level().getGameTime();
        // The first call only records the time, so no repair is owed for time before it.
        if (this.lastEquipmentRepairTick == 0L) {
            this.lastEquipmentRepairTick = gameTime;
            return;
        }
        // 400 ticks is 20 seconds at 20 ticks per second.
        long cycles = (gameTime - this.lastEquipmentRepairTick) / 400L;
        if (cycles <= 0) {
            return;
        }
        // The clock moves by whole cycles only, so leftover ticks carry over. Example: a last tick
        // of 1000 and a time of 1900 give 2 cycles and a new last tick of 1800.
        this.lastEquipmentRepairTick += cycles * 400L;
        this.recoverCustomManagedEquipmentDurability(cycles);
    }

    protected void recoverCustomManagedEquipmentDurability(long cycles) {
        for (Map.Entry<EquipmentSlot, ItemStack> entry : this.intrinsicEquipment.entrySet()) {
            // Repairs the stacks held in the intrinsic map in place.
            this.repairManagedEquipment(entry.getValue(), cycles);
        }
    }

    protected boolean usesCustomManagedMainhand() {
        return false;
    }

    protected boolean allowEquipmentReplacement() {
        return true;
    }

    /** A player may hand over an item the unit can use in one of its managed slots. */
    protected boolean canUseManagedEquipmentForReplacement(ItemStack stack) {
        return stack != null && !stack.isEmpty() && !this.isIntrinsicEquipmentItem(stack);
    }

    /**
     * The owner hands the held item over: it replaces the unit's main-hand item, which is dropped
     * unless it was the unit's own.
     */
    public boolean tryReplaceEquipment(Player player) {
        // Only the owner may hand items over this way, not other players with control.
        if (player == null || !this.allowEquipmentReplacement() || !player.getUUID().equals(this.getOwnerUUID())) {
            return false;
        }
        ItemStack offered = player.getMainHandItem();
        if (!this.canUseManagedEquipmentForReplacement(offered)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A second handover within one second of real time is refused.
        if (now - this.lastWeaponReplaceTime < 1000L) {
            return false;
        }
        this.lastWeaponReplaceTime = now;
        ItemStack old = this.getMainHandItem();
        // The unit's own item is not dropped, so its kit never leaves it this way.
        if (!old.isEmpty() && !this.isIntrinsicEquipmentItem(old)) {
            this.spawnEquipmentDrop(this.clearIntrinsicMarker(old.copy()));
        }
        // One item from the held stack goes in, and creative players keep theirs.
        this.setItemSlot(EquipmentSlot.MAINHAND, this.asExternalEquipment(offered.copyWithCount(1)));
        if (!player.isCreative()) {
            offered.shrink(1);
        }
        return true;
    }

    public EquipmentInteractionHintAction getEquipmentInteractionHintAction(Player player) {
        // Mirrors tryReplaceEquipment's checks without the one-second wait. The hint can show
        // while a handover would still be refused for timing.
        if (player == null || !this.allowEquipmentReplacement() || !player.getUUID().equals(this.getOwnerUUID())) {
            return EquipmentInteractionHintAction.NONE;
        }
        ItemStack offered = player.getMainHandItem();
        if (!this.canUseManagedEquipmentForReplacement(offered)) {
            return EquipmentInteractionHintAction.NONE;
        }
        return this.getMainHandItem().isEmpty() ? EquipmentInteractionHintAction.GIVE : EquipmentInteractionHintAction.REPLACE;
    }

    /** Drops an item at the unit's feet, as a loose item anyone can pick up. */
    public void spawnEquipmentDrop(ItemStack stack) {
        if (stack != null && !stack.isEmpty() && !this.level().isClientSide()) {
            this.spawnAtLocation(stack);
        }
    }

    /** Intrinsic items are the unit's own and do not drop unless the rules allow it. */
    protected void dropHywIntrinsicEquipment(ItemStack stack, int looting, boolean hitByPlayer) {
        if (stack == null || stack.isEmpty() || !hitByPlayer) {
            return;
        }
        // Example: looting 3 gives 0.08, an 8% chance. Without a player's hit nothing drops.
        if (this.random.nextFloat() < 0.05F + 0.01F * looting) {
            // The dropped copy loses both marks and becomes an ordinary item.
            this.spawnEquipmentDrop(this.clearIntrinsicMarker(stack.copy()));
        }
    }

    /** Keeps the rendered main-hand item in step with the managed one. */
    protected void syncSpecialMainhandItemState() {
        if (!this.usesCustomManagedMainhand()) {
            return;
        }
        ItemStack intrinsic = this.getIntrinsicEquipment(EquipmentSlot.MAINHAND);
        if (this.isIntrinsicEquipmentEnabled() && !intrinsic.isEmpty() && this.getMainHandItem().isEmpty()) {
            // A copy is worn, so wear on the worn item does not touch the stored one.
            this.setItemSlot(EquipmentSlot.MAINHAND, intrinsic.copy());
        }
    }


    // ------------------------------------------------------------------------------------------
    // Hold, turret rotation, decoupled visual rotation
    // ------------------------------------------------------------------------------------------

    /**
     * A unit holds its ground when it stands on an ordered spot (it has a home) with no order
     * running and fights on orders rather than freely; it then turns to targets but does not chase.
     */
    public boolean isHolding() {
        return this.homePosition != null && this.currentCommandedGoal == null && this.goalQueue.isEmpty()
                && this.followTarget == null && this.patrolPoints.isEmpty() && !this.isAutoCombatStrategy();
    }

    /** Bearing the weapon of a rotating siege engine is turned to. */
    protected float currentRot;
    /** Bearing the weapon is turning toward. */
    protected float targetRot;

    public float getCurrentRot() {
        return this.currentRot;
    }

    public float getTargetRot() {
        return this.targetRot;
    }

    /** How far a rotation-limited weapon may turn from its carriage, in degrees either way. */
    public float getRotationLimit() {
        return 180.0F;
    }

    protected boolean shouldMountedHorseMatchRiderFacing(@Nullable LivingEntity target) {
        return target != null && this.shouldFaceCombatTarget(target);
    }

    protected float getDecoupledVisualBodyTurnSpeed() {
        return 20.0F;
    }

    protected float getDecoupledVisualHeadTurnSpeed() {
        return 30.0F;
    }

    protected float getDecoupledVisualPitchTurnSpeed() {
        return 10.0F;
    }

    protected float getDecoupledVisualHeadYawLimit() {
        return 75.0F;
    }

    /** Where the decoupled visual rotation looks; null leaves it following the body. */
    @Nullable
    protected Vec3 getDecoupledVisualTargetPosition() {
        LivingEntity target = this.getHywTarget();
        if (target == null || !target.isAlive() || target.isRemoved() || !this.shouldFaceCombatTarget(target)) {
            return null;
        }
        return new Vec3(target.getX(), target.getEyeY(), target.getZ());
    }

    private float visualHeadRotPrevious;
    private float visualPitchPrevious;

    public float getVisualHeadRotCurrent() {
        return this.visualHeadRotCurrent;
    }

    public float getVisualHeadRotPrevious() {
        return this.visualHeadRotPrevious;
    }

    public float getVisualPitchCurrent() {
        return this.visualPitchCurrent;
    }

    public float getVisualPitchPrevious() {
        return this.visualPitchPrevious;
    }

    private static float approachDegrees(float current, float target, float maxStep) {
        // Turns the short way round. Example: from 170 toward -170 the delta is 20, giving 190,
        // the same bearing as -170. Results may leave -180..180.
        float delta = ((target - current) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return current + Math.max(-maxStep, Math.min(maxStep, delta));
    }

    /**
     * Turns the visual body, head and pitch toward the visual target at their own speeds, with
     * the head kept within its yaw limit of the body; without a target they follow the body.
     */
    protected void tickDecoupledVisualRotation() {
        this.visualHeadRotPrevious = this.visualHeadRotCurrent;
        this.visualPitchPrevious = this.visualPitchCurrent;
        Vec3 target = this.getDecoupledVisualTargetPosition();
        float wantedBody = this.yBodyRot;
        float wantedHead = this.yHeadRot;
        float wantedPitch = this.getXRot();
        if (target != null) {
            double dx = target.x - this.getX();
            double dz = target.z - this.getZ();
            double dy = target.y - this.getEyeY();
            // Same yaw convention as combat facing: the atan2 angle in degrees minus 90.
            wantedBody = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            wantedHead = wantedBody;
            // Negated because Minecraft pitch is positive looking down, so a target above gives a
            // negative pitch.
            wantedPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        }
        this.visualBodyRotCurrent = approachDegrees(this.visualBodyRotCurrent, wantedBody, this.getDecoupledVisualBodyTurnSpeed());
        float head = approachDegrees(this.visualHeadRotCurrent, wantedHead, this.getDecoupledVisualHeadTurnSpeed());
        float limit = this.getDecoupledVisualHeadYawLimit();
        // The head's offset from the body is folded into -180..180 and clamped. With the default
        // limit of 75, a head that wants 100 degrees off stays at 75.
        float headOffset = ((head - this.visualBodyRotCurrent) % 360.0F + 540.0F) % 360.0F - 180.0F;
        this.visualHeadRotCurrent = this.visualBodyRotCurrent + Math.max(-limit, Math.min(limit, headOffset));
        this.visualPitchCurrent = approachDegrees(this.visualPitchCurrent, wantedPitch, this.getDecoupledVisualPitchTurnSpeed());
    }

    /** The hit delay of the next attack, as the running cycle would use it. */
    protected int resolveAttackDamageTickDelay() {
        return this.isAttacking() ? Math.max(0, this.attackDamageTick) : this.getAttackDamageTickDelay();
    }

    /** A blocked hit plays the shield sound instead of the hurt sound. */
    protected boolean isHurtSoundSuppressedForDefensiveBlock() {
        return this.isDefensiveBlockPoseActive() && this.hurtTime > 0;
    }

    /** True when the player ordered this very target. */
    public boolean isCurrentForcedAttackTarget(@Nullable LivingEntity target) {
        return target != null && this.forceAttackTarget && target == this.hywTarget;
    }

    /**
     * A leap toward the direction, shortened so the unit lands on ground it can reach: the landing
     * spot is searched back along the direction from maxDistance down to minDistance, within
     * maxAngle degrees either side; with none found the unit does not leap.
     */
    protected void performReachableDirectionalLeap(Vec3 direction, double horizontalSpeed, double verticalSpeed,
                                                   double minDistance, double maxDistance, double maxAngle) {
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        if (flat.lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 dir = flat.normalize();
        // Angles are tried at 0, then at ±30, ±60 and so on up to maxAngle; 0 is tried only once.
        // Example: a maxAngle of 45 tries 0, 30 and -30.
        for (double angle = 0.0; angle <= maxAngle; angle += 30.0) {
            for (int sign : new int[]{1, -1}) {
                double radians = Math.toRadians(angle * sign);
                Vec3 turned = new Vec3(dir.x * Math.cos(radians) - dir.z * Math.sin(radians), 0.0,
                        dir.x * Math.sin(radians) + dir.z * Math.cos(radians));
                // The farthest landing is tried first, in half-block steps.
                for (double distance = maxDistance; distance >= minDistance; distance -= 0.5) {
                    BlockPos landing = BlockPos.containing(this.getX() + turned.x * distance, this.getY(), this.getZ() + turned.z * distance);
                    // A landing spot is an air block at the unit's height with a non-air block
                    // under it.
                    if (this.level().getBlockState(landing).isAir() && !this.level().getBlockState(landing.below()).isAir()) {
                        // Speed scales with the distance found. Example: a maxDistance of 6 and a
                        // spot at 4 leap at two thirds of horizontalSpeed.
                        this.performDirectionalLeap(turned, horizontalSpeed * distance / maxDistance, verticalSpeed);
                        return;
                    }
                }
                if (angle == 0.0) {
                    break;
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Managed equipment slots
    // ------------------------------------------------------------------------------------------

    /** Player items put aside while the unit's own kit is shown (e.g. intrinsic weapon drawn). */
    private final Map<EquipmentSlot, ItemStack> suspendedExternalEquipment = new HashMap<>();
    private boolean capturingIntrinsicEquipment;

    public ItemStack getSuspendedExternalEquipment(EquipmentSlot slot) {
        return this.suspendedExternalEquipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    protected void setSuspendedExternalEquipment(EquipmentSlot slot, ItemStack stack) {
        this.suspendedExternalEquipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    /** True while setEquipment is putting on the unit's own kit; items set then become intrinsic. */
    protected boolean isCapturingIntrinsicEquipment() {
        return this.capturingIntrinsicEquipment;
    }

    /**
     * Puts a player's item into a slot: the old external item goes back to the player (or drops),
     * the unit's own item is kept as intrinsic. With consume set, the player's stack shrinks.
     */
    protected boolean replaceManagedEquipmentInSlot(Player player, EquipmentSlot slot, ItemStack playerItem, boolean consume) {
        if (player == null || playerItem == null || playerItem.isEmpty()) {
            return false;
        }
        ItemStack old = this.getItemBySlot(slot);
        if (!old.isEmpty()) {
            // The unit's own item goes back into the intrinsic map rather than to the player.
            if (this.isIntrinsicEquipmentItem(old)) {
                this.setIntrinsicEquipment(slot, old);
            } else {
                // A player's item goes back without its marks; a full inventory drops it instead.
                ItemStack returned = this.clearIntrinsicMarker(old.copy());
                if (!player.getInventory().add(returned)) {
                    this.spawnEquipmentDrop(returned);
                }
            }
        }
        this.setItemSlot(slot, this.asExternalEquipment(playerItem.copyWithCount(1)));
        // Creative players keep their item unless consume is set.
        if (consume || !player.isCreative()) {
            playerItem.shrink(1);
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Save and load
    // ------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        UUID owner = this.getOwnerUUID();
        if (owner != null) {
            compound.putUUID("OwnerUUID", owner);
        }
        compound.putInt("UnitLevel", this.getLevel());
        compound.putInt("EquipmentLevel", this.getEquipmentLevel());
        compound.putInt("KillCount", this.getKillCount());
        compound.putInt("SkinIndex", this.getCurrentSkinIndex());
        compound.putString("CustomSkinId", this.getCustomSkinId());
        compound.putBoolean("CustomSkinSlim", this.isCustomSkinSlim());
        compound.putBoolean("CustomSkinHideArmor", this.isCustomSkinHideArmor());
        compound.putString("AssignedPackSkinId", this.getAssignedPackSkinId());
        compound.putBoolean("SkinHideArmorInitialized", this.isSkinHideArmorInitialized());
        compound.putInt("ShieldUseMode", this.getShieldUseMode().getId());
        compound.putString("AttackStrategy", this.getAttackStrategy().getId());
        compound.putBoolean("RequiresSupply", this.requiresSupply());
        compound.putBoolean("CommandHold", this.commandHold);
        // Saved as a double from the synced float, and turned back into a float when set.
        compound.putDouble("ArrivalDistance", this.getArrivalDistance());
        if (this.homePosition != null) {
            // Block positions are packed into one long each, as are the patrol points.
            compound.putLong("HomePosition", this.homePosition.asLong());
        }
        if (this.idleFacingDirection != null) {
            compound.putFloat("IdleFacing", this.idleFacingDirection);
        }
        if (!this.patrolPoints.isEmpty()) {
            long[] points = new long[this.patrolPoints.size()];
            for (int i = 0; i < points.length; i++) {
                points[i] = this.patrolPoints.get(i).asLong();
            }
            compound.putLongArray("PatrolPoints", points);
        }
        UUID groupId = this.getFormationGroupId();
        if (groupId != null) {
            // The formation type is saved only with a group id, and read back only with one.
            compound.putUUID("FormationGroupId", groupId);
            compound.putString("FormationType", this.getFormationType());
        }
        compound.putBoolean("IntrinsicEquipmentEnabled", this.intrinsicEquipmentEnabled);
        ListTag intrinsic = new ListTag();
        for (Map.Entry<EquipmentSlot, ItemStack> entry : this.intrinsicEquipment.entrySet()) {
            // Empty slots are skipped; a slot missing from the list loads as empty.
            if (!entry.getValue().isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.putString("Slot", entry.getKey().getName());
                slotTag.put("Item", entry.getValue().save(this.registryAccess()));
                intrinsic.add(slotTag);
            }
        }
        if (!intrinsic.isEmpty()) {
            compound.put("IntrinsicEquipment", intrinsic);
        }
        compound.putInt("SummonWeakness", this.summonWeaknessTimer);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.hasUUID("OwnerUUID")) {
            this.setOwnerUUID(compound.getUUID("OwnerUUID"));
        }
        if (compound.contains("UnitLevel")) {
            // Only the number is restored. The raised base values come back with the attributes
            // loaded by super, so applyLevelWithStats here would count the gains twice.
            this.setLevel(compound.getInt("UnitLevel"));
        }
        // A missing equipment level reads as 0.
        this.setEquipmentLevel(compound.getInt("EquipmentLevel"));
        // Set directly, as addKill only counts up by one.
        this.entityData.set(KILL_COUNT, compound.getInt("KillCount"));
        // A save without a skin index loads as 0, and the unit picks a new skin on its next tick.
        this.setCurrentSkinIndex(compound.getInt("SkinIndex"));
        this.setCustomSkinId(compound.getString("CustomSkinId"));
        this.setCustomSkinSlim(compound.getBoolean("CustomSkinSlim"));
        this.setCustomSkinHideArmor(compound.getBoolean("CustomSkinHideArmor"));
        this.setAssignedPackSkinId(compound.getString("AssignedPackSkinId"));
        if (compound.getBoolean("SkinHideArmorInitialized")) {
            this.markSkinHideArmorInitialized();
        }
        this.setShieldUseMode(ShieldUseMode.fromId(compound.getInt("ShieldUseMode")));
        this.setAttackStrategy(AttackStrategy.fromId(compound.getString("AttackStrategy")));
        if (compound.contains("RequiresSupply")) {
            this.setRequiresSupply(compound.getBoolean("RequiresSupply"));
        }
        this.commandHold = compound.getBoolean("CommandHold");
        if (compound.contains("ArrivalDistance")) {
            this.setArrivalDistance(compound.getDouble("ArrivalDistance"));
        }
        // Home, facing and patrol points are reset when the save has none, so nothing from before
        // the load survives.
        this.homePosition = compound.contains("HomePosition") ? BlockPos.of(compound.getLong("HomePosition")) : null;
        this.idleFacingDirection = compound.contains("IdleFacing") ? compound.getFloat("IdleFacing") : null;
        this.patrolPoints.clear();
        for (long point : compound.getLongArray("PatrolPoints")) {
            this.patrolPoints.add(BlockPos.of(point));
        }
        if (compound.hasUUID("FormationGroupId")) {
            this.assignFormationGroup(compound.getUUID("FormationGroupId"), compound.getString("FormationType"));
        }
        if (compound.contains("IntrinsicEquipmentEnabled")) {
            this.intrinsicEquipmentEnabled = compound.getBoolean("IntrinsicEquipmentEnabled");
        }
        this.intrinsicEquipment.clear();
        ListTag intrinsic = compound.getList("IntrinsicEquipment", Tag.TAG_COMPOUND);
        for (int i = 0; i < intrinsic.size(); i++) {
            CompoundTag slotTag = intrinsic.getCompound(i);
            EquipmentSlot slot = EquipmentSlot.byName(slotTag.getString("Slot"));
            // An item that fails to parse loads as empty.
            this.intrinsicEquipment.put(slot, this.loadIntrinsicEquipment(ItemStack.parseOptional(this.registryAccess(), slotTag.getCompound("Item"))));
        }
        this.summonWeaknessTimer = compound.getInt("SummonWeakness");
    }

    /** Pathing tasks queued for this unit go with it. */
    @Override
    public void remove(RemovalReason reason) {
        // Only a removal that destroys the unit (killed or discarded) clears its tasks, hostile
        // marks and selections. Unloading or changing level keeps them.
        if (!this.level().isClientSide() && reason.shouldDestroy()) {
            UUID owner = this.getOwnerUUID();
            if (owner != null) {
                PathingTaskManagerRegistry.getInstance().getTaskManager(owner).clearTasksForEntity(this);
            }
            TemporaryHostileTargetManager.clear(this);
            minelio.hundred_years_war.main.selection.SelectionSystem.clearEntityFromAllSelections(this);
        }
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // Only another unit is credited with the kill.
        if (source.getEntity() instanceof BaseCombatEntity killer && killer != this) {
            killer.addKill();
        }
        if (!this.level().isClientSide()) {
            minelio.hundred_years_war.main.spoiler.SpoilerProtectionServer.handleProtectedEntityKilled(this, source);
        }
        super.die(source);
    }
}
