package minelio.hundred_years_war.main.blocks.warehouse;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A warehouse storage block. Placed inside a warehouse control block's work area, its 27 slots
 * join the warehouse, and items go in and out through the warehouse control screen; the client
 * registers no screen of its own for it, so using the block opens nothing. Breaking it drops its
 * contents.
 */
public class WarehouseStorageBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<WarehouseStorageBlock> CODEC = simpleCodec(WarehouseStorageBlock::new);

    public WarehouseStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL, so the block draws its model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WarehouseStorageBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // Drops only on a real block change, not a state update. The drop comes before super,
        // which removes the block entity and its items.
        if (!state.is(newState.getBlock())) {
            if (world.getBlockEntity(pos) instanceof WarehouseStorageBlockEntity storage) {
                Containers.dropContents(world, pos, storage);
            }
            super.onRemove(state, world, pos, newState, isMoving);
        }
    }
}
