/*
 * Runs a siege cannon mob through four states, packed, assembling, assembled and packing; it can
 * move only while packed and can fire only while assembled and turned toward its aim. Each server
 * tick, tick publishes an aim block, lets manageState run the state countdowns, starts assembling
 * once the cannon has stood still and starts packing once navigation has an unfinished path. Both
 * ranged entry points lead into PerformRangedAttackBoth. That method checks the aim, solves a
 * launch angle, leads a moving target, spawns a cannonball and sends muzzle particles to nearby
 * players. The state, the siege-mode flag, the position-target flag and the aim block are synched
 * data, and the countdowns and the position target are written to NBT.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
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
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.PatrolGoal;
import minelio.hundred_years_war.main.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class BombardEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode,
        PositionAttackable {
    private static final float ATTACK_REACH = 128f;
    /**
     * Starting values for createBombardAttributes; manageState also writes MOVEMENT_SPEED back as
     * the base speed on every tick spent PACKED.
     */
    private static final float MOVEMENT_SPEED = 0.2f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 30f;
    /**
     * Plain fields that are neither synched nor saved; they are only read and written through the
     * wheel accessors near the end of the class.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Block the bombard aims at, rewritten on every server tick; BlockPos.ZERO is used when there
     * is no target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Holds the ordinal of a BombardState, and getCurrentState indexes values() with it, so
     * changing the order of the enum constants changes the meaning of synched and saved states.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SIEGE_MODE =
            SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only this flag is synched; the position target vector itself is a plain field.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET =
            SynchedEntityData.defineId(BombardEntity.class, EntityDataSerializers.BOOLEAN);

    private Vec3 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;
    /**
     * Tick countdowns; packing starts at 10 and assembling at 100 when they begin, and manageState
     * decrements them.
     */
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Counts down the ticks spent standing still while PACKED; it is reset to 10 only when
     * assembling actually starts, so a partial wait carries over after the bombard moves again.
     */
    private int assemblingWait = 10;

    /**
     * The ordinals of these constants are what is synched and saved, so their order must stay
     * fixed.
     */
    public enum BombardState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    public BombardEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null; // 初始无位置目标
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        // A newly spawned bombard starts packed, with siege mode off and no position target.
        builder.define(STATE, BombardState.PACKED.ordinal());
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    public static AttributeSupplier.Builder createBombardAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MAX_HEALTH, 50)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1D)
                .add(HywAttributes.ATTACK_REACH, BombardEntity.ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BombardEntity.BASE_RANGED_ATTACK_DAMAGE);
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
        // nextInt(50) returns 0 to 49, so the cooldown is 70 to 119 ticks.
        return 70 + random.nextInt(50);
    }

    @Override
    public float getRotationLimit() {
        return 0.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-1.0, 0.15, -0.75);
    }

    @Override
    protected Vec3 getPackedOperatorSeatPosition() {
        return new Vec3(-2.35, 0.15, -0.45);
    }

    @Override
    protected boolean usePackedOperatorSeatPosition() {
        // The packed seat is used in PACKED, PACKING and ASSEMBLING; only a fully assembled
        // bombard seats the operator at the firing position.
        return this.getCurrentState() != BombardState.ASSEMBLED;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2.0;
    }

    @Override
    public List<Action> getActions() {
        // Copies the parent's list so that the added actions do not modify it.
        List<Action> actions = new ArrayList<>(super.getActions());
        // Refreshes the toggle from the synched flag, because setSiegeModeEnabled updates the
        // action only on the server.
        siegeModeAction.setCurrentState(this.isSiegeModeEnabled());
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
        if (!level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public void tick() {
        super.tick();

        // Aim priority: an explicit position target, projected through SableEntityRotationCompat,
        // then the current combat target's block, otherwise BlockPos.ZERO.
        if (!level().isClientSide) {
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                BlockPos targetBlockPos =
                        BlockPos.containing(SableEntityRotationCompat.projectCommandPositionToWorld(level(), this.getPositionTarget()));
                setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                setTargetPosition(BlockPos.ZERO);
            }
        }

        double velocityX = this.getDeltaMovement().x;
        double velocityZ = this.getDeltaMovement().z;
        // Squared horizontal speed; the 0.0001 threshold is a speed of 0.01 blocks per tick.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        if (!level().isClientSide) {
            // manageState runs before the transitions below, so a state entered on this tick
            // begins its countdown on the next tick.
            manageState();

            // Example: while standing still and PACKED, assemblingWait falls from 10 to 0 over ten
            // ticks, assembling starts on the eleventh tick, and ASSEMBLED is reached about 100
            // ticks later.
            if (speedSq < speedThreshold && getCurrentState() == BombardState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10;
                }
            }

            // Movement during assembling drops straight back to PACKED; startAssembling reloads
            // the full 100 ticks next time.
            if (speedSq > speedThreshold && getCurrentState() == BombardState.ASSEMBLING) {
                this.setCurrentState(BombardState.PACKED);
            }

            // Any unfinished path makes an assembled bombard start packing, although startPacking
            // can refuse.
            if (!this.getNavigation().isDone() &&
                    getCurrentState() == BombardState.ASSEMBLED) {
                this.startPacking();
            }
        }
    }

    /**
     * PACKED restores the base speed and ASSEMBLED sets it to 0; the two transition states leave
     * the speed unchanged. A countdown of n ticks switches state on the tick after it reaches 0,
     * so packing from 10 takes 11 ticks.
     */
    private void manageState() {
        switch (getCurrentState()) {
            case PACKED:
                this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, 0);
                break;
            case PACKING:
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(BombardState.PACKED);
                    this.setAttributeBaseValue(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED);
                }
                break;

            case ASSEMBLING:
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(BombardState.ASSEMBLED);
                }
                break;
        }
    }

    /**
     * The override has no body, so no stat change is applied here on level up.
     */
    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // pullProgress is not used; entity attacks and position attacks share one routine.
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {

        // An entity target is aimed at its mid-height, getY(0.5). When both arguments are null,
        // the method returns without firing.
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        if (targetPosition == null) {
            return;
        }

        // Because && binds tighter than ||, an entity target is checked with canFireAtTarget
        // (obstruction and aim) and a bare position only with canFireAtPosition.
        if (target != null && !this.canFireAtTarget(target) || target == null && !this.canFireAtPosition(
                targetPosition)) {
            return;
        }

        CannonballEntity cannonball =
                new CannonballEntity(HywEntityRegistry.CANNONBALL.get(), this, this.level());

        double baseDamage = this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE);
        cannonball.setBaseDamage(baseDamage);
        // Siege mode decides whether this shot can break blocks.
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable) cannonball).setCanBreakBlocks(isSiegeModeEnabled());
        }

        // The muzzle is placed 2.5 blocks out along body yaw plus 90 degrees and then raised 1.2
        // blocks; for example, a yaw of 0 gives the angle 90, so offsetX is 0 and offsetZ is 2.5.
        float yBodyRot = this.getTrueYBodyRot() + 90;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.5;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.5;

        cannonball.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
        cannonball.setPos(cannonball.position().add(new Vec3(0, 1.2, 0)));

        double dx = targetPosition.x - cannonball.getX();
        double dz = targetPosition.z - cannonball.getZ();
        double dy = targetPosition.y - cannonball.getY();
        // Only the horizontal distance feeds the angle solver; a value of 0 means the target is
        // straight above or below the muzzle, which gives no horizontal direction.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance == 0.0)
            return;

        float speed = 4.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 2.5F;
        // The second of the two solutions from ProjectileMathUtils is used, and a NaN angle drops
        // the shot.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        angle = angles[1];
        if (Double.isNaN(angle)) {
            return;
        }

        // The random offset between -0.25 and 0.75 changes only the flight-time estimate used to
        // lead the target; the shot itself still uses speed 4. Example: distance 40, angle 0 and
        // offset 0 give 10 ticks, while an offset of 0.75 gives 40 / 3.25, about 12.3 ticks, so
        // the shot leads further.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        if (target != null) {
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            // The predicted point adds horizontal velocity times flight time; dy is kept from the
            // unpredicted aim point.
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;
            double predictedX = target.getX() + targetVelocityX * timeToTarget;
            double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt((predictedX - cannonball.getX()) * (predictedX - cannonball.getX()) +
                    (predictedZ - cannonball.getZ()) * (predictedZ - cannonball.getZ()));

            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            // The shot is dropped here only when both solutions for the predicted distance are
            // NaN.
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) return;
            angle = angles[1];

            // After prediction, the direction is measured from the muzzle, as before it.
            dx = predictedX - cannonball.getX();
            dz = predictedZ - cannonball.getZ();
        }

        // This is recomputed because prediction may have changed dx and dz; the zero check
        // protects the divisions below.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0.0)
            return;

        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // The horizontal speed is split along the unit direction (dx, dz) / horizontalDistance,
        // and the vertical part comes from the sine of the angle, so the vector has magnitude
        // speed before shoot applies the miss spread.
        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        cannonball.shoot(velocityX, velocityY, velocityZ, speed, miss);

        // nextFloat is in [0, 1), so the pitch falls between about 0.83 and 1.25.
        this.playSound(SoundEvents.DRAGON_FIREBALL_EXPLODE, 15.0F,
                1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(cannonball);
        spawnParticles(this.level(), cannonball.getX(), cannonball.getY(), cannonball.getZ());

        this.stopUsingItem();
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        // Obstruction is checked first; the aim test that follows uses only the horizontal
        // bearing, so taking the target's feet height is enough.
        if (this.isObstructed(target)) {
            return false;
        }
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        // Firing requires the ASSEMBLED state, and both the commanded rotation (targetRot) and the
        // actual bearing to the target must lie within 15 degrees of currentRot. The bearing is
        // atan2 converted to degrees minus 90; for example, a target due +Z gives atan2(1, 0) =
        // 90, so the bearing is 0, and a currentRot of 10 leaves a difference of -10, which
        // passes.
        if (targetPosition != null && this.getCurrentState() == BombardState.ASSEMBLED) {
            float allowedRotationDifference = 15.0f;
            double dx = targetPosition.x - this.getX();
            double dz = targetPosition.z - this.getZ();
            float actualTargetRot =
                    (float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90.0F;
            float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
            float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);

            return (Math.abs(rotationDifference) <= allowedRotationDifference) &&
                    (Math.abs(actualRotDifference) <= allowedRotationDifference);
        }
        return false;
    }

    private boolean isPathClear(AbstractArrow cannonball, double angle, float speed, double dx, double dy, double dz,
                                double distance, LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        Vec3 direction =
                new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));
        BlockHitResult hitResult =
                this.level().clip(
                        new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                                cannonball));
        return hitResult.getType() == HitResult.Type.MISS;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    /**
     * Public static pass-through to ProjectileMathUtils, used for the random speed offset above.
     */
    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }


    @Override
    protected void registerGoals() {
        // Lower numbers take precedence when goals compete; the patrol and the second follow goal
        // share priority 3, and target selection is left to the parent's addTargetSelector.
        this.goalSelector.addGoal(1,
                new FollowEntityGoal(this, 1.0D, 5.0f, 20.0f, 25f, 50f));
        this.goalSelector.addGoal(2,
                new BaseCombatEntityAttackGoal(this, 1.0D));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0D, 40));
        this.goalSelector.addGoal(3,
                new FollowEntityGoal(this, 1.0D, 5.0f, 5f, Double.MAX_VALUE, 0F));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0D));

        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (this.isObstructed(potentialTarget)) {
            return false;
        }

        // Rejects targets closer than 5 blocks (the squared distance is compared with 25) or more
        // than 30 blocks above or below before the parent's checks run.
        double minimumAttackDistance = 5.0D;
        double allowedVerticalDistance = 30.0D;
        double distanceToTarget =
                this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());

        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    /**
     * Only writes the synched field; tick overwrites it on every server tick, so a value set
     * elsewhere lasts at most until the next tick.
     */
    public void setTargetPosition(BlockPos pos) {
        entityData.set(TARGET_POS, pos);
    }

    @Override
    public float getCurrentRot() {
        return currentRot;
    }

    @Override
    public float getTargetRot() {
        return targetRot;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // The state is saved as its raw ordinal, and the target coordinates are written only when
        // the flag is set and a vector exists.
        compound.putInt("BombardState", this.entityData.get(STATE));
        compound.putInt("AssemblingProgress", this.assemblingProgress);
        compound.putInt("PackingProgress", this.packingProgress);
        compound.putInt("AssemblingWait", this.assemblingWait);
        compound.putBoolean("SiegeMode", this.isSiegeModeEnabled());
        compound.putBoolean("HasPositionTarget", this.hasPositionTarget());
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.putDouble("PositionTargetX", this.positionTarget.x);
            compound.putDouble("PositionTargetY", this.positionTarget.y);
            compound.putDouble("PositionTargetZ", this.positionTarget.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // A key that is absent reads as 0 from getInt, so a missing AssemblingWait lets assembling
        // start on the next still tick.
        this.entityData.set(STATE, compound.getInt("BombardState"));
        this.assemblingProgress = compound.getInt("AssemblingProgress");
        this.packingProgress = compound.getInt("PackingProgress");
        this.assemblingWait = compound.getInt("AssemblingWait");
        if (compound.contains("SiegeMode")) {
            // Goes through the setter so the server-side action toggle matches the loaded flag.
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            // setPositionTarget also sets the synched flag and TARGET_POS, so all three stay
            // consistent after loading.
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    /**
     * A muzzle burst at the cannonball's spawn point: 1 explosion, 100 smoke, 50 flame and 25
     * large smoke, all with zero spread offsets.
     */
    private void spawnParticles(Level world, double x, double y, double z) {
        if (world instanceof ServerLevel serverLevel) {
            sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION, x, y, z, 1, 0.0, 0.0, 0.0, 0.1);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, x, y, z, 100, 0.0, 0.0, 0.0, 0.25);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, x, y, z, 50, 0.0, 0.0, 0.0, 0.25);
            sendParticlesToAllNearby(serverLevel, ParticleTypes.LARGE_SMOKE, x, y, z, 25, 0.0, 0.0, 0.0, 0.1);
        }
    }

    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions,
                                                                    double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built per particle type and reused for each receiving player; the method
        // returns how many players were sent it.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions,
                true, x, y, z, (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count);

        int sentCount = 0;
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                ++sentCount;
            }
        }

        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y,
                                          double z, Packet<?> packet) {
        // Players in a different level are skipped.
        if (serverPlayer.level() != serverLevel) {
            return false;
        }

        double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
        // 262144 is 512 squared, so only players within 512 blocks receive the packet.
        if (distanceSquared < 262144.0) {
            serverPlayer.connection.send(packet);
            return true;
        }

        return false;
    }

    public BombardState getCurrentState() {
        return BombardState.values()[entityData.get(STATE)];
    }

    private void setCurrentState(BombardState state) {
        entityData.set(STATE, state.ordinal());
    }

    /**
     * Packing may be suppressed by shouldPauseCombatMovementAfterTargetLoss; it starts only from
     * ASSEMBLED and sets a 10-tick countdown.
     */
    public void startPacking() {
        if (this.shouldPauseCombatMovementAfterTargetLoss()) {
            return;
        }
        if (this.getCurrentState() == BombardState.ASSEMBLED) {
            setCurrentState(BombardState.PACKING);
            this.packingProgress = 10;
        }
    }

    public void startAssembling() {
        // Assembling starts only from PACKED and sets a 100-tick countdown.
        if (this.getCurrentState() == BombardState.PACKED) {
            setCurrentState(BombardState.ASSEMBLING);
            this.assemblingProgress = 100;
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

    /**
     * The countdowns are plain fields, not synched data, so these accessors reflect only the side
     * that runs manageState or calls the setters.
     */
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
        // In any state other than PACKED, horizontal movement is removed, upward movement is
        // cancelled entirely and falling is kept. For example, (0.2, 0.1, 0) becomes (0, 0, 0) and
        // (0.2, -0.08, 0.1) becomes (0, -0.08, 0).
        if (this.getCurrentState() != BombardState.PACKED) {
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
        return HywItemRegistry.BOMBARD.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.65F;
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
        // Passing null clears the flag and resets TARGET_POS to BlockPos.ZERO; a vector writes its
        // containing block at once, which tick later replaces with the projected position on the
        // server.
        this.positionTarget = targetPosition;
        entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            setTargetPosition(BlockPos.ZERO);
        }
    }

}
