/*
 * Estimates a living entity's horizontal velocity from where it was the last time it was queried,
 * storing samples by UUID in a shared map. The first query for an entity falls back to its current
 * delta movement; later queries divide the position change by the ticks elapsed. Each call stores
 * a new sample. Samples older than 200 ticks are pruned, at most once every 20 ticks.
 */
package minelio.hundred_years_war.main.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TargetPredictionUtils {
    private static final long TARGET_MOTION_SAMPLE_TTL = 200L;
    private static final long CLEANUP_INTERVAL = 20L;
    private static final double DEFAULT_VELOCITY_SCALE = 0.7D;
    private static final Map<UUID, MotionSample> TARGET_MOTION_SAMPLES = new HashMap<>();
    private static long lastCleanupTick = -1L;

    private TargetPredictionUtils() {
    }

    public static Vec3 getHorizontalVelocity(LivingEntity target) {
        return getHorizontalVelocity(target, DEFAULT_VELOCITY_SCALE);
    }

    /**
     * @param velocityScale A factor applied to the measured horizontal velocity.
     *                      1.0 returns the raw velocity unchanged.
     */
    public static Vec3 getHorizontalVelocity(LivingEntity target, double velocityScale) {
        if (target == null) {
            return Vec3.ZERO;
        }

        long now = target.level().getGameTime();
        Vec3 currentPos = target.position();
        MotionSample sample = TARGET_MOTION_SAMPLES.get(target.getUUID());
        Vec3 velocity = Vec3.ZERO;

        if (sample != null) {
            // Example: x moving from 10 to 13 between ticks 100 and 103 gives vx 1.0, which the
            // default scale of 0.7 turns into 0.7. A second call in the same tick finds deltaTicks
            // 0 and returns zero.
            long deltaTicks = now - sample.tick;
            if (deltaTicks > 0) {
                double vx = (currentPos.x - sample.pos.x) / deltaTicks;
                double vz = (currentPos.z - sample.pos.z) / deltaTicks;
                velocity = new Vec3(vx, 0.0, vz);
            }
        } else {
            Vec3 delta = target.getDeltaMovement();
            velocity = new Vec3(delta.x, 0.0, delta.z);
        }

        TARGET_MOTION_SAMPLES.put(target.getUUID(), new MotionSample(currentPos, now));
        cleanupOldSamples(now);
        return velocityScale == 1.0 ? velocity : velocity.scale(velocityScale);
    }

    private static void cleanupOldSamples(long now) {
        // A value of -1 means no cleanup has run yet, so the first call always prunes.
        if (lastCleanupTick != -1L && now - lastCleanupTick < CLEANUP_INTERVAL) {
            return;
        }

        lastCleanupTick = now;
        TARGET_MOTION_SAMPLES.entrySet().removeIf(entry -> now - entry.getValue().tick > TARGET_MOTION_SAMPLE_TTL);
    }

    private record MotionSample(Vec3 pos, long tick) {
    }
}
