// Stand-in for Minecraft 1.21.1 net.minecraft.client.animation.Keyframe: only what this mod calls.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public record Keyframe(float timestamp, Vector3f target, AnimationChannel.Interpolation interpolation) {
}
