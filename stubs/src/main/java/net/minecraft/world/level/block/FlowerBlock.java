// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.FlowerBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerBlock extends BushBlock {
    public FlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
