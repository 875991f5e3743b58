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
 * Transport Workstation Block
 *
 * A porter NPC works it: it carries items along the routes of its transport data between its
 * storage and other containers. Broken in survival, it drops itself with its block entity data
 * (routes and storage), which the item shows in its tooltip and puts back when placed.
 * Right-click to open the GUI (storage and the work range button); the front faces the way the
 * placer looked, and the work area lies in front of it.
 */
public class TransportWorkstation extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Built from the block properties alone; the codec holds no other field.
     */
    public static final MapCodec<TransportWorkstation> CODEC = simpleCodec(TransportWorkstation::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public TransportWorkstation(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default, because placement always sets FACING.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /**
     * Checks the routes it was placed with against its new position (a moved workstation keeps
     * only those within reach), then syncs the block entity to clients, so the range display and
     * the screens start from the server's values.
     */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        // super runs first. The rest runs only on the server.
        super.setPlacedBy(world, pos, state, placer, itemStack);
        if (!world.isClientSide) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof TransportWorkstationBlockEntity workstation) {
                // Routes are checked before the sync, so clients receive the trimmed list.
                workstation.getTransportData().validateAndUpdateRoutes(pos);
                workstation.syncToClient();
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransportWorkstationBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu opens after the client acknowledges the sync packet, so the client has the
        // workstation's position before the menu arrives.
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ServerPacketHandler.sendOpenWorkstationSync(
                    serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.TRANSPORT);
        }
        // SUCCESS on both sides consumes the click; only the server sends the packet.
        return InteractionResult.SUCCESS;
    }

    /**
     * Survival breaking drops the workstation as an item carrying its block entity data, storage
     * included, like a shulker box; the block has no loot table, so this is its only drop. In
     * creative nothing drops.
     */
    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // Server only. In creative the block breaks with no drop.
        if (!world.isClientSide && !player.isCreative()) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof TransportWorkstationBlockEntity workstation) {
                // The drop is built before super while the block entity still exists.
                ItemStack drop = new ItemStack(this);
                // Writes the block entity data into the stack, which placing the item restores.
                workstation.saveToItem(drop, world.registryAccess());
                Block.popResource(world, pos, drop);
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; the work runs on the server only.
        return world.isClientSide ? null : createTicker(type);
    }

    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> createTicker(BlockEntityType<T> type) {
        // The type check guards the cast inside the lambda. Other types get no ticker.
        return type == ModBlockEntities.TRANSPORT_WORKSTATION.get()
                ? (level, pos, state, blockEntity) -> TransportWorkstationBlockEntity.tick(level, pos, state, (TransportWorkstationBlockEntity) blockEntity)
                : null;
    }
}
