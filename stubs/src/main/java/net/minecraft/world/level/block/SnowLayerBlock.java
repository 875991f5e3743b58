// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.SnowLayerBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
