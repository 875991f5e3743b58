// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.TransformType: only what this mod calls.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION,
    ROTATION
}
