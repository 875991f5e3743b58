// Stand-in for Minecraft 1.21.1 net.minecraft.world.effect.MobEffectInstance: only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return this.effect; }

    public int getDuration() { return this.duration; }

    public int getAmplifier() { return this.amplifier; }

    public boolean isAmbient() { return this.ambient; }

    public boolean isVisible() { return this.visible; }

    public boolean showIcon() { return this.showIcon; }

    public boolean isInfiniteDuration() { return this.duration == INFINITE_DURATION; }

    public boolean endsWithin(int ticks) { return !this.isInfiniteDuration() && this.duration <= ticks; }

    public boolean is(Holder<MobEffect> effect) { return this.effect.equals(effect) || this.effect.value() == effect.value(); }

    public String getDescriptionId() { return this.effect.value().getDescriptionId(); }

    /** Merges a stronger or longer instance of the same effect into this one, as the game does. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // A weaker effect that lasts longer is dropped here; the game keeps it hidden and restores
        // it once the stronger one ends.
        if (other.amplifier > this.amplifier) {
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (other.amplifier == this.amplifier && this.duration != INFINITE_DURATION
                && (other.duration == INFINITE_DURATION || other.duration > this.duration)) {
            this.duration = other.duration;
            changed = true;
        }
        if (other.ambient != this.ambient) {
            this.ambient = other.ambient;
            changed = true;
        }
        if (other.visible != this.visible) {
            this.visible = other.visible;
            changed = true;
        }
        if (other.showIcon != this.showIcon) {
            this.showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** Counts the duration down; false once it has run out. */
    public boolean tick() {
        // Only counts down here; the game's tick also applies the effect to the entity.
        if (this.isInfiniteDuration()) {
            return true;
        }
        if (this.duration > 0) {
            this.duration--;
        }
        return this.duration > 0;
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Orders by amplifier alone, highest first; the game ignores amplifier and orders by
        // ambient, duration and colour.
        return Integer.compare(other.amplifier, this.amplifier);
    }

    @Override
    public String toString() {
        return this.getDescriptionId() + " x " + (this.amplifier + 1) + ", Duration: " + this.duration;
    }
}
