/*
 * Drives a siege cannon mob that has to stand still and assemble before it can fire, and that
 * fires arcing cannonballs at a living target or at a fixed world position. Each server tick first
 * publishes an aim block position, then advances a four-stage state machine (PACKED, ASSEMBLING,
 * ASSEMBLED, PACKING) that turns on horizontal speed and whether navigation is idle. The state,
 * aim block, siege-mode flag and position-target flag live in synced tracked data, which clients
 * can read. Both attack entry points share one firing routine, which checks the aim, solves a
 * ballistic launch angle, leads a moving target and sends muzzle particles to nearby players.
 * Siege mode and the position target are saved to and restored from NBT.
 */
package minelio.hundred_years_war.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1603;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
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
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.action.Action;
import minelio.hundred_years_war.entity.action.PositionAttackAction;
import minelio.hundred_years_war.entity.action.SiegeModeAction;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.projectile.BlockBreakable;
import minelio.hundred_years_war.entity.entities.projectile.GreatCannonBallEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class GreatBombardEntity extends BaseCombatEntity implements class_1603, SiegeUnit, SiegeMode, PositionAttackable {
    private static final float ATTACK_REACH = 128.0f;
    private static final float MOVEMENT_SPEED = 0.2f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 150.0f;
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Synced block position of whatever the cannon is aiming at; the server rewrites it every tick
     * in method_5773, with the origin block meaning no aim.
     */
    private static final class_2940<class_2338> TARGET_POS = class_2945.method_12791(GreatBombardEntity.class, class_2943.field_13324);
    /**
     * Holds the BombardState ordinal, not the enum itself, so getCurrentState indexes values()
     * with it.
     */
    private static final class_2940<Integer> STATE = class_2945.method_12791(GreatBombardEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SIEGE_MODE = class_2945.method_12791(GreatBombardEntity.class, class_2943.field_13323);
    /**
     * Mirrors whether positionTarget is non-null; only this flag and the rounded TARGET_POS are
     * synced, the exact vector stays in the field below.
     */
    private static final class_2940<Boolean> HAS_POSITION_TARGET = class_2945.method_12791(GreatBombardEntity.class, class_2943.field_13323);
    private class_243 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;
    /**
     * Ticks left in PACKING; set to 10 by startPacking and counted down by manageState.
     */
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Still ticks needed in PACKED before assembling starts; it only counts down and is refilled
     * to 10 once assembling begins, so the still ticks need not be in a row.
     */
    private int assemblingWait = 10;

    /**
     * Normal cycle is PACKED to ASSEMBLING to ASSEMBLED to PACKING and back to PACKED; ASSEMBLING
     * can also drop straight back to PACKED if the cannon moves.
     */
    public enum BombardState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    public GreatBombardEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F);
        // Registers the four synced values with their defaults, so a fresh cannon starts packed,
        // aimless, out of siege mode and with no position target.
        this.field_6011.method_12784(TARGET_POS, class_2338.field_10980);
        this.field_6011.method_12784(STATE, BombardState.PACKED.ordinal());
        this.field_6011.method_12784(SIEGE_MODE, false);
        this.field_6011.method_12784(HAS_POSITION_TARGET, false);
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    @Override
    public List<Action> getActions() {
        // Copies the parent's list rather than adding to it, then refreshes the siege action's
        // state from the synced flag before handing it out, so the action always shows the current
        // mode.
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
        // The tracked flag is set on both sides, but the action object is only updated on the
        // server.
        if (!this.method_37908().field_9236) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    /**
     * Both the standard follow-range attribute and the mod's own reach attribute get 128, and the
     * mod's ranged damage attribute gets 150; that ranged damage is what each cannonball is given
     * when fired.
     */
    public static class_5132.class_5133 createGreatBombardAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, ATTACK_REACH)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12.0) // Attack damage
                .method_26868(class_5134.field_23724, 20.0) // Armor
                .method_26868(class_5134.field_23716, BASE_RANGED_ATTACK_DAMAGE)
                .method_26868(class_5134.field_23718, 1.0) // Knockback resistance
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // Aim priority: an explicit position target wins, then the current combat target's block
        // position, and with neither the aim falls back to the origin block.
        if (!this.method_37908().field_9236) {
            if(hasPositionTarget() && getPositionTarget() != null) {
                // The int casts truncate toward zero, so a coordinate of -3.7 becomes block -3,
                // not -4.
                class_2338 targetBlockPos = new class_2338((int)getPositionTarget().field_1352, (int)getPositionTarget().field_1351, (int)getPositionTarget().field_1350);
                this.setTargetPosition(targetBlockPos);
            } else if(this.getHywTarget() != null) {
                this.setTargetPosition(this.getHywTarget().method_24515());
            } else {
                this.setTargetPosition(class_2338.field_10980);
            }
        }

        double velocityX = this.method_18798().field_1352;
        double velocityZ = this.method_18798().field_1350;
        // Only horizontal speed counts; falling does not stop the cannon from assembling. The
        // 0.0001 threshold on the square equals 0.01 blocks per tick.
        double speedSq = (velocityX * velocityX + velocityZ * velocityZ);

        double speedThreshold = 0.0001;

        if (!this.method_37908().field_9236) {
            // manageState runs before the transitions below, so a state entered this tick first
            // gets its countdown or speed applied on the next tick.
            manageState();

            // Transition from PACKED to ASSEMBLING after a short wait while standing still in PACKED state
            if (speedSq < speedThreshold && getCurrentState() == BombardState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    this.startAssembling();
                    assemblingWait = 10;
                }
            }

            // Revert to PACKED if speedSq > threshold and in ASSEMBLING state
            if (speedSq > speedThreshold && getCurrentState() == BombardState.ASSEMBLING) {
                this.setCurrentState(BombardState.PACKED);
            }

            // Start packing if ASSEMBLED and navigation is active
            if(!this.method_5942().method_6357() && getCurrentState() == BombardState.ASSEMBLED) {
                this.startPacking();
            }
        }
    }


    /**
     * Advances the state machine by one tick and sets the movement speed attribute for the state:
     * full speed when packed, zero when assembled.
     */
    private void manageState() {
        switch (this.getCurrentState()) {
            case PACKED:
                this.setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                this.setAttributeBaseValue(class_5134.field_23719, 0.0);
                break;
            case PACKING:
                // Counts packingProgress down from 10; on the tick it is already 0 the cannon
                // becomes PACKED and its speed is restored at once.
                if (this.packingProgress > 0) {
                    this.packingProgress--;
                } else {
                    this.setCurrentState(BombardState.PACKED);
                    this.setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                // Counts assemblingProgress down from 200, so assembling takes about 201 ticks of
                // standing still before the cannon is ASSEMBLED.
                if (this.assemblingProgress > 0) {
                    this.assemblingProgress--;
                } else {
                    this.setCurrentState(BombardState.ASSEMBLED);
                }
                break;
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
        // Gives 105 plus 0 to 74, so each cooldown lies between 105 and 179 ticks.
        Random random = new Random();
        return 105 + random.nextInt(75);
    }

    @Override
    public float getRotationLimit() {
        return 0.25f;
    }

    @Override
    protected void increaseStatsOnLevelUp(){}

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Both the target-based and the position-based attack feed the same routine, with the
        // unused argument left null.
        this.PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(class_243 targetPosition, float pullProgress) {
        this.PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target) {
        // A living target is aimed at half its height; the position-based path keeps the given
        // vector as is.
        if(targetPosition == null && target != null) {
            targetPosition = new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321());
        }

        if(targetPosition == null) {
            return;
        }

        // A target is checked with its own test, which also checks for obstruction; a bare
        // position is only checked for aim.
        if (target != null){
            if(!canFireAtTarget(target)) {
                return;
            }
        } else if(!canFireAtPosition(targetPosition)) {
            return;
        }

        GreatCannonBallEntity cannonball = new GreatCannonBallEntity(HywEntityRegistry.GREAT_CANNONBALL, this, this.method_37908());
        // The cannonball's damage is read from the mod's ranged damage attribute, so attribute
        // modifiers change the shot's damage.
        cannonball.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));

        // Cannonballs can only break blocks while siege mode is on.
        if(cannonball instanceof BlockBreakable) {
            ((BlockBreakable)cannonball).setCanBreakBlocks(this.isSiegeModeEnabled());
        }

        // The muzzle sits 8.5 blocks out from the body; with a body rotation of 0 the angle is 90
        // degrees, giving an offset of (0, +8.5) on the Z axis.
        float yBodyRot = this.getTrueYBodyRot() + 90;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 8.5;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 8.5;

        cannonball.method_5814(this.method_23317() + offsetX, this.method_23318(), this.method_23321() + offsetZ);
        // Lifts the spawn point 1.8 blocks to barrel height, so dy below is measured from the
        // muzzle, not the feet.
        cannonball.method_33574(cannonball.method_19538().method_1019(new class_243(0.0D, 1.8D, 0.0D)));

        double dx = targetPosition.field_1352 - cannonball.method_23317();
        double dz = targetPosition.field_1350 - cannonball.method_23321();
        double dy = targetPosition.field_1351 - cannonball.method_23318();
        // Horizontal distance only; the height difference goes into the angle solver on its own.
        double distance = Math.sqrt(dx * dx + dz * dz);

        if (distance == 0) {
            return;
        }

        float speed = 3.0F;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 4.0F;

        // Calculate initial launch angle
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // Example with speed 3, gravity 0.05, 100 blocks and dy 0: the solver gives about 73.1 and
        // 16.9 degrees, and the 16.9 degree flat shot is used.
        angle = angles[1]; // Use the smaller angle

        if (Double.isNaN(angle)) {
            return;
        }

        // The random offset, between -0.25 and 0.75, only changes the flight time estimate used
        // for leading, so the lead is jittered, not the launch speed.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);

        if(target != null) {
            // Flight time in ticks is horizontal distance over horizontal speed; the target's
            // per-tick velocity times this time gives the lead.
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

            double targetVelocityX = target.method_18798().method_10216();
            double targetVelocityZ = target.method_18798().method_10215();

            double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
            double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt(
                    (predictedX - cannonball.method_23317()) * (predictedX - cannonball.method_23317()) +
                            (predictedZ - cannonball.method_23321()) * (predictedZ - cannonball.method_23321()));
            // The angle is solved again for the led distance with the same dy, so a target moving
            // away can push the shot out of range and cancel it.
            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);

            // Fires only if both angles are NaN; since both are NaN or neither is, this amounts to
            // no solution.
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
                return;
            }

            angle = angles[1];
            dx = predictedX - cannonball.method_23317();
            dz = predictedZ - cannonball.method_23321();
        }

        // After leading, dx and dz point at the predicted spot; a position target keeps the
        // original ones.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0) {
            return;
        }

        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // Normalizes the horizontal direction and scales it by the horizontal part of the launch
        // speed; the vertical part comes straight from the angle.
        float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float) verticalSpeed;
        float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);

        // The velocity vector is passed with speed 3 and a spread of 4, so the final launch still
        // gets some random inaccuracy.
        cannonball.method_7485(velocityX, velocityY, velocityZ, speed, miss);
        // Pitch is 1 over a value from 0.8 to 1.2, so between about 0.83 and 1.25.
        this.method_5783(class_3417.field_14803, 25.0F, 1.0F / (this.method_6051().method_43057() * 0.4F + 0.8F));
        this.method_37908().method_8649(cannonball);
        // Particles are spawned at the cannonball's spawn point, which is the muzzle.
        spawnParticles(this.method_37908(), cannonball.method_23317(), cannonball.method_23318(), cannonball.method_23321());
        this.method_6021();
    }



    @Override
    public boolean canFireAtTarget(class_1309 target) {
        if(isObstructed(target)) {
            return false;
        }
        class_243 targetPosition = new class_243(target.method_23317(), target.method_23318(), target.method_23321());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(class_243 targetPosition) {
        // Firing is only allowed while fully ASSEMBLED; every other state and a null position
        // return false.
        if (targetPosition != null) {
            // Calculate the angle to the target using the exact target position
            if(this.getCurrentState() == BombardState.ASSEMBLED) {
                float allowedRotationDifference = 15.0F;

                double dx = targetPosition.field_1352 - this.method_23317();
                double dz = targetPosition.field_1350 - this.method_23321();
                // atan2 of dz and dx in degrees minus 90 matches the body rotation scheme; a
                // target at dx 0, dz 10 gives 90 minus 90, which is 0.
                float actualTargetRot = ((float)(class_3532.method_15349(dz, dx) * 57.29577951308232D) - 90.0F);
                float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
                // Both the turn still wanted toward targetRot and the true bearing to the target
                // must be within 15 degrees of the current rotation, so the barrel has turned and
                // the goal matches the target.
                float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

                return Math.abs(rotationDifference) <= allowedRotationDifference &&
                        Math.abs(actualRotDifference) <= allowedRotationDifference;
            }
        }
        return false;
    }


    /**
     * Uses the standard projectile angle formula: the discriminant is v^4 minus g times (g d^2
     * plus 2 h v^2), and the two roots give a high lob and a low direct angle.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);

        // On flat ground the discriminant hits zero at d equal to v squared over g, which is 180
        // blocks for speed 3 and gravity 0.05; beyond that both angles are NaN.
        if (discriminant < 0) {
            // No real solution, target out of range
            return new double[]{Double.NaN, Double.NaN};
        }

        // With discriminant 56 from the 100-block example, angle1 is atan2(16.48, 5), about 1.276
        // rad, and angle2 is atan2(1.52, 5), about 0.295 rad.
        double angle1 = Math.atan2((speed * speed + Math.sqrt(discriminant)), (gravity * distance));
        double angle2 = Math.atan2((speed * speed - Math.sqrt(discriminant)), (gravity * distance));

        // Return both angles; typically, the smaller angle (angle2) is chosen for direct shots
        return new double[]{angle1, angle2};
    }

    public static double getRandomInRange(double min, double max) {
        // Returns a value in [min, max), built from Math.random.
        return min + Math.random() * (max - min);
    }


    @Override
    protected void method_5959() {
        // Two FollowEntityGoal instances with different settings sit at priorities 1 and 3; the
        // priority-3 one shares its slot with patrolling.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0));
        super.field_6201.method_6277(3, new PatrolGoal(this, 1.0, 40));
        super.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0));
        super.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        if(isObstructed(potentialTarget)) {
            return false;
        }

        // Targets nearer than 5 blocks or more than 30 blocks above or below are rejected before
        // the parent's checks.
        double minimumAttackDistance = 5;
        double allowedVerticalDistance = 30;

        // Check squared distance to the target
        double distanceToTarget = this.method_5649(potentialTarget.method_23317(), potentialTarget.method_23318(), potentialTarget.method_23321());
        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        double verticalDistance = Math.abs(potentialTarget.method_23318() - this.method_23318());
        if (verticalDistance > allowedVerticalDistance) {
            return false;
        }

        return super.isValidTarget(potentialTarget);
    }

    /**
     * Writes only the synced aim block; the exact position target and its flag are left alone.
     */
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
        super.method_5652(compound);
        // Rotation and siege mode are always written; the machine state and countdowns are not, so
        // a reloaded cannon starts again from the default PACKED state.
        compound.method_10548("CurrentRot", this.currentRot);
        compound.method_10548("TargetRot", this.targetRot);

        compound.method_10556("SiegeMode", isSiegeModeEnabled()); // Save siege mode state
        compound.method_10556("HasPositionTarget", this.hasPositionTarget());
        // Coordinates are written only when a position target exists, matching the read side,
        // which checks the flag before reading them.
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.method_10549("PositionTargetX", this.positionTarget.field_1352);
            compound.method_10549("PositionTargetY", this.positionTarget.field_1351);
            compound.method_10549("PositionTargetZ", this.positionTarget.field_1350);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        this.currentRot = compound.method_10583("CurrentRot");
        this.targetRot = compound.method_10583("TargetRot");

        if (compound.method_10545("SiegeMode")) {
            // Goes through the setter so the tracked flag and, on the server, the siege action are
            // both restored.
            this.setSiegeModeEnabled(compound.method_10577("SiegeMode")); // Restore siege mode state
        }

        // A missing or false flag clears the position target, which also resets the aim block to
        // the origin.
        if (compound.method_10545("HasPositionTarget") && compound.method_10577("HasPositionTarget")) {
            double x = compound.method_10574("PositionTargetX");
            double y = compound.method_10574("PositionTargetY");
            double z = compound.method_10574("PositionTargetZ");
            this.setPositionTarget(new class_243(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    private void spawnParticles(class_1937 world, double x, double y, double z) {
        // Only a server world can send packets, so a client world spawns nothing here.
        if (world instanceof class_3218) {
            class_3218 serverLevel = (class_3218) world;

            // Show the burst flash particle
            sendParticlesToAllNearby(serverLevel, class_2398.field_11221,
                    x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.1D);

            // Show the smoke particles (imitating the gun's discharge smoke)
            sendParticlesToAllNearby(serverLevel, class_2398.field_11251,
                    x, y, z, 400, 0.0D, 0.0D, 0.0D, 0.5D);

            // Add flames
            sendParticlesToAllNearby(serverLevel, class_2398.field_11240,
                    x, y, z, 200, 0.0D, 0.0D, 0.0D, 0.5D);

            // Smoke flying out of the muzzle effect
            sendParticlesToAllNearby(serverLevel, class_2398.field_11237,
                    x, y, z, 100, 0.0D, 0.0D, 0.0D, 0.3D);
        }
    }

    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and reused for each player; the true flag asks for long-distance
        // rendering, and the return value counts how many players were sent it.
        class_2675 packet = new class_2675(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;

        // Loop through all players in the server's level (dimension)
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if(sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z, class_2596<?> packet) {
        // Players outside this level are skipped and not counted.
        if (serverPlayer.method_37908() != serverLevel) {
            return false; // Player is not in the same dimension, skip
        }

        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
        // Compares squared distance against 512 squared, so only players within 512 blocks of the
        // muzzle get the packet.
        if (distanceSquared < 512 * 512) {
            serverPlayer.field_13987.method_14364(packet); // Send the packet to the player
            return true;
        }
        return false;
    }

    public BombardState getCurrentState() {
        // Depends on the enum order: the stored ordinal indexes values(), so reordering the
        // constants changes what a stored number means.
        return BombardState.values()[this.field_6011.method_12789(STATE)];
    }

    private void setCurrentState(BombardState state) {
        this.field_6011.method_12778(STATE, state.ordinal());
    }

    /**
     * Does nothing unless ASSEMBLED, so calling it again while packing does not restart the
     * 10-tick countdown.
     */
    public void startPacking() {
        if (this.getCurrentState() == BombardState.ASSEMBLED) {
            this.setCurrentState(BombardState.PACKING);
            this.packingProgress = 10;
        }
    }

    /**
     * Only valid from PACKED; each start resets the countdown to 200 ticks, even if an earlier
     * attempt was interrupted.
     */
    public void startAssembling() {
        if (this.getCurrentState() == BombardState.PACKED) {
            this.setCurrentState(BombardState.ASSEMBLING);
            this.assemblingProgress = 200; // 10 seconds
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
    public double getArrivalThreshold() {
        return 3.0;
    }

    @Override
    public void method_5784(class_1313 type, class_243 displacement) {
        // When not packed up, prevent horizontal and upward movement
        if(this.getCurrentState() != BombardState.PACKED) {
            // Upward movement is zeroed entirely, horizontal movement is always dropped, and only
            // a downward or zero vertical part is kept, so a displacement of (0.2, -0.08, 0.1)
            // becomes (0, -0.08, 0).
            if(displacement.field_1351 > 0) {
                displacement = displacement.method_1021(0.0);
            }  else {
                displacement = new class_243(0.0, displacement.field_1351, 0.0);
            }
        }
        super.method_5784(type, displacement);
    }

    @Override
    public class_1792 getScrollType() {
        return HywItemRegistry.GREAT_BOMBARD;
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
        this.positionTarget = targetPosition;
        // Keeps the synced flag and aim block in step with the field: null clears both, and a
        // vector sets the aim to its truncated block position.
        this.field_6011.method_12778(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(new class_2338((int)targetPosition.field_1352, (int)targetPosition.field_1351, (int)targetPosition.field_1350));
        } else {
            this.setTargetPosition(class_2338.field_10980);
        }
    }
}
