/*
 * Places a horizontally facing warehouse control block and gives each placed one a
 * WarehouseControlBlockEntity, which it then drives from the server. Placement runs one scan and a
 * client sync at once, and the server ticker calls tick from then on. A right-click asks
 * ServerPacketHandler to send the player the open-screen packet for the WAREHOUSE type. This work
 * runs only where world.isClientSide is false.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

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
 * Warehouse control block: pools the warehouse storage blocks inside its work area (in front of
 * it) into one list, rescanned every second by its block entity. Right-click opens the warehouse
 * screen.
 */
public class WarehouseControlBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Rebuilds the block from its Properties alone, which is all simpleCodec needs since the
     * constructor takes nothing else.
     */
    public static final MapCodec<WarehouseControlBlock> CODEC = simpleCodec(WarehouseControlBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public WarehouseControlBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every state carries FACING, defaulting to north until placement sets it.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING copies the horizontal direction the placing player faces.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // Runs only on the server and only when the block entity already exists at pos; on the
        // client, setPlacedBy does nothing beyond the super call.
        if (!world.isClientSide && world.getBlockEntity(pos) instanceof WarehouseControlBlockEntity warehouse) {
            // The first scan runs at once, so storages already in range show up without waiting
            // for the next rescan.
            warehouse.triggerWork();
            // Pushes the state from that first scan to clients.
            warehouse.syncToClient();
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WarehouseControlBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ServerPacketHandler.sendOpenWorkstationSync(
                    serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.WAREHOUSE);
        }
        // SUCCESS is returned on both sides, so the client plays the hand swing and the click is
        // not passed on as an item use.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so scanning runs only in the server world.
        return world.isClientSide ? null : createTicker(type);
    }

    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> createTicker(BlockEntityType<T> type) {
        // The type check keeps the cast below from failing: only the warehouse control type gets a
        // ticker, and any other type gets null.
        return type == ModBlockEntities.WAREHOUSE_CONTROL.get()
                ? (level, pos, state, blockEntity) -> ((WarehouseControlBlockEntity) blockEntity).tick()
                : null;
    }
}
