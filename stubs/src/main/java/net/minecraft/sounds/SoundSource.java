// Stand-in for Minecraft 1.21.1 net.minecraft.sounds.SoundSource: only what this mod calls.
package net.minecraft.sounds;

public class SoundSource {
}
