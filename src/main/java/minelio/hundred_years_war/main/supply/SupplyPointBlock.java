package minelio.hundred_years_war.main.supply;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
 * The supply point: a block whose entity turns the food put in its nine slots into supply for the
 * units around it (see {@link SupplyPointBlockEntity}). Whoever places it owns it; the owner and
 * players on friendly terms with the owner open its menu with a right click.
 */
public class SupplyPointBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * The codec is built from Properties alone; facing lives in the block state, not in the codec.
     */
    public static final MapCodec<SupplyPointBlock> CODEC = simpleCodec(SupplyPointBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public SupplyPointBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the registered default; placement always sets the facing from the player.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player: a player looking north places a block facing south.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * The placing player becomes the owner, on the server only; the block entity then pushes the
     * owner to clients.
     */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // No owner is set when the block is placed without a living player (placer null or another
        // entity), or on the client.
        if (!world.isClientSide && placer instanceof Player player
                && world.getBlockEntity(pos) instanceof SupplyPointBlockEntity supplyPoint) {
            supplyPoint.setOwner(player);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SupplyPointBlockEntity(pos, state);
    }

    /**
     * Opens the menu through the workstation sync packet, like the workstations, for players the
     * owner allows.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Access is decided on the server only; the client cannot check the owner's relations
        // itself.
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer
                && world.getBlockEntity(pos) instanceof SupplyPointBlockEntity supplyPoint
                && supplyPoint.canPlayerAccess(serverPlayer)) {
            ServerPacketHandler.sendOpenWorkstationSync(
                    serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.SUPPLY_POINT);
        }
        // SUCCESS is returned on both sides and whether or not access was granted, so the click is
        // always consumed.
        return InteractionResult.SUCCESS;
    }

    /**
     * The food left in the slots drops when the block is broken or replaced by another block; a
     * state change of the same block (a new facing) keeps it.
     */
    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.is(newState.getBlock())) {
            if (world.getBlockEntity(pos) instanceof SupplyPointBlockEntity supplyPoint) {
                Containers.dropContents(world, pos, supplyPoint);
            }
            // super removes the block entity, so its contents must be dropped before this call.
            // When the block stays the same, super is not called and the entity keeps its slots.
            super.onRemove(state, world, pos, newState, isMoving);
        }
    }

    /**
     * A ticker is returned only for the supply point type, so the cast in the lambda only ever
     * meets a SupplyPointBlockEntity.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Supply only changes on the server; clients get no ticker.
        return world.isClientSide || type != ModBlockEntities.SUPPLY_POINT.get()
                ? null
                : (level, pos, blockState, blockEntity) -> ((SupplyPointBlockEntity) blockEntity).tick();
    }
}
