/*
 * Defines a horizontally facing block that carries a crafting workstation block entity. Placement
 * takes the player's horizontal direction. On the server, placing the block syncs its entity to
 * clients, and right-clicking sends a CRAFTING workstation sync packet. Replacing the block with a
 * different block calls dropAllItems, and only the server gets a ticker. Two static entry points
 * send the same sync packet, then open either the inventory menu or the recipe menu through the
 * server's executor. Both do nothing when the position holds no crafting workstation entity.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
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
 * Crafting Workstation Block
 * 
 * NPC approaches, crafts items according to template, collects resources from inventory.
 * Right-click to open GUI for viewing inventory and recipe template.
 */
public class CraftingWorkstation extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() hands this instance back
     * to the registry.
     */
    public static final MapCodec<CraftingWorkstation> CODEC = simpleCodec(CraftingWorkstation::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public CraftingWorkstation(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the fallback; getStateForPlacement overrides it whenever the block is
        // placed normally.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the placer's look direction, not its opposite: a player looking north gives
        // FACING=NORTH.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /**
     * Syncs the block entity to clients when the block is placed.
     */
    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        
        // Only the server pushes entity data; the client copy would have nothing authoritative to
        // send.
        if (!world.isClientSide) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof CraftingWorkstationBlockEntity workstation) {
                workstation.syncToClient();
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CraftingWorkstationBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client side does nothing, and only a ServerPlayer receives the packet; SUCCESS is
        // returned on both sides, so the click is consumed either way.
        if (!world.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Sync workstation data and open GUI
            ServerPacketHandler.sendOpenWorkstationSync(
                    serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.CRAFTING);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // A state-only change of the same block, such as a new FACING, skips both the drop and
        // super.onRemove, so the entity and its items stay.
        if (!state.is(newState.getBlock())) {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation) {
                craftingWorkstation.dropAllItems(world, pos);
            }
            super.onRemove(state, world, pos, newState, isMoving);
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and tick itself also returns early on the client.
        return world.isClientSide ? null : createCraftingWorkstationTicker(type);
    }

    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> createCraftingWorkstationTicker(BlockEntityType<T> type) {
        // The type comparison is what makes the cast to CraftingWorkstationBlockEntity sound; any
        // other entity type gets no ticker.
        return type == ModBlockEntities.CRAFTING_WORKSTATION.get()
                ? (level, pos, state, blockEntity) -> CraftingWorkstationBlockEntity.tick(
                level, pos, state, (CraftingWorkstationBlockEntity) blockEntity)
                : null;
    }

    /**
     * Sends a workstation sync packet to the player, then opens the inventory
     * menu on the server thread.
     * 
     * @param player The server player
     * @param pos    The workstation block position
     */
    public static void openInventoryScreen(ServerPlayer player, BlockPos pos) {
        Level world = player.level();
        BlockEntity blockEntity = world.getBlockEntity(pos);

        // A missing or foreign entity means no packet is sent and no menu is opened.
        if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation) {
            // Each call creates a new random UUID for the packet.
            OpenWorkstationSyncPacket packet = new OpenWorkstationSyncPacket(UUID.randomUUID(), pos,
                    OpenWorkstationSyncPacket.WorkstationType.CRAFTING);
            ServerPacketHandler.sendToPlayer(packet, player);

            // sendToPlayer is called before the menu opening is handed to the server's executor.
            world.getServer().execute(() -> {
                MenuProvider factory = new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.translatable("block.hundred_years_war.crafting_workstation");
                    }

                    @Nullable
                    @Override
                    public CraftingWorkstationInventoryScreenHandler createMenu(int syncId, Inventory playerInventory, Player player) {
                        // The menu wraps the entity found at lookup time; it does not look the
                        // position up again inside the task.
                        return new CraftingWorkstationInventoryScreenHandler(syncId, playerInventory, craftingWorkstation);
                    }
                };
                // This overload of openMenu also passes pos to the client as extra menu data.
                player.openMenu(factory, pos);
            });
        }
    }

    /**
     * Sends a workstation sync packet to the player, then opens the recipe
     * menu on the server thread.
     * 
     * @param player The server player
     * @param pos    The workstation block position
     */
    public static void openRecipeScreen(ServerPlayer player, BlockPos pos) {
        Level world = player.level();
        BlockEntity blockEntity = world.getBlockEntity(pos);

        // Same flow as openInventoryScreen, including the CRAFTING packet type; only the menu
        // class differs.
        if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation) {
            OpenWorkstationSyncPacket packet = new OpenWorkstationSyncPacket(UUID.randomUUID(), pos,
                    OpenWorkstationSyncPacket.WorkstationType.CRAFTING);
            ServerPacketHandler.sendToPlayer(packet, player);

            world.getServer().execute(() -> {
                MenuProvider factory = new MenuProvider() {
                    @Override
                    public Component getDisplayName() {
                        return Component.translatable("block.hundred_years_war.crafting_workstation");
                    }

                    @Nullable
                    @Override
                    public CraftingWorkstationScreenHandler createMenu(int syncId, Inventory playerInventory, Player player) {
                        // The recipe menu shows the template grid instead of the inventory, using
                        // the entity captured above.
                        return new CraftingWorkstationScreenHandler(syncId, playerInventory, craftingWorkstation);
                    }
                };
                player.openMenu(factory, pos);
            });
        }
    }
}
