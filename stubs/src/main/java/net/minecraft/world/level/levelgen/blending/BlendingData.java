// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.blending.BlendingData: only what this mod calls.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
