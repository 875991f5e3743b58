/*
 * Defines a wheeled siege engine, run by an engineer, that fires ballistic bolts which lead their
 * target. On the server, each tick copies the current target's block position into synced data and
 * counts down a timer that turns the bullets flag back on after a shot. performRangedAttack first
 * checks canFireAtTarget. It then solves a launch angle twice: once for where the target is now,
 * and once for where it is predicted to be after the estimated flight time, aiming from a spawn
 * point beside the body. isValidTarget rejects candidates that are too close or too far above or
 * below before deferring to the parent. The bullets flag is synced and saved; the hide timer is
 * kept only in memory.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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

import minelio.hundred_years_war.main.entity.entities.projectile.SpringaldBulletEntity;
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

public class SpringaldEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit {
    /**
     * Only used to seed the custom ATTACK_REACH attribute in createSpringaldAttributes.
     */
    private static final float ATTACK_REACH = 100F;
    private static final float MOVEMENT_SPEED = 0.22f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 12f;
    /**
     * Plain per-instance fields with public getters and setters; they are neither synced nor
     * saved.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Synced from server to clients. It defaults to true, is set false when a bolt is fired, and
     * returns to true when bulletHideTimer reaches zero on the server.
     */
    private static final EntityDataAccessor<Boolean> SHOW_BULLETS =
            SynchedEntityData.defineId(SpringaldEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the current target's block position, or BlockPos.ZERO when there is no target; tick
     * rewrites it every server tick.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS =
            SynchedEntityData.defineId(SpringaldEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Counts down once per tick after a shot, starting at 80; zero means no countdown is running.
     */
    private int bulletHideTimer = 0;

    public SpringaldEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    public float getTeamIndicatorHeight() {
        return getBbHeight() + 1.35f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Registering both keys here is required before entityData.get or set can use them. The
        // defaults give no target and bullets visible.
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(SHOW_BULLETS, true);
    }

    public static AttributeSupplier.Builder createSpringaldAttributes() {
        // ATTACK_DAMAGE is 0 because damage comes from RANGED_ATTACK_DAMAGE, which
        // performRangedAttack copies into each bolt's base damage.
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100D)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0)
                .add(Attributes.ARMOR, 10D)
                .add(Attributes.ARMOR_TOUGHNESS, 10D)
                .add(Attributes.MAX_HEALTH, 25D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 60;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 2;
    }

    @Override
    public int getEntityAttackCoolDownDuration() {
        // Returns a random cooldown from 0 to 19 inclusive, using a fresh Random on every call.
        Random random = new Random();
        return random.nextInt(20);
    }

    @Override
    public float getRotationLimit() {
        return 1.5f;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-0.8, 0.15, -2);
    }

    @Override
    public void tick() {
        super.tick();
        if (bulletHideTimer > 0) {
            bulletHideTimer--;
            // The client also decrements its own copy of the timer, but only the server writes the
            // synced flag, so clients follow the server's value.
            if (bulletHideTimer == 0 && !this.level().isClientSide) {
                setShowBullets(true);
            }
        }

        if (!this.level().isClientSide) {
            // Sending the block position rather than the entity lets clients read a target
            // location from synced data alone.
            if (this.getHywTarget() != null) {
                this.setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                this.setTargetPosition(BlockPos.ZERO);
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        // Rotation and obstruction are checked before anything is spawned, so a refused shot
        // creates no entity and plays no sound.
        if(!canFireAtTarget(target)) return;
        SpringaldBulletEntity bullet = new SpringaldBulletEntity(HywEntityRegistry.SPRINGALD_BULLET_ENTITY.get(), this, this.level());
        bullet.setBaseDamage(getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));
        bullet.setSoundEvent(SoundEvents.TRIDENT_HIT);
        bullet.pickup = AbstractArrow.Pickup.DISALLOWED;
        bullet.setNoGravity(false);
        bullet.setCritArrow(false);

        // spawn the bullet beside the body, raised to the launcher height
        float yBodyRot = this.getTrueYBodyRot()+90;
        // With a true body yaw of 0, yBodyRot is 90, so offsetX is cos(90°)·2.5 ≈ 0 and offsetZ is
        // 2.5: the bolt starts 2.5 blocks along +Z, then 1.5 blocks up.
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.5;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.5;
        bullet.setPos(this.getX()+offsetX, this.getY(), this.getZ()+offsetZ);
        bullet.setPos(bullet.position().add(new Vec3(0, 1.5, 0)));

        double dx = target.getX() - bullet.getX();
        double dz = target.getZ() - bullet.getZ();
        // Height is measured to the target's mid-body, getY(0.5), rather than its feet.
        double dy = target.getY(0.5) - bullet.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target exactly above or below the spawn point would leave no horizontal direction, so
        // the shot is abandoned.
        if (distance == 0) return;

        float speed = 4.0F;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 1.5f;

        // The second array entry is used as the launch angle; if it is NaN, the attack ends
        // without firing.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        angle = angles[1];
        if (Double.isNaN(angle)) return;

        double randomSpeedOffset = getRandomInRange(-0.25f, 0.75f);
        // The random offset changes only the estimated flight time, not the speed the bolt is
        // actually fired at. With distance 40, angle 0 and offset 0 this gives 40/4 = 10 ticks;
        // with offset 0.75 it gives 40/3.25 ≈ 12.3, so the lead varies from shot to shot.
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

        // lead the target by its horizontal velocity over the flight time
        Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
        double targetVelocityX = targetVelocity.x;
        double targetVelocityZ = targetVelocity.z;

        // Lead example: a horizontal velocity x of 0.2 per tick over 10 ticks moves the aim point
        // 2 blocks ahead of the target.
        double predictedX = target.getX() + (targetVelocityX * timeToTarget);
        double predictedZ = target.getZ() + (targetVelocityZ * timeToTarget);

        double predictedDistance = Math.sqrt((predictedX - bullet.getX()) * (predictedX - bullet.getX()) +
                (predictedZ - bullet.getZ()) * (predictedZ - bullet.getZ()));

        // The angle is solved again for the predicted distance, keeping the original height
        // difference dy.
        angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) return;

        angle = angles[1];
        // Direction is measured from the spawn point, the same point used for predictedDistance,
        // so the spawn point's 2.5-block offset is included in the heading.
        dx = predictedX - bullet.getX();
        dz = predictedZ - bullet.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0) return;

        // The launch speed of 4 is split into horizontal and vertical parts by the angle. The
        // horizontal part is then spread along the unit heading (dx, dz)/horizontalDistance.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // shoot is given the same speed of 4 and an inaccuracy of 1.5, so the solved velocity only
        // sets the direction, and some spread is added on top.
        bullet.shoot(velocityX, velocityY, velocityZ, speed, miss);
        playSound(SoundEvents.TRIDENT_THROW.value(), 5.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(bullet);

        // Hides the bullets and starts the 80-tick countdown that tick uses to show them again.
        setShowBullets(false);
        bulletHideTimer = 80;
        this.stopUsingItem();
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if(isObstructed(target)) return false;
        float allowedRotationDifference = 15f;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        // Converts the world-space heading into the yaw convention used for currentRot. For a
        // target straight along +Z, atan2(1, 0) is 90°, and 90 − 90 gives 0.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);
        // Both the planned rotation (targetRot) and the true bearing to the target must be within
        // 15° of the current rotation. This stops a shot fired while the engine is still turning,
        // or while targetRot is stale.
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    private boolean isPathClear(AbstractArrow arrow, double angle, float speed, double dx, double dy, double dz, double distance, LivingEntity target) {
        Vec3 startPos = this.getEyePosition();
        Vec3 direction = new Vec3(dx / distance, Math.tan(angle), dz / distance).normalize();
        Vec3 endPos = startPos.add(direction.scale(5.0));

        BlockHitResult hitResult = this.level().clip(new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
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
        // Goals with lower numbers take priority. Following at priority 1 can override attacking,
        // and patrolling and the unlimited-range follow share priority 3.
        goalSelector.addGoal(1, new FollowEntityGoal(this,1, 5, 20, 25, 50));
        goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1));
        goalSelector.addGoal(3, new PatrolGoal(this, 1, 40));
        goalSelector.addGoal(3, new FollowEntityGoal(this, 1, 5, 5, Double.MAX_VALUE, 0));
        goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if(isObstructed(potentialTarget)) return false;
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        // Squared distance is compared with 5·5 = 25, which avoids a square root. Targets nearer
        // than 5 blocks are rejected.
        if (distanceToTarget < (minimumAttackDistance * minimumAttackDistance)) {
            return false;
        }
        double verticalDistance = Math.abs(potentialTarget.getY() - this.getY());
        // Targets more than 30 blocks above or below are rejected before the parent's checks run.
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }
        return super.isValidTarget(potentialTarget);
    }

    public void setTargetPosition(BlockPos pos) {
        this.entityData.set(TARGET_POS, pos);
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
        // Only the bullets flag is saved; bulletHideTimer is not written.
        compound.putBoolean("ShowBullets", shouldShowBullets());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // If the key is missing, the synced default of true is kept.
        if (compound.contains("ShowBullets")) {
            setShowBullets(compound.getBoolean("ShowBullets"));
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

    @Override
    public Item getScrollType() {
        return HywItemRegistry.SPRINGALD.get();
    }

    @Override
    public float getEntityControlUiScale() {
        return 0.75f;
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2;
    }

    public boolean shouldShowBullets() {
        return this.entityData.get(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.entityData.set(SHOW_BULLETS, showBullets);
    }
}
