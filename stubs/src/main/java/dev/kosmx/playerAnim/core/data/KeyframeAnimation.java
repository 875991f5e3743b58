// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.core.data.KeyframeAnimation: only what this mod calls.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
}
