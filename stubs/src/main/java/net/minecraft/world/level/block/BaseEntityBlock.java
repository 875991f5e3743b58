// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.BaseEntityBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BaseEntityBlock {
}
