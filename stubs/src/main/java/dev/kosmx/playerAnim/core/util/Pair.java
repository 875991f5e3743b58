// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.core.util.Pair: only what this mod calls.
package dev.kosmx.playerAnim.core.util;

public record Pair<L, R>(L left, R right) {
}
