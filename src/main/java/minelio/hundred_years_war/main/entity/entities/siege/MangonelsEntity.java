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
import minelio.hundred_years_war.main.entity.entities.projectile.MangonelsBulletEntity;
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

public class MangonelsEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit,SiegeMode,PositionAttackable {
    private static final float ATTACK_REACH = 100.0F;
    private static final float MOVEMENT_SPEED = 0.2F;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 20.0F;
    private float leftWheelRotation;
    private float rightWheelRotation;
    private static final EntityDataAccessor<Boolean> SHOW_BULLETS = SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(MangonelsEntity.class, EntityDataSerializers.BOOLEAN);
    private Vec3 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    private int assemblingWait = 10; // Ticks to stay stationary before assembling
    private int bulletHideTimer = 0; // Timer for hiding bullets after firing

    public enum MangonelsState {
        PACKED, ASSEMBLED, PACKING, ASSEMBLING
    }

    public MangonelsEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 1.35F;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(STATE, MangonelsState.PACKED.ordinal());
        builder.define(SHOW_BULLETS, true);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
        // These actions are created here, not in field initializers, because defineSynchedData
        // runs from the base Entity constructor. The fields have no initializer, so these
        // assignments survive. Adding "= null" or "= new ..." to those fields would run after this
        // and replace them.
        siegeModeAction = new SiegeModeAction(false);
        positionAttackAction = new PositionAttackAction();
        positionTarget = null;
    }

    public static AttributeSupplier.Builder createMangonelsAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 100;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // The cooldown is uniform in 5..24 ticks, with a new Random each call.
        Random random = new Random();
        return 5 + random.nextInt(20);
    }

    @Override
    public float getRotationLimit() {
        return 0.75F;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.75, 0.15, -0.85);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-2.25, 0.15, -0.55);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // Every state other than ASSEMBLED, including both transitions, uses the packed seat
        // offset.
        return getCurrentState() != MangonelsState.ASSEMBLED;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>(super.getActions());
        // The action state is re-read from the synced flag each time, so it matches even on the
        // client.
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
        entityData.set(SIEGE_MODE, enabled);
        // Only the server updates the action's state here. Clients refresh it through getActions
        // from the synced flag.
        if (!level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        super.tick();

        // Show bullets again once the hide timer runs out
        if (bulletHideTimer > 0) {
            bulletHideTimer--;
            if (bulletHideTimer == 0 && !level().isClientSide) {
                setShowBullets(true);
            }
        }

        if (!level().isClientSide) {
            // A commanded position target takes priority over an entity target. BlockPos.ZERO is
            // written when neither exists, so ZERO doubles as "no target" for readers of
            // TARGET_POS.
            if (hasPositionTarget() && getPositionTarget() != null) {
                BlockPos targetBlockPos = BlockPos.containing(
                    SableEntityRotationCompat.projectCommandPositionToWorld(level(), getPositionTarget())
                );
                setTargetPosition(targetBlockPos);
            } else if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        double velocityX = getDeltaMovement().x;
        double velocityZ = getDeltaMovement().z;
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // This is compared against squared horizontal speed, so 0.0001 corresponds to 0.01 blocks
        // per tick.
        double speedThreshold = 0.0001;

        if (!level().isClientSide) {
            manageState();

            // Handle assembly when stationary
            if (speedSq < speedThreshold && getCurrentState() == MangonelsState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10; // Reset for next time
                }
            }
            // Moving during ASSEMBLING drops straight back to PACKED. assemblingProgress is
            // restarted at 100 on the next startAssembling.
            if (speedSq > speedThreshold && getCurrentState() == MangonelsState.ASSEMBLING) {
                // If we start moving while assembling, cancel assembly
                setCurrentState(MangonelsState.PACKED);
            }

            // Handle packing when moving - check navigation instead of position
            if (!getNavigation().isDone() && getCurrentState() == MangonelsState.ASSEMBLED) {
                // If we're trying to move (have a navigation path) and we're assembled, start packing
                startPacking();
            }
        }
    }

    /**
     * Runs every server tick. PACKING counts packingProgress down from 10 and ASSEMBLING counts
     * assemblingProgress down from 100. The state flips one tick after the counter reaches 0.
     */
    private void manageState() {
        switch (getCurrentState()) {
            case PACKED -> {
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
            }
            case ASSEMBLED -> {
                // No movement when assembled
                setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0.0);
            }
            // Speed is restored only when packing finishes, so the unit stays immobile for the
            // whole PACKING phase.
            case PACKING -> {
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(MangonelsState.PACKED);
                    setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
            }
            case ASSEMBLING -> {
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(MangonelsState.ASSEMBLED);
                }
            }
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

    /**
     * Shared ballistic projectile launch method for both entity and position targets.
     * Converts entity targets to position and fires projectiles at the calculated position.
     *
     * @param targetPosition the position to aim at (if null, uses target entity's position)
     * @param target the entity to track (can be null for position-only attacks)
     */
    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // Convert entity to position if needed
        if (targetPosition == null && target != null) {
            // Entity targets are aimed at mid-height (getY(0.5)), but canFireAtTarget checks
            // alignment against the feet position.
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }

        // If still no position, can't fire
        if (targetPosition == null) return;

        // Verify we can actually fire at this target
        if (target != null && !canFireAtTarget(target)) return;
        // Entity targets are checked through canFireAtTarget, which ends in canFireAtPosition.
        // Position-only attacks go to canFireAtPosition directly.
        if (target == null && !canFireAtPosition(targetPosition)) return;

        // Set up multiple projectiles for artillery effect
        for (int i = 0; i < 3; i++) {
            MangonelsBulletEntity bullet = new MangonelsBulletEntity(HywEntityRegistry.MANGONELS_BULLET_ENTITY.get(), this, this.level());
            bullet.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

            if ((Object) bullet instanceof BlockBreakable ent) {
                ent.setCanBreakBlocks(this.isSiegeModeEnabled());
            }
            // Adding 90 degrees to the body yaw and taking cos/sin gives an offset 0.5 blocks to
            // the side of the body. The random jitter then spreads the three bullets up to ±0.5 on
            // X and Y.
            float yBodyRot = this.getTrueYBodyRot() + 90;
            double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 0.5;
            double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 0.5;
            double randomOffsetX = getRandomInRange(-0.5, 0.5);
            double randomOffsetY = getRandomInRange(-0.5, 0.5);
            bullet.setPos(this.getX() + offsetX + randomOffsetX, this.getY() + randomOffsetY, this.getZ() + offsetZ);
            Vec3 bulletPos = bullet.position();
            // Each bullet is launched 4 blocks above the jittered point, so dy and distance below
            // are measured from that raised position.
            bullet.setPos(bulletPos.add(new Vec3(0, 4, 0)));

            // Calculate direct path to target position
            double dx = targetPosition.x - bullet.getX();
            double dz = targetPosition.z - bullet.getZ();
            double dy = targetPosition.y - bullet.getY();
            // This is the horizontal distance, as calculateLaunchAngles expects.
            double distance = Math.sqrt(dx * dx + dz * dz);

            // Target is directly above or below the launch point, can't calculate a path
            if (distance == 0) continue;

            double horizontalDistance;
            double angle = Double.NaN;
            float speed = 1.5F;
            double gravity = 0.05;
            float maxArrowSpeed = 5.0F;

            // First calculate basic firing solution
            float miss = 4.0F + (float) getRandomInRange(-2.0, 2.0);

            // Try different arrow speeds to find a solution
            while (speed <= maxArrowSpeed) {
                // Calculate launch angles based on direct distance
                double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                    break;
                }
                speed += 0.25F;
                if (speed > maxArrowSpeed) {
                    // No solution found
                    break;
                }
            }

            if (Double.isNaN(angle)) {
                // No solution found, skip this projectile
                continue;
            }

            // Random speed variation used for the flight time estimate
            double randomSpeedOffset = getRandomInRange(-0.25, 0.5);

            // If we have a target entity, we can refine the shot based on movement
            if (target != null) {
                // Calculate time it would take to hit the target's current position
                double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

                // Predict target's movement during projectile flight time
                Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
                double targetVelocityX = targetVelocity.x;
                double targetVelocityZ = targetVelocity.z;

                // Calculate adjusted target position
                double predictedX = target.getX() + targetVelocityX * timeToTarget;
                double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

                // Recalculate with predicted position
                distance = Math.sqrt((predictedX - bullet.getX()) * (predictedX - bullet.getX()) + (predictedZ - bullet.getZ()) * (predictedZ - bullet.getZ()));
                double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                } else {
                    continue; // Skip this projectile if no solution
                }

                // Aim at the predicted position with random spread
                double randomTargetOffsetX = getRandomInRange(-5.0, 5.0);
                double randomTargetOffsetZ = getRandomInRange(-5.0, 5.0);
                dx = predictedX + (randomTargetOffsetX) - bullet.getX();
                dz = predictedZ + (randomTargetOffsetZ) - bullet.getZ();
            }

            // For entity targets, dx and dz now point at the spread predicted point. For position
            // targets, they are still the raw offsets computed above.
            horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            // No horizontal movement, can't calculate direct path
            if (horizontalDistance == 0) continue;

            // Calculate velocity components
            double horizontalSpeed = speed * Math.cos(angle);
            double verticalSpeed = speed * Math.sin(angle);

            // Set velocity vector pointing toward target
            float velocityX = (float)((dx / horizontalDistance) * horizontalSpeed);
            float velocityY = (float)verticalSpeed;
            float velocityZ = (float)((dz / horizontalDistance) * horizontalSpeed);
            // Shoot the projectile with adjusted trajectory
            bullet.shoot(velocityX, velocityY, velocityZ, speed, miss);
            this.level().addFreshEntity(bullet);
        }

        // Hide bullets after firing and set timer to show them again after 100 ticks
        setShowBullets(false);
        bulletHideTimer = 100;

        this.stopUsingItem();
    }

    /**
     * Validates whether the Mangonels can attempt to fire at the given target.
     * Checks multiple conditions to ensure the entity is also capable of firing (not the Projectile)
     *
     * @param target The target entity to attempt firing at
     * @return true if firing should be attempted, false otherwise
     */
    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Check 1: State must be ASSEMBLED
        if (getCurrentState() != MangonelsState.ASSEMBLED) {
            return false;
        }

        // Check 2: Target must be valid and alive
        if (target == null || !target.isAlive() || !isValidTarget(target)) {
            return false;
        }

        // Check 3: Position and rotation alignment
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    /**
     * Validates whether the Mangonels can attempt to fire at the given position.
     * Checks multiple conditions to ensure the entity is also capable of firing (not the Projectile)
     *
     * @param targetPosition The target position to attempt firing at
     * @return true if firing should be attempted, false otherwise
     */
    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        // Check 1: State must be ASSEMBLED
        if (getCurrentState() != MangonelsState.ASSEMBLED) {
            return false;
        }
        // Check 2: Horizontal rotation must be aligned with the target
        float allowedRotationDifference = 15f;
        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // atan2(dz, dx) gives the angle from +X. Subtracting 90 degrees converts it to yaw
        // measured from +Z. For example, a target straight along +Z gives 90 - 90 = 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;

        // Two checks must both pass. The commanded turret rotation (targetRot) must be within 15
        // degrees of currentRot, and the real bearing to this position must also be within 15
        // degrees. This stops firing while the aim is still set on an older target.
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - currentRot);
        float rotationDifference = Mth.wrapDegrees(targetRot - currentRot);
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        // Create a direction vector
        Vec3 startPos = this.getEyePosition();
        double dirX = dx / distance;
        double dirY = Math.tan(angle); // Use the firing angle elevation
        double dirZ = dz / distance;
        Vec3 direction = new Vec3(dirX, dirY, dirZ).normalize();

        // Check for intermediate blocks along the path
        Vec3 endPos = startPos.add(direction.scale(5.0)); // Check 5 blocks ahead

        BlockHitResult hitResult = this.level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                arrow
        ));

        // If we hit any block, path is blocked
        return hitResult.getType() == HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double horizontalDistance, double verticalDistance) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, horizontalDistance, verticalDistance);
    }

    private double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(getRandom(), min, max);
    }
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1, 5.0f, 20, 25, 50));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this,1.0f));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1, 5.0f, 5.0f, Double.MAX_VALUE, 0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));

        addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (potentialTarget == null) return false;

        // Minimum attack distance (e.g., 5 blocks)
        double minimumAttackDistance = 5.0;
        // This is a squared distance, so it is compared with 5 * 5 = 25 rather than 5.
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());

        // Don't attack if too close
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }
        if (!super.isValidTarget(potentialTarget)) {
            return false;
        }

        // Only seek exposed targets that have a real ballistic arc.
        return isSkyExposedCombatTarget(potentialTarget);
    }

    private boolean isSkyExposedCombatTarget(LivingEntity target) {
        return target != null && ProjectileVisibilityUtils.canUseLobTrajectory(this, target);
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putBoolean("SiegeMode", isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        // Coordinates are written only when the flag is set and a vector exists.
        // readAdditionalSaveData reads them only under the same flag.
        if (hasPositionTarget() && positionTarget != null) {
            compound.putDouble("PositionTargetX", positionTarget.x);
            compound.putDouble("PositionTargetY", positionTarget.y);
            compound.putDouble("PositionTargetZ", positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("SiegeMode")) {
            // Loading goes through the setter, so the synced flag and, on the server, the action
            // state are both restored.
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            // A missing or false flag clears any position target, which also resets TARGET_POS to
            // ZERO.
            setPositionTarget(null);
        }
    }

    private void spawnParticles(Level world, double x, double y, double z) {
        // No particles
    }

    /**
     * Send particles only to nearby players efficiently
     *
     * @param serverLevel The server level to send particles from
     * @param particleOptions The particle type to spawn
     * @param x X position
     * @param y Y position
     * @param z Z position
     * @param count Number of particles to spawn
     * @param xOffset Random spread on X axis
     * @param yOffset Random spread on Y axis
     * @param zOffset Random spread on Z axis
     * @param speed Particle speed
     * @param <T> The particle options type
     * @return Number of players the particles were sent to
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions,
                                                                    double x, double y, double z, int count,
                                                                    double xOffset, double yOffset, double zOffset,
                                                                    double speed) {
        // The packet is built once and reused for every recipient.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
            particleOptions, true, x, y, z,
            (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count
        );

        int sentCount = 0;

        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }

        // This counts only players that were actually sent the packet.
        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer,
                                                 double x, double y, double z, Packet<?> packet) {
        // Players in other levels are skipped even if their coordinates fall within range.
        if (serverPlayer.level() != serverLevel) {
            return false;
        }

        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // The radius is 512 blocks, compared squared (262144) with a strict less-than, so a player
        // exactly 512 blocks away is skipped.
        double viewDistance = 512.0;

        double maxDistanceSquared = viewDistance * viewDistance;

        if (distanceSquared < maxDistanceSquared) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    public MangonelsState getCurrentState() {
        // The state is synced as its enum ordinal, so the order of MangonelsState is part of the
        // client/server contract. Reordering the constants changes what each number means, and a
        // value outside 0..3 makes values()[...] throw.
        return MangonelsState.values()[this.entityData.get(STATE)];
    }

    private void setCurrentState(MangonelsState state) {
        this.entityData.set(STATE, state.ordinal());
    }

    public void startPacking() {
        // While combat movement is paused after losing a target, an assembled mangonel stays
        // assembled even if a path exists.
        if (shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        if (getCurrentState() == MangonelsState.ASSEMBLED) {
            setCurrentState(MangonelsState.PACKING);
            packingProgress = 10;
        }
    }

    public void startAssembling() {
        if (getCurrentState() == MangonelsState.PACKED) {
            setCurrentState(MangonelsState.ASSEMBLING);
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
    public void move(MoverType type, Vec3 displacement) {
        // Whenever the mangonel is not PACKED, horizontal displacement is removed. Upward
        // displacement is removed entirely, but a downward y is kept, so it can still fall while
        // assembled or mid-transition.
        if (getCurrentState() != MangonelsState.PACKED) {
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
        return HywItemRegistry.MANGONELS.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.6f;
    }

    /**
     * Adds the target selector, filtering candidates through isValidTarget.
     */
    @Override
    public void addTargetSelector() {

        // Unified predicate that uses isValidTarget for consistency
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;

        // The target goal uses isValidTarget, so targeting and firing share the same
        // minimum-range, base and sky-exposure rules.
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(this, LivingEntity.class, 10, true, false, unifiedPredicate));
    }

    public boolean shouldShowBullets() {
        return this.entityData.get(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.entityData.set(SHOW_BULLETS, showBullets);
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
        // The flag is derived from nullness so the synced HAS_POSITION_TARGET and the local vector
        // always change together. Only the flag reaches clients.
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            setTargetPosition(BlockPos.ZERO);
        }
    }
}
