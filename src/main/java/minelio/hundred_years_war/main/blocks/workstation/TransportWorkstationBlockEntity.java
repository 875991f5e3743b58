package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

public class TransportWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity{

    private static final int INVENTORY_SIZE = 27; // 3x9 inventory
    private TransportData transportData;
    
    public TransportWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRANSPORT_WORKSTATION.get(), pos, state);
        this.transportData = new TransportData();

        // Initialize inventory
        this.inventory = new SimpleContainer(INVENTORY_SIZE);

        // Set default range for transport workstation
        this.workRangeLeft = 0;
        this.workRangeRight = 0;
        this.workRangeUp = 0;
        this.workRangeDown = 0;

        // Disable range display for transport workstation (no range concept)
        this.showRange = false;
    }

    @Override
    public int getMaxRangeLeft() { return 0; }

    @Override
    public int getMaxRangeRight() { return 0; }

    @Override
    public int getMaxRangeUp() { return 0; }

    @Override
    public int getMaxRangeDown() { return 0; }

    @Override
    public Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(TransportWorkstation.FACING)) {
            return state.getValue(TransportWorkstation.FACING);
        }
        return Direction.NORTH;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new TransportWorkstationScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hundred_years_war.transport_workstation");
    }

    public static void tick(Level world, BlockPos pos, BlockState state, TransportWorkstationBlockEntity blockEntity) {
        if (world.isClientSide) return;

        // No periodic work; transport work is triggered externally
    }
    
    /**
     * Gets the transport data for this workstation
     */
    public TransportData getTransportData() {
        return transportData;
    }
    
    /**
     * Sets the transport data for this workstation
     */
    public void setTransportData(TransportData data) {
        this.transportData = data;
        setChanged();
    }
    
    /**
     * Performs transport work for the current route
     */
    public boolean performTransportWork() {
        if (transportData.isEmpty() || level == null || level.isClientSide) {
            return false;
        }
        
        TransportData.TransportRoute currentRoute = transportData.getCurrentRoute();
        if (currentRoute == null) {
            return false;
        }
        
        // Execute the transport order
        currentRoute.execute(this, level);
        
        // Move to the next route for future operations
        transportData.moveToNext();
        
        // Mark as changed to save the new position
        setChanged();
        
        return true;
    }
    
    /**
     * Executes one work cycle for the TransportWorkstation.
     * This method performs the complete work process in one call.
     */
    @Override
    public void triggerWork() {
        // Perform transport work
        performTransportWork();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("TransportData", transportData.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("TransportData")) {
            // If the tag has no TransportData, the data from the constructor is kept, which is an
            // empty TransportData.
            transportData.deserializeNBT(tag.getCompound("TransportData"), registries);
        }
    }


    /**
     * Reports whether a stack carries stored items, so container items cannot be put into this
     * inventory. This stops containers nesting inside the transport inventory.
     */
    private boolean isContainerItem(ItemStack stack) {
        // Check for Transport Workstations first
        if (stack.getItem() instanceof BlockItem blockItem) {
            if (blockItem.getBlock() instanceof TransportWorkstation) {
                // Only block placing TransportWorkstations if they contain items
                CompoundTag blockEntityTag = ItemStackNbtCompat.getBlockEntityTag(stack);
                if (blockEntityTag != null && blockEntityTag.contains("Items")) {
                    // An empty Items list on a transport workstation item lets it through. The
                    // generic checks below are skipped for it.
                    ListTag itemsTag = blockEntityTag.getList("Items", 10); // 10 = CompoundTag type
                    if (!itemsTag.isEmpty()) {
                        return true; // TransportWorkstation with items - block placing
                    }
                }
                return false;
            }
        }

        // Check for container-like items by examining their NBT data
        // Check for block entity data first
        CompoundTag blockEntityTag = ItemStackNbtCompat.getBlockEntityTag(stack);
        if (blockEntityTag != null && hasContainerTags(blockEntityTag)) {
            return true;
        }

        // Check for direct container indicators in item NBT
        CompoundTag nbt = ItemStackNbtCompat.getTag(stack);
        if (nbt != null) {
            // Check BlockEntityTag data in legacy format
            if (nbt.contains("BlockEntityTag")) {
                CompoundTag blockData = nbt.getCompound("BlockEntityTag");
                if (hasContainerTags(blockData)) {
                    return true;
                }
            }

            // Check for direct container indicators
            if (hasContainerTags(nbt)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasContainerTags(CompoundTag blockData) {
        // Check for common container data indicators
        String[] containerIndicators = {
            "Items", "Inventory", "Contents", "StoredItems", "ItemStorage",
            "items", "inventory", "BlockInventory", "TileItems"
        };

        for (String indicator : containerIndicators) {
            if (blockData.contains(indicator)) {
                // Check if it's a non-empty list or compound
                if (blockData.contains(indicator, 9)) { // ListTag
                    ListTag listTag = blockData.getList(indicator, 10);
                    if (!listTag.isEmpty()) return true;
                } else if (blockData.contains(indicator, 10)) { // CompoundTag
                    CompoundTag compound = blockData.getCompound(indicator);
                    if (!compound.isEmpty()) return true;
                }
            }
        }

        // Check for complex nested data structures that indicate storable content
        if (blockData.size() > 10) { // Arbitrary threshold for extensive item data
            return checkForDeepNesting(blockData, 0);
        }

        return false;
    }

    /**
     * Recursively checks for deeply nested compound structures that indicate
     * container data rather than simple item compound data
     */
    private boolean checkForDeepNesting(CompoundTag blockData, int depth) {
        // Reaching depth 3 through nested compounds counts as a container, even when the nested
        // compounds are empty.
        if (depth > 2) return true; // More than 2 levels deep indicates complex containers

        for (String key : blockData.getAllKeys()) {
            Tag tag = blockData.get(key);
            if (tag instanceof CompoundTag) {
                CompoundTag nestedCompound = (CompoundTag) tag;
                if (checkForDeepNesting(nestedCompound, depth + 1)) {
                    return true;
                }
            } else if (tag instanceof ListTag) {
                ListTag listTag = (ListTag) tag;
                if (!listTag.isEmpty() && listTag.getElementType() == 10) { // List of compounds
                    // Check if this looks like inventory data (lists of items)
                    for (int i = 0; i < listTag.size(); i++) {
                        CompoundTag element = listTag.getCompound(i);
                        // Any list of compounds where some entry has more than 3 keys is treated
                        // as item data.
                        if (element.size() > 3) { // Entries with more than 3 keys count as items
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        if (isContainerItem(stack)) {
            return false; // Block container items
        }
        return true; // Allow other items
    }


}
