// Stand-in for Minecraft 1.21.1 net.minecraft.client.animation.KeyframeAnimations: only what this mod calls.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

public class KeyframeAnimations {
    public static void animate(HierarchicalModel<?> model, AnimationDefinition animationDefinition, long accumulatedTime, float scale, Vector3f animationVecCache) {
        float elapsed = getElapsedSeconds(animationDefinition, accumulatedTime);
        for (Map.Entry<String, List<AnimationChannel>> entry : animationDefinition.boneAnimations().entrySet()) {
            Optional<ModelPart> part = model.getAnyDescendantWithName(entry.getKey());
            List<AnimationChannel> channels = entry.getValue();
            part.ifPresent(modelPart -> channels.forEach(channel -> {
                Keyframe[] keyframes = channel.keyframes();
                int current = Math.max(0, firstAtOrAfter(keyframes, elapsed) - 1);
                int target = Math.min(keyframes.length - 1, current + 1);
                Keyframe from = keyframes[current];
                Keyframe to = keyframes[target];
                float sinceFrom = elapsed - from.timestamp();
                float delta = target != current ? clamp(sinceFrom / (to.timestamp() - from.timestamp()), 0.0F, 1.0F) : 0.0F;
                to.interpolation().apply(animationVecCache, delta, keyframes, current, target, scale);
                channel.target().apply(modelPart, animationVecCache);
            }));
        }
    }

    // The index of the first keyframe whose time is at or after the elapsed time (keyframes.length if none).
    private static int firstAtOrAfter(Keyframe[] keyframes, float elapsed) {
        int low = 0;
        int high = keyframes.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (elapsed <= keyframes[mid].timestamp()) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    private static float getElapsedSeconds(AnimationDefinition animationDefinition, long accumulatedTime) {
        float seconds = (float) accumulatedTime / 1000.0F;
        return animationDefinition.looping() ? seconds % animationDefinition.lengthInSeconds() : seconds;
    }

    public static Vector3f posVec(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f degreeVec(float xDegrees, float yDegrees, float zDegrees) {
        return new Vector3f(xDegrees * ((float) Math.PI / 180F), yDegrees * ((float) Math.PI / 180F), zDegrees * ((float) Math.PI / 180F));
    }

    public static Vector3f scaleVec(double xScale, double yScale, double zScale) {
        return new Vector3f((float) (xScale - 1.0), (float) (yScale - 1.0), (float) (zScale - 1.0));
    }
}
