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

/**
 * Ranged unit armed with a handgonne that fires fast bullet entities. It shares its aiming scheme
 * with the crossbowman but never checks the path, and it also counters cavalry.
 */
public class HandgonneManEntity extends BaseCombatEntity implements class_1603, UseCrossbow, LightUnit, RangedUnit, CounterHeavy, CounterCavalry {
    private static final float ATTACK_REACH = 80;
    private static final float MOVEMENT_SPEED = 0.3f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 1.5f;

    private static final class_2940<Integer> USE_ANGLE = class_2945.method_12791(
            HandgonneManEntity.class,
            class_2943.field_13327
    );

    public HandgonneManEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0f); // Set step height to 1
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(USE_ANGLE, 1);

    }

    public static class_5132.class_5133 createHandgonneManAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, 80) // Follow range
                .method_26868(class_5134.field_23719, 0.3f) // Movement Speed
                .method_26868(class_5134.field_23721, 8.0f) // Attack Damage (not used for ranged attacks)
                .method_26868(class_5134.field_23724, 2.0f) // Armor
                .method_26868(class_5134.field_23716, 20.0f)
                .method_26868(class_5134.field_23718, 0.0f)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, BASE_RANGED_ATTACK_DAMAGE);
    }

    @Override
    public void method_5773() {
        super.method_5773();

    }


    @Override
    protected void setDefaultEquipment() {
        // Main hand (handgonne)
        this.method_5673(class_1304.field_6173, new class_1799(HywItemRegistry.HANDGONNE));

        // Off hand (empty)
        this.method_5673(class_1304.field_6171, class_1799.field_8037);

        // Head
        this.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8283));

        // Chest
        this.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8873));

        // Legs
        this.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8218));

        // Feet
        this.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8313));
    }


    @Override
    public int getBaseAttackAnimationTime() {

        // The handgonne has a fixed wind-up because it has no enchantment-based reduction.
        int baseCooldown = 20;


        return baseCooldown;
    }

    @Override
    public int getAttackDamageTickDelay(){
        Random random  = new Random();
        // This subtracts 0..14 random ticks from the 20-tick wind-up with a floor of 5, giving a
        // range of 6..20.
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(15),5);
    }

    @Override
    public int getAttackCoolDownDuration(){
        Random random  = new Random();

        // The cooldown is uniformly 70..99 ticks, which is longer than the crossbowman's.
        return 70 + random.nextInt(30);
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Handgonne has specific behavior:
        // - Bullets are much faster and less accurate than arrows
        // - No Multishot or other multi-projectile effects
        // - No Piercing effect

        float speed = 10F;
        float inaccuracy = 5.0F;

        // The bullet is created before the distance is measured, so its spawn height serves as the
        // aiming origin.
        BulletEntity bulletEntity = new BulletEntity(HywEntityRegistry.BULLET, this, method_37908());

        bulletEntity.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));

        double x = target.method_23317() - this.method_23317();
        double z = target.method_23321() - this.method_23321();
        double y = target.method_23323(0.5) - bulletEntity.method_23318();
        double distance = Math.sqrt(x * x + z * z);

        // The bullet was created but never added to the world, so returning here fires nothing.
        if (distance == 0) {
            return; // Target is at the same position as the bullet, abandon the shot
        }

        // Solve for launch angle (alpha)
        double gravity = 0.05; // Gravity acceleration used in Minecraft
        // At speed 10 the discriminant is rarely negative. For example, with d=80 and h=0 it gives
        // 10000 - 0.05*(0.05*6400) = 9999.984.
        double[] angles = calculateLaunchAngles(speed, gravity, distance, y);

        // Check if projectile can reach the target directly
        if ((!Double.isNaN(angles[1]) && isPathClear(bulletEntity, angles[1], speed, x, y, z, distance, target)) || distance < 5){

                // Use the lower angle (angles[1]) for a flatter launch
                double angle = angles[1];
                double randomSpeedOffset = getRandomInRange(-0.25, 0.75); // Generate a random value between -0.25 and 0.75

                // Calculate time of flight with the random speed offset
                double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle)); // Time for the projectile to travel horizontally

                // Predict the target's next position based on its velocity
                double targetVelocityX = target.method_18798().method_10216();
                double targetVelocityZ = target.method_18798().method_10215();
                double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
                double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

                // Recalculate the distance and angle to the predicted position
                double predictedDistance = Math.sqrt((predictedX - this.method_23317()) * (predictedX - this.method_23317())
                        + (predictedZ - this.method_23321()) * (predictedZ - this.method_23321()));

                // Re-solve for the launch angle with the new predicted distance
                angles = calculateLaunchAngles(speed, gravity, predictedDistance, y);
                angle = angles[1]; // Use the lower angle (angles[1]) again

                // Calculate yaw (horizontal angle) towards the predicted target position
                double yaw = Math.atan2(predictedZ - this.method_23321(), predictedX - this.method_23317());

                // Calculate horizontal and vertical components of the velocity
                double horizontalSpeed = Math.cos(angle) * speed;

                // Set velocity components with the calculated angle
                float velocityX = (float) (horizontalSpeed * Math.cos(yaw));
                float velocityY = (float) (Math.sin(angle) * speed);
                float velocityZ = (float) (horizontalSpeed * Math.sin(yaw));

                // Apply velocity to the bullet
                bulletEntity.method_7485(velocityX, velocityY, velocityZ, speed, inaccuracy);

                // Add the bullet to the world
                this.method_37908().method_8649(bulletEntity);

                // The pitch is in 1.3..1.8, and volume 5 makes the shot audible farther away than
                // a default sound.
                float randomPitch = 1.3f + (float) getRandomInRange(0, 0.5);
                this.method_5783(class_3417.field_15152, 5F, randomPitch);
                this.method_6021();

                // Particle effect
                if (this.method_37908() instanceof class_3218) {
                    // Calculate direction the handgonne man is firing
                    double dirX = Math.cos(yaw);
                    double dirZ = Math.sin(yaw);

                    // Spawn particles at the muzzle (1.5 blocks forward, slightly below eye level)
                    double eyeX = this.method_23317();
                    double eyeY = this.method_23318() + this.method_5751() - 0.15; // Slightly below eye level
                    double eyeZ = this.method_23321();

                    // Calculate final particle position
                    double particleX = eyeX + (dirX * 1.5); // Extend 1.5 blocks forward
                    // This uses the launch angle's sine for vertical lift over the same 1.5
                    // blocks, so the muzzle flash tilts with the shot.
                    double particleY = eyeY + (Math.sin(angle) * 1.5); // Apply vertical angle
                    double particleZ = eyeZ + (dirZ * 1.5); // Extend 1.5 blocks forward

                    spawnParticles(this.method_37908(), particleX, particleY, particleZ);
                }



        } else {
            return;
        }

    }

    private void spawnParticles(class_1937 world, double x, double y, double z) {
        if (world instanceof class_3218 serverLevel) {
            // This is a dense, slow puff of 20 particles. The second burst below is 5 particles at
            // a higher speed.
            sendParticlesToAllNearby(serverLevel, class_2398.field_11251, x, y, z, 20, 0.1, 0.1, 0.1, 0.02);

            sendParticlesToAllNearby(serverLevel, class_2398.field_11240,
                    x, y, z,
                    5,
                    0.1, 0.1, 0.1,
                    0.2);
        }
    }

    public <T extends class_2394> int sendParticlesToAllNearby(
            class_3218 serverLevel, T particleOptions,
            double x, double y, double z,
            int count,
            double xOffset, double yOffset, double zOffset,
            double speed) {
        // The true flag asks clients to show the particles regardless of their particle settings
        // or distance limits.
        class_2675 packet = new class_2675(
                particleOptions,
                true,
                x, y, z,
                (float) xOffset, (float) yOffset, (float) zOffset,
                (float) speed,
                count);
        int sentCount = 0;

        // The return value counts how many players actually received the packet.
        for (class_3222 serverPlayer : serverLevel.method_18456()) {
            if (sendParticlesToPlayer(serverLevel, serverPlayer, x, y, z, packet)) {
                sentCount++;
            }
        }
        return sentCount;
    }

    private boolean sendParticlesToPlayer(
            class_3218 serverLevel, class_3222 serverPlayer,
            double x, double y, double z,
            class_2596<?> packet) {
        // Comparing positions across dimensions would be meaningless, so players in other levels
        // are skipped.
        if (serverPlayer.method_37908() != serverLevel) {
            // Distance check is meaningless when the server level is not the same
            return false;
        }
        double distanceSquared = serverPlayer.method_19538().method_1025(new class_243(x, y, z));
        // Send the packet if the player is within 512 blocks.
        if (distanceSquared < 512.0 * 512.0) {
            serverPlayer.field_13987.method_14364(packet);
            return true;
        }
        return false;
    }

    // The path is always treated as clear
    private boolean isPathClear(class_1297 entity, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        return true;
    }


    // Calculate launch angles for a given speed, gravity, distance, and height difference
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        double speedSquared = speed * speed;
        double horizontalDistanceSquared = distance * distance;
        double heightDifferenceSquared = heightDifference * heightDifference;

        // Calculate discriminant to find the roots of the quadratic equation
        double discriminant = (speedSquared * speedSquared) - gravity * (gravity * horizontalDistanceSquared + 2 * heightDifference * speedSquared);

        if (discriminant < 0) {
            // No real solution, return NaN
            return new double[]{Double.NaN, Double.NaN};
        }

        // Calculate two possible solutions for the launch angle in radians
        double discriminantSqrt = Math.sqrt(discriminant);
        // atan of the ratio equals the crossbowman's atan2 form while the distance is positive. A
        // distance of 0 is excluded by the caller's earlier return.
        double term1 = Math.atan((speedSquared + discriminantSqrt) / (gravity * distance));
        double term2 = Math.atan((speedSquared - discriminantSqrt) / (gravity * distance));

        return new double[]{term1, term2}; // Angles in radians (one for a higher arc, one for a lower arc)
    }

    // Method to get a random double within a given range
    public static double getRandomInRange(double min, double max) {
        return min + Math.random() * (max - min);
    }

    @Override
    public class_1792 getScrollType() {// Return the appropriate scroll based on the handgonne man's level
        // Only levels 1 and 2 have scrolls. Any other level returns null.
        switch (this.getEquipmentLevel()) {
            case 1:
                return HywItemRegistry.SCROLL_HANDGONNE_MAN; // Level 1 scroll
            case 2:
                return HywItemRegistry.SCROLL_HANDGONNE_MAN_1; // Level 2 scroll
            default:
                return null; // No scroll for higher levels or invalid levels
        }
    }
    @Override
    protected void increaseStatsOnLevelUp() {
        // Call the superclass implementation to retain base stat increases
        super.increaseStatsOnLevelUp();

        // Additional leveling up effects specific to HandgonneManEntity
        class_1324 rangedAttackDamage = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Each level-up adds 0.1 to the base ranged damage, starting from 1.5.
            rangedAttackDamage.method_6192(rangedAttackDamage.method_6201() + 0.1);
        }
    }

    @Override
    public boolean isValidTarget(class_1309 potentialTarget) {
        // Check if the potential target is obstructed
        if (isObstructed(potentialTarget)) {
            return false; // Obstructed targets are not valid
        }
        // Call the superclass method to perform additional validity checks
        return super.isValidTarget(potentialTarget);
    }

    @Override
    public boolean canFireAtTarget(class_1309 target) {
        // Check if the target is obstructed
        if (isObstructed(target)) {
            return false; // Cannot fire at obstructed targets
        }
        // Call the superclass method to perform further checks
        return super.canFireAtTarget(target);
    }

    @Override
    public double getLightDamageModifier() {
        return 1.0;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.5;
    }

    @Override
    public double getCavalryDamageModifier() {
        // Damage against cavalry is 1.5 times normal, matching the CounterCavalry tag.
        return 1.5;
    }
}
