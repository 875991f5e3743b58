/*
 * Runs a wheeled siege gun mob that fires ball projectiles at either a living target or a fixed
 * world position. On each method_5773 pass, outside the client, it copies its current aim into the
 * synced TARGET_POS key: the position target first, then the combat target, else
 * class_2338.field_10980. Both firing entry points go through PerformRangedAttackBoth. That method
 * checks the gun is turned within 15 degrees of the aim, solves a low ballistic arc, optionally
 * leads a moving target, then spawns the ball with sound and particles. Siege mode and the
 * position target are kept in synced keys and in the save compound, and siege mode decides whether
 * a fired ball may break blocks.
 */
package minelio.hundred_years_war.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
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

import minelio.hundred_years_war.entity.action.Action;
import minelio.hundred_years_war.entity.action.PositionAttackAction;
import minelio.hundred_years_war.entity.action.SiegeModeAction;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.entity.entities.projectile.CulverinBallEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class CulverinEntity extends BaseCombatEntity implements class_1603, SiegeUnit, SiegeMode, PositionAttackable {
    /**
     * Feeds two attributes in createCulverinAttributes, the class_5134.field_23717 one and
     * HywAttributes.ATTACK_REACH, so changing it changes both.
     */
    private static final float ATTACK_REACH = 128.0F;
    private static final float MOVEMENT_SPEED = 0.22F;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 25.0F;

    private float leftWheelRotation;
    private float rightWheelRotation;

    private static final class_2940<class_2338> TARGET_POS = class_2945.method_12791(CulverinEntity.class, class_2943.field_13324);
    private static final class_2940<Boolean> SIEGE_MODE = class_2945.method_12791(CulverinEntity.class, class_2943.field_13323);
    /**
     * Mirrors whether positionTarget is non-null; setPositionTarget is the only place in this
     * class that writes it.
     */
    private static final class_2940<Boolean> HAS_POSITION_TARGET = class_2945.method_12791(CulverinEntity.class, class_2943.field_13323);
    /**
     * Not synced, so another side can read hasPositionTarget as true while this stays null; that
     * is why method_5773 checks both before using it.
     */
    private class_243 positionTarget;

    /**
     * Kept in step with SIEGE_MODE: setSiegeModeEnabled updates it outside the client, and
     * getActions refreshes it before handing it out.
     */
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;

    public CulverinEntity(class_1299<? extends class_1314> entityType, class_1937 level) {
        super(entityType, level);
        this.method_49477(1.0f);

        // class_2338.field_10980 is the value written whenever there is no aim, matching the last
        // branch of method_5773 and setPositionTarget(null).
        this.field_6011.method_12784(TARGET_POS, class_2338.field_10980);
        this.field_6011.method_12784(SIEGE_MODE, false);
        this.field_6011.method_12784(HAS_POSITION_TARGET, false);

        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    @Override
    public List<Action> getActions() {
        // Copies the base list so adding the two siege actions never alters the list returned by
        // super.getActions().
        List<Action> actions = new ArrayList<>(super.getActions());
        this.siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(this.siegeModeAction);
        actions.add(this.positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.field_6011.method_12789(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.field_6011.method_12778(SIEGE_MODE, enabled);
        // The synced flag is set on every side, but the action object is updated only when
        // field_9236 of the level is false.
        if (!this.method_37908().field_9236) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    public static class_5132.class_5133 createCulverinAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, ATTACK_REACH)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12.0)
                .method_26868(class_5134.field_23724, 10.0)
                .method_26868(class_5134.field_23716, 60.0)
                .method_26868(class_5134.field_23718, 1.0)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();

        if (!this.method_37908().field_9236) {
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // The casts truncate toward zero instead of flooring, so a target at x = -3.7
                // gives block x = -3, not -4.
                class_2338 targetBlockPos = new class_2338(
                        (int)this.getPositionTarget().field_1352,
                        (int)this.getPositionTarget().field_1351,
                        (int)this.getPositionTarget().field_1350
                );
                this.setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                this.setTargetPosition(this.getHywTarget().method_24515());
            } else {
                this.setTargetPosition(class_2338.field_10980);
            }
        }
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
    public int getAttackCoolDownDuration() {
        // A new Random is made on every call; nextInt(30) yields 0 to 29, so the cooldown is 60 to
        // 89.
        Random random = new Random();
        return 60 + random.nextInt(30);
    }

    @Override
    public float getRotationLimit() {
        return 1.0F;
    }

    @Override
    protected void increaseStatsOnLevelUp() {
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Both firing entry points pass null for the argument they lack, so
        // PerformRangedAttackBoth decides from which one is non-null.
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(class_243 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target) {
        // A living target is aimed at the point method_23323(0.5D) gives, rather than at its feet.
        if (targetPosition == null && target != null) {
            targetPosition = new class_243(target.method_23317(), target.method_23323(0.5D), target.method_23321());
        }

        if (targetPosition == null) {
            return;
        }

        // Since && binds tighter than ||, this reads (target given and canFireAtTarget false) or
        // (no target and canFireAtPosition false), so exactly one of the two checks runs.
        if (target != null && !canFireAtTarget(target) || target == null && !canFireAtPosition(targetPosition)) {
            return;
        }

        CulverinBallEntity cannonball = new CulverinBallEntity(HywEntityRegistry.CULVERINBALL, this, this.method_37908());
        cannonball.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));
        // cannonball is declared as CulverinBallEntity, so whether this branch runs depends only
        // on that class implementing BlockBreakable.
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable)cannonball).setCanBreakBlocks(isSiegeModeEnabled());
        }

        // The muzzle sits 3.2 units out along body yaw plus 90 degrees: at yaw 0 the angle is 90,
        // cos is 0 and sin is 1, giving offset (0, 3.2); the next lines then raise the ball by
        // 1.25.
        float yBodyRot = this.getTrueYBodyRot() + 90;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 3.2;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 3.2;
        cannonball.method_5814(this.method_23317() + offsetX, this.method_23318(), this.method_23321() + offsetZ);
        cannonball.method_33574(cannonball.method_19538().method_1019(new class_243(0.0D, 1.25D, 0.0D)));

        double dx = targetPosition.field_1352 - cannonball.method_23317();
        double dz = targetPosition.field_1350 - cannonball.method_23321();
        double dy = targetPosition.field_1351 - cannonball.method_23318();
        // Only horizontal distance goes into the arc solver, with dy passed separately; a target
        // straight above or below gives no horizontal direction, so no shot is fired.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance == 0) return;

        float speed = 5.0f;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 2.0f;
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // calculateLaunchAngles returns the high arc at index 0 and the low arc at index 1, since
        // angle2 subtracts the square root.
        angle = (angles[1]); // Choose the lower angle for more accurate shots

        if (Double.isNaN(angle)) {
            return;
        }

        // The offset lies in [-0.25, 0.75) and enters only the flight-time estimate, so the ball
        // is still launched at speed 5; the divisor uses 4.25 to 5.25.
        double randomSpeedOffset = getRandomInRange(-0.25f, 0.75f);

        if (target != null) {
            // Flight time is horizontal distance over horizontal speed; e.g. distance 40, angle
            // near 0 and an offset of 0 give about 8, so a target moving 0.1 along x per unit of
            // time is led by 0.8.
            double timeToTarget = distance / ((speed-randomSpeedOffset) * Math.cos(angle));
            double targetVelocityX = target.method_18798().method_10216();
            double targetVelocityZ = target.method_18798().method_10215();
            double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
            double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;
            double predictedDistance = Math.sqrt((predictedX - cannonball.method_23317()) * (predictedX - cannonball.method_23317()) +
                    (predictedZ - cannonball.method_23321()) * (predictedZ - cannonball.method_23321()));
            // The angle is re-solved for the predicted distance with the same dy;
            // calculateLaunchAngles returns either two NaNs or two numbers, so this test behaves
            // like checking angles[1] alone.
            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
                return;
            }
            angle = angles[1];

            // Recalculate dx and dz based on predicted target location
            dx = predictedX - cannonball.method_23317();
            dz = predictedZ - cannonball.method_23321();
        }

        // After prediction this differs from distance, and the launch direction comes from the
        // predicted dx and dz.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        if (horizontalDistance == 0) return;

        // Splitting speed by the launch angle keeps the total launch vector at magnitude 5, with
        // the horizontal part then pointed along dx, dz.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        float velocityX = (float)(dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float)verticalSpeed;
        float velocityZ = (float)(dz / horizontalDistance * horizontalSpeed);

        // The aimed components are passed together with speed and the spread value miss of 2.0.
        cannonball.method_7485(velocityX, velocityY, velocityZ, speed, miss);

        // The pitch is 1 / (r * 0.4 + 0.8), where r is the value from method_43057: r = 0 gives
        // 1.25 and r = 0.5 gives 1.0.
        this.method_5783(class_3417.field_14803, 10.0F, 1.0F / (this.method_6051().method_43057() * 0.4F + 0.8F));
        this.method_37908().method_8649(cannonball);
        // Particles appear at the ball's launch point, which lies 3.2 out and 1.25 up from the
        // gun.
        spawnParticles(this.method_37908(), cannonball.method_23317(), cannonball.method_23318(), cannonball.method_23321());
        this.method_6021();
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        // Obstruction is tested first; the position check then uses the target's method_23318
        // height, not the aim height used when firing.
        if (isObstructed(target)) return false;
        class_243 targetPosition = new class_243(target.method_23317(), target.method_23318(), target.method_23321());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(class_243 targetPosition) {
        if (targetPosition == null) {
            return false;
        }

        // The same 15 degree tolerance limits both how far targetRot may be from currentRot and
        // how far the true bearing to the point may be from currentRot.
        float allowedRotationDifference = 15.0f;

        double dx = targetPosition.field_1352 - this.method_23317();
        double dz = targetPosition.field_1350 - this.method_23321();
        // atan2(dz, dx) in degrees minus 90 puts the bearing in the yaw convention: a target due
        // +z gives atan2(1, 0) = 90, minus 90 = 0.
        float actualTargetRot = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90f;

        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    /**
     * Casts a 5-unit segment from method_33571 along the horizontal aim, tilted up by tan(angle),
     * and reports clear only when the hit type is class_239.class_240.field_1333.
     */
    private boolean isPathClear(class_1665 arrow, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        class_243 startPos = this.method_33571();
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        class_243 endPos = startPos.method_1019(direction.method_1021(5));

        class_3965 hitResult = this.method_37908().method_17742(new class_3959(startPos, endPos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, arrow));

        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Solves v^4 - g(g x^2 + 2 y v^2) for a launch angle. With speed 5, gravity 0.05, distance 100
     * and height 0: 625 - 25 = 600, root about 24.49, giving about 84.2 and 5.8 degrees. On flat
     * ground the range ends at v^2 / g = 500, where the discriminant is 0.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double discriminant = speed * speed * speed * speed -
                gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);

        if (discriminant < 0) {
            return new double[] { Double.NaN, Double.NaN };
        }

        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);

        return new double[] { angle1, angle2 };
    }


    /**
     * Returns a value from min inclusive to max exclusive, since Math.random() never reaches 1.
     */
    public static double getRandomInRange(double min, double max) {return min + (Math.random() * (max - min));}

    @Override
    protected void method_5959() {
        // Priority 3 is shared by PatrolGoal and the second FollowEntityGoal; target selectors are
        // added by the base class after all goals.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.field_6201.method_6277(3, new PatrolGoal(this, 1.0, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0));
        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0));

        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Rejection order is obstruction, then too close, then too high or low, and only then the
        // base class's own checks.
        if (isObstructed(potentialTarget)) return false;

        double minimumAttackDistance = 5.0;
        double minimumAttackDistanceSquared = minimumAttackDistance * minimumAttackDistance;
        double allowedVerticalDistance = 30.0;

        double distanceToTarget = this.method_5649(potentialTarget.method_23317(), potentialTarget.method_23318(), potentialTarget.method_23321());

        // Check if the target is within the minimum attack distance
        if (distanceToTarget < minimumAttackDistanceSquared) {
            return false;
        }

        // Check if the vertical distance is within the allowed range
        double verticalDistance = Math.abs(potentialTarget.method_23318() - this.method_23318());
        // Anything more than 30 above or below the gun is rejected, whatever its horizontal
        // distance.
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }

        return super.isValidTarget(potentialTarget);
    }

    /**
     * Writes only the synced block position; positionTarget and HAS_POSITION_TARGET are left as
     * they are.
     */
    public void setTargetPosition(class_2338 pos) {
        this.field_6011.method_12778(TARGET_POS, pos);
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
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        compound.method_10556("SiegeMode", isSiegeModeEnabled());
        compound.method_10556("HasPositionTarget", hasPositionTarget());
        // Coordinates are written only when both the flag and the field are set, which is also
        // what method_5749 needs to restore them.
        if (hasPositionTarget() && positionTarget != null) {
            compound.method_10549("PositionTargetX", positionTarget.field_1352);
            compound.method_10549("PositionTargetY", positionTarget.field_1351);
            compound.method_10549("PositionTargetZ", positionTarget.field_1350);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        // Going through setSiegeModeEnabled also brings siegeModeAction in line with the loaded
        // value.
        if (compound.method_10545("SiegeMode")) {
            setSiegeModeEnabled(compound.method_10577("SiegeMode"));
        }
        if (compound.method_10545("HasPositionTarget") && compound.method_10577("HasPositionTarget")) {
            double x = compound.method_10574("PositionTargetX");
            double y = compound.method_10574("PositionTargetY");
            double z = compound.method_10574("PositionTargetZ");
            setPositionTarget(new class_243(x, y, z));
        } else {
            setPositionTarget(null);
        }
    }

    @Override
    public boolean hasPositionTarget() {
        return this.field_6011.method_12789(HAS_POSITION_TARGET);
    }

    @Override
    public class_243 getPositionTarget() {
        return this.positionTarget;
    }

    @Override
    public void setPositionTarget(class_243 targetPosition) {
        // The field is set before the flag and TARGET_POS are updated, so all three agree once
        // this returns; the block position is truncated just as in method_5773.
        this.positionTarget = targetPosition;
        this.field_6011.method_12778(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(new class_2338((int)targetPosition.field_1352, (int)targetPosition.field_1351, (int)targetPosition.field_1350));
        } else {
            this.setTargetPosition(class_2338.field_10980);
        }
    }

    private void spawnParticles(class_1937 world, double x, double y, double z) {
        // Particles are sent only when the world is a class_3218; otherwise the shot makes none.
        if (world instanceof class_3218 serverLevel) {
            sendParticlesToAllNearby(serverLevel, class_2398.field_11236, x, y, z, 1, 0.0, 0.0, 0.0, 0.1);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11251, x, y, z, 50, 0.0, 0.0, 0.0, 0.2);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11240, x, y, z, 25, 0.0, 0.0, 0.0, 0.2);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11237, x, y, z, 15, 0.0, 0.0, 0.0, 0.075);
        }
    }

    /**
     * Builds a single packet and sends it to each player of the level close enough to the point;
     * returns how many players received it.
     */
    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        class_2675 packet = new class_2675(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z, class_2596<?> packet) {
        // A player whose level is not this one is skipped and not counted.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
        // Compares squared distances, so the limit is 512 blocks, that is 262144 squared.
        if (distanceSquared < 512.0 * 512.0) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }

    /**
     * The wheel rotations are plain fields: they are neither synced nor written to the save
     * compound.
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
    public class_1792 getScrollType() {
        // Returns HywItemRegistry.CULVERIN as this unit's scroll type.
        return HywItemRegistry.CULVERIN;
    }

    @Override
    public double getArrivalThreshold() {
        // Returns 2.0 as this unit's arrival threshold.
        return 2.0;
    }
}
