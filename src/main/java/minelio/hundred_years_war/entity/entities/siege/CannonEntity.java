/*
 * Defines a siege cannon unit that aims at either a combat target or a fixed position, and fires
 * cannonballs along a solved ballistic arc. On the server side, each tick method_5773 copies the
 * current aim point into the TARGET_POS entry. A stored position target takes priority over the
 * HYW target. method_7105 and performPositionAttack both fire through PerformRangedAttackBoth.
 * That method checks the turret's facing, builds a cannonball at the muzzle, solves the flatter
 * launch angle, leads a moving target, launches the ball and sends particles to nearby players.
 * Siege mode and the position target are saved with the entity, and siege mode decides whether the
 * cannonball may break blocks.
 */
package minelio.hundred_years_war.entity.entities.siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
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

public class CannonEntity extends BaseCombatEntity implements class_1603, SiegeUnit, SiegeMode, PositionAttackable {
    private static final float ATTACK_REACH = 100.0f;

    private static final float MOVEMENT_SPEED = 0.18f;

    private static final float BASE_RANGED_ATTACK_DAMAGE = 35.0f;

    /**
     * Wheel rotations are plain fields with no entry in field_6011; this class changes them only
     * through their setters.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;

    /**
     * TARGET_POS holds the block form of the aim point and is written only through
     * setTargetPosition.
     */
    private static final class_2940<class_2338> TARGET_POS =
            class_2945.method_12791(CannonEntity.class, class_2943.field_13324);
    private static final class_2940<Boolean> SIEGE_MODE =
            class_2945.method_12791(CannonEntity.class, class_2943.field_13323);

    /**
     * HAS_POSITION_TARGET goes into field_6011, but positionTarget itself is a plain field, so
     * only the flag, not the exact coordinates, lives there.
     */
    private static final class_2940<Boolean> HAS_POSITION_TARGET =
            class_2945.method_12791(CannonEntity.class, class_2943.field_13323);

    private SiegeModeAction siegeModeAction;
    private class_243 positionTarget;

    private PositionAttackAction positionAttackAction;

    public CannonEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0f);
        // The cannon starts with siege mode off and no position target. TARGET_POS starts at
        // class_2338.field_10980, the same value method_5773 falls back to when there is nothing
        // to aim at.
        this.field_6011.method_12784(TARGET_POS, class_2338.field_10980);
        this.field_6011.method_12784(SIEGE_MODE, false);
        this.field_6011.method_12784(HAS_POSITION_TARGET, false);
        this.siegeModeAction = new SiegeModeAction(false);
        this.positionAttackAction = new PositionAttackAction();
        this.positionTarget = null;
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>(super.getActions());
        // The action's state is refreshed from the SIEGE_MODE entry on every call, because
        // setSiegeModeEnabled only updates the action when field_9236 is false.
        this.siegeModeAction.setCurrentState(this.isSiegeModeEnabled());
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
        // The entry is always written, but the action object is only updated when the world's
        // field_9236 flag is false; getActions covers the other case.
        if (!this.method_37908().field_9236) {
            this.siegeModeAction.setCurrentState(enabled);
        }
    }

    public static class_5132.class_5133 createCannonAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 100.0)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12.0)
                .method_26868(class_5134.field_23724, 10.0)
                .method_26868(class_5134.field_23716, 80.0)
                .method_26868(class_5134.field_23718, 1.0)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (!this.method_37908().field_9236) {
            // Priority order: an explicit position target first, then the HYW target's
            // method_24515 position, then class_2338.field_10980. The TARGET_POS entry is
            // rewritten every tick even if the source is unchanged.
            if (this.hasPositionTarget() && this.getPositionTarget() != null) {
                // The int casts truncate toward zero, not down. A coordinate of -2.7 becomes -2
                // and 2.7 becomes 2, so negative coordinates land one block off a floor-based
                // conversion.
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
        // A new Random is created on each call, so the cooldown is 70 plus a value from 0 to 49,
        // giving 70 to 119 inclusive.
        Random random = new Random();
        return 70 + random.nextInt(50);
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
        // Combat-target attacks and position attacks share one firing routine. Exactly one of its
        // two arguments is non-null, and pullProgress is ignored.
        this.PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(class_243 targetPosition, float pullProgress) {
        this.PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        // An obstructed target is rejected before the facing check. The facing check uses the
        // target's method_23318 height, while the shot itself aims at method_23323(0.5).
        if (this.isObstructed(target)) return false;
        class_243 targetPosition = new class_243(target.method_23317(), target.method_23318(), target.method_23321());
        return this.canFireAtPosition(targetPosition);
    }

    private boolean isPathClear(class_1665 arrow, double angle, float speed,
                                double dx, double dy, double dz, double distance,
                                class_1309 target) {
        class_243 startPos = this.method_33571();
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        class_243 endPos = startPos.method_1019(direction.method_1021(5.0));

        class_3965 hitResult = this.method_37908().method_17742(
                new class_3959(startPos, endPos, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, arrow)
        );
        return hitResult.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Solves the launch angle for a projectile of given speed under constant gravity to cover a
     * horizontal distance with a height difference. Example with speed 4, gravity 0.05, distance
     * 40 and height 0: the discriminant is 256 − 0.05·(0.05·1600) = 252, with a square root of
     * about 15.87. angle1 = atan2(31.87, 2) is about 86.4°, the lob. angle2 = atan2(0.13, 2) is
     * about 3.6°, the flat shot.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double discriminant = speed * speed * speed * speed - gravity *
                (gravity * distance * distance + 2 * heightDifference * speed * speed);
        // A negative discriminant means the target is out of reach. On level ground that happens
        // once distance exceeds speed²/gravity, which is 16/0.05 = 320 here. Both angles come back
        // NaN.
        if (discriminant < 0) return new double[]{Double.NaN, Double.NaN};

        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);
        return new double[]{angle1, angle2};
    }

    public static double getRandomInRange(double min, double max) {
        return min + Math.random() * (max - min);
    }

    @Override
    protected void method_5959() {
        // Lower numbers take priority. Two goals share priority 3, and both FollowEntityGoal
        // instances wrap this cannon with different parameters. The target selector is added after
        // the goals.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.field_6201.method_6277(3, new PatrolGoal(this, 1.0, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0));
        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0));
        super.addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        if (this.isObstructed(potentialTarget)) return false;
        // Targets closer than 5 horizontally-and-vertically combined, or more than 30 above or
        // below, are rejected before the parent's checks run.
        double minimumAttackDistance = 5.0;
        double allowedVerticalDistance = 30.0;
        double distanceToTarget = this.method_5649(
                potentialTarget.method_23317(),
                potentialTarget.method_23318(),
                potentialTarget.method_23321()
        );

        // method_5649's result is compared with 25, the square of the 5 minimum. A target 4 away
        // gives 16 and is refused.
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
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
        compound.method_10556("SiegeMode", this.isSiegeModeEnabled());
        compound.method_10556("HasPositionTarget", this.hasPositionTarget());
        // The coordinates are written only while the flag is set and the target is non-null.
        // Loading relies on that flag to decide whether to read them.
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
            // Going through the setter, rather than writing the entry directly, also brings
            // siegeModeAction in line with the loaded value.
            this.setSiegeModeEnabled(compound.method_10577("SiegeMode"));
        }
        // A missing or false flag clears the position target. That also resets TARGET_POS, so a
        // loaded cannon never keeps a stale aim point.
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
        if (world instanceof class_3218 serverLevel) {
            // Four particle bursts are sent at the same point with counts 1, 100, 50 and 25; the
            // last argument of each call is passed through as the packet's speed.
            sendParticlesToAllNearby(serverLevel, class_2398.field_11236, x, y, z,
                    1, 0, 0, 0, 0.1);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11251, x, y, z,
                    100, 0, 0, 0, 0.25);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11240, x, y, z,
                    50, 0, 0, 0, 0.25);
            sendParticlesToAllNearby(serverLevel, class_2398.field_11237, x, y, z,
                    25, 0, 0, 0, 0.1);
        }
    }

    /**
     * One packet is built once and sent to each eligible player in the world's method_18456 list.
     * The return value counts how many players received it.
     */
    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        class_2675 packet = new class_2675(particleOptions, true, x, y, z,
                (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;

        for(class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                ++sentCount;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z, class_2596<?> packet) {
        // Players in a different world are skipped even though they came from this world's player
        // list.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        } else {
            double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
            // The comparison uses a squared distance, so 262144 corresponds to a radius of 512
            // around the particle point.
            if (distanceSquared < 262144.0) {
                serverPlayer.field_13987.method_14364(packet);
                return true;
            } else {
                return false;
            }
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
        return HywItemRegistry.CANNON;
    }

    @Override
    public double getArrivalThreshold() {
        return 2;
    }

    @Override
    public boolean canFireAtPosition(class_243 targetPosition) {
        if (targetPosition == null) return false;

        // A shot is allowed only when two differences stay within 15 degrees: the turret's
        // intended rotation (targetRot) against its current one, and the real bearing to the
        // target against the current one.
        float allowedRotationDifference = 15.0f;
        double dx = targetPosition.field_1352 - this.method_23317();
        double dz = targetPosition.field_1350 - this.method_23321();
        // The angle from class_3532.method_15349 for (dz, dx) is turned from radians to degrees by
        // the 180/π factor. It is then offset by 90 to match the rotation convention used by
        // currentRot.
        float actualTargetRot = (float)(class_3532.method_15349(dz, dx) * 57.29577951308232) - 90.0f;
        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

        // Requiring both checks stops firing while the turret is still turning toward a goal that
        // happens to pass near the target, and when targetRot itself is off the target.
        return Math.abs(rotationDifference) <= allowedRotationDifference &&
                Math.abs(actualRotDifference) <= allowedRotationDifference;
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
        // The flag, the plain field and TARGET_POS are updated together here, so the three stay
        // consistent whenever the target is set or cleared.
        this.field_6011.method_12778(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(
                    new class_2338(
                            (int)targetPosition.field_1352,
                            (int)targetPosition.field_1351,
                            (int)targetPosition.field_1350
                    )
            );
        } else {
            this.setTargetPosition(class_2338.field_10980);
        }
    }

    @Override
    public void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target) {
        // For a combat target, the aim point is the target's x and z at half its height, taken
        // from method_23323(0.5).
        if (targetPosition == null && target != null) {
            targetPosition = new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321());
        }
        if (targetPosition == null) return;
        // Only the check matching the kind of attack runs. A combat target goes through
        // canFireAtTarget, which adds the obstruction test before the facing test.
        if (target != null && !this.canFireAtTarget(target)) return;
        if (target == null && !this.canFireAtPosition(targetPosition)) return;

        CannonballEntity cannonball = new CannonballEntity(HywEntityRegistry.CANNONBALL, this, this.method_37908());
        // The constant is only a fallback. When the RANGED_ATTACK_DAMAGE attribute exists, its
        // current value replaces it.
        double baseDamage = BASE_RANGED_ATTACK_DAMAGE;
        class_1324 rangedDamageAttr = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedDamageAttr != null) {
            baseDamage = rangedDamageAttr.method_6194();
        }
        cannonball.method_7438(baseDamage);
        // In siege mode the cannonball may break blocks; otherwise block breaking is switched off
        // for this shot.
        if (cannonball instanceof BlockBreakable) {
            ((BlockBreakable) cannonball).setCanBreakBlocks(this.isSiegeModeEnabled());
        }

        // The muzzle sits 2.8 out from the cannon's centre along the body direction turned by 90
        // degrees. For a body rotation of 0 this gives 90°, so the offset is (0, 2.8) on z.
        float yBodyRot = this.getTrueYBodyRot() + 90.0f;
        double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 2.8;
        double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 2.8;
        cannonball.method_5814(this.method_23317() + offsetX, this.method_23318(), this.method_23321() + offsetZ);
        // The spawn point is then raised 1.4, and every later distance and height difference is
        // measured from this raised muzzle point.
        cannonball.method_33574(cannonball.method_19538().method_1019(new class_243(0.0, 1.4, 0.0)));

        double dx = targetPosition.field_1352 - cannonball.method_23317();
        double dz = targetPosition.field_1350 - cannonball.method_23321();
        double dy = targetPosition.field_1351 - cannonball.method_23318();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Guards the division inside the angle solve when the target sits directly above or below the muzzle.
        if (distance == 0) return;

        // speed and gravity feed the angle solve. speed and miss are also passed as the last two
        // arguments of method_7485 when the ball is launched.
        float speed = 4.0f;
        double gravity = 0.05;
        float miss = 2.5f;
        double angle = Double.NaN;
        double[] angles = this.calculateLaunchAngles(speed, gravity, distance, dy);
        // Index 1 is the flatter of the two solutions, so the cannon always prefers a direct shot
        // over a lob.
        angle = angles[1];
        if (Double.isNaN(angle)) return;
        // The offset falls in [-0.25, 0.75) and is used only in the lead estimate, where it
        // changes the assumed flight speed.
        double randomSpeedOffset = CannonEntity.getRandomInRange(-0.25, 0.75);

        if (target != null) {
            // Flight time is horizontal distance divided by horizontal speed. Example: distance
            // 40, offset 0 and angle 3.6° give 40 / (4·0.998), about 10 steps. A target moving 0.2
            // on x per step is then aimed 2 further along x.
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
            double targetVelocityX = target.method_18798().method_10216();
            double targetVelocityZ = target.method_18798().method_10215();
            double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
            double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

            double predictedDistance = Math.sqrt(
                    (predictedX - cannonball.method_23317()) *
                            (predictedX - cannonball.method_23317()) +
                            (predictedZ - cannonball.method_23321()) *
                                    (predictedZ - cannonball.method_23321())
            );

            // The angle is solved again for the predicted distance, keeping the original height
            // difference. If both angles are NaN, the moving target would be out of reach and no
            // shot is fired.
            angles = this.calculateLaunchAngles(speed, gravity, predictedDistance, dy);
            if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) return;
            angle = angles[1];
            // With a combat target, the horizontal direction is recomputed toward the predicted
            // point. Position attacks keep the muzzle-relative dx and dz from above.
            dx = predictedX - method_23317();
            dz = predictedZ - method_23321();
        }

        // The zero check repeats here because prediction can move the aim point directly over the
        // cannon even when the first distance was non-zero.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance == 0) return;
        double horizontalSpeed = speed * Math.cos(angle);
        double verticalSpeed = speed * Math.sin(angle);

        // The horizontal speed is split along the unit direction (dx, dz). Example: dx 40, dz 0
        // and angle 3.6° give velocityX about 3.99, velocityY about 0.25 and velocityZ 0.
        float velocityX = (float)(dx / horizontalDistance * horizontalSpeed);
        float velocityY = (float)verticalSpeed;
        float velocityZ = (float)(dz / horizontalDistance * horizontalSpeed);
        cannonball.method_7485(velocityX, velocityY, velocityZ, speed, miss);
        this.method_5783(class_3417.field_14803, 15.0f, 1.0f / (this.method_6051().method_43057() * 0.4f + 0.8f));
        // The ball is added to the world only after its velocity is set. The particles use the
        // ball's spawn position, so they appear at the muzzle rather than at the cannon's centre.
        this.method_37908().method_8649(cannonball);
        this.spawnParticles(this.method_37908(), cannonball.method_23317(), cannonball.method_23318(),
                cannonball.method_23321());
        this.method_6021();
    }
}
