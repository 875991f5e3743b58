/*
 * Defines a matchlock soldier that fires bullets along an aimed arc. The attack reads the ranged
 * damage attribute and solves a launch angle from the horizontal distance and height gap. It then
 * leads the target by its velocity over the flight time, spawns the bullet, plays a sound and
 * sends muzzle-flash particles to nearby players. The attribute builder seeds the reach and ranged
 * damage constants, which the attack reads and each level-up raises. Target checks reject
 * obstructed targets before deferring to the superclass, and fixed multipliers report its bonus
 * against heavy and cavalry units.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1603;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2675;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.projectile.BulletEntity;
import minelio.hundred_years_war.entity.entities.tags.CounterCavalry;
import minelio.hundred_years_war.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywEntityRegistry;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class MatchlockManEntity extends BaseCombatEntity implements class_1603, UseCrossbow, LightUnit, RangedUnit,
        CounterHeavy, CounterCavalry {

    // Entity behavior constants
    private static final float ATTACK_REACH = 100.0f;
    private static final float MOVEMENT_SPEED = 0.3f;
    /**
     * Starting ranged damage, and also the fallback the attack uses when the entity has no ranged
     * damage attribute instance.
     */
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.8f;

    // Synched data
    private static final class_2940<Integer> USE_ANGLE = class_2945.method_12791(MatchlockManEntity.class, class_2943.field_13327);

    // Basic constructor, sets the step height
    public MatchlockManEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0F);
    }

    /**
     * Adds USE_ANGLE with a starting value of 1 after the superclass's own call; the key is
     * created once for the class, so every instance uses the same key.
     */
    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(USE_ANGLE, 1);
    }

    // Define entity attributes
    public static class_5132.class_5133 createMatchlockManAttributes() {
        // Starts from the base mob attribute set and sets eight values on it; ranged damage is the
        // one the attack later reads and each level-up raises.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 100.0D)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 8.0D)
                .method_26868(class_5134.field_23724, 2.0D)
                .method_26868(class_5134.field_23716, 20.0D)
                .method_26868(class_5134.field_23718, 0.0D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();
    }

    @Override
    protected void setDefaultEquipment() {
        // Fills six slots: the first gets the mod's matchlock, the second is set to the empty
        // stack so anything held there is cleared, and the remaining four get vanilla items.
        this.method_5673(class_1304.field_6173, new class_1799(HywItemRegistry.MATCHLOCK));
        this.method_5673(class_1304.field_6171, class_1799.field_8037);
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8283));
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8873));
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8218));
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8313));
    }

    //#region Attack

    @Override
    public int getBaseAttackAnimationTime() {
        return 20;
    }

    /**
     * Subtracts a draw of 0 to 14 from a fresh Random from the 20-tick animation time, giving a
     * delay of 6 to 20 ticks; for example, a draw of 9 gives 11.
     */
    @Override
    public int getAttackDamageTickDelay() {
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(15), 5);
    }

    /**
     * Returns 80 plus 0 to 39, so 80 to 119 ticks pass between shots, far longer than the few
     * ticks of the melee units.
     */
    @Override
    public int getAttackCoolDownDuration() {
        Random random = new Random();
        return 80 + random.nextInt(40); // Cooldown for ranged attacks
    }

    // Shoot the bullet entity
    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        //Shoot bullet
        float speed = 12.0f;
        // Speed feeds both the angle solve and the final launch call, so changing it changes both
        // the aim and the muzzle velocity; inaccuracy only goes to the launch call.
        float inaccuracy = 2.0f;
        // The bullet is built here but only added to the world once a shot is taken, so the early
        // return below leaves it unspawned; its starting height is read for the vertical gap.
        BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET, this, this.method_37908());

        //Apply damage
        double baseDamage = BASE_RANGED_ATTACK_DAMAGE;
        // Uses the attribute's current value when the instance exists, so level-up increases reach
        // the bullet; otherwise the 1.8 constant applies.
        class_1324 rangedDamageAttr = method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedDamageAttr != null) {
            baseDamage = rangedDamageAttr.method_6194();
        }
        bulletEntity.method_7438(baseDamage);

        // Calculate direction to target's current position
        double dx = target.method_23317() - this.method_23317();
        double dz = target.method_23321() - this.method_23321();
        // The vertical gap runs from the bullet's starting height, not the shooter's feet, up to
        // the target's mid height, while dx and dz use the two entities' positions.
        double dy = target.method_23323(0.5) - bulletEntity.method_23318(); // Aim at the target's mid height

        // Only the horizontal distance goes into the solve; height enters it separately as dy.
        double distance = Math.sqrt(dx * dx + dz * dz);

        if (distance == 0) { // Avoid division by zero if for some reason shooter is at target location
            return; // Do not shoot if target is at the same position
        }

        // Gravity (positive value)
        double gravity = 0.05;

        // Calculate launch angles
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

        // Because && binds before ||, the shot proceeds when the flat angle exists and the path
        // check passes, or whenever the target is under 5 blocks away horizontally.
        if (!Double.isNaN(angles[1]) && isPathClear(bulletEntity, angles[1], speed, dx, dy, dz, distance, target) || distance < 5) {
            // Choose the lesser angle (flat shot)
            double angle = angles[1];
            // The offset lies in [-0.25, 0.75) and is subtracted only for the flight-time
            // estimate, so the assumed speed is 11.25 to 12.25; this varies how far ahead the
            // target is led, while the bullet still launches at speed.
            double randomSpeedOffset = getRandomInRange(-0.25, 0.75); // Randomizes speed for +/- variance based on perfect calculation to reach the target from long distance
            // Time to reach target given the launch speed and angle
            double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));

            // Predict target's new position after timeToTarget
            double targetVelocityX = target.method_18798().method_10216();
            double targetVelocityZ = target.method_18798().method_10215();

            // The lead is linear. For example, distance 20, angle about 0.0035 rad and an offset
            // of 0.5 give a time of 20 / 11.5 ≈ 1.74, so a target moving 0.2 per tick along x is
            // aimed about 0.35 further along.
            double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
            double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

            // Recompute distance and angles with predicted position
            double predictedDistance = Math.sqrt((predictedX - this.method_23317()) * (predictedX - this.method_23317()) + (predictedZ - this.method_23321()) * (predictedZ - this.method_23321()));
            // The solve is repeated for the led distance but reuses the original dy, so the
            // target's vertical motion is not led.
            angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);

            angle = angles[1];

            // Calculate horizontal direction towards predicted position
            double yaw = Math.atan2(predictedZ - this.method_23321(), predictedX - this.method_23317());

            // Set the bullet's velocity
            double horizontalSpeed = Math.cos(angle) * speed;
            // The components split speed by pitch angle and by yaw (in radians, x on cos and z on
            // sin), so the vector's length equals speed; for example, yaw 0 sends all horizontal
            // speed along +x.
            float velocityX = (float) (horizontalSpeed * Math.cos(yaw));
            float velocityY = (float) (Math.sin(angle) * speed);
            float velocityZ = (float) (horizontalSpeed * Math.sin(yaw));

            bulletEntity.method_7485(velocityX, velocityY, velocityZ, speed, inaccuracy);

            // Add the bullet entity to the world
            this.method_37908().method_8649(bulletEntity);

            // Play firing sound
            float randomPitch = 1.4f + (float) getRandomInRange(0.0, 0.4);
            // Passes 5.0 with the pitch drawn above from 1.4 to 1.8, so repeated shots sound
            // different.
            this.method_5783(class_3417.field_15152, 5.0f, randomPitch);
            this.method_6021();

            // spawn particles
            if (this.method_37908() instanceof class_3218) {
                // The muzzle point is 1.5 blocks out along the firing yaw, at the shooter's y plus
                // method_5751() minus 0.15, and raised by sin(angle) * 1.5 so it follows the
                // barrel's tilt.
                double dirX = Math.cos(yaw);
                double dirZ = Math.sin(yaw);
                double eyeX = this.method_23317();
                double eyeY = this.method_23318() + this.method_5751() - 0.15;
                double eyeZ = this.method_23321();
                spawnParticles(this.method_37908(), eyeX + dirX * 1.5, eyeY + Math.sin(angle) * 1.5, eyeZ + dirZ * 1.5);
            }
        }
    }

    //muzzle flash particles for client
    private void spawnParticles(class_1937 world, double x, double y, double z) {
        // Sends two bursts to the same point: 20 particles of one type at speed 0.02 and 5 of
        // another at speed 0.2, both with a 0.1 spread on each axis; nothing is sent when the
        // world is not a server world.
        if (world instanceof class_3218) {
            sendParticlesToAllNearby((class_3218) world, class_2398.field_11251, x, y, z, 20, 0.1, 0.1, 0.1, 0.02);
            sendParticlesToAllNearby((class_3218) world, class_2398.field_11240, x, y, z, 5, 0.1, 0.1, 0.1, 0.2);
        }
    }

    /**
     * Builds one packet and reuses it for every player in the level, returning how many players
     * received it, from 0 up to the player count.
     */
    public <T extends class_2394> int sendParticlesToAllNearby(class_3218 level, T option, double posX, double posY, double posZ, int particleCount,
                                                              double xOffset, double yOffset, double zOffset, double deltaSpeed) {
        class_2675 packet = new class_2675(option, true, posX, posY, posZ,
                (float) xOffset, (float) yOffset, (float) zOffset, (float) deltaSpeed, particleCount);
        int i = 0;

        for (class_3222 serverplayer : level.method_18456()) {
            if (sendParticlesToPlayer(level, serverplayer, posX, posY, posZ, packet)) {
                i++;
            }
        }

        return i;
    }

    /**
     * Skips players in another level; for the rest it compares squared distance with 262144 (512
     * squared), so no square root is needed for each player.
     */
    private boolean sendParticlesToPlayer(class_3218 level, class_3222 player, double posX, double posY, double posZ, class_2596<?> packet) {
        // Compares by reference, so the player's world must be this exact level object.
        if (player.method_37908() != level) {
            return false;
        } else {
            double distanceSquared = player.method_19538().method_1025(new class_243(posX, posY, posZ));
            // Within 512 blocks
            if (distanceSquared < 262144.0) {
                player.field_13987.method_14364(packet);
                return true;
            } else {
                return false;
            }
        }
    }

    // Path check against obstructions; currently always reports a clear path
    private boolean isPathClear(class_1297 bullet, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        return true; // Path is clear
    }

    // Method to calculate launch angles to hit the target
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // Solves tan(angle) = (v² ± sqrt(v⁴ − g(g·x² + 2·y·v²))) / (g·x), with gravity 0.05 per
        // tick squared; index 0 holds the steep solution and index 1 the flat one.
        double speedSquared = speed * speed;
        double distanceSquared = distance * distance;
        double heightDifferenceSquared = heightDifference * heightDifference;

        // Calculate the discriminant
        double discriminant = speedSquared * speedSquared - gravity * (gravity * distanceSquared + 2 * heightDifference * speedSquared);

        // If the discriminant is negative, the target is out of range
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }

        // Calculate the two possible launch angles
        double discriminantSqrt = Math.sqrt(discriminant);
        // For example, speed 12, gravity 0.05, distance 20 and height 0 give a discriminant of
        // 20736 − 1 = 20735 with sqrt ≈ 143.9965, so term1 = atan(287.9965) ≈ 1.567 rad and term2
        // = atan(0.0035) ≈ 0.0035 rad.
        double term1 = Math.atan((speedSquared + discriminantSqrt) / (gravity * distance));
        double term2 = Math.atan((speedSquared - discriminantSqrt) / (gravity * distance));

        return new double[]{term1, term2};
    }

    /**
     * Uniform over [min, max) through Math.random, so max itself is never returned.
     */
    public static double getRandomInRange(double min, double max) {
        return min + Math.random() * (max - min);
    }

    //#endregion

    //#region Scroll

    @Override
    public class_1792 getScrollType() {
        // Only equipment levels 3 and 4 map to scrolls; every other level returns null, which
        // callers must handle.
        return switch (getEquipmentLevel()) {
            case 3 -> HywItemRegistry.SCROLL_MATCHLOCK_MAN_2;
            case 4 -> HywItemRegistry.SCROLL_MATCHLOCK_MAN_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        // The superclass's increases run first, then base ranged damage rises by 0.1; for example,
        // three level-ups take the 1.8 starting value to 2.1.
        super.increaseStatsOnLevelUp();
        class_1324 rangedAttackDamage = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.method_6192(rangedAttackDamage.method_6201() + 0.1D);
        }
    }

    //#endregion

    //#region Others

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Both target selection and firing reject obstructed targets before the superclass's
        // checks, so an obstructed target is refused even if the superclass would accept it.
        if (isObstructed(potentialTarget))
            return false;
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        if (isObstructed(target))
            return false;
        return super.canFireAtTarget(target);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.0d;
    }

    /**
     * The 1.5 multipliers against heavy and cavalry units match the CounterHeavy and
     * CounterCavalry tags, while the light multiplier stays at 1.0.
     */
    @Override
    public double getHeavyDamageModifier() {
        return 1.5d;
    }

    @Override
    public double getCavalryDamageModifier() {
        return 1.5d;
    }

    //#endregion
}
