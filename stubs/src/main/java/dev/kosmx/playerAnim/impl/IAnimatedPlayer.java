// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.impl.IAnimatedPlayer: only what this mod calls.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import net.minecraft.resources.ResourceLocation;

public interface IAnimatedPlayer {
    AnimationStack getAnimationStack();

    AnimationApplier playerAnimator_getAnimation();

    IAnimation playerAnimator_getAnimation(ResourceLocation id);

    IAnimation playerAnimator_setAnimation(ResourceLocation id, IAnimation animation);
}
