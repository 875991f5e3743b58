/*
 * Drives a siege engine mob that only moves while packed, unfolds after standing still, and lobs a
 * projectile at either a living target or a fixed position. Each server update it first picks the
 * synced target block, then steps the packed, assembling, assembled and packing state machine,
 * whose state also sets movement speed and whether motion is allowed. Both attack entry points
 * funnel into one firing method that checks aim, solves a ballistic angle, optionally leads a
 * moving target, spawns the bullet and hides the loaded-bullet flag for 400 updates. Siege mode,
 * rotation and the position target are saved to NBT; the machine state is not.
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
import minelio.hundred_years_war.entity.entities.projectile.TrebuchetsBulletEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.BaseCombatEntityAttackGoal;
import minelio.hundred_years_war.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.entity.goals.PatrolGoal;
import minelio.hundred_years_war.entity.goals.ReturnToHomeGoal;
import minelio.hundred_years_war.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class TrebuchetsEntity extends BaseCombatEntity implements class_1603, SiegeUnit, SiegeMode, PositionAttackable {
    private static final float ATTACK_REACH = 170f;
    /**
     * Base movement speed, restored whenever manageState sees PACKED or finishes PACKING, since
     * ASSEMBLED sets the speed to zero.
     */
    private static final float MOVEMENT_SPEED = 0.18f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 50;
    /**
     * Wheel angles are plain fields, neither registered with the data tracker nor written to NBT,
     * so each side keeps its own values.
     */
    private float leftWheelRotation;
    private float rightWheelRotation;
    /**
     * Synced flag for whether the loaded projectile is shown; cleared on firing and set again on
     * the server when bulletHideTimer runs out.
     */
    private static final class_2940<Boolean> SHOW_BULLETS =
            class_2945.method_12791(TrebuchetsEntity.class, class_2943.field_13323);
    /**
     * Synced block the machine aims at; the constant origin position is written whenever nothing
     * is targeted.
     */
    private static final class_2940<class_2338> TARGET_POS =
            class_2945.method_12791(TrebuchetsEntity.class, class_2943.field_13324);
    /**
     * Stored as the enum ordinal, so reordering TrebuchetsState changes what synced values mean.
     */
    private static final class_2940<Integer> STATE =
            class_2945.method_12791(TrebuchetsEntity.class, class_2943.field_13327);
    /**
     * Countdowns run once per server update; assemblingWait counts still updates before assembling
     * begins.
     */
    private int packingProgress = 0;
    private int assemblingProgress = 0;
    private int assemblingWait = 10;
    /**
     * Updates left before the bullets are shown again; 0 means no reset is pending.
     */
    private int bulletHideTimer = 0;
    private static final class_2940<Boolean> SIEGE_MODE =
            class_2945.method_12791(TrebuchetsEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAS_POSITION_TARGET =
            class_2945.method_12791(TrebuchetsEntity.class, class_2943.field_13323);
    /**
     * Kept only on the instance; clients see just HAS_POSITION_TARGET and the block-rounded
     * TARGET_POS.
     */
    private class_243 positionTarget;
    private SiegeModeAction siegeModeAction;
    private PositionAttackAction positionAttackAction;


    /**
     * The cycle is PACKED, ASSEMBLING, ASSEMBLED, PACKING, then PACKED again; only PACKED moves
     * horizontally and only ASSEMBLED may fire.
     */
    public enum TrebuchetsState {
        PACKED,
        ASSEMBLED,
        PACKING,
        ASSEMBLING
    }

    public TrebuchetsEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        method_49477(1.0f);
    }

    @Override
    protected void method_5693() {
        // Every synced entry starts with its default: packed, bullets shown, siege mode off, no
        // position target; positionTarget is nulled to match that flag.
        super.method_5693();
        field_6011.method_12784(TARGET_POS, class_2338.field_10980);
        field_6011.method_12784(STATE, TrebuchetsState.PACKED.ordinal());
        field_6011.method_12784(SHOW_BULLETS, true);
        field_6011.method_12784(SIEGE_MODE, false);
        field_6011.method_12784(HAS_POSITION_TARGET, false);
        siegeModeAction = new SiegeModeAction(false);
        positionAttackAction = new PositionAttackAction();
        positionTarget = null;
    }

    /**
     * The custom reach (170) and ranged damage (50) are added to the base mob set; firing reads
     * the bullet's damage back from RANGED_ATTACK_DAMAGE.
     */
    public static class_5132.class_5133 createTrebuchetsAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 144)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 12)
                .method_26868(class_5134.field_23724, 15)
                .method_26868(class_5134.field_23716, 100)
                .method_26868(class_5134.field_23718, 1)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // The bullet timer counts down on both sides, but only the server flips the synced flag
        // back; on a client reaching zero changes nothing.
        if (bulletHideTimer > 0) {
            bulletHideTimer--;

            if (bulletHideTimer == 0 && !method_37908().field_9236) {
                setShowBullets(true);
            }
        }

        if (!this.method_37908().field_9236) {
            // Target priority is the stored position target, then the living target's block, else
            // origin. The int casts truncate toward zero, so x = -3.7 gives block -3.
            if (hasPositionTarget() && getPositionTarget() != null) {
                class_2338 targetBlockPos = new class_2338(
                        (int)getPositionTarget().field_1352,
                        (int)getPositionTarget().field_1351,
                        (int)getPositionTarget().field_1350
                );
                setTargetPosition(targetBlockPos);
            } else if (this.getHywTarget() != null) {
                setTargetPosition(this.getHywTarget().method_24515());
            } else {
                setTargetPosition(class_2338.field_10980);
            }
        }

        // Only horizontal speed counts: the squared threshold 0.0001 means under 0.01 blocks per
        // update, so falling does not stop assembly.
        double velocityX = method_18798().field_1352;
        double velocityZ = method_18798().field_1350;
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        double speedThreshold = 0.0001;

        if (!this.method_37908().field_9236) {
            // manageState runs before the checks below, so a state they set is first acted on in
            // the next update.
            manageState();
            // From 10, ten still updates count assemblingWait to 0 and the eleventh starts
            // assembling, after which the wait is reset to 10.
            if (speedSq < speedThreshold && getCurrentState() == TrebuchetsState.PACKED) {
                if (assemblingWait > 0) {
                    assemblingWait--;
                } else {
                    startAssembling();
                    assemblingWait = 10;
                }
            }
            // Horizontal motion during assembly drops straight back to PACKED; assemblingProgress
            // is left as is and reset by the next startAssembling.
            if (speedSq > speedThreshold && getCurrentState() == TrebuchetsState.ASSEMBLING) {
                setCurrentState(TrebuchetsState.PACKED);
            }
            // When the navigator is not idle, an assembled machine starts packing so it can move
            // again.
            if (!this.method_5942().method_6357() && getCurrentState() == TrebuchetsState.ASSEMBLED) {
                startPacking();
            }
        }
    }

    /**
     * Applies each state's speed and advances the countdowns: PACKING from 10 takes 11 updates
     * before PACKED, ASSEMBLING from 100 takes 101 before ASSEMBLED.
     */
    private void manageState() {
        switch (getCurrentState()) {
            case PACKED:
                setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                break;
            case ASSEMBLED:
                setAttributeBaseValue(class_5134.field_23719, 0.0);
                break;
            case PACKING:
                if (packingProgress > 0) {
                    packingProgress--;
                } else {
                    setCurrentState(TrebuchetsState.PACKED);
                    setAttributeBaseValue(class_5134.field_23719, MOVEMENT_SPEED);
                }
                break;
            case ASSEMBLING:
                if (assemblingProgress > 0) {
                    assemblingProgress--;
                } else {
                    setCurrentState(TrebuchetsState.ASSEMBLED);
                }
                break;
        }
    }

    @Override
    public int getBaseAttackAnimationTime() {
        return 200;
    }

    @Override
    public int getAttackDamageTickDelay() {
        return 6;
    }

    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        // Each call draws a fresh value from 10 to 59 inclusive.
        return 10 + random.nextInt(50);    }

    @Override
    protected void increaseStatsOnLevelUp() {}

    @Override
    public float getRotationLimit() {
        return 0.25F;
    }

    @Override
    public double getDesiredDistance() {
        return 2.5;
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Living-target path; pullProgress is not used.
        PerformRangedAttackBoth(null, target);
    }

    @Override
    public void performPositionAttack(class_243 targetPosition, float pullProgress) {
        // Fixed-position path; pullProgress is not used.
        PerformRangedAttackBoth(targetPosition, null);
    }

    @Override
    public void PerformRangedAttackBoth(class_243 targetPosition, class_1309 target) {
        // A living target is aimed at its x and z at half its height; with both arguments null the
        // method returns at once.
        if (targetPosition == null && target != null) {
            targetPosition = new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321());
        }

        if (targetPosition == null) {
            return;
        }

        // A failed aim check returns before the bullet flag and timer are touched.
        if ((target != null && !canFireAtTarget(target)) || (target == null && !canFireAtPosition(targetPosition))) {
            return;
        }

        // Each continue below skips spawning but still falls through to hiding the bullets and
        // method_6021 after the loop.
        for (int i = 0; i < 1; i++) {
            TrebuchetsBulletEntity bullet = new TrebuchetsBulletEntity(HywEntityRegistry.TREBUCHETS_BULLET_ENTITY, this, method_37908());

            // Damage is the current attribute value, so modifiers on RANGED_ATTACK_DAMAGE carry
            // into the bullet.
            bullet.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));

            // Block breaking follows the siege mode flag at the moment of firing.
            if (bullet instanceof BlockBreakable) {
                ((BlockBreakable) bullet).setCanBreakBlocks(isSiegeModeEnabled());
            }

            // The spawn point is 1.8 blocks along body yaw plus 90 degrees; with yaw 0 that is cos
            // 90 = 0 and sin 90 = 1, so the bullet starts 1.8 blocks along +z.
            float yBodyRot = getTrueYBodyRot() + 90;
            double offsetX = Math.cos(Math.toRadians(yBodyRot)) * 1.8;
            double offsetZ = Math.sin(Math.toRadians(yBodyRot)) * 1.8;

            bullet.method_5814(this.method_23317() + offsetX, this.method_23318(), this.method_23321() + offsetZ);

            // Launch point sits high above the machine
            bullet.method_33574(bullet.method_19538().method_1019(new class_243(0, 30, 0)));

            // dy is target height minus launch height; since launch is 30 above the machine, a
            // target level with it gives dy = -30.
            double dx = targetPosition.field_1352 - bullet.method_23317();
            double dz = targetPosition.field_1350 - bullet.method_23321();
            double dy = targetPosition.field_1351 - bullet.method_23318();
            // This is the horizontal range, as calculateLaunchAngles expects.
            double distance = Math.sqrt(dx * dx + dz * dz);

            // A target directly overhead leaves no horizontal direction to aim along.
            if (distance == 0) {
                continue;
            }

            // Speeds from 3 to 10 in 0.25 steps are tried, at most 29 of them. For distance 300
            // and dy -30, speeds 3.0 to 3.5 give a negative discriminant and 3.75 is the first
            // that reaches.
            float speed = 3.0F;
            double gravity = 0.05;
            double angle = Double.NaN;
            float maxArrowSpeed = 10.0F;

            // Spread handed to the velocity setter, from 2 up to 6.
            float miss = 4.0f + (float) getRandomInRange(-2D, 2D);

            // Raise the launch speed until a reachable angle exists
            while (speed <= maxArrowSpeed) {
                double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);
                // Index 0 is the steeper of the two angles, giving a high lob.
                if (!Double.isNaN(angles[0])) {
                    angle = angles[0];
                    break;
                }
                speed += 0.25F;

                if (speed > maxArrowSpeed) {
                    break;
                }
            }

            if (Double.isNaN(angle)) {
                continue;
            }

            // Between -0.25 and 0.5; it only alters the flight time estimate used for leading, not
            // the launch speed.
            double randomSpeedOffset = getRandomInRange(-0.25D, 0.5D);

            // Flight time is horizontal distance over horizontal speed, and the target's
            // horizontal velocity is extrapolated over it. The angle is re-solved at the same
            // speed for that point, then up to 5 blocks of scatter in x and z shifts only the
            // direction. Position attacks skip this and aim straight at targetPosition.
            if (target != null) {
                double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));
                double targetVelocityX = target.method_18798().method_10216();
                double targetVelocityZ = target.method_18798().method_10215();
                double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
                double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;
                double predictedDistance = Math.sqrt((predictedX - bullet.method_23317()) * (predictedX - bullet.method_23317()) +
                        (predictedZ - bullet.method_23321()) * (predictedZ - bullet.method_23321()));

                double[] recalculatedAngles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
                if (Double.isNaN(recalculatedAngles[0])) {
                    continue;
                }
                angle = recalculatedAngles[0];
                double randomTargetOffsetX = getRandomInRange(-5D, 5D);
                double randomTargetOffsetZ = getRandomInRange(-5D, 5D);
                dx = predictedX + randomTargetOffsetX - bullet.method_23317();
                dz = predictedZ + randomTargetOffsetZ - bullet.method_23321();
            }

            // Recomputed because leading may have changed dx and dz.
            double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
            if (horizontalDistance == 0) {
                continue;
            }

            // The vector already has length speed, so method_7485 scaling it to speed keeps its
            // size while miss adds random spread.
            double horizontalSpeed = speed * Math.cos(angle);
            double verticalSpeed = speed * Math.sin(angle);
            float velocityX = (float) (dx / horizontalDistance * horizontalSpeed);
            float velocityY = (float) verticalSpeed;
            float velocityZ = (float) (dz / horizontalDistance * horizontalSpeed);
            bullet.method_7485(velocityX, velocityY, velocityZ, speed, miss);
            method_37908().method_8649(bullet);
        }

        // Runs even when every bullet was skipped, so any call that passed the aim checks hides
        // the bullets for 400 updates.
        setShowBullets(false);
        bulletHideTimer = 400;

        this.method_6021();
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        if (getCurrentState() != TrebuchetsState.ASSEMBLED) {
            return false;
        }
        // Uses the feet position where firing aims at mid-height; the check below uses only x and
        // z, so the result is the same.
        class_243 targetPosition = new class_243(
                target.method_23317(),
                target.method_23318(),
                target.method_23321()
        );
        return canFireAtPosition(targetPosition);
    }

    @Override
    public boolean canFireAtPosition(class_243 targetPosition) {
        if (targetPosition == null || getCurrentState() != TrebuchetsState.ASSEMBLED) {
            return false;
        }
        float allowedRotationDifference = 15.0f;

        double dx = targetPosition.field_1352 - this.method_23317();
        double dz = targetPosition.field_1350 - this.method_23321();
        // Bearing in degrees is atan2(dz, dx) minus 90; for a target due +z atan2 gives 90, so the
        // bearing is 0.
        float actualTargetRot = (float)(class_3532.method_15349(dz, dx) * (180F / Math.PI)) - 90.0F;

        // Both differences are wrapped into -180 to 180, so 350 against 10 counts as 20 apart.
        // Firing needs the commanded targetRot and the real bearing each within 15 degrees of
        // currentRot.
        float actualRotDifference = class_3532.method_15393(actualTargetRot - this.currentRot);
        float rotationDifference = class_3532.method_15393(this.targetRot - this.currentRot);

        return Math.abs(rotationDifference) <= allowedRotationDifference
                && Math.abs(actualRotDifference) <= allowedRotationDifference;
    }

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

    // Both launch angles for the given speed; NaN when the target is out of reach
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // The usual projectile formula tan a = (v^2 ± sqrt(v^4 - g(g x^2 + 2 y v^2))) / (g x),
        // taken with atan2. With v 3, g 0.05, x 100 and y -30 the discriminant is 83, giving about
        // 1.30 and -0.02 radians.
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);

        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        } else {
            double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
            double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);
            return new double[]{angle1, angle2};
        }
    }

    private double getRandomInRange(double min, double max) {
        // Uniform in [min, max), drawn from the mob's own random source.
        return min + (max - min) * method_6051().method_43058();
    }

    @Override
    protected void method_5959() {
        // Lower numbers take precedence; the two FollowEntityGoal entries differ in their
        // arguments and sit at priorities 1 and 3.
        this.field_6201.method_6277(1, new FollowEntityGoal(this, 1.0, 5.0, 20.0, 25.0, 50.0));
        this.field_6201.method_6277(2, new BaseCombatEntityAttackGoal(this, 1.0));
        this.field_6201.method_6277(3, new PatrolGoal(this, 1.0, 40));
        this.field_6201.method_6277(3, new FollowEntityGoal(this, 1.0, 5.0, 5.0, Double.MAX_VALUE, 0.0));
        this.field_6201.method_6277(4, new ReturnToHomeGoal(this, 1.0));
        addTargetSelector();
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Anything closer than 5 blocks is rejected, compared on squared distance 25, before the
        // inherited checks run.
        double minimumAttackDistance = 5;

        double distanceToTarget = this.method_5649(potentialTarget.method_23317(), potentialTarget.method_23318(), potentialTarget.method_23321());

        if (distanceToTarget < minimumAttackDistance*minimumAttackDistance) {
            return false;
        }

        return super.isValidTarget(potentialTarget);
    }

    public void setTargetPosition(class_2338 pos) {
        // Writes only the synced block; positionTarget and HAS_POSITION_TARGET are left alone, so
        // the next server update overwrites this from them.
        this.field_6011.method_12778(TARGET_POS, pos);
    }

    @Override
    public void method_5652(class_2487 compound) {
        // Coordinates are written only with a non-null target; state, progress counters and wheel
        // angles are not saved, so a reload starts from the default PACKED.
        super.method_5652(compound);
        compound.method_10548("CurrentRot", this.currentRot);
        compound.method_10548("TargetRot", this.targetRot);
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
        // Missing rotation keys read as 0.
        this.currentRot = compound.method_10583("CurrentRot");
        this.targetRot = compound.method_10583("TargetRot");

        if (compound.method_10545("SiegeMode")) {
            this.setSiegeModeEnabled(compound.method_10577("SiegeMode"));
        }

        // Without the flag, or with it false, any stored position target is cleared.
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

    }

    public <T extends class_2394> int  sendParticlesToAllNearby(class_3218 serverLevel, T particleOptions, double x, double y, double z, int count, double xOffset, double yOffset, double zOffset, double speed) {
        // One packet is built and sent to each player in the level within range; the count of
        // players reached is returned.
        class_2675 packet = new class_2675(particleOptions, true, x, y, z, (float)xOffset, (float)yOffset, (float)zOffset, (float)speed, count);
        int sentCount = 0;
        for(class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                ++sentCount;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(class_3218 serverLevel, class_3222 serverPlayer, double x, double y, double z, class_2596<?> packet) {
        // Players in another level are skipped.
        if (serverPlayer.method_37908() != serverLevel) {
            return false;
        }
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
        // 262144 is 512 squared, compared with the squared distance so no square root is needed.
        if (distanceSquared < 262144.0D) {
            serverPlayer.field_13987.method_14364((class_2596<?>)packet);
            return true;
        }
        return false;
    }

    public TrebuchetsState getCurrentState() {
        // Indexes values() by the synced ordinal; a value outside 0 to 3 would throw.
        return TrebuchetsState.values()[this.field_6011.method_12789(STATE)];
    }

    private void setCurrentState(TrebuchetsState state) {
        this.field_6011.method_12778(STATE, state.ordinal());
    }

    public void startPacking() {
        // Only from ASSEMBLED, so repeated calls do not restart the countdown.
        if (getCurrentState() == TrebuchetsState.ASSEMBLED) {
            setCurrentState(TrebuchetsState.PACKING);
            packingProgress = 10;
        }
    }

    public void startAssembling() {
        // Only from PACKED, so repeated calls do not restart the countdown.
        if (getCurrentState() == TrebuchetsState.PACKED) {
            setCurrentState(TrebuchetsState.ASSEMBLING);
            assemblingProgress = 100;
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

    /**
     * These setters overwrite the countdowns directly with no state change; manageState still
     * decides the transitions.
     */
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

    @Override
    public void method_5784(class_1313 type, class_243 displacement) {
        // Only a packed trebuchet moves horizontally; otherwise it may only fall
        if (getCurrentState() != TrebuchetsState.PACKED) {
            // Upward motion is dropped entirely, while a fall keeps only its vertical part: (0.2,
            // -0.5, 0.1) becomes (0, -0.5, 0).
            if (displacement.field_1351 > 0) {
                displacement = displacement.method_1021(0);
            } else {
                displacement = new class_243(0, displacement.field_1351, 0);
            }
        }

        super.method_5784(type, displacement);
    }

    @Override
    public class_1792 getScrollType() {
        return HywItemRegistry.TREBUCHETS;
    }

    @Override
    public void addTargetSelector() {
        // Candidates must pass isValidTarget, including the 5-block minimum.
        Predicate<class_1309> unifiedPredicate = this::isValidTarget;

        this.field_6185.method_6277(1, new SkyExposedTargetGoal<>(
                this,
                class_1309.class,
                10,
                true,
                false,
                unifiedPredicate
        ));
    }

    public boolean shouldShowBullets() {
        return this.field_6011.method_12789(SHOW_BULLETS);
    }

    public void setShowBullets(boolean showBullets) {
        this.field_6011.method_12778(SHOW_BULLETS, showBullets);
    }

    @Override
    public List<Action> getActions() {
        // A new list is built on each call from the inherited actions plus both siege actions;
        // siegeModeAction is refreshed from the synced flag first, which also covers the client.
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
        // The action state is pushed only on the server here; getActions refreshes it from the
        // synced flag on either side.
        this.field_6011.method_12778(SIEGE_MODE, enabled);
        if (!this.method_37908().field_9236) {
            siegeModeAction.setCurrentState(enabled);
        }
    }

    @Override
    public boolean hasPositionTarget() {
        return this.field_6011.method_12789(HAS_POSITION_TARGET);
    }

    @Override
    public class_243 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(class_243 targetPosition) {
        // Keeps the field, the synced flag and the rounded TARGET_POS consistent; null sets
        // TARGET_POS to the origin.
        this.positionTarget = targetPosition;
        this.field_6011.method_12778(HAS_POSITION_TARGET, targetPosition != null);
        if (targetPosition != null) {
            this.setTargetPosition(new class_2338(
                    (int)targetPosition.field_1352,
                    (int)targetPosition.field_1351,
                    (int)targetPosition.field_1350
            ));
        } else {
            this.setTargetPosition(class_2338.field_10980);
        }
    }
}
