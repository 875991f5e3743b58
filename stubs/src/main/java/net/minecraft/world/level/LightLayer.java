// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.LightLayer: only what this mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
