// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.core.util.Ease: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    INOUTSINE
}
