// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.IAnimation: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public interface IAnimation {
    boolean isActive();

    void tick();

    void setupAnim(float tickDelta);

    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);
}
