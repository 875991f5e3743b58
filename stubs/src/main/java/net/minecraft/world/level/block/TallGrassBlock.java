// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.TallGrassBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class TallGrassBlock {
}
