// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier: only what this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

public abstract class AbstractFadeModifier extends AbstractModifier {
    protected final int length;
    protected final Ease ease;

    protected AbstractFadeModifier(int length, Ease ease) {
        this.length = length;
        this.ease = ease;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        // Does no fading in this stub, unlike playerAnimator's fade-in.
        return new AbstractFadeModifier(length, ease) {
        };
    }
}
