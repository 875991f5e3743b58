// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.IAnimation: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

public class IAnimation {
}
