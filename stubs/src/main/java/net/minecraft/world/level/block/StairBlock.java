// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.StairBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StairBlock extends Block {
    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
