// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer {
}
