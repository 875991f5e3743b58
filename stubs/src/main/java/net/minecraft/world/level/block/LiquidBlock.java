// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.LiquidBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LiquidBlock extends Block {
    public LiquidBlock(BlockBehaviour.Properties properties) {
        super(properties.liquid());
    }

    /**
     * Always water here; Minecraft uses the block's own fluid and level.
     */
    @Override
    protected net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.world.level.material.Fluids.WATER.getSource(false);
    }
}
