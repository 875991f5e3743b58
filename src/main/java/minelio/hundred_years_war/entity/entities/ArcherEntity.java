/*
 * Ranged combat unit that sets its attribute defaults, equipment, wander and look goals, and a
 * target selector. Each shot is built in method_7105. It makes an arrow and sets its damage from
 * RANGED_ATTACK_DAMAGE plus enchantment bonuses. It then raises arrow speed from 2.0 to 3.0 until
 * calculateLaunchAngles and isPathClear allow a low or a high arc. The chosen arc is stored in the
 * tracked USE_ANGLE value, which is read back to lead a moving target and pick the final angle and
 * spread. Level-ups raise the same damage attribute that each shot reads.
 */
package minelio.hundred_years_war.entity.entities;

import java.util.Random;
import java.util.function.Predicate;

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

import minelio.hundred_years_war.entity.entities.tags.CounterLight;
import minelio.hundred_years_war.entity.entities.tags.LightUnit;
import minelio.hundred_years_war.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.entity.goals.HywWaterAvoidingRandomStrollGoal;
import minelio.hundred_years_war.entity.goals.SkyExposedTargetGoal;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.registry.HywAttributes;
import minelio.hundred_years_war.registry.HywItemRegistry;

public class ArcherEntity extends BaseCombatEntity implements class_1603, HorseRider, LightUnit, RangedUnit, CounterLight {

    /**
     * Used for both field_23717 and HywAttributes.ATTACK_REACH in createArcherAttributes.
     */
    private static final float ATTACK_REACH = 100.0F;

    private static final float MOVEMENT_SPEED = 0.3F;

    private static final float BASE_RANGED_ATTACK_DAMAGE = 2.5F;

    /**
     * Tracked integer holding the arc of the current shot: -1 for none found, 0 for high arc, 1
     * for low arc. Because 0 and 1 match the indices returned by calculateLaunchAngles, it is used
     * directly as an array index.
     */
    private static final class_2940<Integer> USE_ANGLE = class_2945.method_12791(ArcherEntity.class, class_2943.field_13327);

    public ArcherEntity(class_1299<? extends class_1314> entityType, class_1937 world) {
        super(entityType, world);
        method_49477(1.0F);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Registers USE_ANGLE with default 1; getUseAngle and setUseAngle fail if this
        // registration is missing.
        this.field_6011.method_12784(USE_ANGLE, 1);
    }

    public static class_5132.class_5133 createArcherAttributes() {
        // The RANGED_ATTACK_DAMAGE default of 2.5 is the value method_7105 reads for every shot
        // and increaseStatsOnLevelUp raises.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23717, ATTACK_REACH)
                .method_26868(class_5134.field_23719, MOVEMENT_SPEED)
                .method_26868(class_5134.field_23721, 8.0D)
                .method_26868(class_5134.field_23724, 2.0F)
                .method_26868(class_5134.field_23716, 20.0D)
                .method_26868(class_5134.field_23718, 0.0D)
                .method_26868(HywAttributes.ATTACK_REACH, ATTACK_REACH)
                .method_26868(HywAttributes.RANGED_ATTACK_DAMAGE, 2.5D);
    }

    @Override
    public void method_5773() {
        super.method_5773();
    }

    @Override
    protected void setDefaultEquipment() {
        method_5673(class_1304.field_6173, new class_1799(class_1802.field_8102));
        method_5673(class_1304.field_6171, class_1799.field_8037);
        method_5673(class_1304.field_6169, new class_1799(class_1802.field_8283));
        method_5673(class_1304.field_6174, new class_1799(class_1802.field_8873));
        method_5673(class_1304.field_6172, new class_1799(class_1802.field_8218));
        method_5673(class_1304.field_6166, new class_1799(class_1802.field_8313));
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
        return 15;
    }

    @Override
    public int getAttackDamageTickDelay() {
        // Subtracts 0 to 4 from the 15-tick base, giving 11 to 15; the floor of 5 only matters if
        // the base drops below 9.
        Random random = new Random();
        return Math.max(getBaseAttackAnimationTime() - random.nextInt(5), 5);
    }

    @Override
    public int getAttackCoolDownDuration() {
        // Returns 3 to 10 inclusive, as nextInt(8) yields 0 to 7.
        Random random = new Random();
        return 3 + random.nextInt(8);
    }

     /**
      * Runs setup, arc search, lead prediction and launch in that order; any early return leaves
      * the arrow unspawned.
      */
     @Override
    public void method_7105(class_1309 target, float pullProgress) {
        // 使用类名和参数调用静态方法 method_18813 生成箭矢
        class_1665 arrow = class_1675.method_18813(this, new class_1799(class_1802.field_8107), pullProgress);

        // 设置箭矢的伤害值
        arrow.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE));

        // Enchantment levels are read from the stack in this hand, whatever item it holds.
        class_1799 bowStack = this.method_5998(class_1268.field_5808);

        int powerLevel = class_1890.method_8225(class_1893.field_9103, bowStack);
        int punchLevel = class_1890.method_8225(class_1893.field_9116, bowStack);
        int flameLevel = class_1890.method_8225(class_1893.field_9126, bowStack);

        // Bonus is level * 0.5 + 0.5 on top of the attribute damage, so level 2 takes 2.5 to 4.0.
        if (powerLevel > 0) {
            arrow.method_7438(arrow.method_7448() + (double) powerLevel * 0.5 + 0.5);
        }
        if (punchLevel > 0) {
            arrow.method_7449(punchLevel);
        }
        if (flameLevel > 0) {
            arrow.method_5639(100);
        }

        // 计算目标与弓手之间的距离差
        double dx = target.method_23317() - this.method_23317();
        double dz = target.method_23321() - this.method_23321();
        // Vertical offset runs from the arrow's spawn height to the target's mid-height, which
        // keeps it consistent with the launch point.
        double dy = target.method_23323(0.5) - arrow.method_23318();
        double distance = Math.sqrt(dx * dx + dz * dz);  // 目标与射手的水平距离

        // Guards the later division by distance in the flight-time estimate and in isPathClear's
        // direction vector.
        if (distance == 0) return;  // 如果目标与射手距离为0，直接返回

        // 设置初始速度和重力加速度
        float speed = 2.0F;  // 箭的初始飞行速度
        double gravity = 0.05;  // 假设的重力加速度
        double angle = Double.NaN;  // 跟踪最终使用的角度
        float maxArrowSpeed = 3.0F;
        float miss = 2.5F;

        // Sets the -1 sentinel before the loop, which tries speeds 2.0, 2.25, 2.5, 2.75 and 3.0.
        // At each speed it tries the low arc first and then the high arc. If neither works at 3.0,
        // the sentinel remains and the shot is abandoned.
        this.setUseAngle(-1);
        // Loop to find the optimal angle and speed combination
        while (speed <= maxArrowSpeed) {
            // Calculate the required angles from current position to target
            double[] angles = calculateLaunchAngles(speed, gravity, distance, dy);

            // Use the direct shot if the target is not obstructed (or while riding), or if it is too close
            if ((!this.isObstructed(target) || this.method_5765()) && (!Double.isNaN(angles[1]) || distance < 5)) {
                // The low arc is taken when line of sight is open, or method_5765 is true, and
                // either the arc exists or the target is under 5 blocks away.
                angle = angles[1]; // Using the low arc (direct) trajectory
                this.setUseAngle(1);
                break;
            }

            // Check if high arc shot is clear and feasible
            if (!Double.isNaN(angles[0]) && isPathClear(arrow, angles[0], speed, dx, dy, dz, distance, target)) {
                // The high arc is only a fallback and must pass the short ray test in isPathClear.
                angle = angles[0]; // Using the high arc (indirect) trajectory
                this.setUseAngle(0);
                break;
            }

            // Increase speed for next iteration
            speed += 0.25F;
            // Stops once speed reaches 3.25, so speed never goes past maxArrowSpeed into the next
            // iteration.
            if (speed > maxArrowSpeed) break; // Break if max speed exceeded, prevent no feasible angle
        }

        // If no valid angle was found, return early
        if (this.getUseAngle() == -1) return;

        // The offset is in [-0.25, 0.75), so the flight-time estimate uses an effective speed
        // between speed - 0.75 and speed + 0.25, which always stays positive. Example: distance
        // 20, speed 2, low angle about 7.2 degrees, offset 0.25 gives 20 / (1.75 * 0.992), about
        // 11.5 ticks. A target moving 0.1 per tick along x is then led by about 1.15.
        double randomSpeedOffset = getRandomInRange(-0.25, 0.75);
        // Calculate predicted intercept
        double timeToTarget = distance / ((speed - randomSpeedOffset) * Math.cos(angle));  // 计算到达目标的时间
        double targetVelocityX = target.method_18798().method_10216();
        double targetVelocityZ = target.method_18798().method_10215();

        // 计算目标的预期位置
        double predictedX = target.method_23317() + targetVelocityX * timeToTarget;
        double predictedZ = target.method_23321() + targetVelocityZ * timeToTarget;
        // Horizontal distance from the archer to the predicted spot, used to re-solve the angles
        // at the same speed and height offset.
        double predictedDistance = Math.sqrt((predictedX - this.method_23317()) * (predictedX - this.method_23317()) +
                (predictedZ - this.method_23321()) * (predictedZ - this.method_23321()));

         // Recalculate launch angles with predicted distance
        double[] angles = calculateLaunchAngles(speed, gravity, predictedDistance, dy);
        // The lead can push the target out of range at the chosen speed, and then no shot is
        // fired.
        if (Double.isNaN(angles[0]) && Double.isNaN(angles[1])) return; // No feasible angle to predicted position

        // Keeps the arc type chosen in the search loop and only updates its angle for the
        // predicted distance.
        angle = angles[this.getUseAngle()];

        // 计算目标与弓手之间的水平距离
        dx = predictedX - this.method_23317();
        dz = predictedZ - this.method_23321();
        // Recomputed from the predicted point so the horizontal direction aims at where the target
        // is expected to be.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);  // 水平距离

        // 再次检查水平距离是否为0，如果为0则直接返回
        if (horizontalDistance == 0) return;  // 如果水平距离为0，直接返回

        // 使用最佳的抛射角度来计算发射速度的分量
        double horizontalSpeed = speed * Math.cos(angle);  // 计算水平方向上的速度
        // Splits speed by the angle. The horizontal part is spread over x and z by the unit
        // direction (dx, dz) / horizontalDistance, and the vertical part becomes velocityY.
        double verticalSpeed = speed * Math.sin(angle);  // 计算垂直方向上的速度

        // 根据计算出的角度和速度设置箭矢的发射方向
        float velocityX = (float)((dx / horizontalDistance) * horizontalSpeed);  // 水平方向上的速度分量
        float velocityY = (float) verticalSpeed;  // 垂直方向上的速度分量
        float velocityZ = (float)((dz / horizontalDistance) * horizontalSpeed);  // 水平方向上的速度分量

        // High-arc shots get a wider spread of 3.5 instead of 2.5. Damage is reset to 1.5 times
        // the attribute and the power term is then re-added. With an attribute of 2.5 and no power
        // level, that is 3.75 + 0.5 = 4.25.
        if (this.getUseAngle() == 0) {
            miss = 3.5f;
            arrow.method_7438(this.method_26825(HywAttributes.RANGED_ATTACK_DAMAGE) * 1.5);
            arrow.method_7438(arrow.method_7448() + (double) powerLevel * 0.5 + 0.5);
        }

        // 设置箭矢的速度向量和精度
        arrow.method_7485(velocityX, velocityY, velocityZ, speed, miss);

        // 播放箭矢发射的声音
        this.method_5783(class_3417.field_14633, 1.0F, 1.0F / (this.method_6051().method_43057() * 0.4F + 0.8F));

        // 将箭矢生成到世界中
        this.method_37908().method_8649(arrow);
        this.method_6021();
    }

    /**
     * Casts only a 5-unit ray from method_33571 along the launch direction, not along the whole
     * arc. A high arc is therefore judged by what sits directly above and ahead of the archer.
     */
    private boolean isPathClear(class_1665 arrow, double angle, float speed, double dx, double dy, double dz, double distance, class_1309 target) {
        // Calculate the end point of a short ray along the launch direction
        class_243 startPos = this.method_33571();

        // The horizontal part comes from the horizontal distance and the vertical part from
        // tan(angle). The vector is normalised afterwards.
        class_243 direction = new class_243(dx / distance, Math.tan(angle), dz / distance).method_1029();
        // The vector (dx/d, tan(angle), dz/d) is normalised before scaling. At about 82.8 degrees,
        // tan is about 7.87, so the ray points almost straight up.
        class_243 endPos = startPos.method_1019(direction.method_1021(5));

        // Perform ray tracing to check if the path is obstructed
        class_3965 hitResult = this.method_37908().method_17742(
                new class_3959(
                        startPos,
                        endPos,
                        class_3959.class_3960.field_17558,  // 使用常量
                        class_3959.class_242.field_1348,    // 使用常量
                        arrow
                )
        );

        // Clear only when the ray result is of type field_1333; any other result type counts as
        // blocked.
        return hitResult.method_17783() == class_239.class_240.field_1333;
    }


    /**
     * Solves the projectile equation with discriminant v^4 - g(g x^2 + 2 y v^2) and returns {high,
     * low} angles, or two NaNs when the discriminant is negative. Example: v 2, g 0.05, x 20, y 0
     * gives D = 16 - 1 = 15. The high angle is atan2(4 + 3.87, 1), about 82.8 degrees, and the low
     * one is atan2(0.13, 1), about 7.2 degrees.
     */
    private double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // At x 100 and y 0, speed 2 gives 16 - 25 < 0 and no solution, while speed 2.25 gives
        // about 25.6 - 25 > 0. This is why the caller raises the speed step by step.
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }

        double angle1 = Math.atan2(speed * speed + Math.sqrt(discriminant), gravity * distance);
        double angle2 = Math.atan2(speed * speed - Math.sqrt(discriminant), gravity * distance);
        return new double[]{angle1, angle2};
    }

    @Override
    protected void method_5959() {
        super.method_5959();  // 调用父类方法

        // Added after super's goals, at priorities 5 to 7, below anything super registers at
        // higher priority.
        this.field_6201.method_6277(5, new HywWaterAvoidingRandomStrollGoal(this, 0.75));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 4.0F));
        this.field_6201.method_6277(7, new class_1376(this));

    }

    @Override
    public void addTargetSelector() {

        Predicate<class_1309> unifiedPredicate = this::isValidTarget;  // 使用父类的目标判定

        // A single target goal at priority 1 whose filter is isValidTarget.
        this.field_6185.method_6277(1, new SkyExposedTargetGoal(
                this,
                class_1309.class,
                10,
                true,
                false,
                unifiedPredicate
        ));
    }

    public int getUseAngle() {
        return (Integer) this.field_6011.method_12789(USE_ANGLE);
    }

    public void setUseAngle(int useAngle) {
        this.field_6011.method_12778(USE_ANGLE, useAngle);
    }

    // 生成给定范围内的随机值
    public static double getRandomInRange(double min, double max) {
        // Returns a value in [min, max), since Math.random() is never 1.
        return min + (Math.random() * (max - min));
    }

    @Override
    public class_1792 getScrollType() {
        // Equipment levels 1 to 4 map to the four scroll items; any other level yields null, which
        // callers must handle.
        return switch (getEquipmentLevel()) {
            case 1 -> HywItemRegistry.SCROLL_ARCHER;
            case 2 -> HywItemRegistry.SCROLL_ARCHER_1;
            case 3 -> HywItemRegistry.SCROLL_ARCHER_2;
            case 4 -> HywItemRegistry.SCROLL_ARCHER_3;
            default -> null;
        };
    }

    @Override
    protected void increaseStatsOnLevelUp() {
        super.increaseStatsOnLevelUp();
        // Each level-up adds 0.1 through method_6201 and method_6192 when the attribute exists, so
        // three level-ups take 2.5 to 2.8.
        class_1324 rangedAttackDamage = this.method_5996(HywAttributes.RANGED_ATTACK_DAMAGE);
        if (rangedAttackDamage != null) {
            rangedAttackDamage.method_6192(rangedAttackDamage.method_6201() + 0.1);
        }
    }

    @Override
    public double getLightDamageModifier() {
        // Fixed multipliers returned to whatever reads them through the unit interfaces; they do
        // not change with level.
        return 1.5;
    }

    @Override
    public double getHeavyDamageModifier() {
        return 0.5;
    }

    @Override
    public class_1309 asLivingEntity() {
        return this;
    }

    @Override
    public boolean hasValidTarget() {
        // True whenever getHywTarget returns any non-null entity.
        return getHywTarget() != null;
    }

    @Override
    public double getHorseSpeed() {
        // Fixed speed value handed out through HorseRider.
        return 0.38;
    }
}
