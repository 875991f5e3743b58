// Stand-in for Minecraft 1.21.1 net.minecraft.client.particle.Particle: only what this mod calls.
package net.minecraft.client.particle;

public class Particle {
}
