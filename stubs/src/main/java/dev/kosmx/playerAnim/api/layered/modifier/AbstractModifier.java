// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier: only what this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Wraps another animation; by default every call goes through to it. */
public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    public IAnimation getAnim() {
        return anim;
    }

    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }

    @Override
    public void tick() {
        if (anim != null) {
            anim.tick();
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (anim != null) {
            anim.setupAnim(tickDelta);
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return anim == null ? value0 : anim.get3DTransform(modelName, type, tickDelta, value0);
    }
}
