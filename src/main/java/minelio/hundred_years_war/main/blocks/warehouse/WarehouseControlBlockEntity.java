/*
 * Runs a warehouse controller that finds every storage block entity inside its adjustable work box
 * and merges their contents into one item-to-count view. On the server, a tick every 20 game
 * ticks, a work trigger or a menu request rescans the box, then rebuilds the merged map, sorted
 * list and slot capacities. Only a real change in contents or capacity marks open menus for update
 * and pushes the sorted list to nearby players. Insertions and extractions go through each storage
 * in turn and then refresh the view. Only the storage positions and sort settings are saved; the
 * item view is rebuilt by scanning.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.workstation.BoundedWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemData;

public class WarehouseControlBlockEntity extends BoundedWorkstationBlockEntity implements MenuProvider {

    /**
     * Positions of storage blocks found by the last scan; replaced as a whole only when the scan
     * finds a different set.
     */
    private final Set<BlockPos> storagePositions = new HashSet<>();
    /**
     * Merged contents: one key per distinct item and components, held as a count-1 copy, mapped to
     * the total count across all storages; insertion order follows scan order.
     */
    private final Map<ItemStack, Integer> itemMap = new LinkedHashMap<>();
    /**
     * The map's entries in the current sort order; this list, not the map, is what clients
     * receive.
     */
    private final List<Map.Entry<ItemStack, Integer>> sortedItems = new ArrayList<>();

    /**
     * Slot counts, not item counts: total is the sum of storage sizes, used is the number of
     * non-empty slots.
     */
    private int totalCapacity = 0;
    private int usedCapacity = 0;

    /**
     * Open server-side menus that receive markForUpdate whenever the merged view changes.
     */
    private final Set<WarehouseControlScreenHandler> viewers = new HashSet<>();

    private SortType sortType = SortType.NAME;
    private boolean sortAscending = true;

    public enum SortType {
        NAME, QUANTITY, ID;

        public SortType next() {
            SortType[] values = values();
            // Wraps from the last constant back to the first, so ID.next() gives NAME.
            return values[(this.ordinal() + 1) % values.length];
        }
    }

    public WarehouseControlBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAREHOUSE_CONTROL.get(), pos, state);
        this.workRangeLeft = 3;
        this.workRangeRight = 3;
        this.workRangeUp = 3;
        this.workRangeDown = 3;
        this.showRange = true;
    }

    @Override
    public int getMaxRangeLeft() {
        return 10;
    }

    @Override
    public int getMaxRangeRight() {
        return 10;
    }

    @Override
    public int getMaxRangeUp() {
        return 10;
    }

    @Override
    public int getMaxRangeDown() {
        return 10;
    }

    @Override
    protected boolean shouldLoadWorkRange() {
        return true;
    }

    @Override
    public Direction getFacing() {
        BlockState state = this.getBlockState();
        if (state.hasProperty(WarehouseControlBlock.FACING)) {
            return state.getValue(WarehouseControlBlock.FACING);
        }
        return Direction.NORTH;
    }

    @Override
    public void triggerWork() {
        if (!this.level.isClientSide) {
            scanStorageBlocks();
            updateItemMap();
        }
    }

    public void tick() {
        if (this.level == null || this.level.isClientSide) return;

        // Limits the full rescan to once every 20 game ticks; the other 19 ticks return at once.
        if (this.level.getGameTime() % 20 != 0) return;

        scanAndUpdate();
    }

    public void syncAllDataToClient(ServerPlayer player) {
        // Rescans first so the player gets current contents, even if the periodic tick has not run
        // yet.
        scanAndUpdate();
        syncToClient(player);
    }

    public void addViewer(WarehouseControlScreenHandler screenHandler) {
        if (this.level != null && !this.level.isClientSide) {
            viewers.add(screenHandler);
            // A newly added viewer is marked at once, so its first broadcastChanges sends the full
            // list.
            screenHandler.markForUpdate();
        }
    }

    public void removeViewer(WarehouseControlScreenHandler screenHandler) {
        viewers.remove(screenHandler);
    }

    public void updateViewers() {
        for (WarehouseControlScreenHandler viewer : viewers) {
            viewer.markForUpdate();
        }
    }

    public void scanAndUpdate() {
        if (this.level == null || this.level.isClientSide) return;

        scanStorageBlocks();
        updateItemMap();
    }

    private void scanStorageBlocks() {
        Set<BlockPos> newStoragePositions = new HashSet<>();
        AABB workArea = getWorkArea();

        if (workArea != null) {
            // The work area's max corner is treated as exclusive, so one is taken off before the
            // inclusive block iteration; for a box from 0 to 7 this visits blocks 0 through 6.
            BlockPos.betweenClosedStream(
                    BlockPos.containing(workArea.minX, workArea.minY, workArea.minZ),
                    BlockPos.containing(workArea.maxX - 1, workArea.maxY - 1, workArea.maxZ - 1)
            ).forEach(pos -> {
                BlockEntity blockEntity = this.level.getBlockEntity(pos);
                if (blockEntity instanceof WarehouseStorageBlockEntity) {
                    newStoragePositions.add(pos.immutable());
                }
            });
        }

        // Only a changed set replaces the stored one and marks the block entity dirty, so an
        // unchanged scan causes no save.
        if (!newStoragePositions.equals(this.storagePositions)) {
            this.storagePositions.clear();
            this.storagePositions.addAll(newStoragePositions);
            this.setChanged();
        }
    }

    private void updateItemMap() {
        Map<ItemStack, Integer> newItemMap = new LinkedHashMap<>();
        int newTotalCapacity = 0;
        int newUsedCapacity = 0;

        for (BlockPos pos : this.storagePositions) {
            BlockEntity blockEntity = this.level.getBlockEntity(pos);
            if (blockEntity instanceof WarehouseStorageBlockEntity storage) {
                // Capacity counts every slot of every storage still present, e.g. two 27-slot
                // storages give 54.
                newTotalCapacity += storage.getContainerSize();

                for (int i = 0; i < storage.getContainerSize(); i++) {
                    ItemStack stack = storage.getItem(i);
                    if (!stack.isEmpty()) {
                        newUsedCapacity++;

                        boolean found = false;
                        // Keys are matched by item and components with a linear scan, because a
                        // map lookup would not compare stacks this way.
                        for (Map.Entry<ItemStack, Integer> entry : newItemMap.entrySet()) {
                            if (ItemStack.isSameItemSameComponents(entry.getKey(), stack)) {
                                entry.setValue(entry.getValue() + stack.getCount());
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // The key is a count-1 copy, so the map never shares a stack with a
                            // storage and the count lives only in the value. Example: slots of 64,
                            // 64 and 10 stone give one stone key mapped to 138, with used capacity
                            // 3.
                            ItemStack keyStack = stack.copy();
                            keyStack.setCount(1);
                            newItemMap.put(keyStack, stack.getCount());
                        }
                    }
                }
            }
        }

        // Any difference in contents or either capacity replaces the view and then re-sorts, marks
        // viewers, syncs nearby players and marks dirty. If nothing differs, none of this happens.
        if (!isItemMapSame(newItemMap) || newTotalCapacity != this.totalCapacity || newUsedCapacity != this.usedCapacity) {
            this.itemMap.clear();
            this.itemMap.putAll(newItemMap);
            this.totalCapacity = newTotalCapacity;
            this.usedCapacity = newUsedCapacity;

            updateSortedItems();
            updateViewers();
            syncToClients();
            this.setChanged();
        }
    }

    private void updateSortedItems() {
        sortedItems.clear();
        List<Map.Entry<ItemStack, Integer>> entries = new ArrayList<>(itemMap.entrySet());

        // Equal keys compare as 0, and List.sort is stable, so ties keep the map's scan order in
        // both directions.
        entries.sort((a, b) -> {
            int result = 0;
            switch (sortType) {
                case NAME -> {
                    String nameA = a.getKey().getHoverName().getString();
                    String nameB = b.getKey().getHoverName().getString();
                    result = nameA.compareTo(nameB);
                }
                case QUANTITY -> result = Integer.compare(a.getValue(), b.getValue());
                case ID -> {
                    // ID order compares the Item's string form, not the display name.
                    String idA = a.getKey().getItem().toString();
                    String idB = b.getKey().getItem().toString();
                    result = idA.compareTo(idB);
                }
            }
            // Descending order just negates the comparison result.
            return sortAscending ? result : -result;
        });

        sortedItems.addAll(entries);
    }

    private boolean isItemMapSame(Map<ItemStack, Integer> newItemMap) {
        // Order does not matter: sizes must match, and each new entry must find a key with the
        // same item and components and an equal count.
        if (newItemMap.size() != this.itemMap.size()) return false;

        for (Map.Entry<ItemStack, Integer> newEntry : newItemMap.entrySet()) {
            boolean found = false;
            for (Map.Entry<ItemStack, Integer> currentEntry : this.itemMap.entrySet()) {
                if (ItemStack.isSameItemSameComponents(newEntry.getKey(), currentEntry.getKey())) {
                    if (!Objects.equals(newEntry.getValue(), currentEntry.getValue())) {
                        return false;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }

        return true;
    }

    public ItemStack tryAddItem(ItemStack stack) {
        if (stack.isEmpty() || this.level.isClientSide) {
            // An empty stack, or any call on the client, returns the input unchanged.
            return stack;
        }

        // Works on a copy, which each storage in turn shrinks or replaces. It stops as soon as
        // everything fits; whatever is left is returned to the caller.
        ItemStack remaining = stack.copy();

        for (BlockPos pos : this.storagePositions) {
            if (remaining.isEmpty()) break;

            BlockEntity blockEntity = this.level.getBlockEntity(pos);
            if (blockEntity instanceof WarehouseStorageBlockEntity storage) {
                remaining = storage.tryAddItem(remaining);
            }
        }

        // The view is rebuilt even if nothing was inserted; updateItemMap only syncs when the
        // result differs.
        updateItemMap();

        return remaining;
    }

    public ItemStack tryExtractItem(ItemStack requestStack) {
        if (requestStack.isEmpty() || this.level.isClientSide) {
            return ItemStack.EMPTY;
        }

        int remainingCount = requestStack.getCount();
        // The result starts as a zero-count copy of the request and grows with each storage's
        // share. Example: a request for 64 with 40 in one storage and 30 in another yields 40 and
        // then 24.
        ItemStack result = requestStack.copy();
        result.setCount(0);

        for (BlockPos pos : this.storagePositions) {
            if (remainingCount <= 0) break;

            BlockEntity blockEntity = this.level.getBlockEntity(pos);
            if (blockEntity instanceof WarehouseStorageBlockEntity storage) {
                // The remaining count, not the original, is passed on, so later storages are asked
                // only for what is still missing.
                int extracted = storage.extractItem(requestStack, remainingCount);
                result.grow(extracted);
                remainingCount -= extracted;
            }
        }

        updateItemMap();

        return result;
    }

    public int getItemCount(ItemStack targetStack) {
        for (Map.Entry<ItemStack, Integer> entry : this.itemMap.entrySet()) {
            if (ItemStack.isSameItemSameComponents(entry.getKey(), targetStack)) {
                // Returns the merged total from the last rebuild, not a live count; an item with
                // no matching key gives 0.
                return entry.getValue();
            }
        }
        return 0;
    }

    public List<ItemStack> getAvailableItemTypes() {
        List<ItemStack> types = new ArrayList<>();
        for (Map.Entry<ItemStack, Integer> entry : this.itemMap.entrySet()) {
            if (entry.getValue() > 0) {
                // Hands out copies of the count-1 keys, so callers cannot change the map's keys.
                types.add(entry.getKey().copy());
            }
        }
        return types;
    }

    private void syncToClients() {
        if (this.level == null || this.level.isClientSide) return;

        List<? extends Player> players = this.level.players();
        for (Player player : players) {
            if (player instanceof ServerPlayer serverPlayer) {
                // Sends only to server players whose squared distance to the block corner is under
                // 4096, i.e. within 64 blocks.
                if (player.distanceToSqr(getBlockPos().getX(), getBlockPos().getY(), getBlockPos().getZ()) < 64 * 64) {
                    syncToClient(serverPlayer);
                }
            }
        }
    }

    public void syncToClient(ServerPlayer player) {
        if (this.level == null || this.level.isClientSide) return;

        List<WarehouseItemData> itemDataList = new ArrayList<>();
        // Sends entries in sorted order with uncapped counts, along with both capacities and the
        // sort state as the enum name.
        for (Map.Entry<ItemStack, Integer> entry : sortedItems) {
            itemDataList.add(new WarehouseItemData(entry.getKey(), entry.getValue()));
        }

        ServerPacketHandler.sendWarehouseDataSync(
                player,
                getBlockPos(),
                itemDataList,
                totalCapacity,
                usedCapacity,
                sortType.name(),
                sortAscending
        );
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // Each position is stored as a compound with x, y and z ints; the merged contents are not
        // written and come back from the next scan.
        ListTag storageList = new ListTag();
        for (BlockPos pos : storagePositions) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("x", pos.getX());
            posTag.putInt("y", pos.getY());
            posTag.putInt("z", pos.getZ());
            storageList.add(posTag);
        }
        tag.put("StoragePositions", storageList);

        tag.putString("SortType", sortType.name());
        tag.putBoolean("SortAscending", sortAscending);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        storagePositions.clear();
        // Type 10 is the NBT compound tag type, so entries of any other type are not read.
        ListTag storageList = tag.getList("StoragePositions", 10);
        for (int i = 0; i < storageList.size(); i++) {
            CompoundTag posTag = storageList.getCompound(i);
            storagePositions.add(new BlockPos(
                    posTag.getInt("x"),
                    posTag.getInt("y"),
                    posTag.getInt("z")
            ));
        }

        if (tag.contains("SortType")) {
            // An unknown sort name falls back to NAME. A missing key leaves the current sort type
            // unchanged.
            try {
                sortType = SortType.valueOf(tag.getString("SortType"));
            } catch (IllegalArgumentException ignored) {
                sortType = SortType.NAME;
            }
        }
        sortAscending = tag.getBoolean("SortAscending");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hundred_years_war.warehouse_control");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        return new WarehouseControlScreenHandler(syncId, playerInventory, this);
    }

    public List<ItemStack> getSortedItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Map.Entry<ItemStack, Integer> entry : sortedItems) {
            ItemStack display = entry.getKey().copy();
            // Display counts are capped at 127, so a total of 300 shows as 127; getItemCount still
            // reports the real total.
            display.setCount(Math.min(entry.getValue(), 127));
            items.add(display);
        }
        return items;
    }

    public int getTotalCapacity() {
        return totalCapacity;
    }

    public int getUsedCapacity() {
        return usedCapacity;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        // Re-sorts the existing view and pushes it to nearby players without rescanning storages.
        updateSortedItems();
        syncToClients();
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean ascending) {
        this.sortAscending = ascending;
        updateSortedItems();
        syncToClients();
    }

    public int getStorageBlockCount() {
        return storagePositions.size();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes if this block entity is no longer the one at its position, or if the
        // player's squared distance to the block centre exceeds 64, i.e. more than 8 blocks.
        if (this.level.getBlockEntity(this.worldPosition) != this) {
            return false;
        } else {
            return player.distanceToSqr(
                    (double) this.worldPosition.getX() + 0.5D,
                    (double) this.worldPosition.getY() + 0.5D,
                    (double) this.worldPosition.getZ() + 0.5D
            ) <= 64.0D;
        }
    }
}
