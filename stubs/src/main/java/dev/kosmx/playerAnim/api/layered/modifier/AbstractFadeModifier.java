// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier: only what this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

public class AbstractFadeModifier {
}
