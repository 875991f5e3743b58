// Stand-in for Minecraft 1.21.1 net.minecraft.client.animation.AnimationChannel: only what this mod calls.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

public record AnimationChannel(AnimationChannel.Target target, Keyframe... keyframes) {
    public interface Interpolation {
        Vector3f apply(Vector3f destination, float keyframeDelta, Keyframe[] keyframes, int currentFrame, int targetFrame, float scale);
    }

    public static class Interpolations {
        public static final AnimationChannel.Interpolation LINEAR = (destination, delta, keyframes, current, target, scale) -> {
            Vector3f from = keyframes[current].target();
            Vector3f to = keyframes[target].target();
            return from.lerp(to, delta, destination).mul(scale);
        };
        public static final AnimationChannel.Interpolation CATMULLROM = (destination, delta, keyframes, current, target, scale) -> {
            Vector3f p0 = keyframes[Math.max(0, current - 1)].target();
            Vector3f p1 = keyframes[current].target();
            Vector3f p2 = keyframes[target].target();
            Vector3f p3 = keyframes[Math.min(keyframes.length - 1, target + 1)].target();
            destination.set(
                    catmullrom(delta, p0.x(), p1.x(), p2.x(), p3.x()) * scale,
                    catmullrom(delta, p0.y(), p1.y(), p2.y(), p3.y()) * scale,
                    catmullrom(delta, p0.z(), p1.z(), p2.z(), p3.z()) * scale);
            return destination;
        };

        private static float catmullrom(float delta, float c0, float c1, float c2, float c3) {
            return 0.5F * (2.0F * c1 + (c2 - c0) * delta + (2.0F * c0 - 5.0F * c1 + 4.0F * c2 - c3) * delta * delta
                    + (3.0F * c1 - c0 - 3.0F * c2 + c3) * delta * delta * delta);
        }
    }

    public interface Target {
        void apply(ModelPart modelPart, Vector3f vector);
    }

    public static class Targets {
        public static final AnimationChannel.Target POSITION = ModelPart::offsetPos;
        public static final AnimationChannel.Target ROTATION = ModelPart::offsetRotation;
        public static final AnimationChannel.Target SCALE = ModelPart::offsetScale;
    }
}
