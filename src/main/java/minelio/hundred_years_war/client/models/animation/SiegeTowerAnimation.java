package minelio.hundred_years_war.client.models.animation;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Client-only keyframes of the siege tower's drawbridge. The "bridge" part is baked standing up
 * (turned pi/2 about X); deploying lowers it by 90 degrees onto the wall, undeploying raises it
 * again. Both clips last 1.5 seconds, the 30-tick cooldown the tower waits between flips, and hold
 * their last frame.
 */
public class SiegeTowerAnimation {

	/**
	 * The interpolation is linear, so the bridge turns at a steady 60 degrees per second.
	 */
	public static final AnimationDefinition DEPLOY = AnimationDefinition.Builder.withLength(1.5F)
		.addAnimation("bridge", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0.0F, KeyframeAnimations.degreeVec(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(-90.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.LINEAR)
		))
		.build();

	/**
	 * Starts at -90, the angle DEPLOY ends on. The two must stay equal or the bridge jumps when
	 * the clips swap.
	 */
	public static final AnimationDefinition UNDEPLOY = AnimationDefinition.Builder.withLength(1.5F)
		.addAnimation("bridge", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0.0F, KeyframeAnimations.degreeVec(-90.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.LINEAR)
		))
		.build();
}
