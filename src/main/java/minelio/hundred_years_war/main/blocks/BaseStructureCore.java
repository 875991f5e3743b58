/*
 * Block that gives each placed instance a BaseStructureCoreBlockEntity and reacts to being removed
 * from the world. newBlockEntity creates the entity from the position and state it is given, and
 * onRemove does its work only when the position ends up holding a different block.
 */
package minelio.hundred_years_war.main.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BaseStructureCore extends Block implements EntityBlock {
    public BaseStructureCore(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BaseStructureCoreBlockEntity(pos, state);
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // A state change that keeps the same block skips the whole body, including super.onRemove.
        if (!state.is(newState.getBlock())) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof BaseStructureCoreBlockEntity baseBlockEntity) {
            }
            super.onRemove(state, world, pos, newState, moved);
        }
    }
}
