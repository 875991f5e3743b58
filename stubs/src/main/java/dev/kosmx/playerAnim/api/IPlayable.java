// Stand-in for the playerAnimator mod: what PlayerAnimationRegistry hands out (KeyframeAnimation is one): only what this mod calls.
package dev.kosmx.playerAnim.api;

public interface IPlayable {
}
