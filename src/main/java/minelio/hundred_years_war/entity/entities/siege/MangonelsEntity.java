/*
 * Drives a siege engine that must stand still and assemble before it can fire, then packs up again
 * to move. Each call of method_5773 refreshes the synced aim block, advances the PACKED →
 * ASSEMBLING → ASSEMBLED → PACKING state machine, and drops the hull's movement speed to zero
 * whenever it is not PACKED. Firing goes through PerformRangedAttackBoth, which aims at either a
 * living target or a stored position target, solves a ballistic launch angle for three bullets,
 * and hides the loaded-bullet visual for 100 calls afterwards. Siege mode and the position target
 * are kept in tracked data and saved to and loaded from the compound.
 */
package minelio.hundred_years_war.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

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
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2675;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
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
import minelio.hundred_years_war.entity.entities.projectile.MangonelsBulletEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class MangonelsEntity extends BaseCombatEntity implements class_1603, SiegeUnit, SiegeMode, PositionAttackable {

    /**
     * Installed as the HywAttributes.ATTACK_REACH base value in createMangonelsAttributes.
     */
    private static final float ATTACK_REACH = 100.0f;
    private static final float MOVEMENT_SPEED = 0.2f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 30f;

    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * Each key is registered against this class, and method_5693 gives it a default value before
     * it can be read.
     */
    private static final class_2940<Boolean> SHOW_BULLETS = class_2945.method_12791(MangonelsEntity.class, class_2943.field_13323);
    private static final class_2940<class_2338> TARGET_POS = class_2945.method_12791(MangonelsEntity.class, class_2943.field_13324);
    private static final class_2940<Integer> STATE = class_2945.method_12791(MangonelsEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SIEGE_MODE = class_2945.method_12791(MangonelsEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAS_POSITION_TARGET = class_2945.method_12791(MangonelsEntity.class, class_2943.field_13323);
    
    /**
     * Not tracked; the HAS_POSITION_TARGET flag and the TARGET_POS block copy are what other sides
     * see.
     */
    private class_243 positionTarget;

    // Actions
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;

    /**
     * Countdown counters read and decremented by manageState; startPacking sets this one to 10 and
     * startAssembling sets assemblingProgress to 100.
     */
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    /**
     * Calls to wait while PACKED and stationary before assembling starts; it is not reset when the
     * engine moves, so partial waits carry over to the next stop.
     */
    private int assemblingWait = 10;

    /**
     * Counts down once per method_5773 call; reaching zero turns SHOW_BULLETS back on.
     */
    private int bulletHideTimer = 0;

    public MangonelsEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0f);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(TARGET_POS, class_2338.field_10980);
        this.field_6011.method_12784(STATE, MangonelsState.PACKED.ordinal());
        this.field_6011.method_12784(SHOW_BULLETS, true);
        this.field_6011.method_12784(SIEGE_MODE, false);
        this.field_6011.method_12784(HAS_POSITION_TARGET, false);
        
        // Both actions are built here rather than in the constructor, and getActions and
        // setSiegeModeEnabled dereference them.
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    @Override
    public List<Action> getActions() {
        // Copies the inherited list so that appending never touches the superclass's list, and
        // re-reads SIEGE_MODE so the action reports the current tracked value.
        List<Action> actions = new ArrayList<>(super.getActions());
        siegeModeAction.setCurrentState(isSiegeModeEnabled());
        actions.add(siegeModeAction);
        actions.add(positionAttackAction);
        return actions;
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return this.field_6011.method_12789(SIEGE_MODE);
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.field_6011.method_12778(SIEGE_MODE, enabled);
        // The tracked value is always written, but the action object is only updated when the
        // world's field_9236 is false.
        if (!this.method_37908().field_9236) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    public static class_5132.class_5133 createMangonelsAttributes() {
        // The field_23719 value is the same attribute manageState later switches between
        // MOVEMENT_SPEED and 0.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 100)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12)
                .method_26868(class_5134.field_23724, 10)
                .method_26868(class_5134.field_23716, 75)
                .method_26868(class_5134.field_23718, 1)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // The decrement runs on every side, but only the side with field_9236 false turns the
        // bullets back on when it reaches zero.
        if (this.bulletHideTimer > 0) {
            this.bulletHideTimer--;
            if (this.bulletHideTimer == 0 && !this.method_37908().field_9236) {
                this.setShowBullets(true);
            }
        }

        if (!this.method_37908().field_9236) {
            // Priority order for the synced aim block: stored position target, then the current
            // HYW target's block, otherwise class_2338.field_10980.
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // Update target position block based on actual position target
                class_2338 targetBlockPos = new class_2338((int)this.getPositionTarget().field_1352, 
                    (int)this.getPositionTarget().field_1351, (int)this.getPositionTarget().field_1350);
                // The (int) casts truncate toward zero, so an x of -3.7 becomes block -3 and 3.7
                // becomes 3.
                this.setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                this.setTargetPosition(this.getHywTarget().method_24515());
            } else {
                this.setTargetPosition(class_2338.field_10980);
            }
        }

        double velocityX = this.method_18798().field_1352;
        double velocityZ = this.method_18798().field_1350;
        // Horizontal speed squared; vertical motion is ignored, so falling alone never counts as
        // moving. The threshold 1.0E-4 is a speed of 0.01.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 1.0E-4;

        if (!this.method_37908().field_9236) {
            // Runs before the movement checks, so a state set below is first counted down on the
            // next call.
            manageState();

            // Worked timing: from a stop, 10 calls drain assemblingWait, the 11th starts
            // assembling, and with assemblingProgress at 100 it takes 101 more calls for
            // manageState to reach ASSEMBLED.
            if (speedSq < speedThreshold && this.getCurrentState() == MangonelsState.PACKED) {
                if (this.assemblingWait > 0) {
                    this.assemblingWait--;
                } else {
                    this.startAssembling();
                    this.assemblingWait = 10;
                }
            }

            // Moving during assembly drops back to PACKED; the leftover assemblingProgress is
            // discarded because startAssembling resets it to 100.
            if (speedSq > speedThreshold && this.getCurrentState() == MangonelsState.ASSEMBLING) {
                this.setCurrentState(MangonelsState.PACKED);
            }

            // When the navigation's method_6357 returns false while ASSEMBLED, packing begins;
            // PACKING ends after 10 countdown calls plus one.
            if (!this.method_5942().method_6357() && this.getCurrentState() == MangonelsState.ASSEMBLED) {
                this.startPacking();
            }
        }
    }

    /**
     * The PACKED and ASSEMBLED branches re-apply the speed base value on every call, so it stays
     * consistent even when the state was changed elsewhere.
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
                if (this.packingProgress > 0) {
                    this.packingProgress--;
                } else {
                    this.setCurrentState(MangonelsState.PACKED);
                    this.setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                if (this.assemblingProgress > 0) {
                    this.assemblingProgress--;
                } else {
                    this.setCurrentState(MangonelsState.ASSEMBLED);
                }
                break;
        }
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 100;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 5;
    }

    @Override
    public int getAttackCoolDownDuration() {
        // Yields a cooldown from 5 to 24 inclusive.
        Random random = new Random();
        return 5 + random.nextInt(20);
    }

    @Override
    public float getRotationLimit() {
        return 0.75f;
    }

    @Override
    protected void increaseStatsOnLevelUp() {}

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Both entry points ignore pullProgress and pass exactly one non-null argument to
        // PerformRangedAttackBoth.
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(class_243 targetPosition, float pullProgress) {
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target) {
        if (targetPosition == null && target != null) {
            // A living target is aimed at its x and z, with y from method_23323(0.5).
            targetPosition = new class_243(
                target.method_23317(),
                target.method_23323(0.5),
                target.method_23321()
            );
        }
        
        // Returning here, or on the next check, skips the bullet-hide timer and method_6021
        // entirely.
        if (targetPosition == null) return;

        // Both checks require the ASSEMBLED state, so nothing fires while packed or in transition.
        if ((target != null && !canFireAtTarget(target)) || 
            (target == null && !canFireAtPosition(targetPosition))) return;

        int numberOfBullets = 3;

        for (int i = 0; i < numberOfBullets; i++) {
            MangonelsBulletEntity bullet = new MangonelsBulletEntity(HywEntityRegistry.MANGONELS_BULLET_ENTITY, this, this.method_37908());
            // Damage comes from the entity's RANGED_ATTACK_DAMAGE attribute, 30 by default.
            bullet.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));
            
            // Bullets only break blocks while siege mode is on.
            if (bullet instanceof BlockBreakable) {
                ((BlockBreakable) bullet).setCanBreakBlocks(this.isSiegeModeEnabled());
            }

            // Launch point is 0.5 out along the body yaw turned 90 degrees, jittered ±0.5 in x and
            // y but not in z.
            float yBodyRot = this.getTrueYBodyRot() + 90;
            double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 0.5;
            double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 0.5;

            double randomOffsetX = getRandomInRange(-0.5, 0.5);
            double randomOffsetY = getRandomInRange(-0.5, 0.5);

            bullet.method_5814(this.method_23317() + offsetX + randomOffsetX, this.method_23318() + randomOffsetY, this.method_23321() + offsetZ);
            // The bullet is then shifted by (0, 4, 0), and dy below is measured from this raised
            // point.
            bullet.method_33574(bullet.method_19538().method_1019(new class_243(0, 4, 0)));

            double dx = targetPosition.field_1352 - bullet.method_23317();
            double dz = targetPosition.field_1350 - bullet.method_23321();
            double dy = targetPosition.field_1351 - bullet.method_23318();
            double distance = Math.sqrt(dx * dx + dz * dz);

            // A bullet skipped here, or by any later continue, is created but never added to the
            // world.
            if (distance == 0) continue;

            float speed = 1.5F;
            double gravity = 0.05;
            double angle = Double.NaN;
            float maxArrowSpeed = 5.0F;
            // A miss value between 2 and 6 is passed as the last argument to method_7485.
            float miss = 4 + (float)getRandomInRange(-2, 2);

            // Tries speeds 1.5, 1.75 … 5.0, fifteen in all, until a launch angle exists. For
            // example, at distance 50 with dy 0, speed 1.5 has no solution (5.0625 − 6.25 < 0),
            // but speed 1.75 does.
            while (speed <= maxArrowSpeed) {
                double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                    break;
                }
                speed += 0.25F;
                if (speed > maxArrowSpeed) break;
            }

            if (!Double.isNaN(angle)) {
                // Shrinks or grows the speed used only in the flight-time estimate, by between
                // −0.25 and +0.5.
                double randomSpeedOffset = getRandomInRange(-0.25, 0.50);
                
                if (target != null) {
                    // Worked lead example: distance 20 and angle 76.8° (cos ≈ 0.228) at an
                    // effective speed of 1.25 give about 70 calls of flight, so a target moving
                    // 0.1 in x per call is led by about 7 blocks.
                    double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
                    double targetVelocityX = target.method_18798().method_10216();
                    double targetVelocityZ = target.method_18798().method_10215();

                    double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
                    double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

                    double predictedDistance = Math.sqrt((predictedX - bullet.method_23317()) * (predictedX - bullet.method_23317()) +
                            (predictedZ - bullet.method_23321()) * (predictedZ - bullet.method_23321()));

                    // The angle is re-solved for the predicted distance, but the direction then
                    // also gets a ±5 random offset that the angle does not account for.
                    double[] recalculatedAngles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
                    if (!Double.isNaN(recalculatedAngles[0])) {
                        angle = recalculatedAngles[0];
                        
                        double randomTargetOffsetX = getRandomInRange(-5, 5);
                        double randomTargetOffsetZ = getRandomInRange(-5, 5);
                        
                        dx = predictedX + randomTargetOffsetX - bullet.method_23317();
                        dz = predictedZ + randomTargetOffsetZ - bullet.method_23321();
                    } else {
                        continue;
                    }
                }

                // For a position target, dx and dz are still the unled values from above.
                double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
                if (horizontalDistance == 0) continue;

                double horizontalSpeed = speed * Math.cos(angle);
                double verticalSpeed = speed * Math.sin(angle);

                float velocityX = (float) ((dx / horizontalDistance) * horizontalSpeed);
                float velocityY = (float) verticalSpeed;
                float velocityZ = (float) ((dz / horizontalDistance) * horizontalSpeed);

                // Velocity is split into horizontal and vertical parts at the chosen angle;
                // horizontal direction comes from the normalised dx and dz.
                bullet.method_7485(velocityX, velocityY, velocityZ, speed, miss);
                this.method_37908().method_8649(bullet);
            }
        }

        // Runs after the loop whatever number of bullets were actually spawned, hiding them for
        // 100 method_5773 calls.
        this.setShowBullets(false);
        this.bulletHideTimer = 100;
        this.method_6021();
    }

    /**
     * Casts a ray 5 blocks from method_33571 along the horizontal direction, tilted by tan(angle),
     * and reports clear only when the hit type is field_1333.
     */
    private boolean isPathClear(class_1665 arrow, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        class_243 startPos = this.method_33571();
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        class_243 endPos = startPos.method_1019(direction.method_1021(5.0));

        class_3965 hitResult = this.method_37908().method_17742(new class_3959(
                startPos,
                endPos,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                arrow
        ));

        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        if (this.getCurrentState() != MangonelsState.ASSEMBLED) return false;
        
        class_243 targetPosition = new class_243(target.method_23317(), target.method_23318(), target.method_23321());
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(class_243 targetPosition) {
        // A null position returns false before the state is checked.
        if (targetPosition == null || this.getCurrentState() != MangonelsState.ASSEMBLED) return false;

        float allowedRotationDifference = 15.0f;

        double dx = targetPosition.field_1352 - this.method_23317();
        double dz = targetPosition.field_1350 - this.method_23321();

        // 57.29577951308232 is 180/π, so the method_15349(dz, dx) result is turned into degrees
        // and shifted by −90 to match this entity's rotation convention.
        float actualTargetRot = (float) (class_3532.method_15349(dz, dx) * 57.29577951308232) - 90.0F;
        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

        // Both the turret's intended rotation and the real bearing must be within 15° of
        // currentRot. Example: currentRot 10, targetRot 20, bearing 30 gives differences of 10 and
        // 20, so firing is refused.
        return Math.abs(rotationDifference) <= allowedRotationDifference && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // Standard projectile formula: angle = atan((v² ± √(v⁴ − g(g·d² + 2·h·v²))) / (g·d)). A
        // negative discriminant means the speed cannot reach the point, and both entries are NaN.
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }
        // Worked example: v = 1.5, g = 0.05, d = 20, h = 0 gives a discriminant of 4.0625, so
        // angle1 ≈ 76.8° (the high arc, which the caller uses) and angle2 ≈ 13.2°.
        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);
        return new double[]{angle1, angle2};
    }

    private double getRandomInRange(double min, double max) {
        // Scales method_43058 linearly onto [min, max).
        return min + (max - min) * this.method_6051().method_43058();
    }

    @Override
    protected void method_5959() {
        // The two goals at priority 3 share a level; the FollowEntityGoal at priority 1 outranks
        // the attack goal.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0, 5, 20, 25, 50));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.field_6201.method_6277(3, new PatrolGoal(this, 1.0, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0, 5, 5, Double.MAX_VALUE, 0));
        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0));
        addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Compares squared distances, so anything closer than 5 (25 squared) is rejected before
        // the superclass rules are consulted.
        double minimumAttackDistance = 5.0;
        double distanceToTarget = this.method_5649(potentialTarget.method_23317(), potentialTarget.method_23318(), potentialTarget.method_23321());

        if (distanceToTarget < minimumAttackDistance * minimumAttackDistance) {
            return false;
        }

        return super.isValidTarget(potentialTarget);
    }

    public void setTargetPosition(class_2338 pos) {
        this.field_6011.method_12778(TARGET_POS, pos);
    }

    @Override
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        // SHOW_BULLETS, STATE and the progress counters are not written among these keys.
        compound.method_10556("SiegeMode", this.isSiegeModeEnabled());
        compound.method_10556("HasPositionTarget", this.hasPositionTarget());
        
        // Coordinates are written only when both the flag and the field are set; the reader keys
        // off the flag alone.
        if (this.hasPositionTarget() && this.positionTarget != null) {
            compound.method_10549("PositionTargetX", this.positionTarget.field_1352);
            compound.method_10549("PositionTargetY", this.positionTarget.field_1351);
            compound.method_10549("PositionTargetZ", this.positionTarget.field_1350);
        }
    }
    
    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
        if (compound.method_10545("SiegeMode")) {
            this.setSiegeModeEnabled(compound.method_10577("SiegeMode"));
        }
        
        // A missing or false flag clears the target, which also resets TARGET_POS to field_10980.
        if (compound.method_10545("HasPositionTarget") && compound.method_10577("HasPositionTarget")) {
            double x = compound.method_10574("PositionTargetX");
            double y = compound.method_10574("PositionTargetY");
            double z = compound.method_10574("PositionTargetZ");
            this.setPositionTarget(new class_243(x, y, z));
        } else {
            this.setPositionTarget(null);
        }
    }

    private void spawnParticles(class_1937 world, double x, double y, double z) {}

    /**
     * One packet is built and reused for every player; the return value counts how many players
     * received it.
     */
    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z,
                                                               int count, double xOffset, double yOffset, double zOffset, double speed) {
        class_2675 packet = new class_2675(particleOptions, true, x, y, z,
                (float) xOffset, (float) yOffset, (float) zOffset,
                (float) speed, count);
        int sentCount = 0;

        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (this.sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }

        return sentCount;
    }

    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z,
                                          class_2596<?> packet) {
        // Compared by reference, so players in any other world are skipped.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }

        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
        // 262144 is 512 squared, so only players within 512 units of the point are sent the
        // packet.
        if (distanceSquared < 262144.0) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }

        return false;
    }

    public MangonelsState getCurrentState() {
        // STATE holds an ordinal, so reordering MangonelsState changes which state every stored
        // integer means.
        return MangonelsState.values()[this.field_6011.method_12789(STATE)];
    }

    private void setCurrentState(MangonelsState state) {
        this.field_6011.method_12778(STATE, state.ordinal());
    }

    public void startPacking() {
        if (this.getCurrentState() == MangonelsState.ASSEMBLED) {
            this.setCurrentState(MangonelsState.PACKING);
            // Ignored unless ASSEMBLED, so repeated calls while packing do not restart the
            // countdown.
            this.packingProgress = 10;
        }
    }

    public void startAssembling() {
        if (this.getCurrentState() == MangonelsState.PACKED) {
            this.setCurrentState(MangonelsState.ASSEMBLING);
            // Ignored unless PACKED; method_5773 calls this after the stationary wait.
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
        return 2.0;
    }

    @Override
    public void method_5784(class_1313 type, class_243 displacement) {
        // Outside PACKED, all horizontal movement is dropped: upward displacement is zeroed
        // entirely, and downward displacement keeps only its y.
        if (this.getCurrentState() != MangonelsState.PACKED) {
            if (displacement.field_1351 > 0) {
                displacement = displacement.method_1021(0.0);
            } else {
                displacement = new class_243(0, displacement.field_1351, 0);
            }
        }
        super.method_5784(type, displacement);
    }

    @Override
    public class_1792 getScrollType() {
        return HywItemRegistry.MANGONELS;
    }

    @Override
    public void addTargetSelector() {
        Predicate<class_1309> unifiedPredicate = this::isValidTarget;
        // Priority 1 in field_6185, filtered by isValidTarget so targets closer than 5 are never
        // picked.
        this.field_6185.method_6277(1, new SkyExposedTargetGoal(
                this,
                class_1309.class,
                10, true, false, unifiedPredicate
        ));
    }

    public boolean shouldShowBullets() {
        return this.field_6011.method_12789(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.field_6011.method_12778(SHOW_BULLETS, showBullets);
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
        // The flag follows the argument's nullness, so hasPositionTarget and getPositionTarget
        // stay in step whenever this setter is used.
        this.field_6011.method_12778(HAS_POSITION_TARGET, targetPosition != null);
        
        if (targetPosition != null) {
            this.setTargetPosition(new class_2338((int)targetPosition.field_1352, 
                                   (int)targetPosition.field_1351, (int)targetPosition.field_1350));
        } else {
            this.setTargetPosition(class_2338.field_10980);
        }
    }

    /**
     * Ordinal order matters: STATE stores these indices, and PACKED, index 0, is the tracked
     * default.
     */
    public enum MangonelsState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }
}
