package minelio.hundred_years_war.entity.entities;

import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1675;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.tags.CounterHeavy;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

/**
 * Crossbow-armed ranged unit that aims with a ballistic solution and leads moving targets. It is
 * tagged light, ranged and counter-heavy, and its damage modifiers against those classes are
 * returned below.
 */
public class CrossbowmanEntity extends BaseCombatEntity implements class_1603, UseCrossbow, LightUnit, RangedUnit, CounterHeavy {
    private static final float ATTACK_REACH = 80;
    private static final float MOVEMENT_SPEED = 0.3f;
    private static final float BASE_RANGED_ATTACK_DAMAGE = 3.5f;

    private static final class_2940<Integer> USE_ANGLE = class_2945.method_12791(
            CrossbowmanEntity.class,
            class_2943.field_13327
    );

    public CrossbowmanEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        this.method_49477(1.0f); // Set step height to 1
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(USE_ANGLE, 1);

    }

    public static class_5132.class_5133 createCrossbowmanAttributes() {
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
        // Main hand (crossbow)
        this.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8399));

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
    public void method_5652(class_2487 compound) {
        super.method_5652(compound);
    }

    @Override
    public void method_5749(class_2487 compound) {
        super.method_5749(compound);
    }

    @Override
    public int getBaseAttackAnimationTime() {
        class_1799 crossbowStack = this.method_5998(class_1268.field_5808);
        // Each level of this enchantment shortens the wind-up by 5 ticks. For example, level 3
        // gives 25 - 15 = 10 ticks.
        int quickChargeLevel = class_1890.method_8225(class_1893.field_9098, crossbowStack);
        int baseCooldown = 25; // Base cooldown without Quick Charge
        int cooldownReduction = quickChargeLevel * 5; // 5 ticks reduction per Quick Charge level
        return baseCooldown - cooldownReduction;
    }

    @Override
    public int getAttackDamageTickDelay(){
        Random random  = new Random();
        // This subtracts 0..9 random ticks from the animation time, with a floor of 5 ticks. For
        // example, 25 - 9 = 16, while a Quick Charge III result of 10 - 9 = 1 is raised to 5.
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(10),5);
    }

    @Override
    public int getAttackCoolDownDuration(){
        Random random  = new Random();

        // The cooldown is uniformly 60..79 ticks.
        return 60 + random.nextInt(20);
    }

    @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // Get crossbow enchantments
        class_1799 crossbowStack = this.method_5998(class_1268.field_5808);
        int piercingLevel = class_1890.method_8225(class_1893.field_9132, crossbowStack);
        // This result is discarded. The Quick Charge level only matters in
        // getBaseAttackAnimationTime.
        class_1890.method_8225(class_1893.field_9098, crossbowStack);
        boolean hasMultishot = class_1890.method_8225(class_1893.field_9108, crossbowStack) > 0;

        // Arrow speed and inaccuracy
        float speed = 3.0F;
        float inaccuracy = 2.0F;

        if (hasMultishot) {
            // Apply multishot logic
            for (int i = -1; i <= 1; i++) {
                class_1665 arrow = createArrow(crossbowStack, piercingLevel);
                shootArrowAtTarget(arrow, target, speed, inaccuracy, i * 10);
            }
        } else {
            // Normal single shot
            class_1665 arrow = createArrow(crossbowStack, piercingLevel);
            shootArrowAtTarget(arrow, target, speed, inaccuracy, 0);
        }

        // Play sound and clear the active item
        this.method_5783(class_3417.field_15187, 1.0F, 1.0F / (this.method_6051().method_43057() * 0.4F + 0.8F));
        this.method_6021();
    }

    // Separate method to create and configure the arrow
    private class_1665 createArrow(class_1799 crossbowStack, int piercingLevel) {
        class_1665 arrow = class_1675.method_18813(this, new class_1799(class_1802.field_8107), 1.0F);
        // Arrow damage comes from the ranged attribute, which grows on level-up, rather than from
        // the melee attack damage attribute.
        arrow.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));
        if (piercingLevel > 0) {
            // The level is narrowed to a byte, so levels above 127 would wrap around.
            arrow.method_7451((byte) piercingLevel);
        }
        return arrow;
    }

    // Separate method to handle arrow shooting logic
    private void shootArrowAtTarget(class_1665 arrow, class_1309 target, float speed, float inaccuracy, float yawOffset) {
        // Step 1: Calculate initial distance to target
        double dx = target.method_23317() - this.method_23317();
        double dz = target.method_23321() - this.method_23321();
        // The height is measured from the arrow's spawn height, not from the shooter's feet, so
        // the solver aims from where the projectile actually starts.
        double dy = target.method_23323(0.5) - arrow.method_23318();
        double distance = Math.sqrt(dx * dx + dz * dz);

        // A zero distance would cause a division by zero in the direction normalisation and in the
        // time-of-flight calculation.
        if (distance == 0) {
            return; // Target is at the same position as the arrow, abandon the shot
        }

        // Step 2: Solve for launch angle (alpha)
        double gravity = 0.05; // Gravity acceleration used in Minecraft
        double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

        // Check if projectile can reach the target directly
        // Or looking if the target is very close
        if ((!Double.isNaN(angles[1]) && isPathClear(arrow, angles[1], speed, dx, dy, dz, distance, target)) || distance < 5){

                // Use the lower angle (angles[1]) for a flatter launch
                double angle = angles[1];
                double randomSpeedOffset = getRandomInRange(-0.25, 0.75); // Generate a random value between -0.25 and 0.75

                // Step 3: Calculate time of flight with the random speed offset
                double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle)); // Time for the projectile to travel horizontally

                // Step 4: Predict the target's next position based on its velocity
                double targetVelocityX = target.method_18798().method_10216();
                double targetVelocityZ = target.method_18798().method_10215();
                double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
                double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;

                // Recalculate the distance and angle to the predicted position
                double predictedDistance = Math.sqrt((predictedX - this.method_23317()) * (predictedX - this.method_23317())
                        + (predictedZ - this.method_23321()) * (predictedZ - this.method_23321()));

                // Re-solve for the launch angle with the new predicted distance
                angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
                angle = angles[1]; // Use the lower angle (angles[1]) again

                // Calculate yaw (horizontal angle) towards the predicted target position
                double yaw = Math.atan2(predictedZ - this.method_23321(), predictedX - this.method_23317());

                // Adjust yaw for multishot
                double yawOffsetRadians = Math.toRadians(yawOffset);
                // Multishot passes -10, 0 and +10 degrees, which produces a three-arrow fan around
                // the predicted aim line.
                double adjustedYaw = yaw + yawOffsetRadians;

                // Calculate horizontal and vertical components of the velocity
                double horizontalSpeed = Math.cos(angle) * speed;

                // Set velocity components with spread and calculated angle
                float velocityX = (float) (horizontalSpeed * Math.cos(adjustedYaw));
                // Vertical speed comes from the launch angle alone. The shooter's pitch is not
                // used.
                float velocityY = (float) (Math.sin(angle) * speed);
                float velocityZ = (float) (horizontalSpeed * Math.sin(adjustedYaw));

                // Apply velocity to the arrow
                arrow.method_7485(velocityX, velocityY, velocityZ, speed, inaccuracy);

                // Add the arrow to the world
                this.method_37908().method_8649(arrow);

        } else {
            return;
        }
    }

    // Check if the projectile's initial path is free of blocks
    private boolean isPathClear(class_1665 arrow, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        class_243 startPos = this.method_33571(); // Entity's eye position

        // The vertical component tan(angle) is mixed with horizontal components that were divided
        // by the horizontal distance. The vector is then normalised, so only the direction
        // matters.
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        // Only the first 5 blocks of the launch direction are ray-traced. Obstacles beyond that do
        // not block the shot.
        class_243 endPos = startPos.method_1019(direction.method_1021(5)); // Increase length if needed for detection


        class_3965 hitResult = this.method_37908().method_17742(new class_3959(startPos, endPos, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, arrow));

        // A MISS result means no block lies on the short ray, so the shot is allowed.
        return hitResult.method_17783() == class_239.class_240.field_1333; // Return true if no block is in the way
    }

    // Check if the target is exposed to sky
    private boolean isTargetExposedToSky(class_1309 target) {
        class_2338 targetPos = target.method_24515(); // Get the block position of the target

        // Check a small area around the target for sky visibility
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                class_2338 posToCheck = targetPos.method_10069(x, 0, z); // Check a 3x3 grid area around the target
                if (this.method_37908().method_8311(posToCheck)) {
                    return true; // Return true if the sky is visible here
                }
            }
        }
        return false; // No sky visible
    }

    // Calculate launch angles for a given speed, gravity, distance, and height difference
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // This is the discriminant of the projectile range equation, v^4 - g(g*d^2 + 2*h*v^2).
        // With v=3, g=0.05, d=20 and h=0 it gives 81 - 0.05*20 = 80. A negative value means the
        // speed cannot reach that distance and height.
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);

        if (discriminant < 0) {
            // No real solution, return NaN
            return new double[]{Double.NaN, Double.NaN};
        }

        // Calculate two possible angles
        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        // The lower root gives the flat shot, and callers use only this one. With the example
        // numbers it is atan2(9 - 8.94, 1.0), which is about 3.4 degrees.
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);

        return new double[]{angle1, angle2};
    }
    // Method to get a random double within a given range
    public static double getRandomInRange(double min, double max) {
        return min + Math.random() * (max - min);
    }



    @Override
    protected void method_5959() {
        super.method_5959(); // Call the superclass's goal registration
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75D));

        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));

    }

    @Override
    public class_1792 getScrollType() {// Return the appropriate scroll based on the crossbowman's level
        switch (this.getEquipmentLevel()) {
            case 1:
                return HywItemRegistry.SCROLL_CROSSBOWMAN; // Level 1 scroll
            case 2:
                return HywItemRegistry.SCROLL_CROSSBOWMAN_1; // Level 2 scroll
            case 3:
                return HywItemRegistry.SCROLL_CROSSBOWMAN_2; // Level 3 scroll
            case 4:
                return HywItemRegistry.SCROLL_CROSSBOWMAN_3; // Level 4 scroll
            default:
                return null; // No scroll for higher levels or invalid levels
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
    protected void increaseStatsOnLevelUp() {
        // Call the superclass implementation to retain base stat increases
        super.increaseStatsOnLevelUp();

        // Additional leveling up effects specific to CrossbowmanEntity
        class_1324 rangedAttackDamage = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            // Each level-up adds 0.1 to the base ranged damage. For example, after two level-ups
            // 3.5 becomes 3.7.
            rangedAttackDamage.method_6192(rangedAttackDamage.method_6201() + 0.1);
        }



    }

    @Override
    public double getLightDamageModifier() {
        // Damage against light units is halved.
        return 0.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 1.5;
    }
}
