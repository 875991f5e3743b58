/*
 * Drives a wheeled siege cannon that can move only while packed, sets itself up after standing
 * still, and fires cannonballs on a computed ballistic arc at a living target or a fixed world
 * position. Each update resolves which block to aim at, then advances a four-state machine whose
 * value lives in tracked data, with manageState applying per-state countdowns and movement speed.
 * Both attack entry points lead into PerformRangedAttackBoth, which fires only when
 * canFireAtPosition finds the cannon ASSEMBLED and aimed within 15 degrees. Siege mode, the
 * position target and the state counters are saved to and restored from the compound tag.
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
import minelio.hundred_years_war.entity.entities.projectile.CannonballEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

/**
 * Implements class_1603 through method_7105 and position attacks through performPositionAttack.
 * The siege-mode flag decides whether spawned cannonballs may break blocks.
 */
public class BombardEntity extends BaseCombatEntity implements class_1603, SiegeUnit, SiegeMode, PositionAttackable {
    private static final float ATTACK_REACH = 100.0F;
    private static final float MOVEMENT_SPEED = 0.2F;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 35.0F;
    /**
     * Only stored and exposed through getters and setters. Nothing in this class changes them, so
     * whoever animates the wheels owns their values.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * Keys for values kept in the entity's tracked data. TARGET_POS holds the aimed block and is
     * refreshed every server update. STATE holds a BombardState ordinal.
     */
    private static final class_2940<class_2338> TARGET_POS = class_2945.method_12791(BombardEntity.class, class_2943.field_13324);
    private static final class_2940<Integer> STATE = class_2945.method_12791(BombardEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SIEGE_MODE = class_2945.method_12791(BombardEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAS_POSITION_TARGET = class_2945.method_12791(BombardEntity.class, class_2943.field_13323);

    /**
     * Only the presence flag HAS_POSITION_TARGET is tracked; the vector itself is a plain field.
     * Change it through setPositionTarget so the flag and TARGET_POS stay in step.
     */
    private class_243 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;

    /**
     * manageState counts these down, one step per update: packingProgress from 10 and
     * assemblingProgress from 100. assemblingWait counts still updates while PACKED and resets to
     * 10 only when assembling starts. Movement therefore does not reset it, and still time adds up
     * across short stops.
     */
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    private int assemblingWait = 10;

    /**
     * The ordinals are what STATE and the BombardState save key store, so reordering the constants
     * changes the meaning of synced and saved integers.
     */
    public enum BombardState {
        PACKED, ASSEMBLED, PACKING, ASSEMBLING
    }

    public BombardEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);

        this.method_49477(1.0F);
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
        // Copies the parent list before appending. siegeModeAction is refreshed from the tracked
        // flag on each call, so it shows the current state even where setSiegeModeEnabled skipped
        // updating it.
        List<Action> actions = new ArrayList<>(super.getActions());
        siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(siegeModeAction);
        actions.add(positionAttackAction);
        return actions;
    }

    public boolean isSiegeModeEnabled() {
        return (Boolean)this.field_6011.method_12789(SIEGE_MODE);
    }

    public void setSiegeModeEnabled(boolean enabled) {
        this.field_6011.method_12778(SIEGE_MODE, enabled);
        // The action object is updated only when field_9236 is false. Elsewhere, getActions
        // re-syncs it from the tracked flag.
        if (!this.method_37908().field_9236) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    public static class_5132.class_5133 createBombardAttributes() {
        // field_23719 is seeded with MOVEMENT_SPEED here, and manageState later switches it
        // between MOVEMENT_SPEED and 0 by state. RANGED_ATTACK_DAMAGE of 35 is the damage each
        // cannonball receives when fired.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 100.0)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12.0)
                .method_26868(class_5134.field_23724, 15.0)
                .method_26868(class_5134.field_23716, 100.0)
                .method_26868(class_5134.field_23718, 1.0)
                .method_26868(HywAttributes.ATTACK_REACH, 100.0)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();

        if (!this.method_37908().field_9236) {
            // Aim priority: an explicit position target wins over the combat target, which wins
            // over the class_2338.field_10980 no-target value. The (int) casts truncate toward
            // zero, so an x of -3.7 maps to block -3, not -4.
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                class_2338 targetBlockPos = new class_2338(
                        (int)this.getPositionTarget().field_1352,
                        (int)this.getPositionTarget().field_1351,
                        (int)this.getPositionTarget().field_1350
                );
                this.setTargetPosition(targetBlockPos);
            }
            else if (this.getHywTarget() != null) {
                this.setTargetPosition(this.getHywTarget().method_24515());
            }
            else {
                this.setTargetPosition(class_2338.field_10980);
            }
        }

        double velocityX = this.method_18798().field_1352;
        double velocityZ = this.method_18798().field_1350;
        // Only horizontal motion counts. A squared speed below 0.0001 means under 0.01 blocks per
        // update, and falling alone never counts as moving.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        if (!this.method_37908().field_9236) {
            // manageState runs first, so a countdown that finishes changes the state before the
            // checks below look at it. Example from rest: assemblingWait steps down over 10 still
            // updates, the next one calls startAssembling with 100, and the cannon turns ASSEMBLED
            // about 100 updates later.
            this.manageState();
            // Standing still while packed: assemble after a short wait
            if (speedSq < speedThreshold && this.getCurrentState() == BombardState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait = assemblingWait - 1;
                } else {
                    this.startAssembling();
                    assemblingWait = 10;
                }
            }
            // Moving interrupts assembling
            if (speedSq > speedThreshold && this.getCurrentState() == BombardState.ASSEMBLING) {
                // assemblingProgress is left where it stopped. The next startAssembling sets it
                // back to 100, so an interrupted setup starts over.
                this.setCurrentState(BombardState.PACKED);
            }

            // A new path while assembled means it has to pack up first
            if (!this.method_5942().method_6357() && this.getCurrentState() == BombardState.ASSEMBLED) {
                // PACKING then lasts about 10 countdown steps before manageState returns the
                // cannon to PACKED and restores its speed.
                this.startPacking();
            }
        }
    }

    /**
     * PACKED and ASSEMBLED only set the base speed. PACKING and ASSEMBLING decrement once per call
     * and switch state only on the call that finds the counter already at zero, so a counter of 10
     * takes 11 calls to finish.
     */
    private void manageState() {
        switch (this.getCurrentState()) {
            case PACKED:
                this.setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                // Zero base speed while assembled. method_5784 separately blocks horizontal
                // displacement in every non-PACKED state.
                this.setAttributeBaseValue(class_5134.field_23719, 0.0);
                break;
            case PACKING:
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(BombardState.PACKED);
                    this.setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(BombardState.ASSEMBLED);
                }
                break;
            default:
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
        // Each call draws a fresh value from 70 to 119 inclusive.
        Random random = new Random();
        return 70 + random.nextInt(50);
    }

    @Override
    public float getRotationLimit() {
        return 0.5F;
    }

    @Override
    protected void increaseStatsOnLevelUp() {}

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Both attack entry points pass exactly one of position or target, and both ignore
        // pullProgress.
        PerformRangedAttackBoth(null, target);
    }
    @Override
    public void performPositionAttack(class_243 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition,null);
    }
    @Override
    public void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target) {
        if (targetPosition == null && target != null) {
            targetPosition = new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321());
        }

        if (targetPosition == null) {
            return;
        }

        if (target != null) {
            if (!canFireAtTarget(target)) {
                return;
            }
        } else {
            if (!canFireAtPosition(targetPosition)) {
                return;
            }
        }

        CannonballEntity cannonball = new CannonballEntity(HywEntityRegistry.CANNONBALL, this, this.method_37908());
        // Damage is read from the attribute at fire time, so modifiers on it affect each shot.
        // Block breaking follows siege mode at the moment of firing.
        double baseDamage = this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE);
        cannonball.method_7438(baseDamage);
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable) cannonball).setCanBreakBlocks(this.isSiegeModeEnabled());
        }

        // Spawn the cannonball at the muzzle, in front of the body
        float yBodyRot = this.getTrueYBodyRot() + 90;
        // Example: a true body yaw of 0 becomes 90 degrees, giving an offset of (cos 90, sin 90)
        // times 2.5, or (0, 2.5). The muzzle then sits 2.5 blocks along +z, the same direction
        // canFireAtPosition treats as rotation 0.
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.5;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.5;
        cannonball.method_5814(this.method_23317() + offsetX, this.method_23318(), this.method_23321() + offsetZ);

        // Raises the spawn point by 1.2. dx, dy and dz below are measured from this raised muzzle,
        // not from the body.
        cannonball.method_33574(cannonball.method_19538().method_1019(new class_243(0, 1.2, 0)));

        double dx = targetPosition.field_1352 - cannonball.method_23317();
        double dz = targetPosition.field_1350 - cannonball.method_23321();
        double dy = targetPosition.field_1351 - cannonball.method_23318();
        // This distance is horizontal only; the height difference goes to the solver separately as
        // dy.
        double distance = Math.sqrt(dx * dx + dz * dz);

        if (distance == 0) {
            return;
        }

        // speed and gravity feed the angle solver. The same speed and the miss spread of 2.5 are
        // passed to the projectile at launch.
        float speed = 4.00F;
        double gravity = 0.05;
        double angle = Double.NaN;
        float miss = 2.5F;

        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
        // Index 1 is the flatter arc. Example with speed 4, gravity 0.05, distance 100 and dy 0:
        // the discriminant is 256 − 0.05·(0.05·10000) = 231, giving atan2(16 ± 15.20, 5), about
        // 80.9 and 9.1 degrees; 9.1 is used. With dy 0, reach ends at speed²/gravity = 320 blocks,
        // where the discriminant reaches zero.
        angle = angles[1];

        if (Double.isNaN(angle)) {
            return;
        }

        // Lies in [-0.25, 0.75) and changes only the flight-time estimate, so the assumed speed
        // falls in (3.25, 4.25]. The launch speed stays 4.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);

        // Lead a moving target by its velocity over the estimated flight time
        if (target != null) {
            // Example: 100 blocks at 9.1 degrees with no offset gives 100 / (4·0.987) ≈ 25
            // updates. The target's x and z velocity over that time give the led point. dy is not
            // recomputed, so the lead is horizontal only.
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            double targetVelocityX = target.method_18798().method_10216();
            double targetVelocityZ = target.method_18798().method_10215();
            double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
            double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt((predictedX - cannonball.method_23317()) * (predictedX - cannonball.method_23317()) +
                    (predictedZ - cannonball.method_23321()) * (predictedZ - cannonball.method_23321()));

            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            // The solver returns either two NaNs or none, so this rejects a led point that is out
            // of reach.
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) {
                return;
            }
            angle = angles[1];

            // After leading, dx/dz are measured from the muzzle, like dy and the angle.
            dx = predictedX - cannonball.method_23317();
            dz = predictedZ - cannonball.method_23321();
        }

        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0) {
            return;
        }

        // The horizontal part is spread along the unit vector (dx, dz)/horizontalDistance, so the
        // combined vector keeps length speed.
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        float velocityX = (float)(dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float)verticalSpeed;
        float velocityZ = (float)(dz / horizontalDistance * horizontalSpeed);

        cannonball.method_7485(velocityX, velocityY, velocityZ, speed, miss);

        // Pitch is 1 / (r·0.4 + 0.8) for a random r in [0, 1), so it ranges over (0.83, 1.25], at
        // volume 15.
        this.method_5783(class_3417.field_14803, 15.0F, 1.0F / (this.method_6051().method_43057() * 0.4F + 0.8F));
        this.method_37908().method_8649(cannonball);

        spawnParticles(this.method_37908(), cannonball.method_23317(), cannonball.method_23318(), cannonball.method_23321());

        this.method_6021();
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        // Obstruction is checked first. canFireAtPosition then uses only x and z, so the feet y
        // passed to it does not matter.
        if (isObstructed(target)) {
            return false;
        }

        class_243 targetPosition = new class_243(target.method_23317(), target.method_23318(), target.method_23321());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(class_243 targetPosition) {
        // Firing needs the fully ASSEMBLED state, not PACKING or ASSEMBLING.
        if (targetPosition == null || this.getCurrentState() != BombardState.ASSEMBLED) {
            return false;
        }

        // Both differences must be within 15 degrees: targetRot against currentRot, and the
        // bearing to this point against currentRot. The factor converts radians to degrees, and
        // method_15393 wraps differences into −180..180 so that 350 and −10 compare equal. Bearing
        // example: dx 0, dz 10 gives 90 − 90 = 0; dx 10, dz 0 gives 0 − 90 = −90.
        float allowedRotationDifference = 15.0F;
        double dx = targetPosition.field_1352 - this.method_23317();
        double dz = targetPosition.field_1350 - this.method_23321();
        float actualTargetRot = (float)(class_3532.method_15349(dz, dx) * 57.29577951308232) - 90.0F;
        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    private boolean isPathClear(class_1665 arrow, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        class_243 startPos = this.method_33571();
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        class_243 endPos = startPos.method_1019(direction.method_1021(5.0));
        class_3965 hitResult = this.method_37908().method_17742(new class_3959(startPos, endPos,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, arrow));
        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    // Returns the high and low launch angles for the given speed, or NaN when the target is out of reach
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }
        double angle1 = Math.atan2((speed * speed + Math.sqrt(discriminant)), gravity * distance);
        double angle2 = Math.atan2((speed * speed - Math.sqrt(discriminant)), gravity * distance);
        return new double[]{angle1, angle2};
    }

    public static double getRandomInRange(double min, double max) {
        // Math.random is in [0, 1), so the result can equal min but never max.
        return min + Math.random() * (max - min);
    }

    @Override
    protected void method_5959() {
        // Lower numbers take precedence in the goal selector. The patrol goal and the second
        // FollowEntityGoal share priority 3, and the parent's addTargetSelector sets up target
        // selection.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.field_6201.method_6277(3, new PatrolGoal(this, 1.0, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));
        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        if (isObstructed(potentialTarget)) {
            return false;
        }

        // method_5649 is compared against a squared minimum, so 5 blocks is tested as 25. A target
        // 4 blocks away gives 16 < 25 and is rejected. The 30-block limit is a plain y difference.
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;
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
        // State is stored as its ordinal. Target coordinates are written only when the flag is set
        // and the vector is non-null, which loading mirrors.
        compound.method_10569("BombardState", (Integer)this.field_6011.method_12789(STATE));
        compound.method_10569("AssemblingProgress", this.assemblingProgress);
        compound.method_10569("PackingProgress", this.packingProgress);
        compound.method_10569("AssemblingWait", this.assemblingWait);
        compound.method_10556("SiegeMode", this.isSiegeModeEnabled());
        compound.method_10556("HasPositionTarget", this.hasPositionTarget());
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.method_10549("PositionTargetX", this.positionTarget.field_1352);
            compound.method_10549("PositionTargetY", this.positionTarget.field_1351);
            compound.method_10549("PositionTargetZ", this.positionTarget.field_1350);
        }
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        // These integers are read unconditionally, so a tag missing them yields 0. That means
        // PACKED, zero countdowns, and an assemblingWait of 0, which lets assembling begin on the
        // next still update.
        this.field_6011.method_12778(STATE, compound.method_10550("BombardState"));
        this.assemblingProgress = compound.method_10550("AssemblingProgress");
        this.packingProgress = compound.method_10550("PackingProgress");
        this.assemblingWait = compound.method_10550("AssemblingWait");
        // Goes through setSiegeModeEnabled so the action state follows. A missing siege key keeps
        // the current value, while a missing or false position flag clears the target.
        if (compound.method_10545("SiegeMode")) {
            this.setSiegeModeEnabled(compound.method_10577("SiegeMode"));
        }
        if (compound.method_10545("HasPositionTarget") && compound.method_10577("HasPositionTarget")) {
            double x = compound.method_10574("PositionTargetX");
            double y = compound.method_10574("PositionTargetY");
            double z = compound.method_10574("PositionTargetZ");
            // setPositionTarget also refreshes HAS_POSITION_TARGET and TARGET_POS.
            this.setPositionTarget(new class_243(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    private void spawnParticles(class_1937 world, double x, double y, double z) {
        // Only a class_3218 world gets particles. Four bursts go to the same point with counts 1,
        // 100, 50 and 25.
        if (world instanceof class_3218 serverLevel) {
            sendParticlesToAllNearby(serverLevel, class_2398.field_11236, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.1D);

            sendParticlesToAllNearby(serverLevel, class_2398.field_11251, x, y, z, 100, 0.0D, 0.0D, 0.0D, 0.25D);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11240, x, y, z, 50, 0.0D, 0.0D, 0.0D, 0.25D);

            sendParticlesToAllNearby(serverLevel, class_2398.field_11237, x, y, z, 25, 0.0D, 0.0D, 0.0D, 0.1D);
        }
    }

    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and reused for every player. Returns how many players it was sent
        // to.
        class_2675 packet = new class_2675(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);

        int sentCount = 0;
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    // Only players in the same level within 512 blocks receive the packet
    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z, class_2596<?> packet) {
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
        if (distanceSquared < 262144.0) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }

    public BombardState getCurrentState() {
        // Maps the tracked ordinal back to the enum. A stored value outside 0..3, for instance
        // from a corrupted save, throws ArrayIndexOutOfBoundsException.
        return BombardState.values()[(Integer)this.field_6011.method_12789(STATE)];
    }

    private void setCurrentState(BombardState state) {
        this.field_6011.method_12778(STATE, state.ordinal());
    }

    public void startPacking() {
        // Packing can start only from ASSEMBLED and assembling only from PACKED. Calls in any
        // other state do nothing, so repeated calls cannot restart a countdown midway.
        if (this.getCurrentState() == BombardState.ASSEMBLED) {
            this.setCurrentState(BombardState.PACKING);
            this.packingProgress = 10;
        }
    }

    public void startAssembling() {
        if (this.getCurrentState() == BombardState.PACKED) {
            this.setCurrentState(BombardState.ASSEMBLING);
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
        return 2;
    }

    // Unless packed, only downward vertical movement is allowed
    @Override
    public void method_5784(class_1313 type, class_243 displacement) {
        // Applies to ASSEMBLING, ASSEMBLED and PACKING alike. Example: (0.3, 0.1, 0.2) becomes (0,
        // 0, 0), while (0.3, −0.08, 0.2) becomes (0, −0.08, 0).
        if (this.getCurrentState() != BombardState.PACKED) {
            if (displacement.field_1351 > 0) {
                displacement = displacement.method_1021(0.0);
            }
            else {
                displacement = new class_243(0.0, displacement.field_1351, 0.0);
            }
        }
        super.method_5784(type, displacement);
    }

    @Override
    public class_1792 getScrollType() {
        return HywItemRegistry.BOMBARD;
    }

    public boolean hasPositionTarget() {
        return (Boolean)this.field_6011.method_12789(HAS_POSITION_TARGET);
    }

    public class_243 getPositionTarget() {
        return positionTarget;
    }

    public void setPositionTarget(class_243 targetPosition) {
        // Keeps positionTarget, HAS_POSITION_TARGET and TARGET_POS consistent. Passing null clears
        // all three to their no-target values, and the block position truncates toward zero as in
        // the update method.
        this.positionTarget = targetPosition;
        this.field_6011.method_12778(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(new class_2338((int)targetPosition.field_1352, (int)targetPosition.field_1351, (int)targetPosition.field_1350));
        } else {
            this.setTargetPosition(class_2338.field_10980);
        }
    }
}
