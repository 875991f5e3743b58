// Stand-in for Minecraft 1.21.1 net.minecraft.sounds.SoundEvent: only what this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
