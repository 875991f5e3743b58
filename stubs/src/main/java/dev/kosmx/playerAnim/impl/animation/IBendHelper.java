// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.impl.animation.IBendHelper: only what this mod calls.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.core.util.Pair;
import net.minecraft.client.model.geom.ModelPart;

public interface IBendHelper {
    IBendHelper INSTANCE = (part, bend) -> {
    };

    void bend(ModelPart part, Pair<Float, Float> bend);
}
