package minelio.hundred_years_war.main.utils;

import net.minecraft.util.RandomSource;

/**
 * 投射物数学计算工具类
 */
public final class ProjectileMathUtils {

    private ProjectileMathUtils() {
        // 工具类，防止实例化
    }

    /**
     * 计算发射角度
     * 
     * @param initialVelocity 初速度
     * @param gravity 重力加速度
     * @param horizontalDistance 水平距离
     * @param verticalDifference 垂直高度差
     * @return 计算得到的角度数组 [高角度, 低角度]，如果无解则返回 NaN
     */
    public static double[] calculateLaunchAngles(double initialVelocity, double gravity, 
                                               double horizontalDistance, double verticalDifference) {
        double v2 = initialVelocity * initialVelocity;
        double d = horizontalDistance;
        double h = verticalDifference;
        double g = gravity;
        
        // 计算判别式
        double discriminant = (v2 * v2) - (g * (g * d * d + 2 * h * v2));
        
        // Negative means the target is out of reach at this speed.
        if (discriminant < 0) {
            // 无解
            return new double[]{Double.NaN, Double.NaN};
        }
        
        double sqrtDiscriminant = Math.sqrt(discriminant);
        
        // 计算两个可能的角度
        double angle1 = Math.atan2(v2 + sqrtDiscriminant, g * d);
        double angle2 = Math.atan2(v2 - sqrtDiscriminant, g * d);
        
        return new double[]{angle1, angle2};
    }

    /**
     * 在指定范围内随机生成一个值
     * 
     * @param min 最小值
     * @param max 最大值
     * @return 随机值
     */
    public static double getRandomInRange(double min, double max) {
        // Uses the global Math.random, not a seeded source; range is [min, max).
        return min + Math.random() * (max - min);
    }

    /**
     * 在指定范围内随机生成一个值
     * 
     * @param randomSource 随机源
     * @param min 最小值
     * @param max 最大值
     * @return 随机值
     */
    public static double getRandomInRange(RandomSource randomSource, double min, double max) {
        // Same [min, max) range, drawn from the given source so results follow its seed.
        return min + randomSource.nextDouble() * (max - min);
    }
}
