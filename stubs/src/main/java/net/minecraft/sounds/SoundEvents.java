// Stand-in for Minecraft 1.21.1 net.minecraft.sounds.SoundEvents: only what this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
