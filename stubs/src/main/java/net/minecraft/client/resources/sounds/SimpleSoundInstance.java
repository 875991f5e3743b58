// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.sounds.SimpleSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final double x;
    private final double y;
    private final double z;

    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        this.sound = sound;
        this.location = sound.getLocation();
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> soundHolder, float pitch) {
        return forUI(soundHolder.value(), pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        // The sound source is null in this stub; Minecraft's UI sounds use SoundSource.MASTER,
        // with no attenuation and a relative position.
        return new SimpleSoundInstance(sound, null, volume, pitch, 0.0, 0.0, 0.0);
    }

    public SoundEvent getSound() {
        return this.sound;
    }

    @Override
    public ResourceLocation getLocation() {
        return this.location;
    }

    @Override
    public SoundSource getSource() {
        return this.source;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    @Override
    public float getPitch() {
        return this.pitch;
    }

    @Override
    public double getX() {
        return this.x;
    }

    @Override
    public double getY() {
        return this.y;
    }

    @Override
    public double getZ() {
        return this.z;
    }
}
