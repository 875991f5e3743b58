// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.impl.IMutableModel: only what this mod calls.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.core.util.SetableSupplier;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

public interface IMutableModel {
    SetableSupplier<AnimationApplier> getEmoteSupplier();
}
