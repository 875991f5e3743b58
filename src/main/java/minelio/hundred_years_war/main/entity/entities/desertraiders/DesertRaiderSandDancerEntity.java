/*
 * Drives a dual-sickle melee mob through three linked server-side mechanics: a delayed offhand
 * follow-up strike scheduled after each normal hit, a leap that closes distance and then starts a
 * spin, and a timed spin that deals one area hit and can leap back afterwards. The synced SPINNING
 * flag is the shared state that clients read to advance a local spin yaw and to pin head and body
 * rotation. Spin and leap share spinCooldown and the spin fields. While either is active, the
 * normal attack cycle is cancelled every tick. The spin counters go to NBT and are read back, so a
 * spin in progress resumes after loading.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DesertRaiderSandDancerEntity extends BaseCombatEntity implements LightUnit, CounterHeavy {
    /**
     * Set only on the server through setSpinning. Clients read it in tick and in the rotation
     * overrides.
     */
    private static final EntityDataAccessor<Boolean> SPINNING =
            SynchedEntityData.defineId(DesertRaiderSandDancerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Serves both as the reach attribute value and as a raw distance check; squared it is about
     * 6.0, which is compared against distanceToSqr.
     */
    private static final float ATTACK_REACH = 2.45F;
    private static final float MOVEMENT_SPEED = 0.31F;
    /**
     * A fixed id, so performScaledAttack removes the same transient modifier it added.
     */
    private static final UUID DAMAGE_SCALE_MODIFIER = UUID.fromString("16afbe9f-b427-4d71-9d63-34dc15a2d04d");

    /**
     * A spin lasts 16 ticks. Its damage lands once the elapsed count reaches 5, on the sixth spin
     * tick, and a new spin or leap waits 600 ticks after one starts.
     */
    private static final int SPIN_DURATION_TICKS = 16;
    private static final int SPIN_COOLDOWN_TICKS = 600;
    private static final int SPIN_DAMAGE_ELAPSED_TICKS = 5;
    private static final int MIN_OFFHAND_ATTACK_DELAY = 6;
    /**
     * After this many normal strikes, doHurtTarget zeroes the cooldown, so the next strike within
     * reach becomes a spin.
     */
    private static final int ATTACKS_TO_REFRESH_SPIN = 3;
    /**
     * The leap fires only while the target is farther than 2.45 blocks and no farther than 9
     * blocks.
     */
    private static final double SPIN_LEAP_TRIGGER_RANGE = 9.0D;
    private static final double SPIN_LEAP_SPEED = 1.18D;
    private static final double SPIN_BACK_LEAP_SPEED = 0.95D;
    private static final double SPIN_LEAP_Y = 0.35D;
    private static final double SPIN_DAMAGE_RADIUS = 2.8D;
    /**
     * Makes the idle spread pose fade in over 4 ticks and fade out over 5.
     */
    private static final float IDLE_SPREAD_POSE_BLEND_IN_STEP = 1F / 4F;
    private static final float IDLE_SPREAD_POSE_BLEND_OUT_STEP = 1F / 5F;

    /**
     * A value of -1 means no offhand strike is queued; a positive value counts down to the strike.
     */
    private int offhandAttackDelay = -1;
    private LivingEntity offhandAttackTarget;
    private int attackRoundCounter = 0;
    private int spinTicks = 0;
    private int spinCooldown = 0;
    private boolean spinDamageApplied = false;
    private boolean leapSpinPending = false;
    private int leapSpinTicks = 0;
    private boolean leapBackAfterSpinDamage = false;
    /**
     * Holds the entity the leap or spin was aimed at; leapAwayFromSpinTarget reads it to pick the
     * leap-back direction.
     */
    private LivingEntity spinLeapTarget;
    /**
     * A unit horizontal vector pointing away from the target, captured when the spin starts; it is
     * used if the target is gone by the time of the leap-back.
     */
    private double spinLeapFallbackDirectionX = 0.0D;
    private double spinLeapFallbackDirectionZ = 0.0D;
    private float clientSpinYaw = 0.0F;
    private float idleSpreadPoseBlend = 0.0F;
    private float idleSpreadPoseBlendO = 0.0F;
    /**
     * Starts at MIN_VALUE so the first client call always advances the blend.
     */
    private int lastIdleSpreadPoseBlendTick = Integer.MIN_VALUE;

    public DesertRaiderSandDancerEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // Lets the mob step up a full block while walking.
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPINNING, false);
    }

    public static AttributeSupplier.Builder createDesertRaiderSandDancerAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.4D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.MAX_HEALTH, 35.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0D)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.15D;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.45D;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 10;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 8;
    }

    @Override
    public double getDodgeChance() {
        // A positive configured value wins; a value of zero or below falls back to a 30% dodge
        // chance.
        double configuredDodge = super.getDodgeChance();
        return configuredDodge > 0.0D ? configuredDodge : 0.30D;
    }

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.SICKLE_SWORD.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.SICKLE_SWORD.get()));
    }

    @Override
    protected void registerGoals() {
        // These goals are added before the base class registers its own, at priorities 5 to 7.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 5.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void tick() {
        super.tick();

        // The order matters here. The offhand tick runs first and clears itself during a spin. The
        // pending-leap check can then start a spin before tryStartLeapSpin looks at the state.
        // tickSpinState runs last, so a spin started this tick plays its first tick immediately.
        if (!this.level().isClientSide) {
            if (this.isUsingSpinSkill()) {
                // Cancelling every tick keeps normal swings from overlapping a spin or a pending
                // leap.
                this.cancelAttackCycle();
                BetterCombatIntegration.cancelCurrentAttack(this);
            }
            this.tickOffhandStrike();
            this.tickLeapSpinTrigger();
            this.tryStartLeapSpin();
            this.tickSpinState();
        } else if (this.isSpinning()) {
            // The client only advances its local yaw, by the same 48 degrees per tick that
            // applySpinRotation uses on the server.
            this.clientSpinYaw += 48.0F;
        } else {
            this.clientSpinYaw = 0.0F;
        }
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        if (this.isUsingSpinSkill()) {
            return false;
        }

        if (this.usingBetterCombat()) {
            // When Better Combat drives attacks, the base class handles the hit and no spin or
            // offhand logic runs here.
            return super.doHurtTarget(entity);
        }

        if (entity instanceof LivingEntity living) {
            // Within reach and off cooldown: spin instead of a normal strike
            if (this.spinCooldown <= 0 && this.distanceToSqr(living) <= ATTACK_REACH * ATTACK_REACH) {
                // Passing true makes the mob leap back after the spin damage lands.
                this.startSpinAttack(true, living);
                return true;
            }

            boolean success = this.performScaledAttack(living, 1.0F);
            this.attackRoundCounter++;

            // For example, three normal hits while the cooldown is running reset it to zero.
            if (this.attackRoundCounter >= ATTACKS_TO_REFRESH_SPIN) {
                this.attackRoundCounter = 0;
                this.spinCooldown = 0;
            }

            if (living.isAlive()) {
                this.scheduleOffhandStrike(living);
            }
            return success;
        }

        return super.doHurtTarget(entity);
    }

    /**
     * Counts the queued delay down each server tick. At zero it swings the offhand and hits for
     * 85% damage if the target is still alive, then clears the queue either way. A spin, a pending
     * leap or Better Combat drops any queued strike.
     */
    private void tickOffhandStrike() {
        if (this.isUsingSpinSkill()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
            return;
        }

        if (this.usingBetterCombat()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
            return;
        }

        if (this.offhandAttackDelay > 0) {
            this.offhandAttackDelay--;
            if (this.offhandAttackDelay == 0 && this.offhandAttackTarget != null && this.offhandAttackTarget.isAlive()) {
                this.swing(InteractionHand.OFF_HAND, true);
                this.performScaledAttack(this.offhandAttackTarget, 0.85F);
            }
            if (this.offhandAttackDelay == 0) {
                this.offhandAttackDelay = -1;
                this.offhandAttackTarget = null;
            }
        } else if (this.offhandAttackTarget != null && !this.offhandAttackTarget.isAlive()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
        }
    }

    /**
     * The cooldown ticks down every server tick, whether or not a spin is running.
     */
    private void tickSpinState() {
        if (this.spinCooldown > 0) {
            this.spinCooldown--;
        }

        if (this.spinTicks <= 0) {
            // Catches a flag that is set with no ticks left, for example after loading, and clears
            // it.
            if (this.isSpinning()) {
                this.finishSpinState();
            }
            return;
        }

        if (!this.isSpinning()) {
            this.setSpinning(true);
        }

        // The elapsed count is taken before the decrement. With 16 ticks it reads 0 on the first
        // tick, and reaches 5 when spinTicks is 11, so damage lands there.
        int elapsed = SPIN_DURATION_TICKS - this.spinTicks;
        this.spinTicks--;
        this.applySpinRotation();

        if (!this.spinDamageApplied && elapsed >= SPIN_DAMAGE_ELAPSED_TICKS) {
            this.applySpinDamage();
            this.spinDamageApplied = true;
            // Only spins started from melee reach leap back. Spins that follow a leap pass false.
            if (this.leapBackAfterSpinDamage) {
                this.leapAwayFromSpinTarget();
                this.leapBackAfterSpinDamage = false;
                this.spinLeapTarget = null;
            }
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            this.spawnSpinParticles(serverLevel);
        }

        // The state is cleared on the same tick the last spin tick runs, not one tick later.
        if (this.spinTicks == 0) {
            this.finishSpinState();
        }
    }

    private void finishSpinState() {
        this.spinDamageApplied = false;
        this.leapBackAfterSpinDamage = false;
        this.spinLeapTarget = null;
        this.spinLeapFallbackDirectionX = 0.0D;
        this.spinLeapFallbackDirectionZ = 0.0D;
        this.setSpinning(false);
        this.clientSpinYaw = 0.0F;
    }

    /**
     * Turns the visual rotation 48 degrees per tick; over 16 ticks that is 768 degrees, a little
     * over two full turns.
     */
    private void applySpinRotation() {
        if (!this.level().isClientSide) {
            float yawAdd = 48.0F;
            float visualYaw = this.getYRot() + yawAdd;
            this.setImmediateVisualRotation(visualYaw, visualYaw, this.getXRot());
            this.clientSpinYaw += yawAdd;
        }
    }

    private void spawnSpinParticles(ServerLevel serverLevel) {
        RandomSource random = serverLevel.random;
        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Taking the square root of a uniform value spreads the three particles evenly over a
            // disc of radius 2.8, instead of clustering them at the centre.
            double radius = Math.sqrt(random.nextDouble()) * SPIN_DAMAGE_RADIUS;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    this.getX() + offsetX,
                    this.getY() + 0.9,
                    this.getZ() + offsetZ,
                    1,
                    0.05D,
                    0.02D,
                    0.05D,
                    0.0D
            );
        }
    }


    @Override
    protected float getDecoupledVisualBodyTurnSpeed() {
        // While spinning, the turn-speed limit is raised to 360; otherwise the base value applies.
        return this.isSpinning() ? 360.0F : super.getDecoupledVisualBodyTurnSpeed();
    }

    @Override
    protected float getDecoupledVisualHeadTurnSpeed() {
        return this.isSpinning() ? 360.0F : super.getDecoupledVisualHeadTurnSpeed();
    }

    @Override
    public boolean shouldSkipBaseRotation() {
        return this.isSpinning();
    }

    @Override
    protected float tickHeadTurn(float bodyRot, float headRot) {
        // During a spin, head and body are forced to the current yaw, so the base head-turn logic
        // can't pull them elsewhere.
        if (this.isSpinning()) {
            float yaw = this.getYRot();
            this.yHeadRot = yaw;
            this.yBodyRot = yaw;
            return yaw;
        }

        return super.tickHeadTurn(bodyRot, headRot);
    }

    /**
     * After a leap, the spin starts once the mob is on the ground and at least 10 of the 18 ticks
     * have passed (leapSpinTicks at 8 or below). If it never lands, the spin starts when the
     * counter reaches 0. These spins do not leap back.
     */
    private void tickLeapSpinTrigger() {
        if (!this.leapSpinPending) {
            return;
        }

        if (this.leapSpinTicks > 0) {
            this.leapSpinTicks--;
        }

        if ((this.onGround() && this.leapSpinTicks <= 8) || this.leapSpinTicks <= 0) {
            this.leapSpinPending = false;
            this.startSpinAttack(false, this.spinLeapTarget);
        }
    }

    /**
     * A leap needs the mob on the ground, no spin, no pending leap and a zero cooldown.
     */
    private void tryStartLeapSpin() {
        if (this.isSpinning() || this.leapSpinPending || this.spinCooldown > 0 || !this.onGround()) {
            return;
        }

        LivingEntity target = this.getHywTargetForPursuitMovement();
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }

        // Leap only when the target is beyond melee reach but inside the trigger range
        double distanceSq = this.distanceToSqr(target);
        double reachSq = ATTACK_REACH * ATTACK_REACH;
        if (distanceSq <= reachSq || distanceSq > SPIN_LEAP_TRIGGER_RANGE * SPIN_LEAP_TRIGGER_RANGE) {
            return;
        }

        Vec3 direction = new Vec3(target.getX() - this.getX(), 0.0D, target.getZ() - this.getZ());
        // A target almost directly above or below gives no horizontal direction, so no leap
        // happens.
        if (direction.lengthSqr() < 1.0E-4D) {
            return;
        }

        this.cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        this.performDirectionalLeap(direction, SPIN_LEAP_SPEED, SPIN_LEAP_Y);
        this.leapSpinPending = true;
        this.leapSpinTicks = 18;
        this.spinLeapTarget = target;
        // The cooldown is set at the leap, and startSpinAttack sets it to 600 again when the spin
        // begins.
        this.spinCooldown = SPIN_COOLDOWN_TICKS;
        this.attackRoundCounter = 0;
    }

    /**
     * Resets all spin fields for a fresh 16-tick spin and raises the synced flag at once. It also
     * stops path navigation so the mob does not keep walking during the spin.
     */
    private void startSpinAttack(boolean leapBackAfterDamage, LivingEntity target) {
        this.cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        this.spinTicks = SPIN_DURATION_TICKS;
        this.spinCooldown = SPIN_COOLDOWN_TICKS;
        this.spinDamageApplied = false;
        this.leapBackAfterSpinDamage = leapBackAfterDamage;
        this.spinLeapTarget = target;
        // The direction is captured now, while the target is still known to be valid.
        this.updateSpinLeapFallbackDirection(target);
        this.leapSpinPending = false;
        this.setSpinning(true);
        this.getNavigation().stop();
    }

    /**
     * Stores a normalized horizontal vector pointing from the target toward this mob. If the
     * target is invalid or at the same spot, it uses the direction from the mob's current yaw
     * instead.
     */
    private void updateSpinLeapFallbackDirection(LivingEntity target) {
        Vec3 direction = Vec3.ZERO;
        if (target != null && target.isAlive() && !target.isRemoved()) {
            direction = new Vec3(this.getX() - target.getX(), 0.0D, this.getZ() - target.getZ());
        }
        if (direction.lengthSqr() < 1.0E-4D) {
            direction = Vec3.directionFromRotation(0.0F, this.getYRot());
        }

        direction = direction.normalize();
        this.spinLeapFallbackDirectionX = direction.x;
        this.spinLeapFallbackDirectionZ = direction.z;
    }

    /**
     * Picks the leap-back direction in three steps: away from the live target, else the saved
     * fallback vector, else the facing yaw. spinLeapTarget is not saved to NBT, so after a reload
     * the leap-back uses the saved fallback vector.
     */
    private void leapAwayFromSpinTarget() {
        LivingEntity target = this.spinLeapTarget;
        Vec3 direction = Vec3.ZERO;
        if (target != null && target.isAlive() && !target.isRemoved()) {
            direction = new Vec3(this.getX() - target.getX(), 0.0D, this.getZ() - target.getZ());
        }
        if (direction.lengthSqr() < 1.0E-4D) {
            direction = new Vec3(this.spinLeapFallbackDirectionX, 0.0D, this.spinLeapFallbackDirectionZ);
        }
        if (direction.lengthSqr() < 1.0E-4D) {
            direction = Vec3.directionFromRotation(0.0F, this.getYRot());
        }
        this.performReachableDirectionalLeap(direction, SPIN_BACK_LEAP_SPEED, SPIN_LEAP_Y, 1.5D, 3.0D, 120.0D);
    }

    private void applySpinDamage() {
        // The area is the bounding box grown by 2.8 on every side, so it is square, not a circle.
        // The predicate keeps out this mob and anything ServerRelationHelper does not treat as an
        // enemy.
        AABB area = this.getBoundingBox().inflate(SPIN_DAMAGE_RADIUS);
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != this && ServerRelationHelper.isEnemyRelation(this, target));

        for (LivingEntity living : targets) {
            // Resetting the invulnerability frames lets the spin hit land even right after another
            // hit. Damage is the attack damage times 1.2, so a base of 1.4 with no modifiers gives
            // 1.68.
            living.invulnerableTime = 0;
            living.hurt(this.damageSources().mobAttack(this),
                    (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.20F));
        }
    }

    private void scheduleOffhandStrike(LivingEntity target) {
        this.offhandAttackTarget = target;
        // With an animation time of 10, (10 + 1) / 2 = 5, which the minimum raises to 6 ticks.
        this.offhandAttackDelay = Math.max(MIN_OFFHAND_ATTACK_DELAY, (this.getBaseAttackAnimationTime() + 1) / 2);
    }

    /**
     * Scales the base class hit by adding a transient ADD_MULTIPLIED_TOTAL modifier of multiplier
     * - 1 around the call. A multiplier of 0.85 adds -0.15, so the hit does 85% damage; 1.0 adds
     * 0. The modifier is removed afterwards so the scaling does not persist.
     */
    private boolean performScaledAttack(LivingEntity target, float multiplier) {
        AttributeInstance attributeInstance = this.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier modifier = null;
        if (attributeInstance != null) {
            modifier = new AttributeModifier(AttributeModifierIdUtil.id(DAMAGE_SCALE_MODIFIER), multiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            attributeInstance.addTransientModifier(modifier);
        }

        boolean success = super.doHurtTarget(target);

        if (attributeInstance != null && modifier != null) {
            attributeInstance.removeModifier(modifier);
        }

        return success;
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        // Better Combat attacks are blocked during a spin and during a pending leap.
        return !this.isUsingSpinSkill();
    }

    @Override
    protected boolean allowEpicFightAttack() {
        return false;
    }

    @Override
    protected boolean allowEquipmentReplacement() {
        return false;
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SCROLL_DESERT_RAIDER_SAND_DANCER.get();
    }

    @Override
    public int getSkinCounts() {
        return 2;
    }

    public double getRangedDamageModifier() {
        return 1.0D;
    }

    /**
     * On the server this is just 1 or 0. On the client the blend moves one step at most once per
     * tickCount, however many times it is called per frame. The previous value is kept for
     * interpolation. For example, going active from 0 gives 0.25 and then 0.5, and partialTicks
     * 0.5 between those returns 0.375.
     */
    public float getClientIdleSpreadPoseBlend(boolean active, float partialTicks) {
        if (!this.level().isClientSide) {
            return active ? 1.0F : 0.0F;
        }

        if (lastIdleSpreadPoseBlendTick != tickCount) {
            idleSpreadPoseBlendO = idleSpreadPoseBlend;
            idleSpreadPoseBlend = clamp01(idleSpreadPoseBlend + (active ? IDLE_SPREAD_POSE_BLEND_IN_STEP : -IDLE_SPREAD_POSE_BLEND_OUT_STEP));
            lastIdleSpreadPoseBlendTick = tickCount;
        }

        partialTicks = clamp01(partialTicks);
        return idleSpreadPoseBlendO + (idleSpreadPoseBlend - idleSpreadPoseBlendO) * partialTicks;
    }

    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }
        return Math.min(value, 1.0F);
    }

    public boolean isSpinning() {
        return this.entityData.get(SPINNING);
    }

    private boolean isUsingSpinSkill() {
        // A pending leap counts as using the skill, so attacks stay suppressed between takeoff and
        // the spin.
        return this.isSpinning() || this.leapSpinPending;
    }

    private void setSpinning(boolean spinning) {
        this.entityData.set(SPINNING, spinning);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Only the counters and the fallback vector are written; the target references are not.
        compound.putInt("SandDanceSpinTicks", this.spinTicks);
        compound.putInt("SandDanceSpinCooldown", this.spinCooldown);
        compound.putInt("SandDanceAttackRoundCounter", this.attackRoundCounter);
        compound.putBoolean("SandDanceSpinDamageApplied", this.spinDamageApplied);
        compound.putBoolean("SandDanceLeapSpinPending", this.leapSpinPending);
        compound.putInt("SandDanceLeapSpinTicks", this.leapSpinTicks);
        compound.putBoolean("SandDanceLeapBackAfterSpinDamage", this.leapBackAfterSpinDamage);
        compound.putDouble("SandDanceSpinLeapFallbackDirectionX", this.spinLeapFallbackDirectionX);
        compound.putDouble("SandDanceSpinLeapFallbackDirectionZ", this.spinLeapFallbackDirectionZ);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.spinTicks = compound.getInt("SandDanceSpinTicks");
        this.spinCooldown = compound.getInt("SandDanceSpinCooldown");
        this.attackRoundCounter = compound.getInt("SandDanceAttackRoundCounter");
        this.spinDamageApplied = compound.getBoolean("SandDanceSpinDamageApplied");
        this.leapSpinPending = compound.getBoolean("SandDanceLeapSpinPending");
        this.leapSpinTicks = compound.getInt("SandDanceLeapSpinTicks");
        this.leapBackAfterSpinDamage = compound.getBoolean("SandDanceLeapBackAfterSpinDamage");
        // The fallback vector defaults to zero when absent, and is zeroed when no spin is active,
        // so a stale vector cannot steer a later leap.
        this.spinLeapFallbackDirectionX = compound.contains("SandDanceSpinLeapFallbackDirectionX")
                ? compound.getDouble("SandDanceSpinLeapFallbackDirectionX")
                : 0.0D;
        this.spinLeapFallbackDirectionZ = compound.contains("SandDanceSpinLeapFallbackDirectionZ")
                ? compound.getDouble("SandDanceSpinLeapFallbackDirectionZ")
                : 0.0D;
        if (this.spinTicks <= 0) {
            this.spinLeapFallbackDirectionX = 0.0D;
            this.spinLeapFallbackDirectionZ = 0.0D;
        }
        // The synced flag is rebuilt from spinTicks rather than stored.
        this.setSpinning(this.spinTicks > 0);
    }
}
