/*
 * Serves as the warehouse menu: slots 0 to 35 are the player's inventory, and higher slot ids
 * stand for entries of a cached warehouse item list. The controller's position is packed into six
 * 16-bit data slots, so a client instance, which has no block entity, can find the block by
 * position. A server instance registers itself as a viewer of its block entity. When the block
 * entity marks it, the next broadcastChanges sends one full data sync to its player. Clicks on
 * warehouse entries are handled on the server and go through the block entity's insert and extract
 * methods. Closing the menu removes the viewer.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class WarehouseControlScreenHandler extends AbstractContainerMenu {

    /**
     * The client side builds its instance through the buffer overload of clientCreate, reading the
     * controller position written when the menu was opened.
     */
    public static final MenuType<WarehouseControlScreenHandler> TYPE =
            IMenuTypeExtension.create(WarehouseControlScreenHandler::clientCreate);

    private static final int BLOCK_X_LOW_SLOT = 0;
    private static final int BLOCK_X_HIGH_SLOT = 1;
    private static final int BLOCK_Y_LOW_SLOT = 2;
    private static final int BLOCK_Y_HIGH_SLOT = 3;
    private static final int BLOCK_Z_LOW_SLOT = 4;
    private static final int BLOCK_Z_HIGH_SLOT = 5;
    private static final int DATA_SLOT_COUNT = 6;

    private final WarehouseControlBlockEntity blockEntity;
    private final ContainerData containerData;
    private final Player player;

    /**
     * The item list that virtual slot ids index into; it is replaced as a whole by
     * updateCachedItems.
     */
    private List<ItemStack> cachedItems = new ArrayList<>();
    private int totalCapacity = 0;
    private int usedCapacity = 0;
    private String cachedSortType = "NAME";
    private boolean cachedSortAscending = true;

    /**
     * Starts true, so the first broadcastChanges on the server always sends a sync.
     */
    private boolean shouldUpdate = true;

    public WarehouseControlScreenHandler(int syncId, Inventory playerInventory, WarehouseControlBlockEntity blockEntity) {
        this(syncId, playerInventory, blockEntity, blockEntity != null ? blockEntity.getBlockPos() : BlockPos.ZERO);
    }

    private WarehouseControlScreenHandler(int syncId, Inventory playerInventory, WarehouseControlBlockEntity blockEntity, BlockPos blockPos) {
        super(TYPE, syncId);
        this.blockEntity = blockEntity;
        this.player = playerInventory.player;

        this.containerData = new SimpleContainerData(DATA_SLOT_COUNT);
        // The position is written before the data slots are registered, so the first data sync
        // already carries it.
        setBlockPos(blockPos);
        this.addDataSlots(containerData);

        this.addPlayerInventory(playerInventory);

        // Only a server instance with a block entity becomes a viewer; client instances never
        // receive markForUpdate from one.
        if (blockEntity != null && !playerInventory.player.level().isClientSide) {
            blockEntity.addViewer(this);
        }
    }

    public static WarehouseControlScreenHandler clientCreate(int syncId, Inventory inv) {
        return new WarehouseControlScreenHandler(syncId, inv, null, BlockPos.ZERO);
    }

    public static WarehouseControlScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = (buf != null) ? buf.readBlockPos() : BlockPos.ZERO;
        return new WarehouseControlScreenHandler(syncId, inv, null, pos);
    }

    private void setBlockPos(BlockPos pos) {
        setCoordinate(BLOCK_X_LOW_SLOT, BLOCK_X_HIGH_SLOT, pos.getX());
        setCoordinate(BLOCK_Y_LOW_SLOT, BLOCK_Y_HIGH_SLOT, pos.getY());
        setCoordinate(BLOCK_Z_LOW_SLOT, BLOCK_Z_HIGH_SLOT, pos.getZ());
    }

    // Data slots only carry 16 bits each, so every coordinate is split into a low and a high half.
    private void setCoordinate(int lowSlot, int highSlot, int coordinate) {
        containerData.set(lowSlot, coordinate & 0xFFFF);
        containerData.set(highSlot, (coordinate >>> 16) & 0xFFFF);
    }

    private int getCoordinate(int lowSlot, int highSlot) {
        // Masking the low half discards any sign extension from the 16-bit transfer, and the high
        // half's extra bits are shifted out. Example: -5 is stored as 0xFFFB and 0xFFFF, and
        // rebuilds as 0xFFFF0000 | 0xFFFB, which is -5.
        return containerData.get(highSlot) << 16 | (containerData.get(lowSlot) & 0xFFFF);
    }

    private void addPlayerInventory(Inventory playerInventory) {
        // Menu slots 0 to 26 map to inventory indices 9 to 35, the main grid. Menu slots 27 to 35
        // map to inventory indices 0 to 8, the hotbar. That is why 36 is the first warehouse slot
        // id.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 174 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 232));
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType actionType, Player player) {
        // Slot ids past the 36 player slots refer to entries of the cached warehouse item list.
        if (slotId >= 36 && slotId < 36 + cachedItems.size()) {
            int itemIndex = slotId - 36;
            if (itemIndex < cachedItems.size()) {
                ItemStack clickedItem = cachedItems.get(itemIndex);
                // Virtual clicks change nothing on the client; the server applies them and pushes
                // the result back.
                if (!player.level().isClientSide) {
                    handleItemClick(player, clickedItem, button, actionType);
                }
            }
            return;
        }

        super.clicked(slotId, button, actionType, player);
    }

    private void handleItemClick(Player player, ItemStack requestItem, int button, ClickType actionType) {
        if (blockEntity == null) return;

        ItemStack cursorStack = this.getCarried();
        boolean shiftClick = actionType == ClickType.QUICK_MOVE;
        boolean rightClick = button == 1;

        // While the cursor holds a stack, any click on a warehouse entry deposits the cursor,
        // whatever entry was clicked. Whatever does not fit stays on the cursor.
        if (!cursorStack.isEmpty()) {
            ItemStack remaining = blockEntity.tryAddItem(cursorStack);
            this.setCarried(remaining);
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.containerMenu.broadcastChanges();
            }
        } else {
            int requestCount = requestItem.getMaxStackSize();
            if (rightClick) {
                int available = blockEntity.getItemCount(requestItem);
                // Right click takes half the stored total, rounded up, but never more than one
                // full stack. Example: 5 stored gives 3; 300 stored with a stack size of 64 gives
                // 64.
                requestCount = Math.min(requestCount, (available + 1) / 2);
            }

            ItemStack extractRequest = requestItem.copy();
            extractRequest.setCount(requestCount);

            ItemStack extracted = blockEntity.tryExtractItem(extractRequest);
            if (!extracted.isEmpty()) {
                if (shiftClick) {
                    // moveItemStackTo shrinks the stack in place, so whatever is left after
                    // filling slots 0 to 35 goes back into the warehouse.
                    this.moveItemStackTo(extracted, 0, 36, false);
                    if (!extracted.isEmpty()) {
                        blockEntity.tryAddItem(extracted);
                    }
                } else {
                    this.setCarried(extracted);
                }
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.containerMenu.broadcastChanges();
                }
            }
        }
    }

    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            result = slotStack.copy();

            // Only player slots below 36 push into the warehouse. It returns a copy of the
            // original if anything moved, and EMPTY otherwise, which stops the caller from
            // repeating the move.
            if (index < 36) {
                if (blockEntity != null) {
                    ItemStack remaining = blockEntity.tryAddItem(slotStack);
                    slot.set(remaining);
                    if (remaining.isEmpty() || remaining.getCount() != result.getCount()) {
                        slot.setChanged();
                        return result;
                    }
                }
                return ItemStack.EMPTY;
            }
        }

        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client instance has no block entity and is always valid here; the server instance
        // decides when to close.
        return blockEntity == null || blockEntity.stillValid(player);
    }

    public void updateCachedItems(List<ItemStack> items, int totalCapacity, int usedCapacity) {
        this.cachedItems = new ArrayList<>(items);
        this.totalCapacity = totalCapacity;
        this.usedCapacity = usedCapacity;
    }

    public List<ItemStack> getCachedItems() {
        return cachedItems;
    }

    public int getTotalCapacity() {
        return totalCapacity;
    }

    public int getUsedCapacity() {
        return usedCapacity;
    }

    public BlockPos getBlockPos() {
        return new BlockPos(
                getCoordinate(BLOCK_X_LOW_SLOT, BLOCK_X_HIGH_SLOT),
                getCoordinate(BLOCK_Y_LOW_SLOT, BLOCK_Y_HIGH_SLOT),
                getCoordinate(BLOCK_Z_LOW_SLOT, BLOCK_Z_HIGH_SLOT)
        );
    }

    public WarehouseControlBlockEntity getBlockEntity() {
        if (blockEntity != null) return blockEntity;

        // On the client, the block entity is looked up at the position decoded from the data
        // slots; this gives null until that position is known or if the block there is another
        // type.
        if (player.level().getBlockEntity(getBlockPos()) instanceof WarehouseControlBlockEntity clientBlockEntity) {
            return clientBlockEntity;
        }

        return null;
    }

    public boolean moveItemStackToPublic(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        return this.moveItemStackTo(stack, startIndex, endIndex, reverseDirection);
    }

    public void markForUpdate() {
        this.shouldUpdate = true;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();

        // The flag is cleared before the sync, so several markForUpdate calls between broadcasts
        // result in one send.
        if (this.shouldUpdate && blockEntity != null && !player.level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            this.shouldUpdate = false;
            blockEntity.syncToClient(serverPlayer);
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (blockEntity != null) {
            // Unregistering keeps the block entity from marking a closed menu.
            blockEntity.removeViewer(this);
        }
    }

    /**
     * Stores the sort state as received, as the enum name string and the direction, for display on
     * the client.
     */
    public void updateSortState(String sortType, boolean ascending) {
        this.cachedSortType = sortType;
        this.cachedSortAscending = ascending;
    }

    public String getCachedSortType() {
        return cachedSortType;
    }

    public boolean getCachedSortAscending() {
        return cachedSortAscending;
    }
}
