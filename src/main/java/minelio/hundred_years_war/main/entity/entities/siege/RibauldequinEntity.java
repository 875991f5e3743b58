/*
 * Runs a five-barrel gun that fires a volley of bullets, one per barrel, three ticks apart.
 * performRangedAttack starts a volley and fires barrel 0 at once. tick then counts shotDelay down
 * on the server, fires each later barrel, and after the last one resets the sequence and starts
 * attackCooldown. fireSingleBarrel aims each bullet by solving a launch angle, leading a live
 * target and fanning the shot sideways by that barrel's offset. The target's block is synced to
 * clients through TARGET_POS, and the cooldown, volley flag and last aim point are saved to NBT.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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

import minelio.hundred_years_war.main.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class RibauldequinEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit {
    /**
     * Used both as the vanilla follow range and as the mod's attack reach attribute.
     */
    private static final float ATTACK_REACH = 64.0F;
    private static final float MOVEMENT_SPEED = 0.22f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 3.0f;
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Written every server tick from the current target's block; BlockPos.ZERO stands for having
     * no target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(RibauldequinEntity.class, EntityDataSerializers.BLOCK_POS);

    /**
     * Index of the next barrel to fire, from 0 to BARREL_COUNT; it reaches 5 only as a volley
     * ends.
     */
    private int currentBarrelIndex = 0;
    private int shotDelay = 0;

    /**
     * Cleared when a volley ends, while lastTargetPos is kept and saved so later shots can still
     * aim at the last known spot.
     */
    private LivingEntity currentTarget = null;
    private Vec3 lastTargetPos = null;

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 1.35f;
    }

    private static final int BARREL_COUNT = 5;
    private static final int SHOT_DELAY_TICKS = 3;
    /**
     * Horizontal fan angle in degrees for each barrel, indexed like the barrels, so its length
     * must match BARREL_COUNT.
     */
    private static final float[] BARREL_ANGLE_OFFSETS = {-12.5f, -7.5f, 0f, 7.5f, 12.5f};

    private boolean inFiringSequence = false;
    /**
     * Ticks left before a new volley may start; tick counts it down and performRangedAttack
     * refuses while it is above zero.
     */
    private int attackCooldown = 0;

    public RibauldequinEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
    }

    public static AttributeSupplier.Builder createRibauldequinAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, ATTACK_REACH)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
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
        Random random = new Random();
        // nextInt(30) gives 0 to 29, so the result is 120 to 149 ticks.
        return 120 + random.nextInt(30);
    }

    @Override
    public float getRotationLimit() {
        return 2.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.0, 0.15, -1.0);
    }

    @Override
    public void tick() {
        super.tick();

        // All firing state runs only on the server; clients see only the synced TARGET_POS.
        if (!level().isClientSide) {
            if (attackCooldown > 0) {
                attackCooldown--;
            }

            if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }

            // Timing: barrel 0 fires at tick t inside performRangedAttack, then each countdown
            // from 3 to 0 fires the next barrel, so barrels fire at t, t+3, t+6, t+9 and t+12.
            if (inFiringSequence && shotDelay > 0) {
                shotDelay--;

                if (shotDelay == 0 && currentBarrelIndex < BARREL_COUNT) {
                    fireSingleBarrel(currentBarrelIndex);
                    currentBarrelIndex++;

                    if (currentBarrelIndex < BARREL_COUNT) {
                        shotDelay = SHOT_DELAY_TICKS;
                    } else {
                        inFiringSequence = false;
                        resetFiringSequence();

                        // The cooldown begins after the fifth barrel, not at the first shot, so a
                        // full cycle is the 12-tick volley plus the cooldown.
                        attackCooldown = this.getAttackCoolDownDuration();
                    }
                }
            }
        }
    }

    /**
     * Left empty, so levelling up changes no stats of this unit.
     */
    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Calls made during a running volley or a cooldown are ignored rather than queued.
        if (attackCooldown > 0 || inFiringSequence) {
            return;
        }

        // canFireAtTarget accepts a null target, so a volley can start with no target and then
        // aims at lastTargetPos or straight ahead.
        if (!this.canFireAtTarget(target)) {
            return;
        }

        this.currentTarget = target;
        if (target != null) {
            this.lastTargetPos = target.position();
        }
        this.currentBarrelIndex = 0;
        this.inFiringSequence = true;

        // The first barrel fires in the same tick; tick fires the other four.
        fireSingleBarrel(currentBarrelIndex);
        currentBarrelIndex++;
        shotDelay = SHOT_DELAY_TICKS;
    }

    private void fireSingleBarrel(int barrelIndex) {
        BarrelPosition barrelPosition = calculateBarrelPosition(barrelIndex);

        BulletEntity bullet = new BulletEntity(HywEntityRegistry.BULLET.get(), this, this.level());
        bullet.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        bullet.setPos(barrelPosition.position.x, barrelPosition.position.y, barrelPosition.position.z);

        // Aim point order: a live target's position, else the last position recorded, else a spot
        // 30 blocks ahead and 1 block up.
        Vec3 targetPosition;
        if (currentTarget != null && currentTarget.isAlive()) {
            targetPosition = currentTarget.position();
            lastTargetPos = targetPosition;
        } else if (lastTargetPos != null) {
            targetPosition = lastTargetPos;
        } else {
            // Adding 90 degrees makes (cos, sin) equal to (-sin yaw, cos yaw), the facing vector
            // for a Minecraft yaw.
            float yaw = this.getTrueYBodyRot() + 90f;
            float yawRad = (float) Math.toRadians(yaw);
            targetPosition = new Vec3(
                    this.getX() + Math.cos(yawRad) * 30.0,
                    this.getY() + 1.0,
                    this.getZ() + Math.sin(yawRad) * 30.0
            );
        }

        double dx = targetPosition.x - bullet.getX();
        double dz = targetPosition.z - bullet.getZ();
        // Aims half a block above the target's feet.
        double dy = (targetPosition.y + 0.5) - bullet.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A target straight above or below leaves no horizontal distance to solve for. The shot is
        // skipped, but the caller still counts the barrel as fired.
        if (distance == 0.0) return;

        float speed = 12.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 1.0f;

        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // The second solution is used. NaN means the point cannot be reached at this speed, and no
        // bullet is spawned for this barrel.
        angle = angles[1];

        if (Double.isNaN(angle)) {
            return;
        }

        // The random offset only changes the flight-time estimate used for leading; the bullet
        // still launches at speed 12. Example: offset 0.5 gives 11.5, so 23 blocks at angle 0
        // takes 2 ticks.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

        double targetVelocityX = 0.0;
        double targetVelocityZ = 0.0;
        // Lead is applied only to a live target; a stale lastTargetPos gets no lead.
        if (currentTarget != null && currentTarget.isAlive()) {
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(currentTarget);
            targetVelocityX = targetVelocity.x;
            targetVelocityZ = targetVelocity.z;
        }

        // Example: a target moving 0.2 blocks per tick on X, with a 2-tick flight, is aimed 0.4
        // blocks further along X.
        double predictedX = targetPosition.x + (targetVelocityX * timeToTarget);
        double predictedZ = targetPosition.z + (targetVelocityZ * timeToTarget);

        double predictedDistance = Math.sqrt(
                (predictedX - bullet.getX()) * (predictedX - bullet.getX()) +
                        (predictedZ - bullet.getZ()) * (predictedZ - bullet.getZ())
        );

        // The angle is solved again for the led distance. The height difference dy is reused, so
        // there is no vertical lead.
        angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
            return;
        }
        angle = angles[1];

        dx = predictedX - bullet.getX();
        dz = predictedZ - bullet.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0.0) return;

        // Splits the fixed launch speed into a horizontal part, spread along the led direction,
        // and a vertical part.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        float angleOffset = BARREL_ANGLE_OFFSETS[barrelIndex];
        float angleOffsetRad = (float) Math.toRadians(angleOffset);

        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // Rotates the horizontal direction by the barrel's fan angle and keeps its length.
        // Example: with velocity (h, 0), barrel 4 at +12.5 degrees gives about (0.976h, 0.216h).
        float originalDir = (float) Mth.atan2(velocityZ, velocityX);
        float newDir = originalDir + angleOffsetRad;

        float newVelocityX = (float) (Math.cos(newDir) * horizontalSpeed);
        float newVelocityZ = (float) (Math.sin(newDir) * horizontalSpeed);

        // shoot normalises the vector and rescales it to speed, adding random spread scaled by
        // miss, so only the vector's direction matters here.
        bullet.shoot(newVelocityX, (float) verticalSpeed, newVelocityZ, speed, miss);

        // Pitch falls between 1.4 and 1.8 (if getRandomInRange returns values from min to max), so
        // shots in a volley sound slightly different.
        float randomPitch = 1.4f + (float) getRandomInRange(0.0, 0.4);
        this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 5.0f, randomPitch);

        this.level().addFreshEntity(bullet);

        // Smoke and flame appear at the muzzle, which is where the bullet was placed.
        spawnParticles(this.level(), bullet.getX(), bullet.getY(), bullet.getZ());
    }

    /**
     * Places a muzzle 2 blocks ahead of the body and 1.1 blocks up. Outer barrels sit 1 block to
     * the side and 0.2 blocks back. Example: at yaw 0, forward is +Z and right is -X, so barrel 0
     * sits at (x+1, y+1.1, z+1.8).
     */
    private BarrelPosition calculateBarrelPosition(int barrelIndex) {
        float yBodyRot = this.getTrueYBodyRot() + 90f;
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);

        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);

        double rightX = Math.cos(yBodyRotRad + Math.PI / 2);
        double rightZ = Math.sin(yBodyRotRad + Math.PI / 2);

        double lateralOffset = 0.0;
        double longitudinalOffset = 0.0;

        // barrelIndex must be 0 to 4. Any other value gets the centre offset here, but the array
        // lookup below throws.
        switch (barrelIndex) {
            case 0:
                lateralOffset = -1.0;
                longitudinalOffset = -0.2;
                break;
            case 1:
                lateralOffset = -0.5;
                longitudinalOffset = -0.1;
                break;
            case 2:
                lateralOffset = 0.0;
                longitudinalOffset = 0.0;
                break;
            case 3:
                lateralOffset = 0.5;
                longitudinalOffset = -0.1;
                break;
            case 4:
                lateralOffset = 1.0;
                longitudinalOffset = -0.2;
                break;
        }

        double offsetX = forwardX * (2.0 + longitudinalOffset) + rightX * lateralOffset;
        double offsetZ = forwardZ * (2.0 + longitudinalOffset) + rightZ * lateralOffset;

        Vec3 position = new Vec3(
                this.getX() + offsetX,
                this.getY() + 1.1,
                this.getZ() + offsetZ
        );

        return new BarrelPosition(position, BARREL_ANGLE_OFFSETS[barrelIndex]);
    }

    /**
     * Keeps lastTargetPos. inFiringSequence is cleared by the caller before this runs.
     */
    private void resetFiringSequence() {
        currentBarrelIndex = 0;
        shotDelay = 0;
        currentTarget = null;
        this.stopUsingItem();
    }

    /**
     * Pairs a barrel's muzzle position with its fan angle in degrees.
     */
    private static class BarrelPosition {
        public final Vec3 position;
        public final float angleOffset;

        public BarrelPosition(Vec3 position, float angleOffset) {
            this.position = position;
            this.angleOffset = angleOffset;
        }
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // A null target is allowed, so a volley can fire at the remembered or forward aim point.
        if(target == null) return true;

        if(this.isObstructed(target)) return false;

        float allowedRotationDifference = 15.0F;

        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();

        // Converts the bearing to a yaw: a target due +Z gives atan2(1, 0) = 90 degrees, minus 90
        // = 0, the yaw that faces +Z.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - currentRot);
        float rotationDifference = Mth.wrapDegrees(targetRot - currentRot);

        // Both the turn goal targetRot and the real bearing to the target must be within 15
        // degrees of currentRot, so the gun fires only once it has turned and while the target has
        // not moved out of that arc.
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    /**
     * Casts a ray 5 blocks from the eyes along the launch direction, using tan(angle) as the rise
     * per unit of horizontal travel, and reports clear only if no block collider is hit.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float speed,
                                double dx, double dy, double dz, double distance, LivingEntity target) {
        Vec3 startPos = getEyePosition();

        Vec3 direction = new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));

        BlockHitResult hitResult = level().clip(new ClipContext(
                startPos,
                endPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                arrow
        ));

        return hitResult.getType() == HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. PatrolGoal and the second FollowEntityGoal share priority 3.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (isObstructed(potentialTarget)) {
            return false;
        }

        // The distance is compared squared, so "closer than 5 blocks" means a squared distance
        // under 25.
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());

        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }

        return super.isValidTarget(potentialTarget);
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The barrel index and shot delay are not written, so only whether a volley was running
        // survives a save.
        compound.putInt("AttackCooldown", attackCooldown);
        // The barrel index and delay are not saved, so a volley cut short by a save restarts from
        // the first barrel after loading.
        compound.putBoolean("InFiringSequence", inFiringSequence);

        // The keys are written only when a position exists; readAdditionalSaveData uses the X key
        // to detect them.
        if (lastTargetPos != null) {
            compound.putDouble("LastTargetPosX", lastTargetPos.x);
            compound.putDouble("LastTargetPosY", lastTargetPos.y);
            compound.putDouble("LastTargetPosZ", lastTargetPos.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        attackCooldown = compound.getInt("AttackCooldown");
        inFiringSequence = compound.getBoolean("InFiringSequence");
        if (inFiringSequence) {
            // shotDelay must be above zero because tick advances a volley only while it is. With 0
            // the volley flag would stay set for good and performRangedAttack would refuse every
            // later attack.
            shotDelay = SHOT_DELAY_TICKS;
        }

        if (compound.contains("LastTargetPosX")) {
            double x = compound.getDouble("LastTargetPosX");
            double y = compound.getDouble("LastTargetPosY");
            double z = compound.getDouble("LastTargetPosZ");
            // currentTarget is null after loading, so a resumed volley aims at this position.
            lastTargetPos = new Vec3(x, y, z);
        }
    }

    private void spawnParticles(Level world, double x, double y, double z) {
        // Runs only on the server level; on a client this does nothing.
        if (world instanceof ServerLevel serverLevel) {
            sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, x, y, z,
                    20, 0.1, 0.1, 0.1, 0.02);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, x, y, z,
                    5, 0.1, 0.1, 0.1, 0.2);
        }
    }

    /**
     * Builds one packet and sends it to each player in range. Returns how many players received
     * it.
     */
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions,
                                                                    double x, double y, double z,
                                                                    int particleCount,
                                                                    double xOffset, double yOffset, double zOffset,
                                                                    double particleSpeed) {

        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particleOptions,
                true,
                x, y, z,
                (float) xOffset, (float) yOffset, (float) zOffset,
                (float) particleSpeed,
                particleCount
        );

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

        // Players in another dimension are skipped.
        if (serverPlayer.level() != serverLevel) {
            return false;
        }

        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));

        // 512 squared is 262144, so players within 512 blocks get the packet.
        if (distanceSquared < 512 * 512) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    /**
     * The wheel angles are plain storage; nothing in this class changes, saves or syncs them.
     */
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

    @Override
    public Item getScrollType() {
        return HywItemRegistry.RIBAULDEQUIN.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75f;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2;
    }
}
