package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

/**
 * Fishing Workstation Block
 *
 * A fisher NPC works it: it fishes the water in its work area and stores the catch.
 * Right-click to open the GUI (storage and the work range button); the front faces the way the
 * placer looked, and the work area lies in front of it.
 */
public class FishingWorkstation extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * The codec builds the block from its properties alone, which is all the constructor takes.
     */
    public static final MapCodec<FishingWorkstation> CODEC = simpleCodec(FishingWorkstation::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public FishingWorkstation(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the state before placement; getStateForPlacement always sets the facing.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the placer's horizontal look direction, and that decides where the work
        // area lies in front of it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /**
     * Syncs the block entity to clients when the block is placed, so the range display and the
     * screens start from the server's values.
     */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // Only the server holds the values to send; on the client this step is skipped.
        if (!world.isClientSide) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof FishingWorkstationBlockEntity workstation) {
                workstation.syncToClient();
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FishingWorkstationBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu opens after the client acknowledges the sync packet, so the client has the
        // workstation's position before the menu arrives.
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ServerPacketHandler.sendOpenWorkstationSync(
                    serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.FISHING);
        }
        // SUCCESS is returned on both sides so the click is consumed, even though only the server
        // sends anything.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // The storage drops only when the block really changes type; a new facing keeps it.
        if (!state.is(newState.getBlock())) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof FishingWorkstationBlockEntity workstation) {
                workstation.dropAllItems(world, pos);
            }
            // Dropping runs before super, because super removes the block entity and its storage
            // with it.
            super.onRemove(state, world, pos, newState, isMoving);
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; the work runs on the server only.
        return world.isClientSide ? null : createTicker(type);
    }

    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> createTicker(BlockEntityType<T> type) {
        // The cast inside the lambda holds because this ticker is handed out only when the type
        // matches. Any other type gets no ticker.
        return type == ModBlockEntities.FISHING_WORKSTATION_BLOCK_ENTITY.get()
                ? (level, pos, state, blockEntity) -> FishingWorkstationBlockEntity.tick(level, pos, state, (FishingWorkstationBlockEntity) blockEntity)
                : null;
    }
}
