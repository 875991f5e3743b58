// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer: only what this mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

/** Plays one KeyframeAnimation: a tick counter that runs from the start until stopped. */
public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isLoopStarted;
    private boolean isRunning = true;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this.data = animation;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public int getTick() {
        return currentTick;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public int getStopTick() {
        return data == null ? 0 : data.stopTick;
    }

    public void stop() {
        isRunning = false;
    }

    @Override
    public boolean isActive() {
        return isRunning;
    }

    @Override
    public void tick() {
        if (isRunning) {
            currentTick++;
        }
    }

    @Override
    public void setupAnim(float tickDelta) {
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        // Returns value0 unchanged in this stub, unlike playerAnimator, which works out the
        // keyframed pose of the part at this tick.
        return value0;
    }
}
