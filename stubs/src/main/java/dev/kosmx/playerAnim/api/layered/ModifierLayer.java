// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.ModifierLayer: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Holds one animation and the modifiers added to it. */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
        this(null);
    }

    public ModifierLayer(T animation, AbstractModifier... modifiers) {
        this.animation = animation;
        for (AbstractModifier modifier : modifiers) {
            addModifier(modifier, this.modifiers.size());
        }
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        for (AbstractModifier modifier : modifiers) {
            modifier.setAnim(animation);
        }
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation) {
        replaceAnimationWithFade(fadeModifier, newAnimation, false);
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation, boolean fadeFromNothing) {
        // The fade modifier and fadeFromNothing are ignored in this stub, so the new animation
        // takes over at once; playerAnimator fades from the old animation into the new one.
        setAnimation(newAnimation);
    }

    public void addModifier(AbstractModifier modifier, int index) {
        modifier.setAnim(animation);
        modifiers.add(index, modifier);
    }

    @Override
    public boolean isActive() {
        return animation != null && animation.isActive();
    }

    @Override
    public void tick() {
        if (animation != null) {
            animation.tick();
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (animation != null) {
            animation.setupAnim(tickDelta);
        }
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return animation == null ? value0 : animation.get3DTransform(modelName, type, tickDelta, value0);
    }
}
