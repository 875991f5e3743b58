// Stand-in for the playerAnimator mod dev.kosmx.playerAnim.core.data.KeyframeAnimation: only what this mod calls.
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Map;

import dev.kosmx.playerAnim.api.IPlayable;

public final class KeyframeAnimation implements IPlayable {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    public final Map<String, Object> extraData;

    public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick,
                             Map<String, Object> extraData) {
        this.beginTick = beginTick;
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
        this.extraData = extraData == null ? new HashMap<>() : extraData;
    }
}
