/*
 * Keyframe animation player that plays at an adjustable, possibly negative speed. It turns each
 * frame's elapsed time into whole base-class ticks plus a fractional remainder. tick and setupAnim
 * both feed hyw$step, and hyw$previousTickDelta makes each game tick count as exactly one unit of
 * time. hyw$step runs super.tick for forward ticks and hyw$reverseTick for backward ones, carrying
 * the remainder in hyw$shiftedTickDelta. Reverse ticks write base-class private fields by
 * reflection, and those writes are skipped if the fields cannot be found.
 */
package minelio.hundred_years_war.client.utils;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.lang.reflect.Field;

public class HywAdjustableSpeedKeyframeAnimationPlayer extends KeyframeAnimationPlayer {
    private static final float MIN_ABSOLUTE_PLAYBACK_SPEED = 0.01F;
    /**
     * Resolved once when the class loads. A field that cannot be found stays null, and writes to
     * it become no-ops.
     */
    private static final Field CURRENT_TICK_FIELD = hyw$resolveKeyframeAnimationPlayerField("currentTick");
    private static final Field LOOP_STARTED_FIELD = hyw$resolveKeyframeAnimationPlayerField("isLoopStarted");

    private float hyw$playbackSpeed = 1.0F;
    private float hyw$previousTickDelta = 0.0F;
    private float hyw$shiftedTickDelta = 0.0F;

    public HywAdjustableSpeedKeyframeAnimationPlayer(KeyframeAnimation animation) {
        super(animation);
    }

    /**
     * Examples: 0 becomes 0.01, -0.005 becomes -0.01, and 2.5 stays 2.5. NaN and infinities throw.
     * The method returns this for chaining.
     */
    public HywAdjustableSpeedKeyframeAnimationPlayer hyw$setPlaybackSpeed(float playbackSpeed) {
        if (!Float.isFinite(playbackSpeed)) {
            throw new IllegalArgumentException("Playback speed must be finite");
        }

        if (playbackSpeed == 0.0F) {
            this.hyw$playbackSpeed = MIN_ABSOLUTE_PLAYBACK_SPEED;
        } else {
            float playbackSign = Math.signum(playbackSpeed);
            this.hyw$playbackSpeed = playbackSign * Math.max(MIN_ABSOLUTE_PLAYBACK_SPEED, Math.abs(playbackSpeed));
        }
        return this;
    }

    public float hyw$getPlaybackSpeed() {
        return this.hyw$playbackSpeed;
    }

    @Override
    public void tick() {
        // Example: frames at tickDelta 0.3 and 0.7 have already advanced 0.7, so tick adds the
        // remaining 0.3, giving 1.0 per game tick before the counter resets.
        float delta = 1.0F - this.hyw$previousTickDelta;
        this.hyw$previousTickDelta = 0.0F;
        this.hyw$step(delta);
    }

    @Override
    public void setupAnim(float tickDelta) {
        // A tickDelta smaller than the previous one is clamped to zero, so the direction of play
        // comes only from the speed.
        float delta = Math.max(0.0F, tickDelta - this.hyw$previousTickDelta);
        this.hyw$previousTickDelta = tickDelta;
        this.hyw$step(delta);
    }

    private void hyw$step(float delta) {
        // Scale elapsed time by the playback speed and carry the fractional tick over between calls
        delta *= this.hyw$playbackSpeed;
        delta += this.hyw$shiftedTickDelta;

        while (delta > 1.0F) {
            delta -= 1.0F;
            super.tick();
        }

        while (delta < 0.0F) {
            delta += 1.0F;
            this.hyw$reverseTick();
        }

        super.setupAnim(delta);
        this.hyw$shiftedTickDelta = delta;
    }

    private void hyw$reverseTick() {
        KeyframeAnimation data = this.getData();
        int currentTick = this.getCurrentTick();

        // Stepping back from returnToTick or earlier, or from past endTick, jumps to endTick and
        // marks the loop as started; otherwise it steps back one tick.
        if (data.isInfinite) {
            // Looping animations wrap back to the end of the loop when playing backwards
            final int nextTick;
            if (currentTick <= data.returnToTick) {
                nextTick = data.endTick;
                this.hyw$setLoopStarted(true);
            } else if (currentTick > data.endTick) {
                nextTick = data.endTick;
                this.hyw$setLoopStarted(true);
            } else {
                nextTick = currentTick - 1;
            }
            this.hyw$setCurrentTick(nextTick);
            return;
        }

        // Non-looping animations stop once they reach beginTick going backwards.
        if (currentTick <= data.beginTick) {
            this.hyw$setCurrentTick(data.beginTick);
            this.stop();
        } else {
            this.hyw$setCurrentTick(currentTick - 1);
        }
    }

    private void hyw$setCurrentTick(int currentTick) {
        if (CURRENT_TICK_FIELD == null) {
            return;
        }
        try {
            CURRENT_TICK_FIELD.setInt(this, currentTick);
        } catch (Exception ignored) {
        }
    }

    private void hyw$setLoopStarted(boolean loopStarted) {
        if (LOOP_STARTED_FIELD == null) {
            return;
        }
        try {
            LOOP_STARTED_FIELD.setBoolean(this, loopStarted);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null instead of throwing, so class loading never fails on this lookup.
     */
    private static Field hyw$resolveKeyframeAnimationPlayerField(String fieldName) {
        try {
            Field field = KeyframeAnimationPlayer.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (Exception ignored) {
            return null;
        }
    }
}
