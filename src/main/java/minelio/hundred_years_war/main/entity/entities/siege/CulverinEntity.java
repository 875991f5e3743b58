/*
 * Runs a gun-crew siege mob that picks targets, turns toward them and fires a ball along a gravity
 * arc. On the server, each tick copies the current aim point into a synced block position for
 * clients: a commanded position first, else the living target, else BlockPos.ZERO.
 * performRangedAttack and performPositionAttack both lead into PerformRangedAttackBoth. That
 * method checks the aim, solves a launch angle, leads moving targets, then spawns the ball, the
 * sound and the particles. Siege mode and the position target are kept in synced entity data and
 * in NBT, and siege mode decides whether balls may break blocks.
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
import minelio.hundred_years_war.main.entity.entities.projectile.CulverinBallEntity;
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

public class CulverinEntity extends EngineerOperatedSiegeEntity implements RangedAttackMob, SiegeUnit, SiegeMode, PositionAttackable {

    private static final float ATTACK_REACH = 128f;
    private static final float MOVEMENT_SPEED = 0.22f;

    public CulverinEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
        // Starts with no commanded position, which matches the false default of
        // HAS_POSITION_TARGET defined below.
        this.positionTarget = null;
    }

    private static final float BASE_RANGED_ATTACK_DAMAGE = 20f;

    /**
     * Synced aim point that clients read. BlockPos.ZERO stands for "no target", so a real target
     * at the origin cannot be told apart from no target.
     */
    private static final EntityDataAccessor<BlockPos> TARGET_POS = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.BLOCK_POS);

    private static final EntityDataAccessor<Boolean> SIEGE_MODE = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Only this flag and TARGET_POS are synced. The exact Vec3 in positionTarget stays on the side
     * that set it, so on a client getPositionTarget may return null even while this flag is true.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(CulverinEntity.class, EntityDataSerializers.BOOLEAN);

    
    // Position target set by a position attack command
    private Vec3 positionTarget;

    /**
     * Kept as fields so getActions hands out the same action objects every time; the siege mode
     * action's state is refreshed before each hand-out.
     */
    private SiegeModeAction siegeModeAction = new SiegeModeAction(false);

    private PositionAttackAction positionAttackAction = new PositionAttackAction();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_POS, BlockPos.ZERO);
        builder.define(SIEGE_MODE, false);
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * MOVEMENT_SPEED is the only constant reused here; follow range and reach are the literal
     * 128.0, and the plain ATTACK_DAMAGE is 0 because hits come from the ball's base damage.
     */
    public static AttributeSupplier.Builder createCulverinAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 10)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(HywAttributes.ATTACK_REACH, 128.0)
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
        // A new Random is made on each call, and nextInt(30) gives 0 to 29, so the cooldown falls
        // between 60 and 89 inclusive and never reaches maxTime.
        Random random = new Random();
        int minTime = 60;
        int maxTime = 90;
        return minTime + random.nextInt(maxTime - minTime);
    }

    @Override
    public float getRotationLimit() {
        return 1.0f;
    }
    
    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    protected Vec3 getOperatorSeatPosition() {
        return new Vec3(-0.95, 0.15, -1.2);
    }

    @Override
    public double getDefaultArrivalDistance() {
        return 2;
    }
    @Override
    public List<Action> getActions() {
        // Copies the parent's list so the appended actions do not change whatever list the parent
        // returns.
        List<Action> actions = new ArrayList<>(super.getActions());
        // Syncs the toggle's displayed state with the synced flag, which also covers clients,
        // since setSiegeModeEnabled only updates it on the server.
        siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(siegeModeAction);
        actions.add(positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.entityData.get(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.entityData.set(SIEGE_MODE, enabled);
        // The synced flag is set on both sides, but the action state is updated here only on the
        // server; clients refresh it through getActions.
        if (!this.level().isClientSide) {
            siegeModeAction.setCurrentState(enabled);
        }
    }
    @Override
    public void tick() {
        super.tick();

        if (!this.level().isClientSide) {


            // Both checks are needed: the synced flag can be true on a client or after a sync
            // while the local Vec3 is still null.
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // Set the target position for rendering and other purposes
                BlockPos targetBlockPos;
                // The stored command point is passed through SableEntityRotationCompat before
                // being rounded to a block. This overwrites the unprojected block that
                // setPositionTarget wrote.
                targetBlockPos = BlockPos.containing(SableEntityRotationCompat.projectCommandPositionToWorld(
                        this.level(),
                        this.getPositionTarget()
                ));
                
                this.setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                // If there's a living entity target, set the target position to the entity's position
                this.setTargetPosition(this.getHywTarget().blockPosition());
            } else {
                // Clear the target position if there is no target
                this.setTargetPosition(BlockPos.ZERO);
            }
        }
    }

    @Override
    protected void increaseStatsOnLevelUp() {}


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
        if (targetPosition == null && target != null) {
            // A living target is aimed at half its height, getY(0.5), rather than at its feet.
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
    
        if (targetPosition == null) {
            return;
        }
    
        // Entity targets go through canFireAtTarget, which adds the obstruction check; position
        // targets only need the rotation check.
        if ((target != null && !canFireAtTarget(target)) || (target == null && !canFireAtPosition(targetPosition))) {
            return;
        }
    
        
        CulverinBallEntity cannonball = new CulverinBallEntity(HywEntityRegistry.CULVERINBALL.get(), this, level());
        // Damage comes from the RANGED_ATTACK_DAMAGE attribute, whose base is 20, so modifiers on
        // that attribute change the ball's damage.
        cannonball.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE));

        // Block breaking follows siege mode at the moment of firing. Toggling siege mode later
        // does not affect balls already in flight.
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable) cannonball).setCanBreakBlocks(isSiegeModeEnabled());
        }

        // Yaw plus 90 degrees turns the body yaw into the world direction the barrel points.
        // Example: yaw 0 gives 90 degrees, so cos is about 0 and sin is 1, and the muzzle sits 3.2
        // blocks along +Z.
        float yBodyRot = getTrueYBodyRot() + 90;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 3.2;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 3.2;
        cannonball.setPos(this.getX() + offsetX, this.getY(), this.getZ() + offsetZ);
    
        // Raises the spawn point to barrel height; dy below is measured from this raised point.
        cannonball.setPos(cannonball.position().add(new Vec3(0, 1.25, 0)));
    
        double dx = targetPosition.x - cannonball.getX();
        double dz = targetPosition.z - cannonball.getZ();
        double dy = targetPosition.y - cannonball.getY();
    
        // Only the horizontal distance goes to the angle solver; the height gap is passed on
        // separately as dy.
        double distance = Math.sqrt(dx * dx + dz * dz);
    
        // A target straight above or below the muzzle would divide by zero later, so no shot is
        // fired.
        if (distance == 0) {
            // Invalid distance, exit early
            return;
        }
    
        // speed is the muzzle speed handed to shoot, gravity is the value used for the angle
        // solution, and miss is the inaccuracy passed to shoot.
        float speed = 5.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 2.0f;
    
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // The second of the two angles from the solver is always the one used. A NaN there means
        // the solver found no arc that reaches the target at this speed.
        angle = angles[1];
    
        if (Double.isNaN(angle)) {
            // No valid solution for hitting the original target, exit early
            return;
        }
    
        // The random offset only changes the flight-time estimate used to lead the target; the
        // ball is still fired at 5.0.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        
        if(target!= null){
            // Estimates flight time from horizontal speed. Example: distance 40, angle 0.2 rad and
            // offset 0.5 give 40 / (4.5 × 0.980), about 9.07. A target moving 0.2 per unit along x
            // is then led by about 1.8 blocks.
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;

            double predictedX = target.getX() + targetVelocityX * timeToTarget;
            double predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt((predictedX - cannonball.getX()) * (predictedX - cannonball.getX()) +
                                                 (predictedZ - cannonball.getZ()) * (predictedZ - cannonball.getZ()));

            // The angle is solved again for the led distance, but dy is still the height gap to
            // the original aim point.
            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
                // No valid solution for hitting the predicted target, exit early
                return;
            }

            angle = angles[1];
            // Once the target is led, the direction is still measured from the muzzle 3.2 blocks
            // away.
            dx = predictedX - cannonball.getX();
            dz = predictedZ - cannonball.getZ();
        }
    
        // For an entity target this is the led distance; for a position target it equals distance.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
    
        if (horizontalDistance == 0) {
            // Invalid horizontal distance, exit early
            return;
        }
    
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);
    
        // Splits the horizontal speed along the unit direction (dx, dz) / horizontalDistance, so
        // the vector's length equals speed before shoot applies its own scaling.
        float velocityX = (float) ((dx / horizontalDistance) * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) ((dz / horizontalDistance) * horizontalSpeed);
    
        // Minecraft's shoot normalizes the given vector, adds random spread scaled by miss and
        // scales by speed. The arc is therefore set by the vector's direction.
        cannonball.shoot(velocityX, velocityY, velocityZ, speed, miss);
        // The pitch is 1 divided by a value between 0.8 and 1.2, so it ranges from about 0.83 to
        // 1.25.
        this.playSound(SoundEvents.DRAGON_FIREBALL_EXPLODE, 10F, 1.0f / (this.getRandom().nextFloat() * 0.4f + 0.8f));
        this.level().addFreshEntity(cannonball);
        spawnParticles(this.level(), cannonball.getX(), cannonball.getY(), cannonball.getZ());
        // Resets any item-use state after each shot that was actually fired; early returns skip
        // it.
        this.stopUsingItem();
    }
    @Override
    public boolean canFireAtTarget(LivingEntity target){
        if (isObstructed(target)) return false;
        // Uses the target's feet height; only the horizontal bearing matters for the rotation
        // check.
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(), target.getZ());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition){
        if(targetPosition == null) return false;
        float allowedRotationDifference = 15.0f;

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();

        // atan2 gives a bearing measured from +X; subtracting 90 turns it into Minecraft yaw.
        // Example: a target straight along +Z gives atan2(1, 0) = 90 degrees, and 90 − 90 = 0,
        // which is the yaw that faces +Z.
        float actualTargetRot = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90.0f;
        float actualRotDifference = Mth.wrapDegrees(actualTargetRot - this.currentRot);
        float rotationDifference = Mth.wrapDegrees(this.targetRot - this.currentRot);

        // Fires only when the gun has both turned to within 15 degrees of its commanded rotation
        // and points within 15 degrees of the real bearing to the target.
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
    /**
     * Public static so other code can use the same random range helper through this class.
     */
    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers run first. The two FollowEntityGoal instances differ only in their
        // arguments, and the second shares priority 3 with patrolling.
        this.goalSelector.addGoal(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0F, 25.0F, 50.0F));
        this.goalSelector.addGoal(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.goalSelector.addGoal(3, new PatrolGoal(this, 1.0, 40));
        this.goalSelector.addGoal(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0F, Double.MAX_VALUE, 0.0F));
        this.goalSelector.addGoal(4, new ReturnToHomeGoal(this, 1.0));
        // Target selectors come from the parent, so only movement and attack goals are set here.
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (isObstructed(potentialTarget)) return false;
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;
        
        // Squared distance is compared with the squared minimum, which avoids a square root: 5
        // blocks becomes 25.
        double distanceToTarget = this.distanceToSqr(potentialTarget.getX(), potentialTarget.getY(), potentialTarget.getZ());
        
        // Return false if distanceToTarget is below the minimum attack distance
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }
    
        // Check if the potential target is within the allowed vertical distance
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
    public float getCurrentRot() {
        return this.currentRot;
    }

    @Override
    public float getTargetRot(){
        return this.targetRot;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Siege mode is saved apart from the position target so that each one restores on its own.
        compound.putBoolean("SiegeMode", isSiegeModeEnabled());
        
        // Save position target data
        compound.putBoolean("HasPositionTarget", hasPositionTarget());
        // Coordinates are written only when a target exists. On load, the flag alone decides
        // whether they are read.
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
            // Calls the setter so that, on the server, the siege mode action's state is restored
            // along with the synced flag.
            setSiegeModeEnabled(compound.getBoolean("SiegeMode"));
        }
        
        // Load position target data
        if (compound.contains("HasPositionTarget") && compound.getBoolean("HasPositionTarget")) {
            // Missing coordinate keys read as 0.0, so a save with the flag set but no coordinates
            // restores a target at the origin.
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            setPositionTarget(new Vec3(x, y, z));
        } else {
            // Any other save clears a leftover target, which also resets TARGET_POS to ZERO.
            setPositionTarget(null);
        }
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
        // Stores the raw command point; the synced flag is derived from its nullness, so the field
        // and the flag stay in step on the side that calls this.
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
        
        // Update BlockPos for synchronization
        if (targetPosition != null) {
            // Gives clients an aim block right away; on the server the next tick replaces it with
            // the projected position.
            this.setTargetPosition(BlockPos.containing(targetPosition));
        } else {
            this.setTargetPosition(BlockPos.ZERO);
        }
    }
    private void spawnParticles(Level world, double x, double y, double z) {
        if (world instanceof ServerLevel serverLevel) {
            
            // The offsets are all zero, so the spread of each burst comes from its speed value
            // alone. The counts are 1 explosion, 50 smoke, 25 flame and 15 large smoke.
            sendParticlesToAllNearby(serverLevel, ParticleTypes.EXPLOSION, x, y, z, 1, 0.0, 0, 0, 0.1);
            
            sendParticlesToAllNearby(serverLevel, ParticleTypes.SMOKE, x, y, z, 50, 0.0, 0, 0, 0.2);

            sendParticlesToAllNearby(serverLevel, ParticleTypes.FLAME, x, y, z, 25, 0, 0.0, 0, 0.2);

            sendParticlesToAllNearby(serverLevel, ParticleTypes.LARGE_SMOKE, x, y, z, 15, 0.0, 0, 0, 0.075);
        }
    }
    public <T extends ParticleOptions> int sendParticlesToAllNearby(ServerLevel serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built with its override flag set and reused for every receiving player.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;

        // Returns how many players were sent the packet; zero when no one in this level is in
        // range.
        for (ServerPlayer serverPlayer : serverLevel.players()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }

        return sentCount;
    }

    private boolean sendParticlesToPlayer(ServerLevel serverLevel, ServerPlayer serverPlayer, double x, double y, double z, Packet<?> packet) {
        // Players in a different level are skipped even if their coordinates are close.
        if (serverPlayer.level() != serverLevel) {
            return false;
        } else {
            double distanceSquared = serverPlayer.position().distanceToSqr(new Vec3(x, y, z));
            // Compares squared distances, so the 512-block radius is checked without a square
            // root.
            if (distanceSquared < 512.0 * 512.0) {
                serverPlayer.connection.send(packet);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Plain fields: these are neither synced nor saved, so each side keeps its own values and they
     * reset when the entity is reloaded.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;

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
        // Returns the culverin item from the item registry as this entity's scroll type.
        return HywItemRegistry.CULVERIN.get();
    }

    @Override
    public float getEntityControlUiScale() {
        // 0.75 is a scale factor for the entity's control UI.
        return 0.75f;
    }
}
