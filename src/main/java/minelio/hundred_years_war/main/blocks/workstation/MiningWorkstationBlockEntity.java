package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * Mines one block per work cycle, one horizontal layer at a time, nearest blocks first. It only
 * breaks blocks an empty hand could break and stores their drops in the inventory.
 */
public class MiningWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity{

    private static final int WORK_INTERVAL = 20; // Check for mining every second
    private static final int MINING_SCAN_RANGE = 3; // Default range in each direction

    public static final int MAX_RANGE_LEFT = 25;
    public static final int MAX_RANGE_RIGHT = 25;
    public static final int MAX_RANGE_UP = 50;
    public static final int MAX_RANGE_DOWN = 50;
    public static final int MIN_RANGE_DOWN = -50;

    // Insertion-ordered so the distance sorting in scanLevel is preserved
    private final Set<BlockPos> miningPositions = new LinkedHashSet<>();
    private int workTimer = 0;
    private Integer currentMiningLevel = null; // Track current Y level being mined
    private boolean miningDirection = true; // true = up, false = down when no blocks found
    private int levelsUpMined = 0; // Track how many levels up we've mined
    private int levelsDownMined = 0; // Track how many levels down we've mined

    public MiningWorkstationBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.MINING_WORKSTATION_BLOCK_ENTITY.get(), pos, blockState);

        // Set default range for mining workstation
        this.workRangeLeft = MINING_SCAN_RANGE;
        this.workRangeRight = MINING_SCAN_RANGE;
        this.workRangeUp = MINING_SCAN_RANGE;
        // A down range of -1 starts the mining area below the workstation's own layer instead of
        // reaching underground. setWorkRangeDown lets this value go as low as -50.
        this.workRangeDown = -1; // -1 down range

        // Enable range display for mining workstation
        this.showRange = true;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, MiningWorkstationBlockEntity blockEntity) {
        if (level == null || level.isClientSide) return;

        blockEntity.serverTick();
    }

    private void serverTick() {
        if (!activated) return;
        
        // The timer starts at 0, so the first activated tick runs a cycle at once. After that a
        // cycle runs every WORK_INTERVAL ticks.
        workTimer--;
        if (workTimer <= 0) {
            workTimer = WORK_INTERVAL;

            // If no mining positions, scan for new mining targets
            if (miningPositions.isEmpty()) {
                // A rescan happens only once the queue is fully drained. Blocks placed in the area
                // mid-layer are not seen until the current layer's queue empties.
                scanForMiningTargets();
            }

            // Try to mine one block per cycle
            if (!miningPositions.isEmpty()) {
                performMining();
            }
        }
    }

    /**
     * Executes one work cycle for the MiningWorkstation.
     * This method performs the complete work process in one call.
     */
    @Override
    public void triggerWork() {
        // First, collect any dropped items in the work area to respect item capacity
        collectDroppedItems();

        // Scan for new mining targets if none exist
        if (miningPositions.isEmpty()) {
            scanForMiningTargets();
        }

        // Try to mine one block
        if (!miningPositions.isEmpty()) {
            performMining();
        }
    }

    /**
     * Refills miningPositions from a single layer. It keeps the current layer if it still has
     * minable blocks, otherwise it takes the nearest layer that does.
     */
    private void scanForMiningTargets() {
        miningPositions.clear();

        // Get the work area
        AABB workArea = getWorkArea();

        // Calculate scan bounds based on work range
        int minX = (int) Math.floor(workArea.minX);
        // The work-area box has exclusive upper bounds. Subtracting 0.01 before flooring maps, for
        // example, maxX 13.0 to block 12, so the scan stays inside the area.
        int maxX = (int) Math.floor(workArea.maxX - 0.01);
        int minY = (int) Math.floor(workArea.minY);
        int maxY = (int) Math.floor(workArea.maxY - 0.01);
        int minZ = (int) Math.floor(workArea.minZ);
        int maxZ = (int) Math.floor(workArea.maxZ - 0.01);

        // Initialize current mining level if null
        if (currentMiningLevel == null) {
            // Start from the workstation's Y level, clamped to work area bounds
            currentMiningLevel = getBlockPos().getY();
            // This clamps the start layer into the area. With workRangeDown -1 the workstation's
            // own Y may lie outside the box.
            currentMiningLevel = Math.max(minY, Math.min(maxY, currentMiningLevel));
        }

        // Check current level first
        boolean foundAnyBlocks = scanLevel(currentMiningLevel, minX, maxX, minZ, maxZ);

        // If no blocks found at current level, try adjacent levels
        if (!foundAnyBlocks) {
            boolean foundNewLevel = false;

            // Try moving up first, then down
            for (int offset = 1; offset <= Math.max(maxY - currentMiningLevel, currentMiningLevel - minY); offset++) {
                // Try level above
                int upLevel = currentMiningLevel + offset;
                // scanLevel adds positions as a side effect. The loop must break on the first hit
                // so that only one layer is ever queued.
                if (upLevel <= maxY && scanLevel(upLevel, minX, maxX, minZ, maxZ)) {
                    currentMiningLevel = upLevel;
                    foundNewLevel = true;
                    break;
                }

                // Try level below
                int downLevel = currentMiningLevel - offset;
                if (downLevel >= minY && scanLevel(downLevel, minX, maxX, minZ, maxZ)) {
                    currentMiningLevel = downLevel;
                    foundNewLevel = true;
                    break;
                }
            }

            // If no new level found, reset to workstation level for next scan
            if (!foundNewLevel) {
                // When nothing is found anywhere, the queue stays empty, and every cycle rescans
                // the whole area from the workstation layer.
                currentMiningLevel = getBlockPos().getY();
                currentMiningLevel = Math.max(minY, Math.min(maxY, currentMiningLevel));
            }
        }
    }

    /**
     * Appends every minable position on layer y to miningPositions, sorted by squared horizontal
     * distance to the workstation. It returns whether any were found.
     */
    private boolean scanLevel(int y, int minX, int maxX, int minZ, int maxZ) {
        boolean foundAny = false;

        // Workstation position used as center for proximity sorting
        int centerX = getBlockPos().getX();
        int centerZ = getBlockPos().getZ();

        // Create a list to store positions at this level
        List<BlockPos> levelPositions = new ArrayList<>();

        // Scan the entire horizontal plane at this Y level
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos checkPos = new BlockPos(x, y, z);

                if (canMineAt(checkPos)) {
                    levelPositions.add(checkPos);
                    foundAny = true;
                }
            }
        }

        // Sort positions by horizontal distance from workstation center
        levelPositions.sort((pos1, pos2) -> {
            // This uses squared distance with no square root, which keeps the same ordering. Ties
            // keep x-then-z scan order because List.sort is stable.
            double dist1 = Math.pow(pos1.getX() - centerX, 2) + Math.pow(pos1.getZ() - centerZ, 2);
            double dist2 = Math.pow(pos2.getX() - centerX, 2) + Math.pow(pos2.getZ() - centerZ, 2);
            return Double.compare(dist1, dist2);
        });

        // Add all found positions to mining targets
        miningPositions.addAll(levelPositions);

        return foundAny;
    }

    /**
     * Pops the head of the queue and breaks that block only if all of its drops fit. A position
     * that can no longer be mined is dropped silently and costs the cycle.
     */
    private boolean performMining() {
        if (miningPositions.isEmpty()) return false;

        // Get one block to mine
        Iterator<BlockPos> iterator = miningPositions.iterator();
        BlockPos minePos = iterator.next();
        iterator.remove();

        // Check if block can be mined with empty hand
        if (canMineAt(minePos)) {
            // The block is re-checked because the world may have changed since the scan, for
            // example if a player already broke it.
            BlockState state = level.getBlockState(minePos);
            Block block = state.getBlock();

            // Get loot drops using empty hand
            LootParams.Builder lootBuilder = new LootParams.Builder((ServerLevel) level)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(minePos))
                    .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .withParameter(LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, level.getBlockEntity(minePos));

            // Get loot table
            LootTable lootTable = level.getServer().reloadableRegistries().getLootTable(block.getLootTable());
            List<ItemStack> drops = lootTable.getRandomItems(lootBuilder.create(LootContextParamSets.BLOCK));

            // Check if all drops can fit in inventory
            boolean canStoreAll = true;
            List<ItemStack> remainingItems = new ArrayList<>();

            for (ItemStack drop : drops) {
                // Each drop is checked against the current inventory on its own, not cumulatively.
                // Several drops together may therefore pass the check and still overflow, which
                // the popResource branch below handles.
                ItemStack simulated = simulateInsertItem(drop.copy());
                if (!simulated.isEmpty()) {
                    canStoreAll = false;
                    remainingItems.add(simulated);
                }
            }

            // A block with no drops is still broken.
            if (canStoreAll || drops.isEmpty()) {
                // Mine the block - set to air
                level.setBlock(minePos, Blocks.AIR.defaultBlockState(), 3);

                // Play break sound and spawn particles using the actual mined block
                level.playSound(null, minePos, state.getSoundType().getBreakSound(),
                        SoundSource.BLOCKS, 1.0F, 1.0F);

                spawnBreakParticles(minePos, state);

                // Insert items into inventory
                for (ItemStack drop : drops) {
                    ItemStack remaining = insertItem(drop.copy());
                    if (!remaining.isEmpty()) {
                        // Drop anything that did not fit
                        Block.popResource(level, minePos, remaining);
                    }
                }
                
                return true;
            } else {
                // Inventory full - put position back and return false
                miningPositions.add(minePos);
                return false;
            }
        }
        
        return miningPositions.size() > 0;
    }

    private boolean canMineAt(BlockPos pos) {
        if (level == null || level.isClientSide) return false;

        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        // Don't mine air, bedrock or fluid sources
        if (state.isAir() || block == Blocks.BEDROCK || state.getFluidState().isSource()) {
            return false;
        }

        // Don't mine the workstation itself
        if (pos.equals(getBlockPos())) {
            return false;
        }

        // Check if block is mineable (has a hardness value that can be broken)
        return isMineableBlock(state);
    }

    private boolean isMineableBlock(BlockState state) {
        Block block = state.getBlock();
        // Hardness is read at BlockPos.ZERO, not at the real position, so position-dependent
        // hardness is ignored.
        float hardness = state.getDestroySpeed(level, BlockPos.ZERO);

        // Exclude unbreakable blocks
        if (hardness < 0) {
            return false;
        }

        // Exclude blocks with 0 hardness
        if (hardness <= 0) {
            return false;
        }

        // Exclude specific problematic blocks
        if (block == Blocks.SPAWNER ||                  // Spawners
            block == Blocks.BEDROCK ||                  // Already checked in canMineAt but just to be safe
            block == Blocks.END_PORTAL_FRAME ||         // Special blocks
            block == Blocks.END_PORTAL ||               // Portal blocks
            block == Blocks.NETHER_PORTAL ||            // Portal blocks
            block == Blocks.BARRIER) {                  // Barrier blocks
            return false;
        }

        // Allow blocks with hardness between 0.1 and 50
        return hardness >= 0.1f && hardness <= 50.0f;
    }

    /**
     * Returns what did not fit, or EMPTY when everything was stored. addItem places as much as it
     * can in one call, so one iteration normally decides the result.
     */
    private ItemStack insertItem(ItemStack stack) {
        // Try to insert into inventory, return remaining items
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            stack = inventory.addItem(stack);
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }
        return stack;
    }

    /**
     * Predicts what insertItem would leave over without changing the inventory. Any empty slot
     * counts as room for the whole stack, whatever its size.
     */
    private ItemStack simulateInsertItem(ItemStack stack) {
        // Simulate insertion without actually adding items
        ItemStack remaining = stack.copy();
        
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack slotStack = inventory.getItem(i);
            
            // If slot is empty, it can accept the item
            if (slotStack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            
            // If same item type and there's space
            if (ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                int space = slotStack.getMaxStackSize() - slotStack.getCount();
                if (space > 0) {
                    int toInsert = Math.min(space, remaining.getCount());
                    remaining.shrink(toInsert);
                    
                    if (remaining.isEmpty()) {
                        return ItemStack.EMPTY;
                    }
                }
            }
        }
        
        return remaining;
    }

    @Override
    public int getMaxRangeDown() { return MAX_RANGE_DOWN; }

    @Override
    public int getMaxRangeLeft() { return MAX_RANGE_LEFT; }

    @Override
    public int getMaxRangeRight() { return MAX_RANGE_RIGHT; }

    @Override
    public int getMaxRangeUp() { return MAX_RANGE_UP; }

    @Override
    public void setWorkRangeLeft(int range) {
        super.setWorkRangeLeft(range);
        clearWorkCache();
    }

    @Override
    public void setWorkRangeRight(int range) {
        super.setWorkRangeRight(range);
        clearWorkCache();
    }

    @Override
    public void setWorkRangeUp(int range) {
        super.setWorkRangeUp(range);
        clearWorkCache();
    }

    @Override
    public void setWorkRangeDown(int range) {
        // Mining workstation supports going into the ground
        this.workRangeDown = Math.max(-50, Math.min(range, getMaxRangeDown()));
        updateWorkCenter();
        setChanged();
        syncToClient();
        updateRangeChunkLoading();
        // Any range change drops the queue and layer state, so the next cycle rescans the new area
        // from the workstation layer.
        clearWorkCache();
    }

    /**
     * Clears the work cache to force re-scanning for mining targets.
     */
    private void clearWorkCache() {
        miningPositions.clear();
        currentMiningLevel = null; // Reset to workstation level
        levelsUpMined = 0;
        levelsDownMined = 0;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new MiningWorkstationScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("hundred_years_war.mining_workstation");
    }

    @Override
    public Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(MiningWorkstation.FACING)) {
            return state.getValue(MiningWorkstation.FACING);
        }
        return Direction.NORTH;
    }

    private void spawnBreakParticles(BlockPos pos, BlockState state) {
        if (level == null || level.isClientSide) return;

        ServerLevel serverLevel = (ServerLevel) level;
        RandomSource random = serverLevel.getRandom();

        // Create block particle data
        BlockParticleOption particleOption = new BlockParticleOption(ParticleTypes.BLOCK, state);

        // Center of the block
        double centerX = pos.getX() + 0.5;
        double centerY = pos.getY() + 0.5;
        double centerZ = pos.getZ() + 0.5;

        // Spawn particles with random offsets and velocities
        for (int i = 0; i < 12; i++) {
            // Each offset falls in ±0.4 of the block centre, so particles stay inside the broken
            // block. Upward velocity is never negative.
            double offsetX = (random.nextDouble() - 0.5) * 0.8;
            double offsetY = (random.nextDouble() - 0.5) * 0.8;
            double offsetZ = (random.nextDouble() - 0.5) * 0.8;
            
            double velX = (random.nextDouble() - 0.5) * 0.2;
            double velY = random.nextDouble() * 0.15;
            double velZ = (random.nextDouble() - 0.5) * 0.2;
            
            serverLevel.sendParticles(particleOption,
                    centerX + offsetX,
                    centerY + offsetY,
                    centerZ + offsetZ,
                    1, // count
                    velX, velY, velZ, // velocity
                    0.1); // speed
        }
    }
}
