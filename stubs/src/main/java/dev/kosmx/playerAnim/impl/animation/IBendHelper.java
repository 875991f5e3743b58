// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.impl.animation.IBendHelper: only what this mod calls.
package dev.kosmx.playerAnim.impl.animation;

public class IBendHelper {
}
