// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.context.BlockPlaceContext: only what this mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
