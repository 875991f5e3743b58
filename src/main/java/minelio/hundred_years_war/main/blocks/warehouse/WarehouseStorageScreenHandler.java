/*
 * Builds the chest-style menu for one storage block and moves items between its 27 slots and the
 * player's inventory. On the server, the block entity is both the container and the returned block
 * entity. On the client, clientCreate reads the position from the opening buffer and uses an empty
 * SimpleContainer in its place, with a null block entity. Each startOpen on the container is
 * paired with a stopOpen when the menu is removed.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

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
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/**
 * Menu of one warehouse storage block: its 27 slots in a chest layout above the player's 36
 * inventory slots. The client copy shows a local container that the menu sync fills.
 */
public class WarehouseStorageScreenHandler extends AbstractContainerMenu {

    /**
     * create passes the buffer sent with the open request to the three-argument clientCreate,
     * which reads the block position from it.
     */
    public static final MenuType<WarehouseStorageScreenHandler> TYPE = IMenuTypeExtension.create(WarehouseStorageScreenHandler::clientCreate);

    private static final int STORAGE_SLOTS = WarehouseStorageBlockEntity.CONTAINER_SIZE;
    /**
     * Menu index bounds: 0-26 storage, 27 up to 54 (exclusive) main inventory, 54 up to 63 hotbar.
     */
    private static final int PLAYER_MAIN_END = STORAGE_SLOTS + 27;
    private static final int PLAYER_END = PLAYER_MAIN_END + 9;

    private final Container storage;
    private final WarehouseStorageBlockEntity blockEntity;
    private final BlockPos pos;

    /**
     * Without a buffer, the client menu gets position BlockPos.ZERO.
     */
    public static WarehouseStorageScreenHandler clientCreate(int syncId, Inventory playerInventory) {
        return clientCreate(syncId, playerInventory, null);
    }

    public static WarehouseStorageScreenHandler clientCreate(int syncId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf != null ? buf.readBlockPos() : BlockPos.ZERO;
        return new WarehouseStorageScreenHandler(syncId, playerInventory, new SimpleContainer(STORAGE_SLOTS), null, pos);
    }

    public WarehouseStorageScreenHandler(int syncId, Inventory playerInventory, WarehouseStorageBlockEntity blockEntity) {
        this(syncId, playerInventory, blockEntity, blockEntity, blockEntity.getBlockPos());
    }

    private WarehouseStorageScreenHandler(int syncId, Inventory playerInventory, Container storage,
                                          WarehouseStorageBlockEntity blockEntity, BlockPos pos) {
        super(TYPE, syncId);
        this.storage = storage;
        this.blockEntity = blockEntity;
        this.pos = pos;
        // Throws if the container has fewer than 27 slots, before any slot is added.
        checkContainerSize(storage, STORAGE_SLOTS);
        storage.startOpen(playerInventory.player);

        // Menu slots 0-26: storage, three rows of nine.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Slot 13 is row 1, column 4, drawn at x 8+4*18=80, y 18+1*18=36.
                this.addSlot(new Slot(storage, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Menu slots 27-53: player main inventory; 54-62: hotbar.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The +9 skips inventory indexes 0-8, which are the hotbar slots added below.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 144));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server this is the block entity's check that it still exists and the player is
        // near it.
        return storage.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack original = slot.getItem();
            moved = original.copy();
            if (index < STORAGE_SLOTS) {
                // Storage to player: the reverse flag fills from index 62 downward, so the hotbar
                // is tried before the main inventory.
                if (!this.moveItemStackTo(original, STORAGE_SLOTS, PLAYER_END, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(original, 0, STORAGE_SLOTS, false)) {
                return ItemStack.EMPTY;
            }

            if (original.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        // Returns a copy of the stack as it was before the move; the EMPTY returns in the failed
        // cases above tell the caller that nothing moved.
        return moved;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        storage.stopOpen(player);
    }

    /**
     * The storage block entity, or null on the client.
     */
    public WarehouseStorageBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
