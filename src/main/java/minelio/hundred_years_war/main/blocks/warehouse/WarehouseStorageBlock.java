package minelio.hundred_years_war.main.blocks.warehouse;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A warehouse storage block. Placed inside a warehouse control block's work area, its slots join
 * the warehouse; on its own it works as a plain 27-slot chest. Breaking it drops its contents.
 */
public class WarehouseStorageBlock extends BaseEntityBlock {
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
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WarehouseStorageBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!world.isClientSide && world.getBlockEntity(pos) instanceof WarehouseStorageBlockEntity storage) {
            // The position goes into the open-menu data, as for the other menus of this mod.
            player.openMenu(storage, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.is(newState.getBlock())) {
            if (world.getBlockEntity(pos) instanceof WarehouseStorageBlockEntity storage) {
                Containers.dropContents(world, pos, storage);
            }
            super.onRemove(state, world, pos, newState, isMoving);
        }
    }
}
