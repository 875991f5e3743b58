// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.impl.IMutableModel: only what this mod calls.
package dev.kosmx.playerAnim.impl;

public class IMutableModel {
}
