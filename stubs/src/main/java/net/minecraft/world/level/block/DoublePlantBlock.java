// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.DoublePlantBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
