// Stand-in for Minecraft 1.21.1 net.minecraft.client.sounds.SoundManager: only what this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

// Keeps the sounds it is asked to play (nothing is heard).
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        this.playing.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        // The delay is ignored: the sound is added at once, unlike Minecraft.
        this.playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        this.playing.remove(sound);
    }

    public void stop() {
        this.playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return this.playing.contains(sound);
    }

    public List<SoundInstance> getPlaying() {
        return this.playing;
    }
}
