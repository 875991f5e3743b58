/*
 * Drives a large siege engine mob that must stand still and assemble before it can lob a single
 * heavy projectile at either a living target or a commanded world position. Each server tick
 * resolves an aim point into the synced TARGET_POS, then advances a four-state machine: standing
 * still while PACKED starts ASSEMBLING, the finished countdown reaches ASSEMBLED, and an
 * unfinished path while ASSEMBLED triggers PACKING back to PACKED, while move() pins the engine in
 * place in every state except PACKED. Both attack entry points funnel into
 * PerformRangedAttackBoth, which refuses unless the engine is ASSEMBLED and turned within 15
 * degrees of the aim, searches upward for a launch speed that gives a valid arc, leads moving
 * targets, and hides the loaded-ammo flag for 400 ticks. Siege mode, the position target and the
 * rotation are saved, but the assembly state is not and restarts as PACKED.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.action.SiegeModeAction;
import minelio.hundred_years_war.main.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.main.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

/**
 * Entity attacks and commanded position attacks share one firing method, and the SiegeMode flag
 * decides whether its bullets may break blocks.
 */
public class TrebuchetsEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode,
        PositionAttackable {

    /**
     * Only feeds the attribute defaults in createTrebuchetsAttributes, so code that needs the live
     * reach should read the attribute, which modifiers can change.
     */
    private static final float ATTACK_REACH = 170.0F;
    private static final float MOVEMENT_SPEED = 0.18F;
    /**
     * Read back through getAttributeValue when each bullet is built, so attribute modifiers, not
     * this constant, set the damage actually dealt.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 50.0F;

    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Synced to clients; set false right after a shot and back to true by the server once
     * bulletHideTimer reaches zero.
     */
    private static final EntityDataAccessor<Boolean> SHOW_BULLETS = SynchedEntityData
            .defineId(TrebuchetsEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Rewritten by the server every tick in tick(), with BlockPos.ZERO standing for no aim point
     * at all.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData
            .defineId(TrebuchetsEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Holds the TrebuchetsState ordinal, so reordering the enum constants changes what existing
     * values mean; it is never written to NBT, so a reloaded engine starts from the PACKED
     * default.
     */
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData
            .defineId(TrebuchetsEntity.class, EntityDataSerializers.INT);

    /**
     * Tick countdowns for the PACKING and ASSEMBLING states, loaded by startPacking and
     * startAssembling and decremented only in manageState.
     */
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Counts still ticks while PACKED before assembly starts; it is reset only after assembly
     * begins, so several short stops add up toward the same countdown.
     */
    private int assemblingWait = 10;

    /**
     * Ticks left before the ammo flag is shown again; each shot loads it with 400, which is 20
     * seconds at the normal 20 ticks per second.
     */
    private int bulletHideTimer = 0;

    public enum TrebuchetsState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData
            .defineId(TrebuchetsEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData
            .defineId(TrebuchetsEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Not synced itself: clients receive only the HAS_POSITION_TARGET flag and the rounded
     * TARGET_POS that tick() derives from this vector.
     */
    private Vec3 positionTarget;

    private SiegeModeAction siegeModeAction;

    private PositionAttackAction positionAttackAction;

    public TrebuchetsEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 5.4F;
    }

    @Override
    public float getTeamIndicatorSize() {
        return super.getTeamIndicatorSize() * 1.5F;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        // Every engine begins PACKED and therefore mobile; assembly only starts after it has stood
        // still long enough.
        builder.define(STATE, TrebuchetsState.PACKED.ordinal());
        builder.define(SHOW_BULLETS, true);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
        siegeModeAction = new SiegeModeAction(false);
        positionAttackAction = new PositionAttackAction();
        positionTarget = null;
    }

    public static AttributeSupplier.Builder createTrebuchetsAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 144)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MAX_HEALTH, 50.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 200;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 6;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Gives a random cooldown of 10 to 59 ticks, because nextInt(50) yields 0 to 49.
        Random random = new Random();
        return (10 + random.nextInt(50));
    }

    @Override
    public float getRotationLimit() {
        return (float) 0.25;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.45, 0.2, -3.0);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-2.75, 0.2, -0.65);
    }

    /**
     * The packed seat offset applies during PACKING and ASSEMBLING too, so the operator only moves
     * to the firing seat once assembly has completed.
     */
    @Override
    protected boolean usePackedOperatorSeatPosition() {
        return getCurrentState() != TrebuchetsState.ASSEMBLED;
    }

    @Override
    public void tick() {
        super.tick();

        // Runs on both sides, but only the server writes the synced flag, so clients simply follow
        // the server's value.
        if (bulletHideTimer > 0) {
            bulletHideTimer--;
            if (bulletHideTimer == 0 && !level().isClientSide) {
                setShowBullets(true);
            }
        }

        if (!level().isClientSide) {
            // Aim priority is a commanded position first, then the current combat target,
            // otherwise ZERO; the position passes through the rotation compat helper before being
            // rounded to a block.
            if (hasPositionTarget() && getPositionTarget() != null) {
                BlockPos targetBlockPos = BlockPos.containing(
                        SableEntityRotationCompat.projectCommandPositionToWorld(
                                level(),
                                getPositionTarget()));
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        double velocityX = getDeltaMovement().x;
        double velocityZ = getDeltaMovement().z;
        // Compared with 0.0001, this squared value means a horizontal speed under 0.01 blocks per
        // tick counts as standing still; vertical motion is ignored, so falling does not block
        // assembly.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        if (!level().isClientSide) {
            // manageState runs before the transitions below, so a state set later in this tick is
            // first acted on in the next tick.
            manageState();
            if (speedSq < speedThreshold && getCurrentState() == TrebuchetsState.PACKED) {
                // With assemblingWait at 10, the counter reaches 0 after ten still ticks and
                // assembly starts on the eleventh.
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10;
                }
            }
            // Any movement during assembly drops straight back to PACKED; no progress is kept,
            // because startAssembling reloads the countdown with 100.
            if (speedSq > speedThreshold && getCurrentState() == TrebuchetsState.ASSEMBLING) {
                setCurrentState(TrebuchetsState.PACKED);
            }
            // An unfinished navigation path means the engine has been ordered to move, so it must
            // pack before move() will let it travel horizontally.
            if (!getNavigation().isDone() && getCurrentState() == TrebuchetsState.ASSEMBLED) {
                startPacking();
            }
        }
    }

    /**
     * Applies the per-state effects each server tick: it sets the movement speed attribute and
     * counts down the transitional states until they finish.
     */
    private void manageState() {
        switch (getCurrentState()) {
            case PACKED:
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                // ASSEMBLING is not zeroed here and keeps the packed speed, but move() still
                // removes its horizontal displacement.
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0);
                break;
            case PACKING:
                // startPacking loads 10, so after ten decrements the switch to PACKED happens on
                // the eleventh tick; ASSEMBLING likewise takes 101 ticks from its load of 100.
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(TrebuchetsState.PACKED);
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(TrebuchetsState.ASSEMBLED);
                }
                break;
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // An entity target is aimed at its mid-height, while canFireAtTarget checks the feet; the
        // two agree because the rotation check ignores Y.
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }

        if (targetPosition == null) {
            return;
        }

        // An entity shot needs the full target validation, while a position shot only needs the
        // engine to be assembled and facing the point.
        if (target != null && !canFireAtTarget(target)) {
            return;
        }
        if (target == null && !canFireAtPosition(targetPosition)) {
            return;
        }

        // Runs a single pass; a continue inside drops this shot, yet the ammo-hide and
        // stopUsingItem steps after the loop still run.
        for (int i = 0; i < 1; i++) {
            TrebuchetsBulletEntity bullet = new TrebuchetsBulletEntity(
                    HywEntityRegistry.TREBUCHETS_BULLET_ENTITY.get(), this, level());
            bullet.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
            // Block breaking follows siege mode at launch time, so toggling siege mode later does
            // not change bullets already in flight.
            if (bullet instanceof BlockBreakable) {
                ((BlockBreakable) bullet).setCanBreakBlocks(isSiegeModeEnabled());
            }

            // Because cos(yaw+90) equals -sin(yaw) and sin(yaw+90) equals cos(yaw), this places
            // the spawn 1.8 blocks along the body's facing direction under Minecraft's yaw
            // convention.
            float yBodyRot = getTrueYBodyRot() + 90.0F;
            double offsetX = Math.cos(Math.toRadians(yBodyRot)) * (1.8);
            double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * (1.8);

            bullet.setPos(getX() + offsetX, getY(), getZ() + offsetZ);
            // The bullet starts 30 blocks above the base, so dy below is measured from that raised
            // point and is usually negative for targets at ground level.
            bullet.setPos(bullet.position().add(new Vec3(0.0, 30.0, 0.0)));

            double dx = targetPosition.x - bullet.getX();
            double dz = targetPosition.z - bullet.getZ();
            double dy = targetPosition.y - bullet.getY();
            // Horizontal distance only; zero means the aim point is straight above or below the
            // spawn, so no bullet is launched at all.
            double distance = Math.sqrt(dx * dx + dz * dz);

            if (distance != 0) {
                float speed = 3.0F;
                double gravity = 0.05;
                double angle = Double.NaN;
                float maxArrowSpeed = 10.0F;
                // The value lands between about 2 and 6 and is passed to shoot as the inaccuracy
                // argument.
                float miss = 4.0F + (float) getRandomInRange(-2, 2);

                // Raise launch speed until a valid launch angle exists
                while (speed <= maxArrowSpeed) {
                    // Tries speeds from 3.0 up to 10.0 in steps of 0.25, which is 29 attempts, and
                    // takes the first element; a NaN there is treated as no reachable arc at that
                    // speed.
                    double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
                    if (!Double.isNaN(angles[0])) {
                        angle = angles[0];
                        break;
                    }
                    speed += 0.25F;
                    if (speed > maxArrowSpeed)
                        break;
                }

                // If no speed up to 10 reaches the distance, angle stays NaN and the engine still
                // hides its ammo without launching anything.
                if (!Double.isNaN(angle)) {
                    // This random offset only changes the flight-time estimate used for leading
                    // the target; the actual launch still uses speed.
                    double RandomSpeedOffset = getRandomInRange(-0.25, 0.5);
                    if (target != null) {
                        // Estimates flight time from horizontal speed, for example 60 blocks at
                        // speed 3 and 45 degrees with no offset: 60 / 2.12 is about 28, so a
                        // target moving 0.1 per tick in X is led by about 2.8 blocks.
                        double timeToTarget = distance / ((speed - RandomSpeedOffset) * Math.cos(angle));
                        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
                        double targetVelocityX = targetVelocity.x;
                        double targetVelocityZ = targetVelocity.z;
                        double predictedX = target.getX() + targetVelocityX * timeToTarget;
                        double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

                        double predictedDistance = Math.sqrt(
                                (predictedX - bullet.getX()) * (predictedX - bullet.getX()) +
                                        (predictedZ - bullet.getZ()) * (predictedZ - bullet.getZ()));
                        // The angle is recomputed at the same speed for the predicted range; if
                        // that range has no arc, the continue abandons the shot.
                        double[] recalculatedAngles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);

                        if (Double.isNaN(recalculatedAngles[0])) {
                            continue;
                        }

                        angle = recalculatedAngles[0];

                        // The scatter of up to 5 blocks per axis only bends the direction, since
                        // the angle stays fitted to the predicted distance without the scatter.
                        double randomTargetOffsetX = getRandomInRange(-5, 5);
                        double randomTargetOffsetZ = getRandomInRange(-5, 5);
                        dx = predictedX + randomTargetOffsetX - bullet.getX();
                        dz = predictedZ + randomTargetOffsetZ - bullet.getZ();
                    }

                    // For a position attack, dx and dz still hold the unled offsets computed
                    // above, so commanded shots get no scatter beyond the miss value.
                    double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

                    if (horizontalDistance == 0) {
                        continue;
                    }

                    // Splits the launch speed along the chosen angle, for example speed 3 at 45
                    // degrees gives about 2.12 horizontally and 2.12 vertically.
                    double horizontalSpeed = speed * Math.cos(angle);
                    double verticalSpeed = speed * Math.sin(angle);

                    // The normalised horizontal direction is scaled by the horizontal speed, so
                    // the scatter changes only the heading, not how far the arc reaches.
                    float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
                    float velocityY = (float) verticalSpeed;
                    float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

                    bullet.shoot(velocityX, velocityY, velocityZ, speed, miss);
                    level().addFreshEntity(bullet);
                }
            }
        }

        // Runs whenever validation passed, whether or not a bullet was spawned, so the ammo shows
        // as spent for 400 ticks in either case.
        setShowBullets(false);
        bulletHideTimer = 400;
        stopUsingItem();
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Only an ASSEMBLED engine may fire; the packing and assembling states count as not ready.
        if (getCurrentState() != TrebuchetsState.ASSEMBLED) {
            return false;
        }

        if (target == null || !target.isAlive() || !isValidTarget(target)) {
            return false;
        }

        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null || getCurrentState() != TrebuchetsState.ASSEMBLED) {
            return false;
        }

        float allowedRotationDifference = 15.0F;
        double dx = targetPosition.x - getX();
        double dz = targetPosition.z - getZ();
        // Converts the bearing to Minecraft yaw, for example a target straight along +Z gives
        // atan2(1, 0) = 90 degrees, minus 90 is 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - currentRot);
        // Both the commanded turret rotation and the true bearing to the point must lie within 15
        // degrees of currentRot, so a turret still turning toward an old aim cannot fire at a new
        // one.
        float rotationDifference = Mth.wrapDegrees(targetRot - currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference
                && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    @SuppressWarnings("unused")
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz,
            double distance, LivingEntity target) {
        Vec3 startPos = getEyePosition();
        Vec3 direction = new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));

        BlockHitResult hitResult = level()
                .clip(new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
        return hitResult.getType() == HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    private double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(getRandom(), min, max);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));
        goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (potentialTarget == null) {
            return false;
        }

        // Compared squared, so anything closer than 5 blocks, which is 25 in squared distance, is
        // never a valid target.
        double minimumAttackDistance = 5.0;
        double distanceToTarget = distanceToSqr(
                potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        // The cheap distance check runs first, then the inherited rules, and the costlier
        // sky-exposure test runs last.
        if (!super.isValidTarget(potentialTarget)) {
            return false;
        }
        return isSkyExposedCombatTarget(potentialTarget);
    }

    private boolean isSkyExposedCombatTarget(LivingEntity target) {
        // Requires a clear lobbed trajectory, matching how the bullet arcs from 30 blocks up
        // instead of flying straight.
        return target != null && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }

    public void setTargetPosition(BlockPos pos) {
        entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The turret angles are saved so a reloaded engine keeps facing the same way, and the
        // position target is saved only when its flag is set and the vector exists.
        compound.putFloat("CurrentRot", currentRot);
        compound.putFloat("TargetRot", targetRot);
        compound.putBoolean("SiegeMode", isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // Missing keys read as 0, so older saves without these keys start facing yaw 0.
        currentRot = compound.getFloat("CurrentRot");
        targetRot = compound.getFloat("TargetRot");
        if (compound.contains("SiegeMode")) {
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        // Without a stored true flag the position target is cleared, which also resets TARGET_POS
        // to ZERO through setPositionTarget.
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            setPositionTarget(null);
        }
    }

    private void spawnParticles(Level world, double x, double y, double z) {
    }

    /**
     * Builds one packet and sends it to each player in this level within range, returning how many
     * players received it; the true argument asks clients to render the particles even when far
     * away.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions,
            double x, double y, double z, int count, double xOffset, double yOffset, double ZOffset, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particleOptions,
                true,
                x, y, z,
                (float) xOffset, (float) yOffset, (float) ZOffset,
                (float) speed,
                count);
        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer,
            double x, double y, double z, Packet<?> packet) {
        if (serverPlayer.level() != serverLevel) {
            return false;
        }
        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // Compares squared distances, so only players within 512 blocks of the point receive the
        // packet.
        if (distanceSquared < (512.0 * 512.0)) {
            serverPlayer.connection.send(packet);
            return true;
        }
        return false;
    }

    public TrebuchetsState getCurrentState() {
        return TrebuchetsState.values()[entityData.get(STATE)];
    }

    private void setCurrentState(TrebuchetsState state) {
        entityData.set(STATE, state.ordinal());
    }

    public void startPacking() {
        // While the inherited pause check holds, packing is skipped; tick() calls this again on
        // each tick that the path stays open, so packing begins once the pause ends.
        if (shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        if (getCurrentState() == TrebuchetsState.ASSEMBLED) {
            setCurrentState(TrebuchetsState.PACKING);
            packingProgress = 10;
        }
    }

    public void startAssembling() {
        // Only a PACKED engine can start assembling, so repeated calls never restart a countdown
        // that is already running.
        if (getCurrentState() == TrebuchetsState.PACKED) {
            setCurrentState(TrebuchetsState.ASSEMBLING);
            assemblingProgress = 100;
        }
    }

    public float getLeftWheelRotation() {
        return leftWheelRotation;
    }

    public void setLeftWheelRotation(float leftWheelRotation) {
        this.leftWheelRotation = leftWheelRotation;
    }

    public float getRightWheelRotation() {
        return rightWheelRotation;
    }

    public void setRightWheelRotation(float rightWheelRotation) {
        this.rightWheelRotation = rightWheelRotation;
    }

    public int getPackingProgress() {
        return packingProgress;
    }

    public int getAssemblingProgress() {
        return assemblingProgress;
    }

    public void setPackingProgress(int packingProgress) {
        this.packingProgress = packingProgress;
    }

    public void setAssemblingProgress(int assemblingProgress) {
        this.assemblingProgress = assemblingProgress;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2;
    }

    @Override
    public void move(MoverType type, Vec3 displacement) {
        // Outside PACKED, upward motion is removed entirely and only downward Y survives, so the
        // engine can still fall but can never be pushed sideways or lifted.
        if (getCurrentState() != TrebuchetsState.PACKED) {
            if (displacement.y > 0) {
                displacement = displacement.scale(0);
            } else {
                displacement = new Vec3(0, displacement.y, 0);
            }
        }

        super.move(type, displacement);
    }

    @Override
    public Item getScrollType() {
        return HywItemRegistry.TREBUCHETS.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return (float) 0.25;
    }

    @Override
    public void addTargetSelector() {
        // The same validation that gates firing picks targets, so the selector never picks
        // something the engine would then refuse to shoot.
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;

        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(this, LivingEntity.class,
                10, true, false, unifiedPredicate));
    }

    public boolean shouldShowBullets() {
        return entityData.get(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        entityData.set(SHOW_BULLETS, showBullets);
    }

    @Override
    public java.util.List<Action> getActions() {
        // Works on a copy so the two added actions never go into the list the superclass returned.
        java.util.List<Action> actions = new java.util.ArrayList<>(super.getActions());
        // Refreshed on every call because setSiegeModeEnabled updates the action only on the
        // server, so this keeps a client's action button in step with the synced flag.
        siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(siegeModeAction);
        actions.add(positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        // The flag itself is synced and saved, while the action object mirrors it for the command
        // interface.
        entityData.set(SIEGE_MODE, enabled);
        if (!level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public boolean hasPositionTarget() {
        return entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        positionTarget = targetPosition;
        // Updates TARGET_POS immediately rather than waiting for the next server tick; passing
        // null clears both the flag and the aim block.
        entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            setTargetPosition(BlockPos.ZERO);
        }
    }
}
