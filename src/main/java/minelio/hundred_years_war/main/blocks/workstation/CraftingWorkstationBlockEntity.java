package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * Block entity for the Crafting Workstation.
 * Holds a 27-slot inventory, a 3x3 recipe template and the expected output,
 * and uses CraftingWorkstationScreenHandler as menu.
 */
public class CraftingWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity {

    /**
     * Both the output insert loop and the count and consume loops run to this size, so it must
     * match the container created in the constructor.
     */
    private static final int INVENTORY_SIZE = 27;
    private static final int RECIPE_GRID_SIZE = 9; // 3x3 crafting grid

    // Recipe template - the pattern to craft
    private final ItemStack[] recipeTemplate = new ItemStack[RECIPE_GRID_SIZE];
    
    // Expected output - the item that will be crafted
    private ItemStack expectedOutput = ItemStack.EMPTY;

    public CraftingWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRAFTING_WORKSTATION.get(), pos, state);
        
        // Initialize inventory with 27 slots
        this.inventory = new SimpleContainer(INVENTORY_SIZE);
        
        // Initialize recipe template with empty slots
        for (int i = 0; i < RECIPE_GRID_SIZE; i++) {
            // Every slot starts as EMPTY instead of null, so later code can call isEmpty and copy
            // without a null check.
            recipeTemplate[i] = ItemStack.EMPTY;
        }
        
        // No work range for crafting workstation
        this.workRangeLeft = 0;
        // All ranges are zero and the max getters return zero, so this workstation never scans the
        // area around it.
        this.workRangeRight = 0;
        this.workRangeUp = 0;
        this.workRangeDown = 0;
        this.showRange = false;
    }

    @Override
    public int getMaxRangeLeft() {
        return 0; // No range scanning for crafting workstation
    }

    @Override
    public int getMaxRangeRight() {
        return 0;
    }

    @Override
    public int getMaxRangeUp() {
        return 0;
    }

    @Override
    public int getMaxRangeDown() {
        return 0;
    }

    @Override
    public Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(CraftingWorkstation.FACING)) {
            return state.getValue(CraftingWorkstation.FACING);
        }
        // The fallback covers a state without FACING, for example when the block entity outlives
        // its block or state.
        return Direction.NORTH;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CraftingWorkstationScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hundred_years_war.crafting_workstation");
    }

    /**
     * Server tick; currently does nothing.
     */
    public static void tick(Level world, BlockPos pos, BlockState state, CraftingWorkstationBlockEntity blockEntity) {
        if (world.isClientSide) return;
        // Work is triggered by NPC via triggerWork()
    }

    // ==================== Recipe Template Management ====================

    /**
     * Get the recipe template.
     */
    public ItemStack[] getRecipeTemplate() {
        // This returns the live array, so writes through it skip the count-of-one rule, output
        // recalculation and setChanged.
        return recipeTemplate;
    }

    /**
     * Set a slot in the recipe template.
     */
    public void setRecipeTemplateSlot(int index, ItemStack stack) {
        if (index >= 0 && index < RECIPE_GRID_SIZE) {
            recipeTemplate[index] = stack.copy();
            // Each template slot then counts as one required item; a placed stack of 64 still asks
            // for a single item.
            recipeTemplate[index].setCount(1); // Template always stores count of 1
            updateExpectedOutput();
            setChanged();
        }
    }

    /**
     * Get the expected output item.
     */
    public ItemStack getExpectedOutput() {
        return expectedOutput;
    }

    /**
     * Set the expected output item.
     */
    public void setExpectedOutput(ItemStack output) {
        this.expectedOutput = output.copy();
        setChanged();
        // Flag 3 both notifies neighbours and sends the change to clients, so open screens show
        // the new output.
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Update the expected output based on current recipe template.
     * Uses the vanilla crafting recipe system to find matching recipes.
     */
    private void updateExpectedOutput() {
        // With no level the recipe cannot be looked up, so the expected output stays unchanged
        // until the next template edit.
        if (level == null) return;
        
        // Create a CraftingInput from the recipe template
        CraftingInput craftingInput = CraftingInput.of(
            3, 3, // Width and height of crafting grid
            Arrays.stream(recipeTemplate)
                .map(ItemStack::copy)
                .toList()
        );
        
        // Get matching recipe
        Optional<RecipeHolder<CraftingRecipe>> matchingRecipe = 
            level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftingInput, level);
        
        if (matchingRecipe.isPresent()) {
            // assemble builds the output from the actual grid contents, so recipes whose result
            // depends on the inputs give the right item.
            expectedOutput = matchingRecipe.get().value().assemble(craftingInput, level.registryAccess());
        } else {
            expectedOutput = ItemStack.EMPTY;
        }
        
        // Sync to client
        if (!level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Attempt to perform the crafting operation.
     * This is called when the NPC works at the workstation.
     * 
     * @return true if crafting was successful, false otherwise
     */
    public boolean performCrafting() {
        if (level == null || level.isClientSide) return false;
        // An empty expected output means no recipe matched, so no items are taken.
        if (expectedOutput.isEmpty()) return false;
        
        // Check if we have all required items in inventory
        ItemRequirementList requirements = new ItemRequirementList();
        // Duplicates are merged by item and components; three planks in the template become one
        // entry that needs three.
        for (ItemStack templateStack : recipeTemplate) {
            if (!templateStack.isEmpty()) {
                requirements.add(templateStack);
            }
        }
        
        // Check if inventory has all required items
        if (!requirements.isSatisfiedByInventory(this)) {
            return false;
        }
        
        // Consume items from inventory
        requirements.consumeFromInventory(this);
        
        // Add output to inventory (or drop if no room)
        ItemStack output = expectedOutput.copy();
        // An empty slot takes the whole remaining stack, while matching stacks are topped up to
        // their max size; merging stops when nothing is left.
        for (int i = 0; i < INVENTORY_SIZE && !output.isEmpty(); i++) {
            ItemStack slot = inventory.getItem(i);
            if (slot.isEmpty()) {
                inventory.setItem(i, output);
                output = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(slot, output)) {
                int space = slot.getMaxStackSize() - slot.getCount();
                int toAdd = Math.min(space, output.getCount());
                slot.grow(toAdd);
                output.shrink(toAdd);
            }
        }
        
        // If still have items, drop them
        if (!output.isEmpty()) {
            // Overflow drops at the block centre one block up, so a full inventory never loses the
            // crafted output.
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, 
                worldPosition.getY() + 1, worldPosition.getZ() + 0.5, output);
        }
        
        // Return recipe remainders, such as empty buckets, to the inventory (or drop if no room)
        CraftingInput craftingInput = CraftingInput.of(3, 3,
            Arrays.stream(recipeTemplate).map(ItemStack::copy).toList());
        Optional<RecipeHolder<CraftingRecipe>> matchingRecipe =
            level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftingInput, level);
        if (matchingRecipe.isPresent()) {
            for (ItemStack remainder : matchingRecipe.get().value().getRemainingItems(craftingInput)) {
                insertOrDrop(remainder.copy());
            }
        }
        
        setChanged();
        return true;
    }

    /**
     * Helper class to track required items for crafting.
     */
    private static class ItemRequirementList {
        private final List<Entry> entries = new ArrayList<>();
        
        /**
         * Each call adds one item, since template slots always hold a count of one.
         */
        void add(ItemStack stack) {
            for (Entry entry : entries) {
                if (ItemStack.isSameItemSameComponents(entry.stack, stack)) {
                    entry.count++;
                    return;
                }
            }
            entries.add(new Entry(stack.copy(), 1));
        }
        
        boolean isSatisfiedByInventory(CraftingWorkstationBlockEntity workstation) {
            for (Entry entry : entries) {
                // Each entry is counted against the whole inventory, and entries are distinct by
                // item and components, so they never compete for the same stacks.
                int available = workstation.countItemsInInventory(entry.stack);
                if (available < entry.count) {
                    return false;
                }
            }
            return true;
        }
        
        void consumeFromInventory(CraftingWorkstationBlockEntity workstation) {
            for (Entry entry : entries) {
                workstation.consumeItemsFromInventory(entry.stack, entry.count);
            }
        }
        
        private static class Entry {
            final ItemStack stack;
            int count;
            
            Entry(ItemStack stack, int count) {
                this.stack = stack;
                this.count = count;
            }
        }
    }

    /**
     * Count how many of a specific item (by type and components) exist in the inventory.
     */
    private int countItemsInInventory(ItemStack target) {
        int total = 0;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack invStack = inventory.getItem(i);
            // An EMPTY target would match empty slots, but callers only pass non-empty template
            // stacks.
            if (ItemStack.isSameItemSameComponents(invStack, target)) {
                total += invStack.getCount();
            }
        }
        return total;
    }

    /**
     * Consume a specific amount of items from the inventory.
     */
    private void consumeItemsFromInventory(ItemStack target, int amount) {
        int remaining = amount;
        // Slots are drained from the lowest index; the caller has already checked that enough
        // items exist.
        for (int i = 0; i < INVENTORY_SIZE && remaining > 0; i++) {
            ItemStack invStack = inventory.getItem(i);
            if (ItemStack.isSameItemSameComponents(invStack, target)) {
                int toRemove = Math.min(remaining, invStack.getCount());
                invStack.shrink(toRemove);
                remaining -= toRemove;
            }
        }
    }

    /**
     * Insert a stack into the inventory, dropping whatever does not fit.
     */
    private void insertOrDrop(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = inventory.getItem(i);
            if (slot.isEmpty()) {
                inventory.setItem(i, stack);
                stack = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(slot, stack)) {
                int toAdd = Math.min(slot.getMaxStackSize() - slot.getCount(), stack.getCount());
                slot.grow(toAdd);
                stack.shrink(toAdd);
            }
        }
        if (!stack.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5,
                worldPosition.getY() + 1, worldPosition.getZ() + 0.5, stack);
        }
    }

    /**
     * Performs one crafting operation when the NPC works here.
     */
    @Override
    public void triggerWork() {
        // The result is ignored, so a failed craft is silent to the NPC.
        performCrafting();
    }

    // ==================== NBT Serialization ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Save recipe template
        ListTag recipeList = new ListTag();
        for (int i = 0; i < RECIPE_GRID_SIZE; i++) {
            if (!recipeTemplate[i].isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                // Only non-empty slots are written, so the slot index is stored to restore
                // positions; a byte is enough for indexes 0 to 8.
                slotTag.putByte("Slot", (byte) i);
                slotTag.put("Item", recipeTemplate[i].saveOptional(registries));
                recipeList.add(slotTag);
            }
        }
        tag.put("RecipeTemplate", recipeList);
        
        // Save expected output
        if (!expectedOutput.isEmpty()) {
            tag.put("ExpectedOutput", expectedOutput.saveOptional(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // Load recipe template
        for (int i = 0; i < RECIPE_GRID_SIZE; i++) {
            // The grid is cleared first so slots missing from the tag load as empty instead of
            // keeping old contents.
            recipeTemplate[i] = ItemStack.EMPTY;
        }
        // 10 is the NBT compound tag type, so entries of any other type are skipped.
        ListTag recipeList = tag.getList("RecipeTemplate", 10);
        for (int i = 0; i < recipeList.size(); i++) {
            CompoundTag slotTag = recipeList.getCompound(i);
            int slot = slotTag.getByte("Slot");
            // Out-of-range slot indexes from bad data are ignored instead of throwing.
            if (slot >= 0 && slot < RECIPE_GRID_SIZE) {
                recipeTemplate[slot] = ItemStack.parseOptional(registries, slotTag.getCompound("Item"));
            }
        }
        
        // Load expected output
        if (tag.contains("ExpectedOutput")) {
            // The saved output is loaded as it was, not recomputed, because no level is available
            // yet during loading.
            expectedOutput = ItemStack.parseOptional(registries, tag.getCompound("ExpectedOutput"));
        } else {
            expectedOutput = ItemStack.EMPTY;
        }
    }

    /**
     * Client sync data: the full saved state of the workstation.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The full save data goes into the update tag so clients see the template and output, not
        // just the base fields.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
