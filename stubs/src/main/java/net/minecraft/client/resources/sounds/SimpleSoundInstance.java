// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.sounds.SimpleSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
