/*
 * Accessor contract for per-instance gun movement animation state: a gun key, a smoothed movement
 * amount, whether the moving animation is active, its playback speed and a backward-movement flag,
 * each with a getter and a setter.
 */
package minelio.hundred_years_war.client.utils;

public interface HywTaczAnimationStateAccess {
    String hyw$getTaczAnimationGunKey();

    void hyw$setTaczAnimationGunKey(String gunKey);

    float hyw$getTaczSmoothedMovementAmount();

    void hyw$setTaczSmoothedMovementAmount(float smoothedMovementAmount);

    boolean hyw$isTaczMovingAnimationActive();

    void hyw$setTaczMovingAnimationActive(boolean movingAnimationActive);

    float hyw$getTaczMovementAnimationPlaybackSpeed();

    void hyw$setTaczMovementAnimationPlaybackSpeed(float movementAnimationPlaybackSpeed);

    boolean hyw$isTaczMovingBackward();

    void hyw$setTaczMovingBackward(boolean movingBackward);
}
