// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.impl.animation.AnimationApplier: only what this mod calls.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.client.model.geom.ModelPart;

/** Reads an animation's transforms at the tick delta last set; poses nothing itself. */
public class AnimationApplier {
    private final IAnimation animation;
    private float tickDelta;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public boolean isActive() {
        return animation != null && animation.isActive();
    }

    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        return animation == null ? value0 : animation.get3DTransform(modelName, type, tickDelta, value0);
    }

    /**
     * playerAnimator sets the part's pose here.
     */
    public void updatePart(String partName, ModelPart part) {
    }
}
