// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.core.util.Vec3f: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
}
