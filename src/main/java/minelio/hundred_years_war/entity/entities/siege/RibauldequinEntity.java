/*
 * Drives a five-barrel ranged siege unit. method_7105 fires barrel 0 and arms a countdown, then
 * method_5773 fires the remaining barrels three calls apart, clears the sequence and sets a
 * randomized cooldown. For each bullet, fireSingleBarrel takes a muzzle from
 * calculateBarrelPosition and solves a flat launch angle with calculateLaunchAngles. It then leads
 * a live target by its horizontal velocity and fans the shot sideways by that barrel's offset. The
 * fields currentBarrelIndex, shotDelay, inFiringSequence, currentTarget, lastTargetPos and
 * attackCooldown carry this state between calls. isValidTarget and canFireAtTarget gate targets on
 * obstruction, distance, height and facing.
 */
package minelio.hundred_years_war.entity.entities.siege;

import java.util.Random;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1603;
import net.minecraft.class_1665;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2675;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class RibauldequinEntity extends BaseCombatEntity implements class_1603, SiegeUnit {
    private static final float ATTACK_REACH = 64.0f;
    private static final float MOVEMENT_SPEED = 0.22f;
    /**
     * Feeds the RANGED_ATTACK_DAMAGE attribute, which fireSingleBarrel reads for each bullet, and
     * is also reused on the attribute line marked Armor.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 15f;
    /**
     * Wheel angles are only stored and exposed through the accessors at the end of the class;
     * nothing in this class advances them.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Block-position slot registered on this class and held in field_6011. The constructor seeds
     * it with class_2338.field_10980, and method_5773 rewrites it on every call from the current
     * target, falling back to that same value.
     */
    private static final class_2940<class_2338> TARGET_POS = class_2945.method_12791(
            RibauldequinEntity.class, class_2943.field_13324);

    // Variables for barrel sequence
    private int currentBarrelIndex = 0;
    /**
     * Calls remaining before the next barrel fires; method_5773 counts it down only while
     * inFiringSequence is true and fires on the call where it reaches 0.
     */
    private int shotDelay = 0;
    /**
     * Target captured when a sequence starts and dropped by resetFiringSequence, so each volley
     * aims at the target it began with.
     */
    private class_1309 currentTarget = null;
    /**
     * Last aimed position. It survives resetFiringSequence and is saved, so barrels still have an
     * aim point after the target dies.
     */
    private class_243 lastTargetPos = null;

    // Constants
    private static final int BARREL_COUNT = 5;
    private static final int SHOT_DELAY_TICKS = 3;
    /**
     * One heading offset in degrees per barrel index 0..4, spreading the five shots over a 25
     * degree fan. Its length must match BARREL_COUNT, because both lookups index it directly by
     * barrel.
     */
    private static final float[] BARREL_ANGLE_OFFSETS = {-12.5f, -7.5f, 0.0f, 7.5f, 12.5f};
    private boolean inFiringSequence = false;
    /**
     * Calls left before method_7105 may start another volley; set from getAttackCoolDownDuration
     * once the fifth barrel has fired.
     */
    private int attackCooldown = 0;

    public RibauldequinEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F); // Step height
        // Registers the starting value of TARGET_POS for this instance, the same value method_5773
        // writes when there is no target.
        this.field_6011.method_12784(TARGET_POS, class_2338.field_10980);
    }

    /**
     * The value on the line marked Armor reuses BASE_RANGED_ATTACK_DAMAGE, so armor and ranged
     * damage are both 15; the custom reach of 64 equals the follow range.
     */
    public static class_5132.class_5133 createRibauldequinAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 64.0) // Follow Range
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED) // Movement Speed
                .method_26868(class_5134.field_23721, 12.0) // Attack Damage
                .method_26868(class_5134.field_23724, BASE_RANGED_ATTACK_DAMAGE) // Armor
                .method_26868(class_5134.field_23716, 60.0) // Max Health
                .method_26868(class_5134.field_23718, 1) // Knockback Resistance
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH) // Attack Range
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE); // Ranged Attack Damage
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Cooldown, target mirroring and the barrel countdown only advance when the world's
        // field_9236 flag is false.
        if (!this.method_37908().field_9236) {
            // Handle cooldown between sequences
            if (this.attackCooldown > 0) {
                this.attackCooldown--;
            }

            // Copies the tracked target's block position into TARGET_POS on every call, or resets
            // it to the constructor default when there is no target.
            if (this.getHywTarget() != null)
                this.setTargetPosition(this.getHywTarget().method_24515());
            else this.setTargetPosition(class_2338.field_10980);

            // Handle the firing sequence
            if (this.inFiringSequence && this.shotDelay > 0) {
                // Timeline: method_7105 fires barrel 0 and sets the delay to 3, so barrels 1 to 4
                // fire on the 3rd, 6th, 9th and 12th following calls.
                this.shotDelay--;

                // When delay reaches 0, fire the next barrel
                if (this.shotDelay == 0 && this.currentBarrelIndex < BARREL_COUNT) {
                    // When fireSingleBarrel returns early because no angle can be solved, the
                    // index still advances, so that barrel is skipped rather than retried.
                    this.fireSingleBarrel(this.currentBarrelIndex);
                    this.currentBarrelIndex++;

                    // If there are more barrels to fire, set the delay for the next one
                    if (this.currentBarrelIndex < BARREL_COUNT) {
                        this.shotDelay = SHOT_DELAY_TICKS;
                    } else {
                        // Sequence completed
                        this.inFiringSequence = false;
                        // Clearing inFiringSequence stops the countdown branch;
                        // resetFiringSequence then zeroes the index and delay and drops
                        // currentTarget, while lastTargetPos is kept.
                        this.resetFiringSequence();
                        // Gives 120 to 149 calls before method_7105 will accept a new volley.
                        this.attackCooldown = this.getAttackCoolDownDuration();
                    }
                }
            }
        }
    }

    /**
     * The constant timings that follow are not read by the barrel sequence, which is paced by
     * SHOT_DELAY_TICKS and attackCooldown instead.
     */
    @Override
    public int getBaseAttackAnimationTime() {
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        // A new Random is made on each call; nextInt(30) yields 0..29, so the result falls between
        // 120 and 149.
        Random random = new Random();
        return 120 + random.nextInt(30);
    }

    @Override
    public float getRotationLimit() {
        return 2.5f;
    }

    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    /**
     * Starts a volley. It does nothing while cooling down, mid-sequence, or when canFireAtTarget
     * rejects the target. A null target passes that check, so the volley then aims at
     * lastTargetPos or straight ahead. Barrel 0 fires at once and the rest are left to
     * method_5773.
     */
    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        if (this.attackCooldown > 0 || this.inFiringSequence) return; // Cooldown before starting a new sequence
        if (!canFireAtTarget(target)) return;

        this.currentTarget = target;
        if (target != null) {
            // Seeds the fallback aim point, so later barrels still have a position if the target
            // dies mid-volley.
            this.lastTargetPos = target.method_19538(); // Remember initial position
        }

        // Initialize the barrel sequence
        this.currentBarrelIndex = 0;
        this.inFiringSequence = true;
        this.fireSingleBarrel(currentBarrelIndex);
        this.currentBarrelIndex++;
        // Arms the countdown for barrel 1, after which method_5773 takes over.
        this.shotDelay = SHOT_DELAY_TICKS;
    }

    /**
     * Spawns one bullet from barrel 0..4. The aim point is the live target, else lastTargetPos,
     * else 30 blocks ahead. It solves a launch angle, estimates the flight time, leads the target
     * by its horizontal velocity, re-solves for that lead point, then turns the horizontal
     * velocity by the barrel's offset. Without a horizontal distance or a reachable angle it
     * returns with no bullet, sound or particles.
     */
    private void fireSingleBarrel(int barrelIndex) {
        BarrelPosition barrelPosition = calculateBarrelPosition(barrelIndex);
        BulletEntity bullet = new BulletEntity(HywEntityRegistry.BULLET, this, method_37908());
        // Damage is read from the attribute on each shot, so a change to RANGED_ATTACK_DAMAGE
        // applies from the next barrel on.
        bullet.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));
        bullet.method_7451((byte) 1);
        bullet.method_5814(barrelPosition.position.field_1352,
                barrelPosition.position.field_1351,
                barrelPosition.position.field_1350);

        // Use the last known target position if target is dead or unavailable
        class_243 targetPosition;
        if (this.currentTarget != null && this.currentTarget.method_5805()) {
            targetPosition = this.currentTarget.method_19538();
            // Refreshing lastTargetPos here keeps the fallback aim current until the moment the
            // target dies.
            this.lastTargetPos = targetPosition;
        } else if (this.lastTargetPos != null) {
            targetPosition = this.lastTargetPos;
        } else {
            // If no target info, shoot forward
            float yaw = this.getTrueYBodyRot() + 90.0f;
            float yawRad = (float)Math.toRadians(yaw);
            targetPosition = new class_243(
                    this.method_23317() + Math.cos(yawRad) * 30,
                    this.method_23318() + 1.0,
                    this.method_23321() + Math.sin(yawRad) * 30
            );
        }

        double dx = targetPosition.field_1352 - bullet.method_23317();
        double dz = targetPosition.field_1350 - bullet.method_23321();
        // Aims half a block above the target position; dy is not recomputed for the lead point
        // further down.
        double dy = targetPosition.field_1351 + 0.5 - bullet.method_23318();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A target directly above or below the muzzle leaves no horizontal direction to solve for.
        if (distance == 0) return;

        float speed = 5.0f;
        double gravity = 0.05;

        double angle = Double.NaN;
        float miss = 1.0f;

        // Index 1 holds the flatter of the two solutions. Example: distance 30 and dy 0.5 give
        // about 0.047 rad (2.7 degrees), against about 1.54 rad at index 0.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        angle = angles[1];
        if (Double.isNaN(angle)) return;

        // The speed assumed for the flight-time estimate lies between 4.25 and 5.25; the bullet
        // itself is still launched at 5.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        // Example: distance 30 at 0.047 rad with an assumed speed of 5 gives about 30 / (5 *
        // 0.999) = 6.0 as the lead time.
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

        // Calculate target velocity only if target is alive
        double targetVelocityX = 0.0;
        double targetVelocityZ = 0.0;
        // Dead or missing targets get no lead, so the shot goes to targetPosition itself.
        if (this.currentTarget != null && this.currentTarget.method_5805()) {
            targetVelocityX = this.currentTarget.method_18798().method_10216();
            targetVelocityZ = this.currentTarget.method_18798().method_10215();
        }

        // Predict target's new position over time
        double predictedX = targetPosition.field_1352 + targetVelocityX * timeToTarget;
        double predictedZ = targetPosition.field_1350 + targetVelocityZ * timeToTarget;

        // Recalculate the distance and launch angles based on the predicted position
        double predictedDistance = Math.sqrt((predictedX - bullet.method_23317()) * (predictedX - bullet.method_23317()) +
                (predictedZ - bullet.method_23321()) * (predictedZ - bullet.method_23321()));

        // Update launch angles based on predicted position
        angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        // Both entries come from one discriminant and so are NaN together; a lead point out of
        // reach aborts this barrel.
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) return;

        angle = angles[1];

        // Direction to the predicted position
        dx = predictedX - bullet.method_23317();
        dz = predictedZ - bullet.method_23321();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        if (horizontalDistance == 0) return;

        // The speed of 5 is split by the flat angle; the vertical part keeps the angle's sign, so
        // a negative angle fires downward.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // Calculate angle offset
        float angleOffset = BARREL_ANGLE_OFFSETS[barrelIndex];
        float angleOffsetRad = (float)Math.toRadians(angleOffset);

        // Calculate new velocity vector with offset
        float velocityX = (float) ((dx / horizontalDistance) * horizontalSpeed);
        float velocityZ = (float) ((dz / horizontalDistance) * horizontalSpeed);

        // Rotate velocity vector by angle offset
        float originalDir = (float) class_3532.method_15349(velocityZ, velocityX);
        float newDir = originalDir + angleOffsetRad;

        float newVelocityX = (float)(Math.cos(newDir) * horizontalSpeed);
        float newVelocityZ = (float)(Math.sin(newDir) * horizontalSpeed);

        // Passes the turned components to the bullet along with speed 5 and miss 1.0.
        bullet.method_7485(newVelocityX, (float) verticalSpeed, newVelocityZ, speed, miss);

        // Play sound
        float randomPitch = 1.4f + (float) getRandomInRange(0.0, 0.4);
        // Volume 5, with a pitch between 1.4 and 1.8.
        this.method_5783(class_3417.field_15152, 5, randomPitch);

        // The bullet is added to the world first, then muzzle particles are sent at its spawn
        // point.
        this.method_37908().method_8649(bullet);
        spawnParticles(this.method_37908(), bullet.method_23317(), bullet.method_23318(), bullet.method_23321());
    }

    /**
     * Muzzle for barrel 0..4: two blocks along the body's forward direction, pulled back 0.1 or
     * 0.2 for the outer barrels, shifted sideways by 0.5 or 1.0 and raised 1.1. Example: with the
     * turned yaw at 0, forward is (1, 0) and sideways is (0, 1), so barrel 0 sits at X+1.8, Z-1.0.
     * An index outside 0..4 skips the switch but then throws on the BARREL_ANGLE_OFFSETS lookup.
     */
    private BarrelPosition calculateBarrelPosition(int barrelIndex) {
        // Calculate position based on barrel index
        // This depends on the exact geometry of the cannon model
        float yBodyRot = this.getTrueYBodyRot() + 90.0F;
        float yBodyRotRad = (float) Math.toRadians(yBodyRot);

        double forwardX = Math.cos(yBodyRotRad);
        double forwardZ = Math.sin(yBodyRotRad);

        // Right and left vectors (perpendicular to forward vector)
        double rightX = Math.cos(yBodyRotRad + Math.PI/2);
        double rightZ = Math.sin(yBodyRotRad + Math.PI/2);

        // Side offsets based on barrel position (-1 to +1)
        double lateralOffset = 0;
        double longitudinalOffset = 0; // Forward offset along the body direction

        switch (barrelIndex) {
            case 0: // Far left
                lateralOffset = -1.0;
                longitudinalOffset = -0.2;
                break;
            case 1: // Near left
                lateralOffset = -0.5;
                longitudinalOffset = -0.1;
                break;
            case 2: // Center
                lateralOffset = 0.0;
                longitudinalOffset = 0.0;
                break;
            case 3: // Near right
                lateralOffset = 0.5;
                longitudinalOffset = -0.1;
                break;
            case 4: // Far right
                lateralOffset = 1.0;
                longitudinalOffset = -0.2;
                break;
        }

        // Apply offsets with barrel distance factor
        double offsetX = forwardX * (2 + longitudinalOffset) + rightX * lateralOffset;
        double offsetZ = forwardZ * (2 + longitudinalOffset) + rightZ * lateralOffset;

        class_243 position = new class_243(
                this.method_23317() + offsetX,
                this.method_23318() + 1.1, // Barrel height
                this.method_23321() + offsetZ
        );

        return new BarrelPosition(position, BARREL_ANGLE_OFFSETS[barrelIndex]);
    }

    /**
     * Leaves lastTargetPos and inFiringSequence untouched; the caller clears the flag itself.
     */
    private void resetFiringSequence() {
        this.currentBarrelIndex = 0;
        this.shotDelay = 0;
        this.currentTarget = null;
        this.method_6021();
    }

    /**
     * Pairs a muzzle position with that barrel's heading offset in degrees.
     */
    private static class BarrelPosition {
        public final class_243 position;
        public final float angleOffset;

        public BarrelPosition(class_243 position, float angleOffset) {
            this.position = position;
            this.angleOffset = angleOffset;
        }
    }

    /**
     * A null target is accepted. Otherwise the line of fire must be unobstructed. The planned
     * targetRot and the real bearing to the target must also each lie within 15 degrees of
     * currentRot, with each difference wrapped by method_15393.
     */
    @Override
    public boolean canFireAtTarget(class_1309 target) {
        if (target == null) return true;

        if (isObstructed(target)) return false;

        float allowedRotationDifference = 15f;

        double dx = target.method_23317() - this.method_23317();
        double dz = target.method_23321() - this.method_23321();
        // The bearing comes from method_15349 of (dz, dx) converted to degrees, then shifted by
        // -90 to offset the +90 used when body rotation becomes a forward vector.
        float actualTargetRot = (float) (class_3532.method_15349(dz, dx) * (180.0F / Math.PI)) - 90.0F;

        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

        return Math.abs(rotationDifference) <= allowedRotationDifference &&
               Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    /**
     * Casts a 5-block ray from method_33571 along the horizontal direction to the target, tilted
     * up by the given angle, with the arrow as context. It returns true only when the result type
     * is class_239.class_240.field_1333.
     */
    private boolean isPathClear(class_1665 arrow, double angle, float speed,
                                double dx, double dy, double dz,
                                double distance, class_1309 target) {
        class_243 startPos = this.method_33571();
        // With a unit horizontal part, a vertical part of tan(angle) gives a vector at exactly
        // that elevation once normalized.
        class_243 direction = new class_243(
                dx / distance,
                Math.tan(angle),  // Use angle directly
                dz / distance
        ).method_1029();

        class_243 endPos = startPos.method_1019(direction.method_1021(5.0));

        class_3965 hitResult = this.method_37908().method_17742(
                new class_3959(startPos, endPos, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, arrow)
        );

        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Computes the discriminant v^4 - g(g d^2 + 2 h v^2) for speed v, gravity g, horizontal
     * distance d and height h, then both elevations via atan2. Index 0 is the steep arc and index
     * 1 the flat one. A negative discriminant means the point is out of reach and yields two NaNs.
     * On level ground with v 5 and g 0.05, reach ends at v^2/g = 500.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }
        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);
        return new double[]{angle1, angle2};
    }

    /**
     * Uniform over [min, max) from Math.random; with min greater than max the range simply runs
     * downward.
     */
    public static double getRandomInRange(double min, double max) {
        return min + Math.random() * (max - min);
    }

    @Override
    protected void method_5959() {
        // Goals get priorities 1 to 4, with PatrolGoal and the second FollowEntityGoal sharing 3;
        // target selectors are then added by the base class's addTargetSelector.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0D, 5.0D, 20.0D, 25.0D, 50.0D));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0D));
        this.field_6201.method_6277(3, new PatrolGoal(this, 1.0D, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0D, 5, 5, Double.MAX_VALUE, 0));
        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0D));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Rejects targets that are obstructed, closer than 5 blocks (compared squared, against 25)
        // or more than 30 blocks above or below, before deferring to the base check. Example: a
        // target 4 blocks away gives 16 < 25 and is rejected.
        if (isObstructed(potentialTarget)) return false;

        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.method_5649(
                potentialTarget.method_23317(),
                potentialTarget.method_23318(),
                potentialTarget.method_23321()
        );

        if (distanceToTarget < (minimumAttackDistance * minimumAttackDistance)) return false;

        double verticalDistance = Math.abs(potentialTarget.method_23318() - this.method_23318());

        if (verticalDistance > allowedVerticalDistance) return false;

        return super.isValidTarget(potentialTarget);
    }

    /**
     * Writes the synced slot; method_5773 calls this on every run, so a value set from outside
     * lasts only until the next call.
     */
    public void setTargetPosition(class_2338 pos) {
        this.field_6011.method_12778(TARGET_POS, pos);
    }

    /**
     * Saves the cooldown, the sequence flag and lastTargetPos as three doubles, the last only when
     * it exists.
     */
    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        compound.method_10569("AttackCooldown", this.attackCooldown);
        compound.method_10556("InFiringSequence", this.inFiringSequence);
        if (this.lastTargetPos != null) {
            compound.method_10549("LastTargetPosX", this.lastTargetPos.field_1352);
            compound.method_10549("LastTargetPosY", this.lastTargetPos.field_1351);
            compound.method_10549("LastTargetPosZ", this.lastTargetPos.field_1350);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        // currentTarget, the barrel index and shotDelay are not saved, so a sequence saved as
        // firing restarts from the first barrel after loading.
        this.attackCooldown = compound.method_10550("AttackCooldown");
        this.inFiringSequence = compound.method_10577("InFiringSequence");
        // A nonzero delay lets method_5773 resume counting, since it only advances while shotDelay
        // is above 0.
        if (this.inFiringSequence) {
            this.shotDelay = SHOT_DELAY_TICKS;
        }
        // Only the X key is checked, because method_5652 writes all three coordinates together or
        // none.
        if (compound.method_10545("LastTargetPosX")) {
            double x = compound.method_10574("LastTargetPosX");
            double y = compound.method_10574("LastTargetPosY");
            double z = compound.method_10574("LastTargetPosZ");
            this.lastTargetPos = new class_243(x, y, z);
        }
    }

    /**
     * Sends 20 particles of one type at speed 0.02 and 5 of another at speed 0.2, both with 0.1
     * spread. Nothing happens unless the world is a class_3218.
     */
    private void spawnParticles(class_1937 world, double x, double y, double z) {
        if (world instanceof class_3218 serverLevel) {
            this.sendParticlesToAllNearby(serverLevel, class_2398.field_11251, x, y, z, 20, 0.1, 0.1, 0.1, 0.02);
            this.sendParticlesToAllNearby(serverLevel, class_2398.field_11240, x, y, z, 5, 0.1, 0.1, 0.1, 0.2);
        }
    }

    /**
     * Builds a single packet and sends it to each player in the level's list who passes
     * sendParticlesToPlayer, returning how many players received it.
     */
    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        class_2675 packet = new class_2675(particleOptions, true, x, y, z, (float) xOffset, (float) yOffset, (float) zOffset, (float) speed, count);

        int sentCount = 0;
        // Use a for-loop to manually iterate through the list and increment the count
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }

        return sentCount;
    }

    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z, class_2596<?> packet) {
        // Players in a different world are skipped.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }

        // Check distance from player to particle source
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));

        // Compares the squared distance with 262144, a 512 block radius, so no square root is
        // needed.
        if (distanceSquared < 512.0 * 512.0) {
            // Send the packet to the player if within 512 block radius
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }


    /**
     * Plain accessors for the wheel angles; nothing else in this class reads or changes them.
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

    /**
     * Item linked to this unit through getScrollType, taken from HywItemRegistry.
     */
    @Override
    public class_1792 getScrollType() {
        return HywItemRegistry.RIBAULDEQUIN;
    }

    @Override
    public double getArrivalThreshold() {
        return 2;
    }
}
