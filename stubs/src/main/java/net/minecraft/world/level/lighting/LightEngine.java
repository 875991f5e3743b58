// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.lighting.LightEngine: only what this mod calls.
package net.minecraft.world.level.lighting;

public class LightEngine {
}
