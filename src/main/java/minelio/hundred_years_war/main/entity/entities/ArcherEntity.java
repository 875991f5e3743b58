/*
 * Defines a bow-armed combat unit that chooses a ballistic trajectory, fires arrows and can be
 * ordered to shoot at a fixed position. Entity shots (performRangedAttack,
 * PerformRangedAttackBoth) and position shots (performPositionAttack) all go through
 * performRangedAttackInternal. That method tries a range of arrow speeds to find a lob or flat
 * launch angle, can lead a moving target, and spawns the arrow. The targeting checks reuse the
 * same angle solver and a short ray-cast, so a target is accepted only when a flat or lob shot
 * passes those checks. Attack mode, the chosen trajectory and the position-target flag live in
 * synched entity data, while the target vector itself is a plain field; mode and position target
 * are written to and read from NBT.
 */
package minelio.hundred_years_war.main.entity.entities;

import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.action.Action;
import minelio.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import minelio.hundred_years_war.main.entity.action.PositionAttackAction;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.main.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;
import minelio.hundred_years_war.main.entity.utils.RangedAttackMode;
import minelio.hundred_years_war.main.registry.HywAttributes;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.ProjectileMathUtils;
import minelio.hundred_years_war.main.utils.TargetPredictionUtils;

public class ArcherEntity extends BaseCombatEntity
        implements RangedAttackMob, HorseRider, LightUnit, RangedUnit, CounterLight, Mountable, PositionAttackable {
    /**
     * Also registered as the ATTACK_REACH attribute, matching the 100 follow range, so with the
     * default attribute canFireAtPosition allows a squared distance of up to 10000.
     */
    private static final float ATTACK_REACH = 100.0f;
    private static final float MOVEMENT_SPEED = 0.28f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.0f;
    /**
     * Spread passed to arrow.shoot for lob shots; flat shots switch to DIRECT_INACCURACY, which is
     * wider.
     */
    private static final float LOB_INACCURACY = 2.0f;
    private static final float DIRECT_INACCURACY = 3.0f;

    /**
     * Trajectory chosen by the last shot attempt: -1 when no angle was found, 0 for the lob (high)
     * solution and 1 for the flat (low) one. The value also indexes the solver's result array.
     */
    private static final EntityDataAccessor<Integer> USE_ANGLE = SynchedEntityData.defineId(ArcherEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK_MODE = SynchedEntityData.defineId(ArcherEntity.class,
            EntityDataSerializers.INT);
    /**
     * Mirrors whether positionTarget is non-null; setPositionTarget keeps the two in step, and the
     * vector itself is not synched.
     */
    private static final EntityDataAccessor<Boolean> HAS_POSITION_TARGET = SynchedEntityData.defineId(ArcherEntity.class,
            EntityDataSerializers.BOOLEAN);

    // Position attack target
    private Vec3 positionTarget = null;

    /**
     * Created in initCustomActions; stays null until then, which getActions and
     * updateActionVisibility both check for.
     */
    private ArcherAttackModeAction attackModeAction;

    public ArcherEntity(EntityType<? extends PathfinderMob> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts at 1 (flat) before any shot is attempted; the attack mode starts at AUTO.
        builder.define(USE_ANGLE, 1);
        builder.define(ATTACK_MODE, RangedAttackMode.AUTO.getId());
        builder.define(HAS_POSITION_TARGET, false);
    }

    /**
     * Stats at spawn: ranged damage 2.0 becomes an arrow base damage of 6.0, because
     * performRangedAttackInternal multiplies it by 3.
     */
    public static AttributeSupplier.Builder createArcherAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.FOLLOW_RANGE, 100.0)
                .add(Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.0)
                .add(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .add(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.1d;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.5d;
    }

    @Override
    public double getHorseSpeed() {
        return 0.34;
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    /**
     * Subtracts 0 to 4 from the base animation time and floors the result at 5, so with the base
     * of 15 the delay falls between 11 and 15.
     */
    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(5), 5);
    }

    /**
     * Gives a cooldown of 10 to 17, since nextInt(8) returns 0 through 7.
     */
    @Override
    public int getEntityAttackCoolDownDuration() {
        Random random = new Random();
        return 10 + random.nextInt(8);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /*
     * Equipment
     */

    @Override
    protected void setDefaultEquipment() {
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        this.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        this.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.CHAINMAIL_CHESTPLATE));
        this.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.CHAINMAIL_LEGGINGS));
        this.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.CHAINMAIL_BOOTS));
    }

    /**
     * The coordinates are written only when the flag is set and the vector exists, so an entity
     * without a position target stores just the flag.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        compound.putInt("AttackMode", this.getAttackMode().getId());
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
        // When the key is absent, the mode stays at whatever the synched data already holds, which
        // is AUTO for a new entity.
        if (compound.contains("AttackMode")) {
            this.setAttackMode(RangedAttackMode.fromId(compound.getInt("AttackMode")));
        }
        // Goes through setPositionTarget so that the synched flag is restored along with the
        // vector.
        if (compound.getBoolean("HasPositionTarget")) {
            double x = compound.getDouble("PositionTargetX");
            double y = compound.getDouble("PositionTargetY");
            double z = compound.getDouble("PositionTargetZ");
            this.setPositionTarget(new Vec3(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    /**
     * Called for entity targets; uses the current mode and turns on target leading.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float pullProgress) {
        performRangedAttackInternal(null, target, this.getAttackMode(),
                true, pullProgress);
    }

    /*
     * PositionAttackable implementation
     */

    @Override
    public void performPositionAttack(Vec3 targetPosition, float pullProgress) {
        // Position shots are always lobbed and never lead, because no entity is passed in.
        performRangedAttackInternal(targetPosition, null, RangedAttackMode.LOB, false, pullProgress);
    }

    @Override
    public boolean canFireAtPosition(Vec3 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        // Compares squared distances, which avoids a square root; with a reach of 100, a point 60
        // blocks away gives 3600, well under 10000.
        double distanceSq = this.distanceToSqr(targetPosition.x, targetPosition.y, targetPosition.z);
        double attackReach = this.getAttackReach();
        return distanceSq <= (attackReach * attackReach);
    }

    @Override
    public boolean hasPositionTarget() {
        return this.entityData.get(HAS_POSITION_TARGET);
    }

    @Override
    public Vec3 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 targetPosition) {
        this.positionTarget = targetPosition;
        this.entityData.set(HAS_POSITION_TARGET, targetPosition != null);
    }

    /*
     * PositionAttackable implementation (END)
     */

    @Override
    public void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target) {
        // An entity target is aimed at its mid height. Leading is turned on only when an entity is
        // given, and the shot is fired at full pull (1.0).
        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }
        performRangedAttackInternal(targetPosition, target, this.getAttackMode(), target != null, 1.0f);
    }

    private void performRangedAttackInternal(Vec3 targetPosition, LivingEntity target, RangedAttackMode mode,
            boolean predictTarget, float pullProgress) {
        // The only effect here is to replace a null mode with AUTO.
        mode = getEffectiveAttackMode(mode);

        if (targetPosition == null && target != null) {
            targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());
        }

        if (targetPosition == null) {
            return;
        }

        // A forced flat shot at a blocked entity is abandoned before any arrow is created.
        if (mode == RangedAttackMode.FLAT && target != null && isObstructed(target)) {
            return;
        }

        ItemStack bowStack = this.getItemInHand(InteractionHand.MAIN_HAND);
        // The arrow is built here so that its starting height can be used for dy and as the
        // ray-cast context. It only enters the world if a trajectory is found further down.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), pullProgress, bowStack);
        // With the base attribute of 2.0 this gives 6.0, which a flat shot later cuts to about
        // 1.98.
        arrow.setBaseDamage(this.getAttributeValue(HywAttributes.RANGED_ATTACK_DAMAGE) * 3.0);

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        // An entity is aimed at its mid height and a position at its own y. dy is measured from
        // the arrow's spawn height, not from the archer's feet.
        double targetY = (target != null) ? target.getY(0.5) : targetPosition.y;
        double dy = targetY - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below gives zero horizontal distance, and the angle math
        // would divide by it.
        if (distance == 0)
            return;

        // Arrow properties
        float v = 2.5f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float maxArrowSpeed = 3.5f;
        float miss = LOB_INACCURACY;
        // Reset to "no solution" so that the check after the loop can tell whether any branch
        // picked an angle.
        setUseAngle(-1);

        // Calculate initial angle and speed
        while (v <= maxArrowSpeed) {
            double[] angles = calculateLaunchAngles(v, gravity, distance, dy);

            if (mode == RangedAttackMode.LOB) {
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                    setUseAngle(0);
                    break;
                }
            } else if (mode == RangedAttackMode.FLAT) {
                if (!Double.isNaN(angles[1]) &&
                        isPathClear(arrow, angles[1], v, dx, dy, dz, distance, target)) {
                    angle = angles[1];
                    setUseAngle(1);
                    break;
                }
            } else { // AUTO mode
                // AUTO prefers the flat shot when the entity is unobstructed and either a flat
                // solution exists or the target is closer than 5 blocks horizontally. Otherwise it
                // falls back to a lob whose first 5 blocks are clear.
                if (target != null && !isObstructed(target) && (!Double.isNaN(angles[1]) || distance < 5)) {
                    angle = angles[1];
                    setUseAngle(1);
                    break;
                }
                if (!Double.isNaN(angles[0]) &&
                        isPathClear(arrow, angles[0], v, dx, dy, dz, distance, target)) {
                    angle = angles[0];
                    setUseAngle(0);
                    break;
                }
            }

            v += 0.25f;
        }

        // When no speed produced a usable angle, nothing is fired, and the arrow built above is
        // never added to the level.
        if (this.getUseAngle() == -1)
            return;

        // Predict target movement if applicable
        double predictedX = targetPosition.x;
        double predictedZ = targetPosition.z;

        if (predictTarget && target != null) {
            // A random offset in the requested range changes the assumed arrow speed, so the lead
            // varies from shot to shot.
            double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
            // Flight time is the horizontal distance over the horizontal speed. For example, 30
            // blocks at v 2.5 and an angle whose cosine is 0.98, with an offset of 0, gives about
            // 12.2, so a horizontal velocity of 0.1 moves the aim point about 1.2 further along.
            double timeToTarget = distance / ((v - randomSpeedOffset) * Math.cos(angle));
            Vec3 targetVelocity = TargetPredictionUtils.getHorizontalVelocity(target);
            double targetVelocityX = targetVelocity.x;
            double targetVelocityZ = targetVelocity.z;

            predictedX = target.getX() + targetVelocityX * timeToTarget;
            predictedZ = target.getZ() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt(
                    (predictedX - this.getX()) * (predictedX - this.getX()) +
                            (predictedZ - this.getZ()) * (predictedZ - this.getZ()));

            // The solver is run again at the same speed and with the original dy; only the
            // horizontal distance changes to the predicted one.
            double[] predictedAngles = calculateLaunchAngles(v, gravity, predictedDistance, dy);
            // The target's predicted spot may be out of reach for the chosen trajectory even though
            // its current one was not; the shot is then dropped instead of being aimed at a stale position.
            if (Double.isNaN(predictedAngles[this.getUseAngle()])) {
                return;
            }
            // Indexes by the chosen trajectory, which is known to be solvable at the predicted
            // distance.
            angle = predictedAngles[this.getUseAngle()];
        }

        // Final calculations with predicted position
        dx = predictedX - this.getX();
        dz = predictedZ - this.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0)
            return;

        // The horizontal part of the speed is split along the unit x/z direction. For example, dx
        // 3, dz 4, v 2.5 and angle 0 give a velocity of (1.5, 0, 2.0).
        double horizontalSpeed = v * Math.cos(angle);
        double verticalSpeed = v * Math.sin(angle);
        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // Flat shots get more spread and a third of the damage, while lob shots keep the full
        // amount.
        if (this.getUseAngle() == 1) {
            miss = DIRECT_INACCURACY;
            arrow.setBaseDamage(arrow.getBaseDamage() * 0.33); // Reduce damage for direct shots
        }

        // Minecraft's shoot normalises the vector, rescales it to speed v and adds random spread
        // scaled by miss.
        arrow.shoot(velocityX, velocityY, velocityZ, v, miss);

        this.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);
        // Ends the bow-use state once the arrow has been spawned.
        this.stopUsingItem();
    }

    /**
     * Only the first 5 blocks along the launch direction are ray-cast against block colliders,
     * ignoring fluids; obstacles further along the arc are not detected. The direction's y
     * component is tan(angle) against the unit-length horizontal x/z part before normalising.
     */
    private boolean isPathClear(AbstractArrow arrow, double angle, float v, double dx,
            double dy, double dz, double distance, LivingEntity target) {
        // Start from the archer's eye position
        Vec3 startPos = this.getEyePosition();

        // Calculate direction vector
        Vec3 direction = new Vec3(
                dx / distance,
                Math.tan(angle),
                dz / distance).normalize();

        // Create end position at a short distance
        Vec3 endPos = startPos.add(direction.scale(5.0));

        // Check for block collisions
        BlockHitResult hitResult = this.level().clip(
                new ClipContext(
                        startPos,
                        endPos,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        arrow));

        // If no blocks are hit, the path is clear
        return hitResult.getType() == HitResult.Type.MISS;
    }

    /**
     * Delegate whose result is used as a two-element array: index 0 for the lob angle and index 1
     * for the flat angle, with NaN where none exists.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        return ProjectileMathUtils.calculateLaunchAngles(speed, gravity, distance, heightDifference);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // The stroll and look goals come after whatever super.registerGoals adds; lower numbers
        // run at higher priority.
        this.goalSelector.addGoal(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75d));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 4.0f));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void initCustomActions() {
        // The action is seeded with the current mode id so that its displayed state starts out
        // matching the entity.
        attackModeAction = new ArcherAttackModeAction(getAttackMode().getId());
        List<Action> actions = this.getActions();
        // The contains check keeps repeated calls from adding a second copy of the action to the
        // shared list.
        if (!actions.contains(attackModeAction)) {
            actions.add(attackModeAction);
        }
    }

    @Override
    public List<Action> getActions() {
        // updateActionVisibility appends to the list that super.getActions returns. That list is
        // then fetched again and returned, after the mode action's state index has been synced
        // with the current mode.
        updateActionVisibility();
        if (attackModeAction != null) {
            attackModeAction.setStateIndex(getAttackMode().getId());
        }

        List<Action> actions = super.getActions();

        return actions;
    }

    @Override
    public void addTargetSelector() {
        // Create a predicate that combines all our filtering conditions
        Predicate<LivingEntity> unifiedPredicate = this::isValidTarget;

        // Now use a single SkyExposedTargetGoal with our unified predicate
        this.targetSelector.addGoal(1, new SkyExposedTargetGoal(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                unifiedPredicate));
    }

    @Override
    public boolean isValidTarget(LivingEntity potentialTarget) {
        if (!super.isValidTarget(potentialTarget)) {
            return false;
        }

        // Acquisition accepts any trajectory, whatever the selected mode. canFireAtTarget is the
        // check that applies the mode.
        return canAttackTargetWithAnyTrajectory(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(LivingEntity target) {
        if (!super.canFireAtTarget(target)) {
            return false;
        }
        // With FLAT, a blocked target is refused here even if a lob could reach it. AUTO accepts
        // either trajectory.
        return canAttackTargetWithMode(target, getEffectiveAttackMode(this.getAttackMode()));
    }

    private boolean canAttackTargetWithMode(LivingEntity target, RangedAttackMode mode) {
        if (target == null) {
            return false;
        }

        if (mode == RangedAttackMode.FLAT) {
            return canDirectAttackTarget(target);

        } else if (mode == RangedAttackMode.LOB) {
            return canLobAttackTarget(target);
        }

        // AUTO, and any mode other than FLAT or LOB, falls through to the check that accepts
        // either trajectory.
        return canAttackTargetWithAnyTrajectory(target);
    }

    private boolean canAttackTargetWithAnyTrajectory(LivingEntity target) {
        if (target == null) {
            return false;
        }

        // The flat check only asks whether the line to the target is unobstructed; it does not
        // solve for an angle.
        if (canDirectAttackTarget(target)) {
            return true;
        }

        return canLobAttackTarget(target);
    }

    private boolean canDirectAttackTarget(LivingEntity target) {
        if (target == null) {
            return false;
        }

        if (!this.isObstructed(target)) {
            return true; // Direct line of sight, no obstruction
        }

        return false;
    }

    private boolean canLobAttackTarget(LivingEntity target) {
        // The lob check runs only after ProjectileVisibilityUtils approves a lob from this archer
        // to the target.
        if (target == null || !ProjectileVisibilityUtils.canUseLobTrajectory(this, target)) {
            return false;
        }

        // Try to calculate a valid arc trajectory
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), 1.0f,
                this.getItemInHand(InteractionHand.MAIN_HAND));
        Vec3 targetPosition = new Vec3(target.getX(), target.getY(0.5), target.getZ());

        double dx = targetPosition.x - this.getX();
        double dz = targetPosition.z - this.getZ();
        double dy = targetPosition.y - arrow.getY();
        double distance = Math.sqrt(dx * dx + dz * dz);

        if (distance == 0)
            return false;

        // Try different speeds to find a valid arc
        float v = 2.5f;
        float maxArrowSpeed = 3.5f;
        double gravity = 0.05;

        // Repeats the lob search from performRangedAttackInternal at full pull, so a target passes
        // when any of the five speeds gives a lob whose first 5 blocks are clear.
        while (v <= maxArrowSpeed) {
            double[] angles = calculateLaunchAngles(v, gravity, distance, dy);

            // Check if arc trajectory is viable
            if (!Double.isNaN(angles[0])) {
                // Additional check - would the trajectory be obstructed by terrain?
                if (isPathClear(arrow, angles[0], v, dx, dy, dz, distance, target)) {
                    return true;
                }
            }

            v += 0.25f;
        }

        return false;
    }

    public RangedAttackMode getAttackMode() {
        // The mode is stored as an integer id and mapped back to the enum on each read.
        return RangedAttackMode.fromId(this.entityData.get(ATTACK_MODE));
    }

    public void setAttackMode(RangedAttackMode mode) {
        // A null mode is stored as AUTO, so the synched id always maps to a real mode.
        if (mode == null) {
            mode = RangedAttackMode.AUTO;
        }
        this.entityData.set(ATTACK_MODE, mode.getId());
    }

    public int getUseAngle() {
        return this.entityData.get(USE_ANGLE);
    }

    public void setUseAngle(int useAngle) {
        this.entityData.set(USE_ANGLE, useAngle);
    }

    private RangedAttackMode getEffectiveAttackMode(RangedAttackMode mode) {
        if (mode == null) {
            mode = RangedAttackMode.AUTO;
        }
        return mode;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        return this.getHywTarget() != null;
    }

    private void updateActionVisibility() {
        List<Action> actions = super.getActions();
        // Re-adds the mode action if the list no longer holds it, then adds one
        // PositionAttackAction if none is present, so each action appears at most once.
        if (attackModeAction != null && !actions.contains(attackModeAction)) {
            actions.add(attackModeAction);
        }
        boolean hasPositionAttack = actions.stream().anyMatch(action -> action instanceof PositionAttackAction);
        if (!hasPositionAttack) {
            actions.add(new PositionAttackAction());
        }
    }

    public static double getRandomInRange(double min, double max) {
        return ProjectileMathUtils.getRandomInRange(min, max);
    }

    @Override
    public Item getScrollType() {
        // Maps equipment levels 0 to 3 to their scroll items; any other level returns null.
        return switch (this.getEquipmentLevel()) {
            case 0 -> HywItemRegistry.SCROLL_ARCHER.get();
            case 1 -> HywItemRegistry.SCROLL_ARCHER_1.get();
            case 2 -> HywItemRegistry.SCROLL_ARCHER_2.get();
            case 3 -> HywItemRegistry.SCROLL_ARCHER_3.get();
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();

        AttributeInstance rangedAttackDamage = this.getAttribute(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Adds 0.1 to ranged damage per level-up, so one level turns 2.0 into 2.1 and the
            // arrow base damage goes from 6.0 to 6.3.
            rangedAttackDamage.setBaseValue(rangedAttackDamage.getBaseValue() + 0.1d);
        }
    }
}
