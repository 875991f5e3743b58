/*
 * Defines a 5-second mangonel attack animation that rotates two parts, roll1 and roll2, about
 * their x axes.
 */
package minelio.hundred_years_war.client.models.animation;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

public class MangonelsAnimation {

	/**
	 * Both channels use the same key times: they swing up by 0.5 s (roll1 to 77.5 degrees, roll2
	 * through 97.5 to 277.5), roll1 dips to 75 at 0.54167 and is back at 0.625, both hold until 1
	 * s, then both ease back to zero over the last 4 s. No looping() call is made, so it is not
	 * marked as looping. Channel names must match part names of the model it is applied to.
	 */
	public static final AnimationDefinition ATTACK = AnimationDefinition.Builder.withLength(5F)
		.addAnimation("roll1", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, 0F, 0F),
				AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.25F, KeyframeAnimations.degreeVec(7.5F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM),
			new Keyframe(0.5F, KeyframeAnimations.degreeVec(77.5F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM),
			new Keyframe(0.54167F, KeyframeAnimations.degreeVec(75F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM),
			new Keyframe(0.625F, KeyframeAnimations.degreeVec(77.5F, 0F, 0F),
				AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1F, KeyframeAnimations.degreeVec(77.5F, 0F, 0F),
				AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(0F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM)))
		.addAnimation("roll2", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, 0F, 0F),
				AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.25F, KeyframeAnimations.degreeVec(97.5F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM),
			new Keyframe(0.5F, KeyframeAnimations.degreeVec(277.5F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM),
			new Keyframe(0.54167F, KeyframeAnimations.degreeVec(277.5F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM),
			new Keyframe(0.625F, KeyframeAnimations.degreeVec(277.5F, 0F, 0F),
				AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1F, KeyframeAnimations.degreeVec(277.5F, 0F, 0F),
				AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(0F, 0F, 0F),
				AnimationChannel.Interpolations.CATMULLROM)))
		.build();
}
