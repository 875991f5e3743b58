/*
 * Runs a dual-saber boss mob whose server tick drives a two-hit melee attack and two timed skills:
 * a spinning area attack and a grab-and-slam. Each server tick runs the slam release, the delayed
 * off-hand hit, the skill charge countdown, the skill planner, the whirlwind and the slam, in that
 * order. So a charge that finishes starts its skill in the same tick, and a slam release set up in
 * one tick resolves at the start of the next. The planner picks a skill and starts a charge, and
 * the countdown then launches it. While any phase is active the normal attack cycle is cancelled
 * and knockback is ignored. Timers live in plain fields; the whirlwind, slam, slam tick and charge
 * type values are mirrored to clients through synched entity data and saved to NBT with the
 * timers.
 */
package minelio.hundred_years_war.main.entity.entities.desertraiders;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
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
import minelio.hundred_years_war.main.entity.entities.tags.HeavyUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.BetterCombatIntegration;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DesertRaiderBossEntity extends BaseCombatEntity implements HeavyUnit, CounterHeavy {
    /**
     * Synced spin flag; the server's source of truth is whirlwindTicks, and tickWhirlwind
     * re-asserts or clears this flag to match it.
     */
    private static final EntityDataAccessor<Boolean> WHIRLWIND =
            SynchedEntityData.defineId(DesertRaiderBossEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SLAMMING =
            SynchedEntityData.defineId(DesertRaiderBossEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Client-visible copy of slamTicks, rewritten every slam tick so isSlamFallingPhase gives the
     * same answer on either side.
     */
    private static final EntityDataAccessor<Integer> SLAM_TICKS =
            SynchedEntityData.defineId(DesertRaiderBossEntity.class, EntityDataSerializers.INT);
    /**
     * Holds one of the SKILL_CHARGE_* values; anything other than NONE means a charge is in
     * progress, which isChargingBossSkill reports.
     */
    private static final EntityDataAccessor<Integer> SKILL_CHARGE_TYPE =
            SynchedEntityData.defineId(DesertRaiderBossEntity.class, EntityDataSerializers.INT);

    private static final int SKILL_CHARGE_NONE = 0;
    private static final int SKILL_CHARGE_WHIRLWIND = 1;
    private static final int SKILL_CHARGE_SLAM = 2;

    /**
     * Timings are in server ticks. Cooldowns are set when a charge begins, so they run down during
     * the charge and the skill: a whirlwind uses 60 charge plus 90 active ticks of its 260-tick
     * cooldown.
     */
    private static final int WHIRLWIND_CHARGE_TICKS = 60;
    private static final int SLAM_CHARGE_TICKS = 20;
    private static final int WHIRLWIND_DURATION_TICKS = 90;
    private static final int WHIRLWIND_COOLDOWN_TICKS = 260;
    private static final int SLAM_COOLDOWN_TICKS = 220;
    /**
     * Slam countdown: it starts at 42, the boss rises while it is above 18 and is driven down at
     * or below 18, and it stops decrementing at -20, where release is forced.
     */
    private static final int SLAM_START_TICKS = 42;
    private static final int SLAM_FALL_PHASE_TICKS = 18;
    private static final int SLAM_FORCE_RELEASE_TICKS = -20;
    private static final int SLAM_RELEASE_SETTLE_TICKS = 1;
    /**
     * Lower bound for the off-hand follow-up delay; with the 12-tick attack animation, (12 + 1) /
     * 2 = 6, so 8 wins.
     */
    private static final int BOSS_OFFHAND_ATTACK_DELAY = 8;
    /**
     * Basic hits damage everything in the target's box inflated by 2.7; the main target takes full
     * scaled damage and the others 0.65 of it.
     */
    private static final double BASIC_ATTACK_RADIUS = 2.7D;
    private static final float BASIC_ATTACK_AOE_DAMAGE_MULTIPLIER = 0.65F;
    private static final double BASIC_ATTACK_PARTICLE_JITTER = 0.25D;
    /**
     * Whirlwind damage uses the boss's box inflated by 3.3, while the trigger check uses 3.8 plus
     * a true distance test.
     */
    private static final double WHIRLWIND_RADIUS = 3.3D;
    private static final double WHIRLWIND_TRIGGER_RADIUS = 3.8D;
    /**
     * A carried target sits 0.82 blocks ahead of the boss with its center 1.55 above the boss's
     * feet; on release it is placed 0.95 ahead and 0.15 up.
     */
    private static final double SLAM_PASSENGER_FORWARD_OFFSET = 0.82D;
    private static final double SLAM_RELEASE_FORWARD_OFFSET = 0.95D;
    private static final double SLAM_RELEASE_Y_OFFSET = 0.15D;
    private static final double SLAM_PASSENGER_CENTER_Y_OFFSET = 1.55D;
    /**
     * Release hit: a horizontal push of 1.25 away from the boss, at least 0.35 upward velocity,
     * then vanilla knockback of strength 1.65.
     */
    private static final double SLAM_RELEASE_KNOCKBACK_STRENGTH = 1.65D;
    private static final double SLAM_RELEASE_KNOCKBACK_HORIZONTAL_VELOCITY = 1.25D;
    private static final double SLAM_RELEASE_KNOCKBACK_VERTICAL_VELOCITY = 0.35D;

    /**
     * -1 means no off-hand strike is pending; a positive value counts down to the strike.
     */
    private int offhandAttackDelay = -1;
    private LivingEntity offhandAttackTarget;

    /**
     * Starting values delay the first skill check by 60 ticks, and keep the whirlwind and slam
     * unavailable for 100 and 140 ticks after spawn.
     */
    private int nextSkillCheckTicks = 60;
    private int whirlwindCooldown = 100;
    private int slamCooldown = 140;
    private int skillChargeTicks = 0;
    private int whirlwindTicks = 0;
    private int whirlwindDamageTicker = 0;

    /**
     * slamTicks is non-zero for the whole slam, including the negative stretch down to -20, which
     * is why isUsingBossSkill tests != 0 rather than > 0.
     */
    private int slamTicks = 0;
    /**
     * slamChargeTarget is picked when the slam charge begins, slamTarget is the entity being
     * carried, and slamReleaseTarget is held for the settle tick after landing; none of the three
     * is saved.
     */
    private LivingEntity slamChargeTarget;
    private LivingEntity slamTarget;
    private float slamSpinYaw = 0F;
    private int slamReleaseTicks = 0;
    private LivingEntity slamReleaseTarget;

    /**
     * A step height of 1.0 lets the boss walk up full blocks.
     */
    public DesertRaiderBossEntity(EntityType<? extends net.minecraft.world.entity.PathfinderMob> entityType, Level level) {
        super(entityType, level);
        this.setAttributeBaseValue(Attributes.STEP_HEIGHT, 1.0D);
    }

    /**
     * Registers the four synced values with idle defaults after the base class defines its own.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WHIRLWIND, false);
        builder.define(SLAMMING, false);
        builder.define(SLAM_TICKS, 0);
        builder.define(SKILL_CHARGE_TYPE, SKILL_CHARGE_NONE);
    }

    /**
     * ATTACK_DAMAGE here is the base every hit multiplies: whirlwind pulses deal 0.75 of it (2.4),
     * the slam release 4 times it (12.8), before armor or other modifiers.
     */
    public static AttributeSupplier.Builder createDesertRaiderBossAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 28.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.ATTACK_DAMAGE, 3.2D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0D)
                .add(Attributes.MAX_HEALTH, 150.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(HywAttributes.ATTACK_REACH, 3.0D);
    }

    @Override
    protected void setDefaultEquipment() {
        // Both hands hold the same saber, matching the off-hand swing played by the delayed second
        // strike.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(HywItemRegistry.CLASSY_SABER.get()));
        this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(HywItemRegistry.CLASSY_SABER.get()));
    }

    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel serverLevel, DamageSource damageSource, boolean hitByPlayer) {
        super.dropCustomDeathLoot(serverLevel, damageSource, hitByPlayer);
        // Adds one memento item every time, on top of whatever the base class drops.
        this.spawnAtLocation(new ItemStack(HywItemRegistry.MEMENTO_DESERT_RAIDER.get()));
    }

    @Override
    protected void registerGoals() {
        // Adds idle wandering and looking goals, then delegates to the base class for the rest.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.65D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        super.registerGoals();
    }

    @Override
    public void tick() {
        super.tick();
        // All skill logic runs only on the server; clients only read the synced values.
        if (!this.level().isClientSide) {
            // Cancelling every tick stops the base attack cycle or Better Combat from starting a
            // swing in the middle of a skill.
            if (this.isUsingBossSkill()) {
                this.cancelAttackCycle();
                BetterCombatIntegration.cancelCurrentAttack(this);
            }
            // Release runs first so a target dropped last tick is hit before anything else; charge
            // runs before the planner and skills so a finished charge starts its skill this same
            // tick.
            this.tickSlamRelease();
            this.tickOffhandStrike();
            this.tickSkillCharge();
            this.tickSkillPlanner();
            this.tickWhirlwind();
            this.tickSlam();
        }
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        // No melee while any skill phase is active.
        if (this.isUsingBossSkill()) {
            return false;
        }
        // With Better Combat the base class handles the hit and no off-hand follow-up is
        // scheduled; tickOffhandStrike also clears any pending one in that mode.
        if (this.usingBetterCombat()) {
            return super.doHurtTarget(entity);
        }
        // Otherwise one hit becomes an area hit around the target (full damage to it, 0.65 to
        // bystanders, knockback 0.25) plus an off-hand repeat 8 ticks later.
        if (entity instanceof LivingEntity living && living.isAlive()) {
            boolean hit = this.applyTargetCenteredAreaDamage(
                    living,
                    BASIC_ATTACK_RADIUS,
                    1.0F,
                    BASIC_ATTACK_AOE_DAMAGE_MULTIPLIER,
                    BASIC_ATTACK_PARTICLE_JITTER
            );
            this.scheduleOffhandStrike(living);
            return hit;
        }
        return false;
    }

    private void tickSkillPlanner() {
        // Cooldowns count down every tick, even while the planner waits or a skill runs.
        if (this.whirlwindCooldown > 0) this.whirlwindCooldown--;
        if (this.slamCooldown > 0) this.slamCooldown--;
        if (this.nextSkillCheckTicks > 0) {
            this.nextSkillCheckTicks--;
            return;
        }

        // The next check lands 50 to 129 ticks later; the timer resets before the busy test, so a
        // running skill only postpones the next roll.
        this.nextSkillCheckTicks = 50 + this.getRandom().nextInt(80);
        if (this.isUsingBossSkill()) {
            return;
        }

        // Skills need a live, attackable combat target, but the skill targets are any nearby
        // enemies, not necessarily this one.
        LivingEntity combatTarget = this.getHywTargetForPursuitMovement();
        if (combatTarget == null || !combatTarget.isAlive() || combatTarget.isRemoved() || !this.isValidOrForcedAttackTarget(combatTarget)) {
            return;
        }

        // The whirlwind target only gates the choice; the whirlwind then hits every enemy around
        // the boss.
        LivingEntity whirlwindTarget = this.findWhirlwindTarget();
        LivingEntity slamTarget = this.findSlamTarget();
        boolean canWhirlwind = this.whirlwindCooldown <= 0 && whirlwindTarget != null;
        boolean canSlam = this.slamCooldown <= 0 && slamTarget != null;

        // When both skills are ready a coin flip chooses; when only one is ready it is used; when
        // neither is ready nothing happens until the next check.
        if (canWhirlwind && (!canSlam || this.getRandom().nextBoolean())) {
            this.startWhirlwindCharge();
        } else if (canSlam) {
            this.startSlamCharge(slamTarget);
        }
    }

    /**
     * True from the start of a charge until the slam settle tick ends; melee, off-hand strikes,
     * Better Combat attacks and knockback are all suppressed while it holds.
     */
    private boolean isUsingBossSkill() {
        return this.isChargingBossSkill() || this.whirlwindTicks > 0 || this.isSlamming() || this.slamTicks != 0 || this.slamReleaseTicks > 0;
    }

    private void startWhirlwindCharge() {
        this.startSkillCharge(SKILL_CHARGE_WHIRLWIND, WHIRLWIND_CHARGE_TICKS, null);
        this.whirlwindCooldown = WHIRLWIND_COOLDOWN_TICKS;
    }

    private void startSlamCharge(LivingEntity target) {
        this.startSkillCharge(SKILL_CHARGE_SLAM, SLAM_CHARGE_TICKS, target);
        this.slamCooldown = SLAM_COOLDOWN_TICKS;
    }

    /**
     * Stops movement and any attack in progress; a slam target is only remembered here and is
     * checked again when the charge ends.
     */
    private void startSkillCharge(int chargeType, int chargeTicks, LivingEntity slamTarget) {
        this.cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        this.skillChargeTicks = chargeTicks;
        this.slamChargeTarget = slamTarget;
        this.setSkillChargeType(chargeType);
        this.getNavigation().stop();
    }

    private void tickSkillCharge() {
        if (!this.isChargingBossSkill()) {
            return;
        }

        // Navigation is stopped every tick so the boss stays put through the charge.
        this.getNavigation().stop();
        if (this.skillChargeTicks > 0) {
            this.skillChargeTicks--;
        }
        // For example, a 20-tick slam charge reaches 0 on its 20th tick and resolves in that same
        // tick.
        if (this.skillChargeTicks > 0) {
            return;
        }

        int chargeType = this.getSkillChargeType();
        // Type and target are read before clearSkillCharge wipes them.
        LivingEntity pendingSlamTarget = this.slamChargeTarget;
        this.clearSkillCharge();

        if (chargeType == SKILL_CHARGE_WHIRLWIND) {
            this.startWhirlwind();
        } else if (chargeType == SKILL_CHARGE_SLAM) {
            // The remembered target may have moved or died during the charge. If it no longer
            // qualifies, another nearby one is tried, and if none is found the slam is skipped
            // with its cooldown already spent.
            LivingEntity target = this.canSlamTarget(pendingSlamTarget) ? pendingSlamTarget : this.findSlamTarget();
            if (target != null) {
                this.startSlam(target);
            }
        }
    }

    private void clearSkillCharge() {
        this.skillChargeTicks = 0;
        this.slamChargeTarget = null;
        this.setSkillChargeType(SKILL_CHARGE_NONE);
    }

    /**
     * The charge type is already NONE here, so the flag and whirlwindTicks alone keep
     * isUsingBossSkill true.
     */
    private void startWhirlwind() {
        this.whirlwindTicks = WHIRLWIND_DURATION_TICKS;
        this.whirlwindDamageTicker = 0;
        this.setWhirlwind(true);
        this.getNavigation().stop();
    }

    private void tickWhirlwind() {
        // Once the timer has run out, the synced flag is forced off, for example after loading a
        // save.
        if (this.whirlwindTicks <= 0) {
            if (this.isWhirlwind()) {
                this.setWhirlwind(false);
                this.whirlwindDamageTicker = 0;
            }
            return;
        }

        // Re-asserts the flag whenever whirlwindTicks is positive but the flag is off.
        if (!this.isWhirlwind()) {
            this.setWhirlwind(true);
        }

        this.whirlwindTicks--;
        this.whirlwindDamageTicker++;

        // Spins the boss 22 degrees per tick, a full turn in just over 16 ticks.
        float yaw = this.getYRot() + 22.0F;
        this.setImmediateVisualRotation(yaw, yaw, this.getXRot());

        // The counter is 1 on the first active tick, so a 90-tick whirlwind pulses on ticks 8, 16,
        // ... 88, eleven hits in all.
        if (this.whirlwindDamageTicker % 8 == 0) {
            this.applySelfCenteredAreaDamage(WHIRLWIND_RADIUS, 0.75F, 0.55D);
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            this.sendWhirlwindParticles(serverLevel);
        }

        // State is cleared in the tick the timer reaches zero rather than on the next call.
        if (this.whirlwindTicks == 0) {
            this.setWhirlwind(false);
            this.whirlwindDamageTicker = 0;
        }
    }

    /**
     * Sends three sweep particles per tick spread over a disc of the whirlwind radius; taking the
     * square root of the random value keeps the outer ring as dense as the middle.
     */
    private void sendWhirlwindParticles(ServerLevel serverLevel) {
        for (int i = 0; i < 3; i++) {
            double angle = this.getRandom().nextDouble() * Math.PI * 2.0D;
            double distance = Math.sqrt(this.getRandom().nextDouble()) * WHIRLWIND_RADIUS;
            double x = this.getX() + Math.cos(angle) * distance;
            double y = this.getY() + 0.45D + this.getRandom().nextDouble() * 1.35D;
            double z = this.getZ() + Math.sin(angle) * distance;
            serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * The box gathers candidates, and the squared distance test then trims them to a sphere of
     * radius 3.8 around the boss position.
     */
    private LivingEntity findWhirlwindTarget() {
        AABB area = this.getBoundingBox().inflate(WHIRLWIND_TRIGGER_RADIUS);
        // Squared trigger radius.
        double radiusSq = 14.44D;
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != this
                        && target.isAlive()
                        && !target.isRemoved()
                        && this.distanceToSqr(target) <= radiusSq
                        && ServerRelationHelper.isEnemyRelation(this, target));
        // Picks uniformly among the candidates, or returns null when there are none.
        return targets.isEmpty() ? null : targets.get(this.getRandom().nextInt(targets.size()));
    }

    private LivingEntity findSlamTarget() {
        // Candidates come from the same 2.4 box that canSlamTarget tests, so its intersect check
        // adds nothing here; it matters when a remembered charge target is re-checked.
        AABB area = this.getBoundingBox().inflate(2.4D);
        List<LivingEntity> targets = this.level().getEntitiesOfClass(LivingEntity.class, area,
                this::canSlamTarget);
        return targets.isEmpty() ? null : targets.get(this.getRandom().nextInt(targets.size()));
    }

    /**
     * Only enemies at most 1.05 wide and 2.4 tall that are not already riding something qualify.
     */
    private boolean canSlamTarget(LivingEntity target) {
        return target != null
                && target != this
                && target.isAlive()
                && !target.isRemoved()
                && !target.isPassenger()
                && target.getBbWidth() <= 1.05F
                && target.getBbHeight() <= 2.4F
                && target.getBoundingBox().intersects(this.getBoundingBox().inflate(2.4D))
                && ServerRelationHelper.isEnemyRelation(this, target);
    }

    private void startSlam(LivingEntity target) {
        // Forced riding puts the target on the boss; if it fails, nothing changes and the slam
        // never starts.
        if (target == null || !target.startRiding(this, true)) {
            return;
        }

        this.cancelAttackCycle();
        BetterCombatIntegration.cancelCurrentAttack(this);
        this.slamTarget = target;
        this.slamTicks = SLAM_START_TICKS;
        // The spin begins from the current visual body yaw so the turn continues from where the
        // boss was facing.
        this.slamSpinYaw = Mth.wrapDegrees(this.getVisualBodyRotCurrent());
        this.slamReleaseTicks = 0;
        this.slamReleaseTarget = null;
        this.setSlamming(true);
        this.setSyncedSlamTicks(this.slamTicks);
        this.getNavigation().stop();
        // An upward velocity of 0.85 launches the boss for the rise phase; hasImpulse flags the
        // velocity change for clients.
        this.setDeltaMovement(this.getDeltaMovement().x, 0.85D, this.getDeltaMovement().z);
        this.hasImpulse = true;
    }

    private void tickSlam() {
        if (!this.isSlamming()) {
            return;
        }

        // Clamped at -20 so a boss that never lands still reaches the forced-release check below.
        if (this.slamTicks > SLAM_FORCE_RELEASE_TICKS) {
            this.slamTicks--;
        }
        this.setSyncedSlamTicks(this.slamTicks);
        this.getNavigation().stop();

        // Spins 22 degrees per tick like the whirlwind, but from its own yaw field, which the save
        // data keeps.
        this.slamSpinYaw = Mth.wrapDegrees(this.slamSpinYaw + 22.0F);
        this.setImmediateVisualRotation(this.slamSpinYaw, this.slamSpinYaw, 0.0F);

        // Above 18 ticks the boss rises: horizontal speed shrinks by a quarter each tick and
        // vertical speed is held at 0.15 or more. At 18 and below it falls at a fixed -1.05.
        if (this.slamTicks > SLAM_FALL_PHASE_TICKS) {
            this.setPose(Pose.STANDING);
            this.setDeltaMovement(this.getDeltaMovement().x * 0.75D, Math.max(this.getDeltaMovement().y, 0.15D), this.getDeltaMovement().z * 0.75D);
        } else {
            this.setPose(Pose.STANDING);
            this.setDeltaMovement(this.getDeltaMovement().x * 0.60D, -1.05D, this.getDeltaMovement().z * 0.60D);
        }

        // Ground contact only counts once the counter drops below 26, on the 17th slam tick, so
        // touching down early in the rise does not end the slam. Otherwise release is forced at
        // -20, 62 ticks after the start.
        if ((this.onGround() && this.slamTicks < SLAM_FALL_PHASE_TICKS + 8) || this.slamTicks <= SLAM_FORCE_RELEASE_TICKS) {
            this.beginSlamRelease();
        }
    }

    private void beginSlamRelease() {
        LivingEntity target = this.slamTarget;
        // Falls back to the first passenger when slamTarget is null, as after loading, because
        // slamTarget is not saved.
        if (target == null && this.getFirstPassenger() instanceof LivingEntity passenger) {
            target = passenger;
        }

        if (target != null) {
            // The target is dismounted, moved in front of the boss and held for one settle tick;
            // the damage lands later in tickSlamRelease.
            target.stopRiding();
            this.moveReleasedSlamTargetToFront(target);
            this.slamReleaseTarget = target;
            this.slamReleaseTicks = SLAM_RELEASE_SETTLE_TICKS;
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY() + 0.2D, this.getZ(),
                    1, 0.15D, 0.0D, 0.15D, 0.0D);
        }

        // Slam state is cleared here; only slamReleaseTicks keeps isUsingBossSkill true until the
        // settle tick runs.
        this.slamTarget = null;
        this.slamTicks = 0;
        this.setSlamming(false);
        this.setSyncedSlamTicks(0);
        this.resetSlamBossMotion();
    }

    /**
     * Runs first in the next tick. The target is frozen in place facing the boss with its fall
     * distance cleared, then the counter drops from 1 to 0 and the hit lands.
     */
    private void tickSlamRelease() {
        if (this.slamReleaseTicks <= 0) {
            return;
        }

        LivingEntity target = this.slamReleaseTarget;
        if (target != null && target.isAlive() && !target.isRemoved()) {
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0.0F;
            faceSlamTargetTowardBoss(target, this.getYRot());
        }

        this.slamReleaseTicks--;
        if (this.slamReleaseTicks <= 0) {
            // Called even if the target died during the settle tick; finishReleasedSlamTarget
            // skips only null or removed targets.
            this.finishReleasedSlamTarget(target);
            this.slamReleaseTarget = null;
        }
    }

    private void finishReleasedSlamTarget(LivingEntity target) {
        if (target == null || target.isRemoved()) {
            return;
        }

        this.applySlamReleaseImpulse(target);
        // Clearing invulnerableTime lets the release hit land even on a target hurt moments ago.
        target.invulnerableTime = 0;
        // Deals 4 times ATTACK_DAMAGE: 12.8 with the base value of 3.2.
        target.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 4.0D));
        // A direction of boss minus target makes vanilla knockback push the target away from the
        // boss, on top of the impulse set just before.
        target.knockback(SLAM_RELEASE_KNOCKBACK_STRENGTH, this.getX() - target.getX(), this.getZ() - target.getZ());
        target.hasImpulse = true;
    }

    private void applySlamReleaseImpulse(LivingEntity target) {
        Vec3 away = new Vec3(target.getX() - this.getX(), 0.0D, target.getZ() - this.getZ());
        // If the target sits almost on the boss (horizontal distance below 0.01), the boss's
        // facing is used instead so normalize gets a usable direction.
        if (away.lengthSqr() < 0.0001D) {
            away = Vec3.directionFromRotation(0.0F, this.getYRot());
        }
        away = away.normalize();
        // For example, a target due east of the boss gets velocity (1.25, max(current y, 0.35),
        // 0).
        target.setDeltaMovement(away.x * SLAM_RELEASE_KNOCKBACK_HORIZONTAL_VELOCITY,
                Math.max(target.getDeltaMovement().y, SLAM_RELEASE_KNOCKBACK_VERTICAL_VELOCITY),
                away.z * SLAM_RELEASE_KNOCKBACK_HORIZONTAL_VELOCITY);
        target.hasImpulse = true;
    }

    private void moveReleasedSlamTargetToFront(LivingEntity target) {
        float bossYaw = this.getYRot();
        // A pitch of 0 gives a flat forward vector, so the offset stays horizontal.
        Vec3 forward = Vec3.directionFromRotation(0.0F, bossYaw);
        double x = this.getX() + forward.x * SLAM_RELEASE_FORWARD_OFFSET;
        double y = this.getY() + SLAM_RELEASE_Y_OFFSET;
        double z = this.getZ() + forward.z * SLAM_RELEASE_FORWARD_OFFSET;
        target.moveTo(x, y, z, bossYaw + 180.0F, 0.0F);
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        faceSlamTargetTowardBoss(target, bossYaw);
    }

    /**
     * Removes horizontal drift after a slam; a boss still in the air keeps falling at -0.08 or
     * faster instead of hovering.
     */
    private void resetSlamBossMotion() {
        this.setPose(Pose.STANDING);
        this.fallDistance = 0.0F;
        if (this.onGround()) {
            this.setDeltaMovement(Vec3.ZERO);
        } else {
            this.setDeltaMovement(0.0D, Math.min(this.getDeltaMovement().y, -0.08D), 0.0D);
        }
        this.hasImpulse = true;
        // Snaps the visual rotation back to the real yaw after the spin.
        this.setImmediateVisualRotation(this.getYRot(), this.getYRot(), 0.0F);
    }

    private void tickOffhandStrike() {
        // Any skill drops a pending off-hand strike outright, so it never fires after the skill
        // ends.
        if (this.isUsingBossSkill()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
            return;
        }
        if (this.usingBetterCombat()) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
            return;
        }
        if (this.offhandAttackDelay <= 0) {
            return;
        }
        this.offhandAttackDelay--;
        // The strike fires only if the target is still alive, dealing 0.75 to the main target and
        // 0.75 * 0.65 = 0.4875 to bystanders, with knockback 0.2.
        if (this.offhandAttackDelay == 0 && this.offhandAttackTarget != null && this.offhandAttackTarget.isAlive()) {
            this.swing(InteractionHand.OFF_HAND, true);
            this.applyTargetCenteredAreaDamage(
                    this.offhandAttackTarget,
                    BASIC_ATTACK_RADIUS,
                    0.75F,
                    BASIC_ATTACK_AOE_DAMAGE_MULTIPLIER,
                    0.2D
            );
        }
        // Returns to the idle -1 whether or not the strike fired.
        if (this.offhandAttackDelay == 0) {
            this.offhandAttackDelay = -1;
            this.offhandAttackTarget = null;
        }
    }

    private void scheduleOffhandStrike(LivingEntity target) {
        this.offhandAttackTarget = target;
        // The delay is the larger of 8 ticks and half the base attack animation, rounded up.
        this.offhandAttackDelay = Math.max(BOSS_OFFHAND_ATTACK_DELAY, (this.getBaseAttackAnimationTime() + 1) / 2);
    }

    /**
     * Hits every enemy whose box overlaps the boss's box grown by the radius, so diagonal reach
     * exceeds the radius; invulnerableTime is cleared first so each pulse lands even on targets
     * hurt a moment before.
     */
    private void applySelfCenteredAreaDamage(double radius, float multiplier, double knockback) {
        AABB area = this.getBoundingBox().inflate(radius);
        for (LivingEntity living : this.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != this && ServerRelationHelper.isEnemyRelation(this, target))) {
            living.invulnerableTime = 0;
            living.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier));
            if (knockback > 0.0D) {
                living.knockback(knockback, this.getX() - living.getX(), this.getZ() - living.getZ());
            }
        }
    }

    /**
     * The main target is hit whenever it is alive and present, even without an enemy relation; the
     * others must be enemies. Returns true if any hurt call succeeded. With base damage 3.2, the
     * main target takes 3.2 and bystanders 2.08.
     */
    private boolean applyTargetCenteredAreaDamage(LivingEntity primaryTarget, double radius, float primaryMultiplier,
                                                  float aoeMultiplier, double knockback) {
        if (primaryTarget == null || primaryTarget.isRemoved() || !primaryTarget.isAlive()) {
            return false;
        }

        boolean hit = false;
        AABB area = primaryTarget.getBoundingBox().inflate(radius);
        for (LivingEntity living : this.level().getEntitiesOfClass(LivingEntity.class, area,
                target -> target != this && (target == primaryTarget || ServerRelationHelper.isEnemyRelation(this, target)))) {
            float damageMultiplier = primaryMultiplier * (living == primaryTarget ? 1.0F : aoeMultiplier);
            living.invulnerableTime = 0;
            hit |= living.hurt(this.damageSources().mobAttack(this), (float) (this.getAttributeValue(Attributes.ATTACK_DAMAGE) * damageMultiplier));
            if (knockback > 0.0D) {
                living.knockback(knockback, this.getX() - living.getX(), this.getZ() - living.getZ());
            }
        }

        // One particle is sent at the main target even if nothing was hurt.
        if (this.level() instanceof ServerLevel serverLevel) {
            this.sendBasicAttackParticle(serverLevel, primaryTarget);
        }
        return hit;
    }

    /**
     * Jitters x and z by up to 0.125 each way and y by 0.06, around 55% of the target's height.
     */
    private void sendBasicAttackParticle(ServerLevel serverLevel, LivingEntity center) {
        double x = center.getX() + (this.getRandom().nextDouble() - 0.5D) * BASIC_ATTACK_PARTICLE_JITTER;
        double y = center.getY() + center.getBbHeight() * 0.55D + (this.getRandom().nextDouble() - 0.5D) * 0.12D;
        double z = center.getZ() + (this.getRandom().nextDouble() - 0.5D) * BASIC_ATTACK_PARTICLE_JITTER;
        serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        // Accepts only one living rider, and only while the slam flag is set.
        return this.isSlamming() && this.getPassengers().isEmpty() && entity instanceof LivingEntity;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        Vec3 forward = Vec3.directionFromRotation(0.0F, this.getYRot());
        double x = this.getX() + forward.x * SLAM_PASSENGER_FORWARD_OFFSET;
        // The rider's center sits 1.55 above the boss's feet: a rider 1.8 tall has its feet at
        // 1.55 - 0.9 = 0.65.
        double y = this.getY() + SLAM_PASSENGER_CENTER_Y_OFFSET - passenger.getBbHeight() * 0.5D;
        double z = this.getZ() + forward.z * SLAM_PASSENGER_FORWARD_OFFSET;
        moveFunction.accept(passenger, x, y, z);
        if (passenger instanceof LivingEntity livingPassenger) {
            faceSlamTargetTowardBoss(livingPassenger, this.getYRot());
        }
    }

    /**
     * Adds 180 degrees to the boss yaw so a target in front faces back toward the boss; setting
     * both the current and previous fields keeps the client from interpolating a turn.
     */
    private static void faceSlamTargetTowardBoss(LivingEntity target, float bossYaw) {
        float yaw = bossYaw + 180.0F;
        target.setXRot(0.0F);
        target.xRotO = 0.0F;
        target.setYRot(yaw);
        target.yRotO = yaw;
        target.yBodyRot = yaw;
        target.yBodyRotO = yaw;
        target.yHeadRot = yaw;
        target.yHeadRotO = yaw;
        if (target instanceof BaseCombatEntity combatTarget) {
            combatTarget.setImmediateVisualRotation(yaw, yaw, 0.0F);
        }
    }

    @Override
    public boolean shouldSkipBaseRotation() {
        // True while spinning or slamming, the two states in which this class sets the rotation
        // itself.
        return this.isWhirlwind() || this.isSlamming();
    }

    @Override
    protected float tickHeadTurn(float bodyRot, float headRot) {
        // During the whirlwind, head and body are pinned to yRot, which tickWhirlwind advances,
        // instead of turning toward a look target.
        if (this.isWhirlwind()) {
            float yaw = this.getYRot();
            this.yHeadRot = yaw;
            this.yBodyRot = yaw;
            return yaw;
        }
        return super.tickHeadTurn(bodyRot, headRot);
    }

    @Override
    protected float getDecoupledVisualBodyTurnSpeed() {
        // A turn speed of 360 degrees per tick lets the visual body keep up with the 22-degree
        // spin.
        return this.isWhirlwind() || this.isSlamming() ? 360.0F : super.getDecoupledVisualBodyTurnSpeed();
    }

    @Override
    protected float getDecoupledVisualHeadTurnSpeed() {
        return this.isWhirlwind() || this.isSlamming() ? 360.0F : super.getDecoupledVisualHeadTurnSpeed();
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // Ignores all knockback during charges, skills and the settle tick, so hits cannot push
        // the boss off a slam or spin.
        if (this.isUsingBossSkill()) {
            return;
        }
        super.knockback(strength, x, z);
    }

    public boolean isWhirlwind() {
        return this.entityData.get(WHIRLWIND);
    }

    private void setWhirlwind(boolean whirlwind) {
        this.entityData.set(WHIRLWIND, whirlwind);
    }

    public boolean isSlamming() {
        return this.entityData.get(SLAMMING);
    }

    private void setSlamming(boolean slamming) {
        this.entityData.set(SLAMMING, slamming);
    }

    private void setSyncedSlamTicks(int ticks) {
        this.entityData.set(SLAM_TICKS, ticks);
    }

    private int getSkillChargeType() {
        return this.entityData.get(SKILL_CHARGE_TYPE);
    }

    private void setSkillChargeType(int chargeType) {
        this.entityData.set(SKILL_CHARGE_TYPE, chargeType);
    }

    public boolean isChargingBossSkill() {
        return this.getSkillChargeType() != SKILL_CHARGE_NONE;
    }

    public int getSlamTicks() {
        return this.entityData.get(SLAM_TICKS);
    }

    public boolean isSlamFallingPhase() {
        // Built only from synced values, so clients can evaluate it: the countdown is at or below
        // 18, or the boss is moving down while slamming.
        return this.isSlamming() && (this.getSlamTicks() <= SLAM_FALL_PHASE_TICKS || this.getDeltaMovement().y < 0.0D);
    }

    @Override
    protected boolean allowBetterCombatAttack() {
        // Better Combat attacks are blocked while a skill runs; Epic Fight attacks and equipment
        // replacement are always disabled below.
        return !this.isUsingBossSkill();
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
        return HywItemRegistry.SCROLL_DESERT_RAIDER_BOSS.get();
    }

    @Override
    public int getBaseAttackAnimationTime() {
        // The 12-tick animation also feeds the off-hand delay: max(8, (12 + 1) / 2) = 8.
        return 12;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        return 16;
    }

    @Override
    public int getSkinCounts() {
        return 1;
    }

    @Override
    public double getLightDamageModifier() {
        return 1.1D;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.3D;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("DesertBossOffhandAttackDelay", this.offhandAttackDelay);
        compound.putInt("DesertBossNextSkillCheckTicks", this.nextSkillCheckTicks);
        compound.putInt("DesertBossWhirlwindCooldown", this.whirlwindCooldown);
        compound.putInt("DesertBossSlamCooldown", this.slamCooldown);
        compound.putInt("DesertBossSkillChargeTicks", this.skillChargeTicks);
        compound.putInt("DesertBossSkillChargeType", this.getSkillChargeType());
        compound.putInt("DesertBossWhirlwindTicks", this.whirlwindTicks);
        compound.putInt("DesertBossSlamTicks", this.slamTicks);
        compound.putFloat("DesertBossSlamSpinYaw", this.slamSpinYaw);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        this.offhandAttackDelay = compound.getInt("DesertBossOffhandAttackDelay");
        this.nextSkillCheckTicks = compound.getInt("DesertBossNextSkillCheckTicks");
        this.whirlwindCooldown = compound.getInt("DesertBossWhirlwindCooldown");
        this.slamCooldown = compound.getInt("DesertBossSlamCooldown");
        // Falls back to the WhirlwindWindupTicks key when the charge-ticks key is absent; a
        // positive count from it is then treated as a whirlwind charge.
        this.skillChargeTicks = compound.contains("DesertBossSkillChargeTicks")
                ? compound.getInt("DesertBossSkillChargeTicks")
                : compound.getInt("DesertBossWhirlwindWindupTicks");
        int skillChargeType = compound.contains("DesertBossSkillChargeType")
                ? compound.getInt("DesertBossSkillChargeType")
                : this.skillChargeTicks > 0 ? SKILL_CHARGE_WHIRLWIND : SKILL_CHARGE_NONE;
        // A charge is restored only when it has time left and a known type; otherwise both are
        // reset to no charge.
        if (this.skillChargeTicks <= 0 || !(skillChargeType == SKILL_CHARGE_WHIRLWIND || skillChargeType == SKILL_CHARGE_SLAM)) {
            this.skillChargeTicks = 0;
            skillChargeType = SKILL_CHARGE_NONE;
        }
        this.whirlwindTicks = compound.getInt("DesertBossWhirlwindTicks");
        this.slamTicks = compound.getInt("DesertBossSlamTicks");
        this.slamSpinYaw = compound.contains("DesertBossSlamSpinYaw")
                ? Mth.wrapDegrees(compound.getFloat("DesertBossSlamSpinYaw"))
                : Mth.wrapDegrees(this.getYRot());
        // Targets are not saved, so a restored slam charge searches again when it completes and a
        // restored slam relies on the first passenger.
        this.slamChargeTarget = null;
        this.slamReleaseTicks = 0;
        this.slamReleaseTarget = null;
        this.setSkillChargeType(skillChargeType);
        // The synced values are rebuilt from the loaded counters.
        this.setWhirlwind(this.whirlwindTicks > 0);
        this.setSlamming(this.slamTicks != 0);
        this.setSyncedSlamTicks(this.slamTicks);
    }
}
