/*
 * A melee mob with a two-hit thrust combo, a repeating chain of three charging dashes, and a
 * second phase at half health. On the server, tick runs the weapon stance, the pending second
 * thrust, the dash state machine and the phase check in that order; the client only adds stealth
 * particles. The dash counters decide isUsingDashSkill, which blocks melee and clears a pending
 * thrust while a chain runs. Three synced flags carry dashing, stealth and weapon-on-back state to
 * clients. The save methods store every counter so a reload resumes a chain or combo where it
 * stopped.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.List;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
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
import minelio.hundred_years_war.main.entity.entities.tags.CounterRanged;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.utils.BackItemHolder;
import minelio.hundred_years_war.main.entity.utils.StealthRenderableEntity;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DesertRaiderAssassinChiefEntity extends BaseCombatEntity implements LightUnit, CounterRanged, BackItemHolder, StealthRenderableEntity {
    /**
     * Synced so clients see the dash; isPushable and push also read it, so the dashing mob is not
     * pushed and does not push others.
     */
    private static final EntityDataAccessor<Boolean> DASHING = SynchedEntityData.defineId(
            DesertRaiderAssassinChiefEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Synced flag that getBackItem reads to show the blade on the back; setWeaponOnBack keeps the
     * main hand in step with it.
     */
    private static final EntityDataAccessor<Boolean> WEAPON_ON_BACK = SynchedEntityData.defineId(
            DesertRaiderAssassinChiefEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Synced flag that the client reads for stealth particles and for isStealthedForRendering; it
     * is only set during a phase-two dash chain.
     */
    private static final EntityDataAccessor<Boolean> STEALTHED = SynchedEntityData.defineId(
            DesertRaiderAssassinChiefEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * Measured in ticks: 10 * 20 = 200 ticks, or 10 seconds at 20 ticks per second, between the
     * start of one dash chain and the earliest start of the next.
     */
    private static final int SPIN_THRUST_COOLDOWN = 10 * 20;
    /**
     * Ticks between the first thrust in doHurtTarget and the follow-up thrust in tickSecondThrust.
     */
    private static final int SECOND_THRUST_DELAY = 12;
    /**
     * Ticks each single dash lasts; the velocity is set again on every one of them.
     */
    private static final int DASH_DURATION = 10;
    /**
     * Pause in ticks after each dash, including the last one, so isUsingDashSkill stays true for
     * these ticks after a chain ends.
     */
    private static final int DASH_CHAIN_DELAY = 10;
    private static final int WEAPON_STOW_IDLE_TICKS = 4 * 20;
    /**
     * Amount added to each side of the primary target's box when collecting thrust victims.
     */
    private static final double THRUST_RADIUS = 2.35D;
    /**
     * Damage share for entities hit by the thrust other than the primary target.
     */
    private static final float THRUST_AOE_DAMAGE_MULTIPLIER = 0.5F;
    private static final double THRUST_PARTICLE_JITTER = 0.18D;
    /**
     * Amount added to each side of this mob's own box when collecting dash victims on each dash
     * tick.
     */
    private static final double DASH_DAMAGE_RADIUS = 1.55D;
    /**
     * Length of the velocity vector in blocks per tick, set along the unit dash direction.
     */
    private static final double DASH_SPEED = 1.25D;
    // 隐身时每个粒子颗粒的颜色
    private static final double INVISIBILITY_PARTICLE_COLOR = 246D / 255D;

    /**
     * A value of -1 means no second thrust is pending; a positive value counts down to the
     * follow-up hit.
     */
    private int secondThrustDelay = -1;
    /**
     * Target of the first thrust, reused for the follow-up; resolveThrustTarget picks a new one if
     * it has died by then.
     */
    private LivingEntity secondThrustTarget;
    /**
     * Starts at the full cooldown, so a new mob cannot dash for 200 ticks unless phase two clears
     * the cooldown first.
     */
    private int skillCooldown = SPIN_THRUST_COOLDOWN;
    private int dashTicks = 0;
    private int dashDelay = 0;
    private int idleTicks = 0;
    /**
     * Dashes still to start in the current chain; startSingleDash lowers it each time a dash
     * begins.
     */
    private int remainingDashes = 0;
    /**
     * One-way latch, saved to NBT, so the half-health cooldown reset happens once per mob.
     */
    private boolean phaseTwoTriggered = false;
    /**
     * Marks a phase-two chain: its dashes deal more damage and stealth lasts until the chain ends.
     */
    private boolean enhancedDashChain = false;
    /**
     * Unit vector of the current dash, defaulting to +Z and saved so a dash in progress keeps its
     * heading after a reload.
     */
    private double dashDirectionX = 0.0D;
    private double dashDirectionY = 0.0D;
    private double dashDirectionZ = 1.0D;

    public DesertRaiderAssassinChiefEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // A step height of one block lets the mob walk and dash up full-block ledges.
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DASHING, false);
        builder.define(WEAPON_ON_BACK, false);
        builder.define(STEALTHED, false);
    }

    public static AttributeSupplier.Builder createDesertRaiderAssassinChiefAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.ATTACK_DAMAGE, 3.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0D)
                .add(Attributes.MAX_HEALTH, 100.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.35D)
                .add(HywAttributes.ATTACK_REACH, 3.0D);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 9;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 4;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 10;
    }

    /**
     * The dodge chance is never below 0.5: with a base of 0.2 it returns 0.5, and with a base of
     * 0.7 it returns 0.7.
     */
    @Override
    public double getDodgeChance() {
        return Math.max(super.getDodgeChance(), 0.5D);
    }

    @Override
    protected void setDefaultEquipment() {
        // The same blade item that setWeaponOnBack puts back in the hand when the weapon is drawn.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.LONG_HANDLED_BLADE.get()));
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);
        // The memento drops on every death, in addition to the loot from the superclass.
        this.spawnAtLocation(new ItemStack(HywItemRegistry.MEMENTO_DESERT_RAIDER_ASSASSIN.get()));
    }

    @Override
    protected void registerGoals() {
        // These idle goals go in before the superclass goals; a lower priority number wins in the
        // goal selector.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.85D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void tick() {
        super.tick();
        // All gameplay state changes happen on the server; the client only draws effects from the
        // synced flags.
        if (!this.level().isClientSide) {
            // A running dash skill cancels any melee swing on every tick, so attacks and dashes
            // never overlap.
            if (this.isUsingDashSkill()) {
                this.cancelAttackCycle();
                BetterCombatIntegration.cancelCurrentAttack(this);
            }
            // The phase check runs after the dash step, so a cooldown it clears is first seen by
            // tickDashSkill on the next tick.
            this.tickWeaponStowState();
            this.tickSecondThrust();
            this.tickDashSkill();
            this.tickPhaseTwoRefresh();
        } else if (this.isAssassinStealthed()) {
            this.tickStealthParticles();
        }
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        // No melee during a dash chain, including the pauses between dashes.
        if (this.isUsingDashSkill()) {
            return false;
        }

        // Draws the blade before the hit so the weapon is in hand for the swing.
        this.enterCombatStance();
        // When BetterCombat handles attacks, the base attack is used and no follow-up thrust is
        // scheduled.
        if (this.usingBetterCombat()) {
            return super.doHurtTarget(entity);
        }
        // A non-living entity falls back to the current targets through resolveThrustTarget.
        LivingEntity primaryTarget = entity instanceof LivingEntity livingEntity ? livingEntity : this.resolveThrustTarget(null);
        // First thrust at full strength; the follow-up is queued at 0.9x for 12 ticks later.
        boolean success = this.performThrustAreaDamage(primaryTarget, 1.0F);
        this.secondThrustTarget = primaryTarget;
        this.secondThrustDelay = SECOND_THRUST_DELAY;
        // Reports success for any living entity, even if every hurt call was rejected.
        return success || entity instanceof LivingEntity;
    }

    /**
     * With no target the blade goes to the back at once on every tick; with a target it is drawn.
     */
    private void tickWeaponStowState() {
        if (this.hasCombatTarget()) {
            this.enterCombatStance();
            return;
        }
        this.idleTicks = 0;
        this.setWeaponOnBack(true);
    }

    private boolean hasCombatTarget() {
        return this.getHywTarget() != null || this.getTarget() != null;
    }

    private void enterCombatStance() {
        this.idleTicks = 0;
        this.setWeaponOnBack(false);
    }

    /**
     * Example: doHurtTarget sets the delay to 12, each tick lowers it, and on the tick it reaches
     * 0 the swing restarts and a 0.9x thrust lands; the delay then goes back to -1. A dash chain
     * drops any pending thrust.
     */
    private void tickSecondThrust() {
        if (this.isUsingDashSkill()) {
            this.secondThrustDelay = -1;
            this.secondThrustTarget = null;
            return;
        }
        if (this.secondThrustDelay <= 0) {
            return;
        }

        this.secondThrustDelay--;
        if (this.secondThrustDelay == 0) {
            this.restartMainHandSwing();
            this.performThrustAreaDamage(this.secondThrustTarget, 0.9F);
            this.secondThrustDelay = -1;
            this.secondThrustTarget = null;
        }
    }

    /**
     * Clearing the swing state first makes swing start a fresh animation even if the first
     * thrust's swing is still running.
     */
    private void restartMainHandSwing() {
        this.swinging = false;
        this.swingTime = -1;
        this.swing(InteractionHand.MAIN_HAND, true);
    }

    private void tickPhaseTwoRefresh() {
        // At max health 100 this fires once health is 50 or less; clearing the cooldown lets a
        // chain start as soon as no dash skill is running.
        if (!this.phaseTwoTriggered && this.getHealth() <= this.getMaxHealth() * 0.5F) {
            this.phaseTwoTriggered = true;
            this.skillCooldown = 0;
        }
    }

    /**
     * The cooldown counts down on every tick, even mid-chain. An active dash takes priority, then
     * the pause between dashes, then the random chance to start a new chain.
     */
    private void tickDashSkill() {
        if (this.skillCooldown > 0) {
            this.skillCooldown--;
        }

        if (this.dashTicks > 0) {
            this.dashTicks--;
            // Velocity and facing are set again on every dash tick, so friction and collisions do
            // not slow the charge before it ends.
            this.applyFixedDashMotion();
            this.applyDashDamage();
            if (this.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.4D, this.getZ(), 4, 0.2D, 0.05D, 0.2D, 0.0D);
            }
            // At the end of a dash the mob slows to 35% of its velocity, and the pause before the
            // next dash starts.
            if (this.dashTicks == 0) {
                this.setDashing(false);
                this.dashDelay = DASH_CHAIN_DELAY;
                this.setDeltaMovement(this.getDeltaMovement().scale(0.35D));
                // Stealth ends only after the last dash of a phase-two chain, not between its
                // dashes.
                if (this.remainingDashes <= 0 && this.enhancedDashChain) {
                    this.setAssassinStealthed(false);
                    this.enhancedDashChain = false;
                }
            }
            return;
        }

        if (this.dashDelay > 0) {
            this.dashDelay--;
            // After the final dash, remainingDashes is 0, so the pause just runs out and the chain
            // is over.
            if (this.dashDelay == 0 && this.remainingDashes > 0) {
                this.startSingleDash();
            }
            return;
        }

        // Once off cooldown and holding a valid target, each tick has a 1-in-20 chance to start a
        // chain, so the wait is about 20 ticks on average.
        if (this.skillCooldown <= 0 && this.isValidDashTarget(this.getHywTarget()) && this.getRandom().nextInt(20) == 0) {
            this.startDashChain();
        }
    }

    private void startDashChain() {
        this.cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        this.enterCombatStance();
        // Drops a pending follow-up thrust so it cannot land during the chain.
        this.secondThrustDelay = -1;
        this.secondThrustTarget = null;
        // Example: 3 dashes of 10 ticks, each followed by a 10-tick pause, keep the skill active
        // for about 60 ticks.
        this.remainingDashes = 3;
        this.enhancedDashChain = this.phaseTwoTriggered;
        if (this.enhancedDashChain) {
            this.setAssassinStealthed(true);
        }
        this.startSingleDash();
        // Set after the first dash begins, so the 200-tick cooldown counts down while the chain is
        // still running.
        this.skillCooldown = SPIN_THRUST_COOLDOWN;
    }

    private void startSingleDash() {
        LivingEntity target = this.chooseDashTarget();
        // With no valid target the whole chain is cancelled, and any stealth from a phase-two
        // chain is removed.
        if (target == null) {
            this.remainingDashes = 0;
            this.setDashing(false);
            if (this.enhancedDashChain) {
                this.setAssassinStealthed(false);
                this.enhancedDashChain = false;
            }
            return;
        }

        // Aims from box center to box center, including height, so a dash can climb or drop toward
        // the target.
        Vec3 direction = target.getBoundingBox().getCenter().subtract(this.getBoundingBox().getCenter());
        // If the centers nearly overlap, the dash goes horizontally along the current facing.
        if (direction.lengthSqr() < 0.0001D) {
            direction = Vec3.directionFromRotation(0.0F, this.getYRot());
        }
        this.setDashDirection(direction);
        // Motion is applied at once so the dash already moves on its first tick; stopping
        // navigation keeps pathing from steering against it.
        this.applyFixedDashMotion();
        this.hasImpulse = true;
        this.getNavigation().stop();

        this.dashTicks = DASH_DURATION;
        // From the 3 set by startDashChain this goes 2, 1, 0 as each of the three dashes begins.
        this.remainingDashes--;
        this.setDashing(true);
        this.level().playSound(null, this, SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.HOSTILE, 0.9F, 1.1F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // Any positive damage updates the stance: the blade is drawn if there is a target and
        // stowed if not.
        if (!this.level().isClientSide && amount > 0.0F) {
            if (this.hasCombatTarget()) {
                this.enterCombatStance();
            } else {
                this.setWeaponOnBack(true);
            }
        }
        return hurt;
    }

    @Override
    public void push(Entity entity) {
        if (this.isDashing()) {
            return;
        }
        super.push(entity);
    }

    @Override
    public boolean isPushable() {
        return !this.isDashing() && super.isPushable();
    }

    @Override
    protected boolean shouldIgnoreDesiredDistanceCollision() {
        return this.isDashing();
    }

    /**
     * Picks at random among valid targets within 12 blocks of its own box, so each dash in a chain
     * may aim at a different entity. If none is in range, it falls back to the main target even
     * when that target is farther away.
     */
    private LivingEntity chooseDashTarget() {
        AABB area = this.getBoundingBox().inflate(12.0D);
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, area, this::isValidDashTarget);
        if (targets.isEmpty()) {
            LivingEntity target = this.getHywTarget();
            return this.isValidDashTarget(target) ? target : null;
        }
        return targets.get(this.getRandom().nextInt(targets.size()));
    }

    private boolean isValidDashTarget(LivingEntity target) {
        // Excludes itself, dead and removed entities, plus anything the inherited isValidTarget
        // rejects.
        return target != null && target != this && target.isAlive() && !target.isRemoved() && this.isValidTarget(target);
    }

    /**
     * Example with attack damage 3: a first thrust deals 3 to the primary target and 1.5 to others
     * nearby, and the follow-up deals 2.7 and 1.35. Clearing invulnerableTime lets these hits land
     * during the target's hit cooldown. The result is true if any hurt call succeeded, and the
     * particle is sent even when nothing was hurt.
     */
    private boolean performThrustAreaDamage(LivingEntity preferredTarget, float multiplier) {
        LivingEntity primaryTarget = this.resolveThrustTarget(preferredTarget);
        if (primaryTarget == null) {
            return false;
        }

        boolean hit = false;
        AABB area = primaryTarget.getBoundingBox().inflate(THRUST_RADIUS);
        for (LivingEntity living : this.level().getEntitiesOfClass(LivingEntity.class, area, target -> this.isValidThrustTarget(target, primaryTarget))) {
            float damageMultiplier = multiplier * (living == primaryTarget ? 1.0F : THRUST_AOE_DAMAGE_MULTIPLIER);
            living.invulnerableTime = 0;
            hit |= living.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * damageMultiplier));
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            this.sendThrustParticle(serverLevel, primaryTarget);
        }
        return hit;
    }

    /**
     * The preferred entity is tried first, then the mod's target, then the vanilla target; each
     * must be alive and not removed.
     */
    private LivingEntity resolveThrustTarget(LivingEntity preferredTarget) {
        if (preferredTarget != null && preferredTarget.isAlive() && !preferredTarget.isRemoved()) {
            return preferredTarget;
        }

        LivingEntity hywTarget = this.getHywTarget();
        if (hywTarget != null && hywTarget.isAlive() && !hywTarget.isRemoved()) {
            return hywTarget;
        }

        LivingEntity target = this.getTarget();
        return target != null && target.isAlive() && !target.isRemoved() ? target : null;
    }

    private boolean isValidThrustTarget(LivingEntity target, LivingEntity primaryTarget) {
        if (target == this) {
            return false;
        }

        // Current targets are hit even without an enemy relation; any other entity needs one from
        // ServerRelationHelper.
        return target == primaryTarget
                || target == this.getTarget()
                || target == this.getHywTarget()
                || ServerRelationHelper.isEnemyRelation(this, target);
    }

    private void sendThrustParticle(ServerLevel serverLevel, LivingEntity center) {
        // The particle shifts by up to ±0.09 horizontally and sits at 55% of the target's height,
        // ±0.05.
        double x = center.getX() + (this.getRandom().nextDouble() - 0.5D) * THRUST_PARTICLE_JITTER;
        double y = center.getY() + center.getBbHeight() * 0.55D + (this.getRandom().nextDouble() - 0.5D) * 0.1D;
        double z = center.getZ() + (this.getRandom().nextDouble() - 0.5D) * THRUST_PARTICLE_JITTER;
        serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Runs on every dash tick and resets invulnerability, so an entity that stays in range is hit
     * each tick. With attack damage 3, each hit deals 1.425, or 1.875 in a phase-two chain. The
     * knockback direction is taken from the mob toward the victim, so victims are pushed away.
     */
    private void applyDashDamage() {
        AABB area = this.getBoundingBox().inflate(DASH_DAMAGE_RADIUS);
        for (LivingEntity living : this.level().getEntitiesOfClass(LivingEntity.class, area, this::isValidDashTarget)) {
            living.invulnerableTime = 0;
            living.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * (this.enhancedDashChain ? 0.625F : 0.475F)));
            living.knockback(0.35D, this.getX() - living.getX(), this.getZ() - living.getZ());
        }
    }

    private void setDashDirection(Vec3 direction) {
        // Falls back to the horizontal facing when the direction is nearly zero, so normalize
        // never divides by a near-zero length.
        if (direction.lengthSqr() < 0.0001D) {
            direction = Vec3.directionFromRotation(0.0F, this.getYRot());
        }
        Vec3 normalized = direction.normalize();
        this.dashDirectionX = normalized.x;
        this.dashDirectionY = normalized.y;
        this.dashDirectionZ = normalized.z;
    }

    private Vec3 getDashDirection() {
        Vec3 direction = new Vec3(this.dashDirectionX, this.dashDirectionY, this.dashDirectionZ);
        // A zero vector can come from a save without the direction keys, since getDouble reads
        // missing keys as 0; the direction is then reset to the current facing.
        if (direction.lengthSqr() < 0.0001D) {
            this.setDashDirection(Vec3.directionFromRotation(0.0F, this.getYRot()));
            direction = new Vec3(this.dashDirectionX, this.dashDirectionY, this.dashDirectionZ);
        }
        return direction.normalize();
    }

    private void applyFixedDashMotion() {
        Vec3 direction = this.getDashDirection();
        double horizontalLength = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Converts the direction to degrees with Minecraft's yaw convention: (0,0,1) gives yaw 0
        // and (-1,0,0) gives 90. A straight-up direction keeps the current yaw.
        float dashYaw = horizontalLength < 0.0001D
                ? this.getYRot()
                : (float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875D);
        // Pitch is negative when the dash rises, so the mob looks up along its path.
        float dashPitch = (float) (-Mth.atan2(direction.y, horizontalLength) * 57.2957763671875D);
        this.setImmediateVisualRotation(dashYaw, dashYaw, dashPitch);
        this.setDeltaMovement(direction.scale(DASH_SPEED));
        this.hasImpulse = true;
    }

    public boolean isDashing() {
        return this.entityData.get(DASHING);
    }

    private void setDashing(boolean dashing) {
        this.entityData.set(DASHING, dashing);
    }

    public boolean isAssassinStealthed() {
        return this.entityData.get(STEALTHED);
    }

    private void tickStealthParticles() {
        // 隐身时每tick有1/15的概率生成一个白色粒子
        if (this.getRandom().nextInt(15) == 0) {
            // The color components are converted from double to float for the particle option; the
            // position is picked at random within the mob's bounds.
            this.level().addParticle(
                    ColorParticleOption.create(
                            ParticleTypes.ENTITY_EFFECT,
                            (float) INVISIBILITY_PARTICLE_COLOR,
                            (float) INVISIBILITY_PARTICLE_COLOR,
                            (float) INVISIBILITY_PARTICLE_COLOR
                    ),
                    this.getRandomX(0.5D),
                    this.getRandomY(),
                    this.getRandomZ(0.5D),
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private void setAssassinStealthed(boolean stealthed) {
        this.entityData.set(STEALTHED, stealthed);
        // Clears vanilla invisibility every time, so stealth is shown only through the STEALTHED
        // flag and the renderer.
        this.setInvisible(false);
    }

    @Override
    public boolean isStealthedForRendering() {
        return this.isAssassinStealthed();
    }

    public boolean isWeaponOnBack() {
        return this.entityData.get(WEAPON_ON_BACK);
    }

    private void setWeaponOnBack(boolean weaponOnBack) {
        this.entityData.set(WEAPON_ON_BACK, weaponOnBack);
        // Stowing empties the main hand. Drawing adds a new blade only when the hand is empty, so
        // a held item is not overwritten.
        if (weaponOnBack) {
            if (!this.getMainHandItem().isEmpty()) {
                this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        } else if (this.getMainHandItem().isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.LONG_HANDLED_BLADE.get()));
        }
    }

    @Override
    public ItemStack getBackItem() {
        // Returns a new blade on each call, whatever is held in the main hand.
        return this.isWeaponOnBack() ? new ItemStack(HywItemRegistry.LONG_HANDLED_BLADE.get()) : ItemStack.EMPTY;
    }

    @Override
    public void setBackItem(ItemStack itemStack) {
        // 背负武器由WEAPON_ON_BACK决定，忽略外部设置
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        // BetterCombat attacks are blocked for the whole dash skill, matching the refusal in
        // doHurtTarget.
        return !this.isUsingDashSkill();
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
        return HywItemRegistry.SCROLL_DESERT_RAIDER_ASSASSIN_CHIEF.get();
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }

    @Override
    public double getRangedDamageModifier() {
        return 1.35D;
    }

    private boolean isUsingDashSkill() {
        // Covers the dash itself, the pause after each dash, and the time while further dashes
        // remain in the chain.
        return this.isDashing() || this.dashDelay > 0 || this.remainingDashes > 0;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("AssassinChiefSecondThrustDelay", this.secondThrustDelay);
        compound.putInt("AssassinChiefSkillCooldown", this.skillCooldown);
        compound.putInt("AssassinChiefDashTicks", this.dashTicks);
        compound.putInt("AssassinChiefDashDelay", this.dashDelay);
        compound.putInt("AssassinChiefIdleTicks", this.idleTicks);
        compound.putInt("AssassinChiefRemainingDashes", this.remainingDashes);
        compound.putBoolean("AssassinChiefPhaseTwoTriggered", this.phaseTwoTriggered);
        compound.putBoolean("AssassinChiefEnhancedDashChain", this.enhancedDashChain);
        // The stealth state is written under two keys; readAdditionalSaveData accepts either one.
        compound.putBoolean("AssassinChiefStealthed", this.isAssassinStealthed());
        compound.putBoolean("AssassinChiefInvisible", this.isAssassinStealthed());
        compound.putBoolean("AssassinChiefWeaponOnBack", this.isWeaponOnBack());
        compound.putDouble("AssassinChiefDashDirectionX", this.dashDirectionX);
        compound.putDouble("AssassinChiefDashDirectionY", this.dashDirectionY);
        compound.putDouble("AssassinChiefDashDirectionZ", this.dashDirectionZ);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.secondThrustDelay = compound.getInt("AssassinChiefSecondThrustDelay");
        this.skillCooldown = compound.getInt("AssassinChiefSkillCooldown");
        this.dashTicks = compound.getInt("AssassinChiefDashTicks");
        this.dashDelay = compound.getInt("AssassinChiefDashDelay");
        this.idleTicks = compound.getInt("AssassinChiefIdleTicks");
        this.remainingDashes = compound.getInt("AssassinChiefRemainingDashes");
        this.phaseTwoTriggered = compound.getBoolean("AssassinChiefPhaseTwoTriggered");
        this.enhancedDashChain = compound.getBoolean("AssassinChiefEnhancedDashChain");
        this.dashDirectionX = compound.getDouble("AssassinChiefDashDirectionX");
        this.dashDirectionY = compound.getDouble("AssassinChiefDashDirectionY");
        this.dashDirectionZ = compound.getDouble("AssassinChiefDashDirectionZ");
        // The Stealthed key is used when present; otherwise the Invisible key is read.
        boolean stealthed = compound.contains("AssassinChiefStealthed")
                ? compound.getBoolean("AssassinChiefStealthed")
                : compound.getBoolean("AssassinChiefInvisible");
        // Goes through the setter so vanilla invisibility is also cleared on load.
        this.setAssassinStealthed(stealthed);
        // DASHING is rebuilt from the saved tick count rather than stored on its own.
        this.setDashing(this.dashTicks > 0);
        // Going through the setter also puts the main-hand item back in step with the loaded flag.
        this.setWeaponOnBack(compound.getBoolean("AssassinChiefWeaponOnBack"));
    }
}
