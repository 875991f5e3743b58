// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
