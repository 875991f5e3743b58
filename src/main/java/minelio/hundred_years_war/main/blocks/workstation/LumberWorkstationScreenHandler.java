package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * Menu of the lumber workstation: the workstation's 27 storage slots (three rows of nine) above the
 * player's 36 inventory slots, the layout LumberWorkstationScreen draws. The server instance holds the block
 * entity; the client instance finds it from the position the server sends (in the open-menu data,
 * or set beforehand through setClientBlockPos by the workstation sync packet).
 */
public class LumberWorkstationScreenHandler extends AbstractContainerMenu {

    /**
     * The registered menu type. The client builds its copy of the menu through clientCreate,
     * passing the open-menu data buffer.
     */
    public static final MenuType<LumberWorkstationScreenHandler> TYPE = IMenuTypeExtension.create(LumberWorkstationScreenHandler::clientCreate);

    private static final int STORAGE_SLOTS = InventoryBoundedWorkstationBlockEntity.INVENTORY_SIZE;
    /**
     * These constants mark the slot ranges. Storage runs from 0 to STORAGE_SLOTS - 1, the main
     * inventory up to PLAYER_MAIN_END, and the hotbar up to PLAYER_END. With 27 storage slots the
     * bounds are 54 and 63.
     */
    private static final int PLAYER_MAIN_END = STORAGE_SLOTS + 27;
    private static final int PLAYER_END = PLAYER_MAIN_END + 9;

    /**
     * Position handed over by the workstation sync packet before the menu opens on the client.
     */
    private static BlockPos clientBlockPos = null;

    /**
     * Null on the client when the workstation is not loaded there, or when another block entity
     * type stands at the position.
     */
    private final LumberWorkstationBlockEntity blockEntity;
    private final BlockPos pos;

    /**
     * Used when no open-menu data arrives. The position must then have come through
     * setClientBlockPos.
     */
    public static LumberWorkstationScreenHandler clientCreate(int syncId, Inventory playerInventory) {
        return clientCreate(syncId, playerInventory, null);
    }

    public static LumberWorkstationScreenHandler clientCreate(int syncId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // The position is taken once and cleared, so a stale value can't leak into a later open.
        BlockPos pos = buf != null ? buf.readBlockPos() : clientBlockPos;
        clientBlockPos = null;
        if (pos == null) {
            // With no position at all, the lookup uses the origin. Unless a lumber workstation
            // stands there, the menu gets no block entity.
            pos = BlockPos.ZERO;
        }
        BlockEntity be = playerInventory.player.level().getBlockEntity(pos);
        return new LumberWorkstationScreenHandler(syncId, playerInventory, be instanceof LumberWorkstationBlockEntity workstation ? workstation : null, pos);
    }

    /**
     * Static, so every client menu of this type shares it. The next clientCreate consumes it.
     */
    public static void setClientBlockPos(BlockPos pos) {
        clientBlockPos = pos;
    }

    public LumberWorkstationScreenHandler(int syncId, Inventory playerInventory, LumberWorkstationBlockEntity blockEntity) {
        // Server path: blockEntity must be non-null, because its position is read here.
        this(syncId, playerInventory, blockEntity, blockEntity.getBlockPos());
    }

    private LumberWorkstationScreenHandler(int syncId, Inventory playerInventory, LumberWorkstationBlockEntity blockEntity, BlockPos pos) {
        super(TYPE, syncId);
        this.blockEntity = blockEntity;
        this.pos = pos;

        // Without a block entity on the client the storage slots show a local container, which
        // the normal menu sync fills from the server.
        Container storage = blockEntity != null ? blockEntity : new SimpleContainer(STORAGE_SLOTS);
        // Throws if the container has fewer than STORAGE_SLOTS slots, since the slot indices below
        // assume that size.
        checkContainerSize(storage, STORAGE_SLOTS);

        // Menu slots 0-26: workstation storage.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The slots lie on an 18-pixel grid starting at (8, 18). The last storage slot
                // (row 2, col 8) sits at (152, 54).
                this.addSlot(new Slot(storage, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Menu slots 27-53: player main inventory (inventory indices 9-35).
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The inventory index skips the hotbar. Row 0, col 0 is index 9; row 2, col 8 is
                // index 35.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }
        // Menu slots 54-62: hotbar (inventory indices 0-8).
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 144));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no block entity to guard.
        return blockEntity == null || Container.stillValidBlockEntity(blockEntity, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = ItemStack.EMPTY;
        // index is the clicked menu slot, from 0 to PLAYER_END - 1.
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack original = slot.getItem();
            moved = original.copy();
            if (index < STORAGE_SLOTS) {
                // Storage -> player inventory, hotbar last.
                if (!this.moveItemStackTo(original, STORAGE_SLOTS, PLAYER_END, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(original, 0, STORAGE_SLOTS, false)) {
                // Storage full: move between the player's main inventory and hotbar instead.
                if (index < PLAYER_MAIN_END) {
                    if (!this.moveItemStackTo(original, PLAYER_MAIN_END, PLAYER_END, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!this.moveItemStackTo(original, STORAGE_SLOTS, PLAYER_MAIN_END, false)) {
                    return ItemStack.EMPTY;
                }
            }

            // original is the slot's live stack, which moveItemStackTo shrinks. An emptied slot is
            // cleared; otherwise it is marked changed.
            if (original.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            // Nothing moved, so returning EMPTY stops the caller from repeating the quick move.
            if (original.getCount() == moved.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, original);
        }
        // Returns the stack as it was before the move. The caller repeats while the result is
        // non-empty and the slot still holds the same item.
        return moved;
    }

    /**
     * The workstation, or null on a client that has not loaded it.
     */
    public LumberWorkstationBlockEntity getBlockEntity() {
        return blockEntity;
    }

    /**
     * On a client that was sent no position, this is BlockPos.ZERO.
     */
    public BlockPos getBlockPos() {
        return pos;
    }
}
