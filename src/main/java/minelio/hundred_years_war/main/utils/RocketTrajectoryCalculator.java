/*
 * Finds launch parameters for a rocket aimed from one point at another by trial.
 * calculateRocketTrajectory turns the offset into a horizontal distance, a height difference and a
 * yaw, then asks calculateVelocityForFixedAngle for a speed at one pitch or at each pitch in a
 * list. That search steps a test velocity up and halves the step after each overshoot, judging
 * every guess with getSimulatedHitDistance, a tick loop that thrusts while the rocket burns and
 * applies gravity afterwards. createLaunchVector turns yaw, pitch and speed into a Vec3, and
 * calculateForRocketLauncher wraps it all with a ratio-based angle, fallback pitches and optional
 * random spread.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 火箭轨迹计算工具类
 * 提供固定角度的初速度计算和精准命中控制
 */
public class RocketTrajectoryCalculator {
    
    // 火箭物理常量
    private static final float GRAVITY = 9.81f; // 重力加速度 m/s²
    /**
     * Subtracted from the vertical tick motion on each simulated tick once the burn has ended.
     */
    private static final float GRAVITY_TICK = 0.024525002f; // 每tick的重力减速度
    /**
     * Sets the burn length: the simulation burns for (int)(|tick motion| × 20 × 3) ticks, which
     * for a positive velocity v is about 3v, e.g. v = 10 gives about 30 burn ticks.
     */
    private static final float BURN_TIME_FACTOR = 3.0f; // 燃烧时间因子
    /**
     * Per-tick thrust added along the launch direction while the simulated rocket burns.
     */
    private static final float ACCELERATION_FACTOR = 0.01f; // 加速度因子
    
    // 轨迹计算参数
    private static final int MAX_ITERATIONS = 50; // 最大迭代次数
    /**
     * First step of the velocity search, halved on every overshoot; the loop stops once the step
     * drops below 0.01, which takes ten halvings (5.29 / 1024 ≈ 0.005).
     */
    private static final float VELOCITY_INCREMENT_START = 5.29f; // 初始速度增量
    
    /**
     * Outcome of a search; pitch is in degrees above the horizontal, and on success launchVector
     * has length velocity.
     */
    public static class TrajectoryResult {
        public final float velocity;    // 初速度
        public final float pitch;       // 俯仰角
        public final Vec3 launchVector; // 发射方向向量
        public final boolean success;   // 计算是否成功
        
        public TrajectoryResult(float velocity, float pitch, Vec3 launchVector, boolean success) {
            this.velocity = velocity;
            this.pitch = pitch;
            this.launchVector = launchVector;
            this.success = success;
        }
        
        /**
         * Zero speed, pitch and vector, so success is the only field that tells a failure apart.
         */
        public static TrajectoryResult failure() {
            return new TrajectoryResult(0, 0, Vec3.ZERO, false);
        }
    }
    
    /**
     * 计算火箭轨迹 - 根据起始点和目标点计算最佳发射参数
     * @param startPos 起始位置
     * @param targetPos 目标位置  
     * @param fixedPitch 固定俯仰角（可选，为null时自动选择最佳角度）
     * @return 轨迹计算结果
     */
    public static TrajectoryResult calculateRocketTrajectory(Vec3 startPos, Vec3 targetPos, Float fixedPitch) {
        // 计算目标的相对位置
        float dx = (float)(targetPos.x - startPos.x);
        float dy = (float)(targetPos.y - startPos.y); // 高度差
        float dz = (float)(targetPos.z - startPos.z);
        
        // 计算水平距离
        float horizontalDistance = Mth.sqrt(dx * dx + dz * dz);
        
        // 计算水平朝向角度
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        
        // 如果指定了固定角度，直接计算该角度下的初速度
        if (fixedPitch != null) {
            // Unlike the automatic branch, a fixed pitch accepts any positive speed with no 60
            // cap; a -1 from the search falls through to failure.
            float velocity = calculateVelocityForFixedAngle(horizontalDistance, dy, fixedPitch);
            if (velocity > 0) {
                Vec3 launchVector = createLaunchVector(yaw, fixedPitch, velocity);
                return new TrajectoryResult(velocity, fixedPitch, launchVector, true);
            }
        } else {
            // 自动选择最佳角度范围进行搜索
            float[] testAngles = {39.0f, 35.0f, 45.0f, 30.0f, 50.0f, 25.0f, 55.0f, 20.0f, 60.0f, 15.0f};
            
            // Pitches are tried in this order, spreading outward from 39°; the first giving a
            // speed in (0, 60] is returned, so later pitches are not compared.
            for (float testPitch : testAngles) {
                float velocity = calculateVelocityForFixedAngle(horizontalDistance, dy, testPitch);
                if (velocity > 0 && velocity <= 60.0f) { // 限制最大初速度
                    Vec3 launchVector = createLaunchVector(yaw, testPitch, velocity);
                    return new TrajectoryResult(velocity, testPitch, launchVector, true);
                }
            }
        }
        
        return TrajectoryResult.failure();
    }
    
    /**
     * 固定角度求初速度 - 采用二分法逼近
     * @param horizontalDistance 水平距离
     * @param verticalDistance 垂直距离（目标高度 - 起始高度）
     * @param pitch 俯仰角
     * @return 计算出的初速度，-1表示无法到达目标
     */
    private static float calculateVelocityForFixedAngle(float horizontalDistance, float verticalDistance, float pitch) {
        // bestVelocity holds the last guess that fell short, or the stepped-back speed after an
        // overshoot; reachable turns true on a hit or on any overshoot.
        float bestVelocity = 0;
        boolean reachable = false;
        float velocityIncrement = VELOCITY_INCREMENT_START;
        float testVelocity = 1.0f; // 初始速度为1 m/s
        
        // 角度转换
        float adjustedAngle = 90.0f - pitch;
        
        // Example from the start: 1 and 6.29 fall short and 11.58 overshoots, so the search backs
        // to 6.29, halves the step to 2.645 and tries 8.935 next.
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            // 模拟火箭轨迹
            boolean hitsTarget = simulateRocketTrajectory(horizontalDistance, verticalDistance, 
                                                        adjustedAngle, testVelocity);
            
            // A hit means the simulated landing distance is within 3 blocks of the target
            // distance.
            if (hitsTarget) {
                bestVelocity = testVelocity;
                reachable = true;
                break;
            }
            
            // 检查是否能到达目标
            float hitDistance = getSimulatedHitDistance(horizontalDistance, verticalDistance,
                                                      adjustedAngle, testVelocity);
            
            // The simulation is run a second time to learn whether the miss was short or long.
            if (hitDistance < horizontalDistance) {
                // 未到达，增加速度
                bestVelocity = testVelocity;
                testVelocity += velocityIncrement;
            } else {
                // 已穿过目标，减少速度
                testVelocity -= velocityIncrement;
                // An overshoot proves the target can be reached, so a speed is returned even if no
                // later pass lands a hit.
                reachable = true;
                bestVelocity = testVelocity;
                velocityIncrement *= 0.5f; // 减半增量
                testVelocity += velocityIncrement;
            }
            
            // The step only shrinks on overshoots, so a target that is never passed runs all 50
            // passes and yields -1.
            if (velocityIncrement < 0.01f) break; // 精度够了
        }
        
        // Without a hit or an overshoot, or at zero or less, no usable speed was found, reported as -1.
        return reachable && bestVelocity > 0 ? bestVelocity : -1;
    }
    
    /**
     * 模拟火箭轨迹 - 判断是否命中目标
     */
    private static boolean simulateRocketTrajectory(float targetX, float targetY, float angle, float velocity) {
        float hitDistance = getSimulatedHitDistance(targetX, targetY, angle, velocity);
        return Math.abs(hitDistance - targetX) < 3.0f; // 命中精度±3格
    }
    
    /**
     * 仿真火箭发射 - 返回在目标高度时的水平距离
     */
    private static float getSimulatedHitDistance(float targetX, float targetY, float angle, float velocity) {
        // 初始设置
        float posX = 0, posY = 0;
        // angle is measured from the vertical (90 - pitch), so sine gives the horizontal part and
        // cosine the vertical; 0.05 is one twentieth, turning a per-second speed into per-tick
        // motion.
        float motionX = Mth.sin((float) Math.toRadians(angle)) * velocity * 0.05f; // 转换为tick单位
        float motionY = Mth.cos((float) Math.toRadians(angle)) * velocity * 0.05f;
        
        // 计算燃烧时间
        float motionMagnitude = Mth.sqrt(motionX * motionX + motionY * motionY);
        int rocketBurnTime = (int) (motionMagnitude * 20 * BURN_TIME_FACTOR);
        
        // 加速度向量
        float accelX = motionX / motionMagnitude * ACCELERATION_FACTOR;
        float accelY = motionY / motionMagnitude * ACCELERATION_FACTOR;
        // From here the tick motion restarts at a single thrust step; the converted velocity
        // reaches the path only through rocketBurnTime and the direction.
        motionX = accelX;
        motionY = accelY;
        
        // 仿真循环
        int maxTicks = 1000; // 最大仿真tick数
        // Position moves by the old motion first, then motion changes: thrust while burn ticks
        // remain, gravity only afterwards.
        for (int tick = 0; tick < maxTicks; tick++) {
            // 更新位置
            posX += motionX;
            posY += motionY;
            
            // 加速或减速
            if (rocketBurnTime > 0) {
                rocketBurnTime--;
                motionX += accelX;
                motionY += accelY;
            } else {
                motionY -= GRAVITY_TICK;
            }
            
            // 检查是否到达目标高度
            if (posY <= targetY && motionY <= 0) {
                // 插值计算目标高度的水平距离
                float timeFraction = (targetY - (posY - motionY)) / motionY;
                // The first tick at or below target height while descending ends the run,
                // interpolating along the last step's motion toward where it crossed targetY.
                return posX + motionX * timeFraction;
            }
            
            // 防止无限循环
            if (posX > targetX * 2) break;
        }
        
        // Reached after 1000 ticks or once posX passes twice the target distance. With a
        // horizontal distance of 0 that break fires on the first tick for a pitch between 0 and
        // 90°, so the tiny posX counts as a hit and speed 1 is returned.
        return posX; // 返回当前水平距离
    }
    
    /**
     * 创建发射向量
     */
    private static Vec3 createLaunchVector(float yaw, float pitch, float velocity) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        
        // Here pitch is above the horizontal, unlike the simulation's angle from vertical.
        // Example: dx = 10, dz = 0 gives yaw = atan2(-10, 0) = -90°, so vx equals the horizontal
        // part and vz = 0.
        double horizontalComponent = velocity * Math.cos(pitchRad);
        double verticalComponent = velocity * Math.sin(pitchRad);
        
        // yaw 按 atan2(-dx, dz) 定义，x 分量需取反才指向目标
        double vx = -horizontalComponent * Math.sin(yawRad);
        double vy = verticalComponent;
        double vz = horizontalComponent * Math.cos(yawRad);
        
        return new Vec3(vx, vy, vz);
    }
    
    /**
     * 计算最优发射角度 - 根据距离和高度差自动选择
     */
    public static float calculateOptimalLaunchAngle(Vec3 startPos, Vec3 targetPos) {
        // The height difference is divided by the horizontal distance floored at 1, so a target
        // straight above does not divide by zero.
        double heightDiff = targetPos.y - startPos.y;
        double horizontalDistance = Math.sqrt(
            Math.pow(targetPos.x - startPos.x, 2) + 
            Math.pow(targetPos.z - startPos.z, 2)
        );
        
        // 根据高度差调整角度范围
        float heightRatio = (float) (heightDiff / Math.max(horizontalDistance, 1.0));
        
        // Worked values: ratio 1.0 gives min(75, 75) = 75; 0.3 gives 49.5; anything in (-0.2, 0.2]
        // gives 39; -0.3 gives 32; -1.0 gives max(25, 22) = 25, so results stay within 25 to 75°.
        if (heightRatio > 0.5f) {
            // 目标明显高于起始点，使用高角度
            return Math.min(75.0f, 55.0f + heightRatio * 20.0f);
        } else if (heightRatio > 0.2f) {
            // 目标稍高，使用中高角度
            return 45.0f + heightRatio * 15.0f;
        } else if (heightRatio > -0.2f) {
            // 目标同高或稍低，使用标准角度
            return 39.0f;
        } else if (heightRatio > -0.5f) {
            // 目标稍低，使用中低角度
            return 35.0f + heightRatio * 10.0f;
        } else {
            // 目标明显低于起始点，使用最低可用角度
            return Math.max(25.0f, 30.0f + heightRatio * 8.0f);
        }
    }
    
    /**
     * 为火箭炮计算发射参数 - 包含随机误差和备用角度方案
     */
    public static TrajectoryResult calculateForRocketLauncher(Vec3 startPos, Vec3 targetPos, boolean addRandomSpread) {
        // 首先尝试最优角度
        float optimalAngle = calculateOptimalLaunchAngle(startPos, targetPos);
        // The chosen angle goes through the fixed-pitch path, so no 60 speed cap applies here or
        // to the fallbacks.
        TrajectoryResult result = calculateRocketTrajectory(startPos, targetPos, optimalAngle);
        
        // 如果最优角度失败，尝试备用角度
        if (!result.success) {
            // Fallbacks are tried in array order; if all fail, result is the last failure.
            float[] fallbackAngles = generateFallbackAngles(optimalAngle);
            
            for (float angle : fallbackAngles) {
                result = calculateRocketTrajectory(startPos, targetPos, angle);
                if (result.success) break;
            }
        }
        
        if (result.success && addRandomSpread) {
            // 添加随机偏差以模拟火箭炮的瞄准精度
            float accuracy = 0.25f; // 基础精度
            // Each (Math.random() - 0.5) × 2 lies in [-1, 1), so yaw shifts by up to 7.5° (0.75 ×
            // 10) and pitch by up to 11.25° (0.75 × 15).
            float yawSpread = (float)(Math.random() - 0.5) * 2.0f * (1.0f - accuracy) * 10.0f;
            float pitchSpread = (float)(Math.random() - 0.5) * 2.0f * (1.0f - accuracy) * 15.0f;
            // Speed only rises, by 2%; e.g. 20 becomes 20.4.
            float velocityAdjustment = result.velocity / 50.0f;
            
            // 重新计算修正后的向量
            float newYaw = (float) Math.toDegrees(Math.atan2(-result.launchVector.x, result.launchVector.z)) + yawSpread;
            // Yaw is read back from the vector with the same atan2(-x, z) convention that built
            // it; the jittered pitch is clamped to 15–75° and speed kept at least 1.
            float newPitch = Math.max(15.0f, Math.min(75.0f, result.pitch + pitchSpread));
            float newVelocity = Math.max(1.0f, result.velocity + velocityAdjustment);
            
            Vec3 adjustedVector = createLaunchVector(newYaw, newPitch, newVelocity);
            return new TrajectoryResult(newVelocity, newPitch, adjustedVector, true);
        }
        
        return result;
    }
    
    /**
     * 生成备用角度方案
     */
    private static float[] generateFallbackAngles(float optimalAngle) {
        // Ten candidates: the optimal angle ±5 and ±10, then fixed pitches; values can repeat,
        // e.g. an optimal 39 is retried, and an optimal 75 yields 80 and 85.
        return new float[] {
            // 在最优角度附近寻找替代角度
            optimalAngle + 5.0f, optimalAngle - 5.0f,
            optimalAngle + 10.0f, optimalAngle - 10.0f,
            // 经典高弹道角度
            45.0f, 39.0f, 55.0f,
            // 平射弹道角度
            30.0f, 65.0f, 25.0f
        };
    }
}
