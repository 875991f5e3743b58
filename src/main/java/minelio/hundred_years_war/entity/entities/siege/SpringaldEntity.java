/*
 * Defines a siege combat unit that aims at its current target and launches a SpringaldBulletEntity
 * on a low arc, leading a moving target by its present horizontal velocity. Two synced values live
 * in field_6011: method_5773 keeps TARGET_POS on the target's block position, and it turns
 * SHOW_BULLETS back on once bulletHideTimer, set by each shot, runs out. A shot passes
 * canFireAtTarget (obstruction plus a 15-degree rotation check), then solves calculateLaunchAngles
 * twice, first for the target's current spot and then for its predicted one. isValidTarget filters
 * candidates by distance and height before the superclass check, and method_5652/method_5749 store
 * the bullet flag under "ShowBullets".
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
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.projectile.SpringaldBulletEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class SpringaldEntity extends BaseCombatEntity implements class_1603, SiegeUnit {

    private static final float ATTACK_REACH = 64F;
    private static final float MOVEMENT_SPEED = 0.22F;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 7.0F;
    /**
     * Wheel angles are only held here through their getters and setters; they are neither written
     * to field_6011 nor saved.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;


    /**
     * Synced flag that is false from a shot until bulletHideTimer reaches zero.
     */
    private static final class_2940<Boolean> SHOW_BULLETS = class_2945.method_12791(SpringaldEntity.class, class_2943.field_13323);

    /**
     * Holds class_2338.field_10980 whenever there is no target.
     */
    private static final class_2940<class_2338> TARGET_POS = class_2945.method_12791(SpringaldEntity.class, class_2943.field_13324);
    /**
     * Counts down in method_5773; zero means no hide is pending.
     */
    private int bulletHideTimer = 0;

    public SpringaldEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);

        method_49477(1.0f);
        // Both tracked values get their defaults in the constructor, before any getter or setter
        // reads or writes them.
        field_6011.method_12784(TARGET_POS, class_2338.field_10980);
        field_6011.method_12784(SHOW_BULLETS, true);
    }


    /**
     * ATTACK_REACH (64) and BASE_RANGED_ATTACK_DAMAGE (7) go into custom attributes; method_7105
     * reads the ranged damage back through method_26825.
     */
    public static class_5132.class_5133 createSpringaldAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 100)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12)
                .method_26868(class_5134.field_23724, 5.0D)
                .method_26868(class_5134.field_23716, 50)
                .method_26868(class_5134.field_23718, 1)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }


    @Override
    public void method_5773() {
        super.method_5773();
        // The flag is re-shown only when the count reaches exactly zero, so it happens once per
        // shot: a shot sets 80, and the 80th call shows the bullets again.
        if (bulletHideTimer > 0) {
            bulletHideTimer--;

            // Writes happen only when field_9236 is false; the synced value then carries the
            // change.
            if (bulletHideTimer == 0 && !method_37908().field_9236) {
                setShowBullets(true);
            }
        }

        // Refreshed on every call, so the stored position always follows the current target or
        // resets to the default.
        if (!method_37908().field_9236) {
            if (getHywTarget() != null) {
                setTargetPosition(getHywTarget().method_24515());
            } else {
                setTargetPosition(class_2338.field_10980);
            }
        }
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
    public int getAttackCoolDownDuration() {
        // A fresh Random gives 0 to 19 inclusive, so the cooldown varies from shot to shot.
        Random random = new Random();
        return random.nextInt(20);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Basic entity attributes
    @Override
    public float getRotationLimit() {
        return 1.5F;
    }

    /**
     * Left empty, so levelling up changes no stats for this unit.
     */
    @Override
    protected void increaseStatsOnLevelUp() {

    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Combat-related methods
    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Ensure the target can be accurately fired at
        if (!canFireAtTarget(target)) {
            // A failed aim check returns before anything is created, played or hidden.
            return;
        }

        // Create a new SpringaldBulletEntity
        SpringaldBulletEntity bullet = new SpringaldBulletEntity(HywEntityRegistry.SPRINGALD_BULLET_ENTITY, this, this.method_37908());

        // The bullet's damage comes from the attribute, 7 by default.
        bullet.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));
        bullet.method_7451((byte) 3);
        bullet.method_7444(class_3417.field_15213);
        bullet.field_7572 = class_1665.class_1666.field_7592;
        bullet.method_5875(false);
        bullet.method_7439(false);
        bullet.method_7449(0); // reset punch level

        // Calculate the bullet's spawn position based on the body rotation
        float yBodyRot = getTrueYBodyRot() + 90;
        // The spawn point sits 2.5 blocks from the centre at body yaw plus 90 degrees; for
        // getTrueYBodyRot() = 0 the angle is 90, giving offsetX = 0 and offsetZ = 2.5.
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.5;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.5;
        bullet.method_5814(this.method_23317() + offsetX, this.method_23318(), this.method_23321() + offsetZ);

        // Raise the bullet's spawn position
        bullet.method_33574(bullet.method_19538().method_1019(new class_243(0, 1.5, 0)));

        // Deltas are taken from the raised spawn point, so dy already includes the 1.5-block lift.
        double dx = target.method_23317() - bullet.method_23317();
        double dz = target.method_23321() - bullet.method_23321();
        double dy = target.method_23323(0.5) - bullet.method_23318();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A zero horizontal distance would make gravity * distance zero in the angle formula, so
        // the shot is dropped.
        if (distance == 0) {
            return;
        }

        // Speed and gravity here only feed the angle and flight-time maths; speed is also passed
        // to method_7485 below.
        float speed = 4.0F; // This is the launch speed of the bullet
        double gravity = 0.05;
        double angle = Double.NaN; // This will be the final firing angle

        // Passed as the last argument of method_7485.
        float miss = 1.5F;

        // First calculate the firing angle at the current target point
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // Index 1 is the minus-root, flatter solution. Example for distance 40 and dy 0:
        // discriminant = 256 - 0.05*(0.05*1600) = 252, root ≈ 15.87, so the low angle is
        // atan2(0.13, 2) ≈ 3.6 degrees and the high one ≈ 86.4 degrees.
        angle = angles[1]; // Always use the lower parabolic angle

        // NaN appears only when the discriminant was negative, meaning the speed cannot reach that
        // point.
        if (Double.isNaN(angle)) {
            // If angle is NaN, the target is out of range
            return;
        }

        //give speed a random deviation
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        // The offset lies in [-0.25, 0.75), so the assumed speed is 3.25 to 4.25; it only skews
        // the flight-time estimate, not the launch speed. With distance 40, a 3.6-degree angle and
        // zero offset the time is about 10.
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

        // Predict the next position of the target
        double targetVelocityX = target.method_18798().method_10216();
        double targetVelocityZ = target.method_18798().method_10215();
        // Linear lead: position plus horizontal velocity times flight time; vertical motion is
        // ignored and dy stays measured to the current position.
        double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
        double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;
        double predictedDistance = Math.sqrt((predictedX - bullet.method_23317()) * (predictedX - bullet.method_23317()) + (predictedZ - bullet.method_23321()) * (predictedZ - bullet.method_23321()));

        // Calculate the angle required to hit the predicted position
        angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        // calculateLaunchAngles returns both values as NaN together, so this is the out-of-reach
        // case for the predicted point.
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
            // If a suitable launch angle cannot be found for the predicted position, cancel the launch
            return;
        }

        angle = angles[1]; // Always use the lower parabolic angle of the predicted position

        // Calculate the direction vector from the bullet to the predicted position of the target
        dx = predictedX - bullet.method_23317();
        dz = predictedZ - bullet.method_23321();

        // Calculate the horizontal distance
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Zero when the predicted point is straight above or below the spawn point.
        if (horizontalDistance == 0) {
            // If there is no horizontal offset, cancel the launch
            return;
        }

        // Calculate the horizontal and vertical velocities of the bullets using the lower parabolic angle for prediction position
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // Generate bullet's velocity vector
        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // Shoot the bullet along the calculated velocity vector
        bullet.method_7485(velocityX, velocityY, velocityZ, speed, miss);

        // Play sound effect
        this.method_5783(class_3417.field_15001, 5.0F, 1.0F / (this.method_6051().method_43057() * 0.4F + 0.8F));
        this.method_37908().method_8649(bullet);
        // Hides the bullets and starts the 80-count timer that method_5773 winds down.
        setShowBullets(false);
        bulletHideTimer = 80;

        this.method_6021();
    }


    @Override
    public boolean canFireAtTarget(class_1309 target) {
        // Run obstruction checks
        if (isObstructed(target)) {
            return false;
        }

        // Check the rotation state of the Springald and the target
        float allowedRotationDifference = 15.0f;

        // Calculate the direction vector from the Springald to the target
        double dx = target.method_23317() - this.method_23317();
        // Planar offset from this unit to the target, used for the true bearing.
        double dz = target.method_23321() - this.method_23321();

        // Calculate the rotation angle of the straight line between the Springald and the target
        float actualTargetRot = (float) (class_3532.method_15349(dz, dx) * (180F / Math.PI)) - 90;
        // Bearing in degrees from class_3532.method_15349(dz, dx), shifted by -90; each difference
        // is normalised with class_3532.method_15393 before comparison.
        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);
        // Both the aimed rotation (targetRot) and the real bearing must lie within 15 degrees of
        // currentRot, so a stale targetRot alone cannot allow a shot.
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    /**
     * Casts a 5-block ray from method_33571 along the launch direction and is true when the hit
     * type is field_1333; it checks only this first stretch, not the whole arc.
     */
    private boolean isPathClear(class_1665 arrow, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        // Simulate the trajectory of an arrow
        class_243 startPos = this.method_33571();
        // Horizontal unit components plus tan(angle) give a vector whose slope equals the launch
        // angle; method_1029 then scales it to unit length.
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        class_243 endPos = startPos.method_1019(direction.method_1021(5.0));

        // Raycast against blocks along the initial launch direction
        class_3965 hitResult = this.method_37908().method_17742(new class_3959(startPos, endPos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, arrow));
        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Projectile angle formula tan(theta) = (v^2 ± sqrt(v^4 - g(g x^2 + 2 y v^2))) / (g x); index
     * 0 is the steep solution and index 1 is the flat one.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double discriminant = (speed * speed * speed * speed) - (gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed));
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN}; // target out of reach
        }

        // atan2 with the positive denominator gravity * distance keeps both angles in the forward
        // half-plane; callers make sure distance is non-zero first.
        double angle1 = Math.atan2((speed * speed + Math.sqrt(discriminant)), (gravity * distance));
        double angle2 = Math.atan2((speed * speed - Math.sqrt(discriminant)), (gravity * distance));

        return new double[]{angle1, angle2};
    }

    /**
     * Uniform value in [min, max) built from Math.random().
     */
    public static double getRandomInRange(double min, double max) {
        return min + Math.random() * (max - min);
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Other important methods
    @Override
    protected void method_5959() {
        // Goals are added to field_6201 with priorities 1 to 4, with PatrolGoal and a second
        // FollowEntityGoal both at priority 3; target selection comes from the superclass.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0D, 5, 20, 25, 50));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1));

        this.field_6201.method_6277(3, new PatrolGoal(this, 1, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1, 5, 5, Double.MAX_VALUE, 0));

        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Run obstruction checks
        if (isObstructed(potentialTarget)) {
            return false;
        }

        // Set minimum attack distance
        double minimumAttackDistance = 5.0;
        // Targets may sit at most 30 blocks above or below this unit.
        double allowedVerticalDistance = 30.0;

        // Reject targets closer than the minimum attack distance
        double distanceToTarget = this.method_5649(potentialTarget.method_23317(), potentialTarget.method_23318(),potentialTarget.method_23321());

        // The distance is compared against 25, the square of 5, so anything nearer than 5 blocks
        // is rejected.
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        // Ensure the target is within the maximum attack height limit
        double verticalDistance = Math.abs(potentialTarget.method_23318() - this.method_23318());
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }

        // Cheap local checks run first, so the superclass check only sees candidates that already
        // pass them.
        return super.isValidTarget(potentialTarget);
    }

    public void setTargetPosition(class_2338 pos) {
        this.field_6011.method_12778(TARGET_POS, pos);
    }

    @Override
    public float getCurrentRot() {
        return this.currentRot;
    }

    @Override
    public float getTargetRot() {
        return this.targetRot;
    }

    @Override
    public void method_5652(class_2487 compound) {
        // Only the bullet flag is saved here; bulletHideTimer is not written.
        super.method_5652(compound);
        compound.method_10556("ShowBullets", shouldShowBullets());
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        // If the key is missing, the constructor default of true stays in place.
        if (compound.method_10545("ShowBullets")) {
            setShowBullets(compound.method_10577("ShowBullets"));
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
    public class_1792 getScrollType() {
        return HywItemRegistry.SPRINGALD;
    }

    @Override
    public double getArrivalThreshold() {
        return 2;
    }

    public boolean shouldShowBullets() {
        return this.field_6011.method_12789(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.field_6011.method_12778(SHOW_BULLETS, showBullets);
    }
}
