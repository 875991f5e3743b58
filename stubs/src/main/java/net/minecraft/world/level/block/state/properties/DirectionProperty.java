// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.state.properties.DirectionProperty: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty {
}
