package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * Intelligent fishing workstation.
 *
 * One fishing trial is performed against one random water source found inside the work area.
 */
public class FishingWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity {
    private static final int WORK_INTERVAL = 60;
    private static final int FISHING_BASE_CHANCE = 30;
    private static final int WATER_CACHE_VALIDATE_INTERVAL = 400;
    private static final int WATER_CACHE_VALIDATE_RANDOMNESS = 100;
    /**
     * Weak keys let an unloaded ServerLevel be collected along with its set. Membership is by
     * identity, so two block entities at equal positions are still tracked separately.
     */
    private static final Map<ServerLevel, Set<FishingWorkstationBlockEntity>> LOADED_WORKSTATIONS =
        Collections.synchronizedMap(new WeakHashMap<>());
    
    // Range bounds.
    public static final int MAX_RANGE_LEFT   = 8;
    public static final int MAX_RANGE_RIGHT  = 8;
    public static final int MAX_RANGE_UP     = 16;
    public static final int MAX_RANGE_DOWN   = 16;
    public static final int MIN_RANGE_DOWN   = -16;
    
    // Scanned water positions.
    private final Set<BlockPos> waterPositions = new HashSet<>();
    
    // Work timer.
    private int workTimer = 0;
    
    // Water cache validation timer.
    private int waterCacheValidationTimer = WATER_CACHE_VALIDATE_INTERVAL;

    private final Random random = new Random();
    private ServerLevel registeredLevel;
    
    public FishingWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FISHING_WORKSTATION_BLOCK_ENTITY.get(), pos, state);
        
        // Initialize ranges.
        this.workRangeLeft = 3;
        this.workRangeRight = 3;
        this.workRangeUp = 16;
        this.workRangeDown = -3;
        this.showRange = true;
    }
    
    /**
     * Ticks the workstation.
     * 
     * @param level The level the workstation is in
     * @param pos The position of the workstation
     * @param state The state of the workstation
     * @param blockEntity The block entity
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FishingWorkstationBlockEntity blockEntity) {
        // Run on server side only.
        if (level == null || level.isClientSide) return;
        
        blockEntity.serverTick();
    }
    
    /**
     * Runs the server-side workstation tick.
     */
    private void serverTick() {
        // Only process if activated.
        if (!activated) return;

        // This runs before the timer check, so stale water entries are pruned even between work
        // attempts.
        validateWaterCacheOccasionally();
        
        // Check work timer.
        workTimer--;
        if (workTimer <= 0) {
            // With WORK_INTERVAL 60, the next attempt comes after 40 to 79 ticks; nextInt(40)
            // yields 0 to 39, which is then offset by minus 20. The spread keeps several
            // workstations from firing on the same tick.
            workTimer = WORK_INTERVAL + random.nextInt(40) - 20; // Add randomness.
            
            // Scan water positions if needed.
            if (waterPositions.isEmpty()) {
                scanForWaterSources();
            }
            
            // Perform one fishing attempt.
            if (!waterPositions.isEmpty()) {
                performFishing();
            }
        }
    }
    
    @Override
    public void triggerWork() {
        // Collect dropped items and validate the cache before performing work.
        collectDroppedItems();
        validateWaterCacheOccasionally();
        
        // Rescan if cache is empty.
        if (waterPositions.isEmpty()) {
            scanForWaterSources();
        }
        
        // Perform one fishing attempt.
        if (!waterPositions.isEmpty()) {
            performFishing();
        }
    }
    
    /**
     * Scans the work area for water source blocks.
     *
     * Only counts still water source blocks with open water above.
     * Should not be called every tick.
     */
    private void scanForWaterSources() {
        // Clears before scanning, so blocks that have drained are never kept. The scan can be
        // large, since it visits every block in the work area.
        waterPositions.clear();
        
        AABB workArea = getWorkArea();
        
        // Convert work area bounds to block coordinates.
        int minX = (int) Math.floor(workArea.minX);
        // The 0.01 subtraction keeps an exactly integral max edge from including the next block.
        // For example, maxX 10.0 gives block 9.
        int maxX = (int) Math.floor(workArea.maxX - 0.01);
        int minY = (int) Math.floor(workArea.minY);
        int maxY = (int) Math.floor(workArea.maxY - 0.01);
        int minZ = (int) Math.floor(workArea.minZ);
        int maxZ = (int) Math.floor(workArea.maxZ - 0.01);
        
        // Scan the area.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    if (isWaterSource(checkPos)) {
                        waterPositions.add(checkPos);
                    }
                }
            }
        }
    }
    
    /**
     * Attempts one fishing action in a randomly selected water source.
     *
     * Fishing itself has a lower success rate. Items are first inserted into the
     * workstation inventory, then dropped in the world if the inventory cannot hold everything.
     *
     * @return true if loot was obtained
     */
    private boolean performFishing() {
        if (waterPositions.isEmpty()) return false;
        
        // Add fishing success rate to avoid high-frequency fish supply.
        if (random.nextInt(100) >= FISHING_BASE_CHANCE) {
            // Fishing may fail. Wait for next interval.
            return false;
        }
        
        // Randomly select one water source.
        List<BlockPos> waterList = new ArrayList<>(waterPositions);
        BlockPos fishingPos = waterList.get(random.nextInt(waterList.size()));
        
        // Get fish loot.
        ItemStack fishingResult = getFishingLoot(fishingPos);
        if (!fishingResult.isEmpty()) {
            // Insert into workstation inventory.
            ItemStack remaining = insertItem(fishingResult.copy());
            
            // If some items remain, drop them in the world.
            if (remaining.isEmpty()) {
                // Successfully inserted all items. Play capture and particles.
                level.playSound(null, fishingPos, net.minecraft.sounds.SoundEvents.FISHING_BOBBER_RETRIEVE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                spawnFishingParticles(fishingPos);
                return true;
            } else {
                // Inventory full. Drop remaining items.
                Block.popResource(level, fishingPos, remaining);
                level.playSound(null, fishingPos, net.minecraft.sounds.SoundEvents.FISHING_BOBBER_RETRIEVE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                // Items that don't fit are dropped at the water block, not at the workstation.
                // This branch skips the particles.
                return true; // Still counted as fishing success.
            }
        }
        
        return false;
    }

    private void validateWaterCacheOccasionally() {
        // The timer is not counted down while the cache is empty. A fresh scan therefore starts
        // from whatever value the timer held.
        if (waterPositions.isEmpty()) return;

        waterCacheValidationTimer--;
        if (waterCacheValidationTimer > 0) return;

        // The next validation comes after 400 to 500 ticks, because the bound is RANDOMNESS + 1
        // and so the top value of 100 can occur.
        waterCacheValidationTimer = WATER_CACHE_VALIDATE_INTERVAL + random.nextInt(WATER_CACHE_VALIDATE_RANDOMNESS + 1);
        waterPositions.removeIf(pos -> !isWaterSource(pos));
    }
    
    /**
     * Checks whether the block is a valid water source.
     *
     * Requires a still source block with open water above. Lily pads also count as open water.
     *
     * @param pos Position
     * @return true if valid
     */
    private boolean isWaterSource(BlockPos pos) {
        if (level == null || level.isClientSide) return false;
        
        BlockState state = level.getBlockState(pos);
        FluidState fluidState = state.getFluidState();
        
        if (!fluidState.is(FluidTags.WATER) || !fluidState.isSource()) {
            return false;
        }

        BlockState above = level.getBlockState(pos.above());
        // Lily pads count as open so that water covered by them stays fishable.
        boolean hasOpenTop = above.isAir() || above.is(Blocks.LILY_PAD);
        if (!hasOpenTop) {
            return false;
        }
        
        return true;
    }

    public static void handlePotentialWaterSourceChange(ServerLevel level, BlockPos pos,
                                                        BlockState oldState, BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) return;

        // Only a real flip in either condition invalidates caches. A change between two non-water
        // blocks, or between two open-top blocks such as air and lily pad, is ignored.
        boolean waterSourceChanged = isWaterSourceState(oldState) != isWaterSourceState(newState);
        boolean openTopChanged = canAffectOpenWaterTop(oldState, newState);
        if (!waterSourceChanged && !openTopChanged) return;

        invalidateCachedWaterPosition(level, pos);
        // A block that gains or loses openness can change whether the block below it counts, so
        // that position is invalidated too.
        if (openTopChanged) {
            invalidateCachedWaterPosition(level, pos.below());
        }
    }

    private static boolean isWaterSourceState(BlockState state) {
        FluidState fluidState = state.getFluidState();
        return fluidState.is(FluidTags.WATER) && fluidState.isSource();
    }

    private static boolean canAffectOpenWaterTop(BlockState oldState, BlockState newState) {
        boolean oldOpenTop = oldState.isAir() || oldState.is(Blocks.LILY_PAD);
        boolean newOpenTop = newState.isAir() || newState.is(Blocks.LILY_PAD);
        return oldOpenTop != newOpenTop;
    }

    private static void invalidateCachedWaterPosition(ServerLevel level, BlockPos waterPos) {
        if (waterPos == null) return;

        Set<FishingWorkstationBlockEntity> workstations = LOADED_WORKSTATIONS.get(level);
        if (workstations == null || workstations.isEmpty()) return;

        List<FishingWorkstationBlockEntity> snapshot;
        // Membership sets come from Collections.newSetFromMap over an IdentityHashMap and are not
        // synchronized themselves. The copy is taken under the map's lock so that iteration below
        // does not run while registration changes the set.
        synchronized (LOADED_WORKSTATIONS) {
            snapshot = new ArrayList<>(workstations);
        }

        for (FishingWorkstationBlockEntity workstation : snapshot) {
            // Entries that are removed or have moved to another level are dropped here while
            // iterating the snapshot, so the live set is never modified during iteration.
            if (workstation == null || workstation.isRemoved() || workstation.level != level) {
                if (workstation != null) {
                    workstation.unregisterLoadedWorkstation();
                }
                continue;
            }

            workstation.invalidateWaterCacheIfCached(waterPos);
        }
    }

    private void invalidateWaterCacheIfCached(BlockPos waterPos) {
        // Any hit clears the whole cache rather than one entry, so the next work cycle rescans the
        // area. The validation timer is reset so that a stale timer does not trigger right after
        // the rescan.
        if (waterPositions.contains(waterPos)) {
            waterPositions.clear();
            waterCacheValidationTimer = WATER_CACHE_VALIDATE_INTERVAL;
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);

        if (level instanceof ServerLevel serverLevel) {
            registerLoadedWorkstation(serverLevel);
        }
    }

    @Override
    public void setRemoved() {
        // Unregisters before the superclass marks the entity removed, so change notifications stop
        // reaching it.
        unregisterLoadedWorkstation();
        super.setRemoved();
    }

    private void registerLoadedWorkstation(ServerLevel serverLevel) {
        // Calling setLevel again with the same level is a no-op. Moving to a new level first
        // removes this entity from the old level's set.
        if (registeredLevel == serverLevel) return;

        unregisterLoadedWorkstation();
        LOADED_WORKSTATIONS
            .computeIfAbsent(serverLevel, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
            .add(this);
        registeredLevel = serverLevel;
    }

    private void unregisterLoadedWorkstation() {
        if (registeredLevel == null) return;

        Set<FishingWorkstationBlockEntity> workstations = LOADED_WORKSTATIONS.get(registeredLevel);
        if (workstations != null) {
            workstations.remove(this);
            // Empty sets are removed so that levels with no workstations leave no entries behind.
            if (workstations.isEmpty()) {
                LOADED_WORKSTATIONS.remove(registeredLevel);
            }
        }
        registeredLevel = null;
    }
    
    /**
     * Gets fish loot.
     *
     * @param fishingPos Water position
     * @return Fish item stack
     */
    private ItemStack getFishingLoot(BlockPos fishingPos) {
        if (!(level instanceof ServerLevel serverLevel)) return ItemStack.EMPTY;
        
        boolean openWater = isOpenWaterFishingSpot(fishingPos);
        // Overrides the bobber's open-water flag so that the fishing loot table's open-water
        // conditions follow the area check above. The hook is only a loot context and is never
        // added to the level.
        FishingHook fishingHook = new FishingHook(EntityType.FISHING_BOBBER, serverLevel) {
            @Override
            public boolean isOpenWaterFishing() {
                return openWater;
            }
        };
        fishingHook.setPos(Vec3.atCenterOf(fishingPos));
        
        LootTable lootTable = serverLevel.getServer().reloadableRegistries()
            .getLootTable(BuiltInLootTables.FISHING);
        
        LootParams lootParams = new LootParams.Builder(serverLevel)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(fishingPos))
            .withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD))
            .withOptionalParameter(LootContextParams.THIS_ENTITY, fishingHook)
            .withLuck(0.0f)
            .create(LootContextParamSets.FISHING);
        
        List<ItemStack> drops = lootTable.getRandomItems(lootParams);
        if (drops.isEmpty()) return ItemStack.EMPTY;

        // Pick one of the drops at random.
        return drops.get(serverLevel.random.nextInt(drops.size()));
    }

    private boolean isOpenWaterFishingSpot(BlockPos blockPos) {
        if (level == null) return false;

        OpenWaterType openWaterType = OpenWaterType.INVALID;
        // Scans four horizontal 5x5 layers, from one below the picked block to two above it. Each
        // layer must be uniformly air or lily pad, or uniformly still source water with no
        // collision shape; any mixed layer returns INVALID and fails the check. Reading bottom to
        // top, a water layer may not come above an air layer, and the first layer may not be air.
        // Water, water, air, air passes; water, air, water fails.
        for (int i = -1; i <= 2; i++) {
            OpenWaterType layerType = getOpenWaterTypeForArea(
                blockPos.offset(-2, i, -2),
                blockPos.offset(2, i, 2)
            );
            switch (layerType) {
                case ABOVE_WATER -> {
                    if (openWaterType == OpenWaterType.INVALID) {
                        return false;
                    }
                }
                case INSIDE_WATER -> {
                    if (openWaterType == OpenWaterType.ABOVE_WATER) {
                        return false;
                    }
                }
                case INVALID -> {
                    return false;
                }
            }
            openWaterType = layerType;
        }

        return true;
    }

    private OpenWaterType getOpenWaterTypeForArea(BlockPos min, BlockPos max) {
        // A single block that differs from the rest turns the whole layer INVALID, because the
        // reduce keeps a value only while every element matches.
        return BlockPos.betweenClosedStream(min, max)
            .map(this::getOpenWaterTypeForBlock)
            .reduce((a, b) -> a == b ? a : OpenWaterType.INVALID)
            .orElse(OpenWaterType.INVALID);
    }

    private OpenWaterType getOpenWaterTypeForBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.LILY_PAD)) {
            return OpenWaterType.ABOVE_WATER;
        }

        FluidState fluidState = state.getFluidState();
        // Source water with any collision shape, such as a waterlogged block, is treated as
        // invalid here.
        if (fluidState.is(FluidTags.WATER) && fluidState.isSource() && state.getCollisionShape(level, pos).isEmpty()) {
            return OpenWaterType.INSIDE_WATER;
        }

        return OpenWaterType.INVALID;
    }

    private enum OpenWaterType {
        ABOVE_WATER,
        INSIDE_WATER,
        INVALID
    }
    
    /**
     * Inserts one item stack into the inventory.
     */
    private ItemStack insertItem(ItemStack stack) {
        // Passes the leftover back into addItem, up to once per slot, and stops as soon as nothing
        // remains. The returned stack is whatever could not be stored.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            stack = inventory.addItem(stack);
            if (stack.isEmpty()) {
                break;
            }
        }
        return stack;
    }
    
    /**
     * Spawns fishing particles.
     */
    private void spawnFishingParticles(BlockPos pos) {
        if (level == null || level.isClientSide) return;
        
        ServerLevel serverLevel = (ServerLevel) level;
        net.minecraft.util.RandomSource random = serverLevel.getRandom();
        
        // Spawn particles around water surface.
        double centerX = pos.getX() + 0.5;
        // Particles appear on the top face of the water block, within 0.3 of its centre
        // horizontally.
        double centerY = pos.getY() + 1.0;
        double centerZ = pos.getZ() + 0.5;
        
        // Create splash particles.
        for (int i = 0; i < 6; i++) {
            double offsetX = (random.nextDouble() - 0.5) * 0.6;
            double offsetZ = (random.nextDouble() - 0.5) * 0.6;
            double velX = (random.nextDouble() - 0.5) * 0.1;
            double velY = random.nextDouble() * 0.1;
            double velZ = (random.nextDouble() - 0.5) * 0.1;
            
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                centerX + offsetX, centerY, centerZ + offsetZ, 1, velX, velY, velZ, 0.1);
        }
    }
    
    // === Range getters ===
    
    @Override
    public int getMaxRangeLeft() {
        return MAX_RANGE_LEFT;
    }
    
    @Override
    public int getMaxRangeRight() {
        return MAX_RANGE_RIGHT;
    }
    
    @Override
    public int getMaxRangeUp() {
        return MAX_RANGE_UP;
    }
    
    @Override
    public int getMaxRangeDown() {
        return MAX_RANGE_DOWN;
    }
    
    /**
     * Sets workRangeLeft and clears the work cache.
     */
    @Override
    public void setWorkRangeLeft(int range) {
        super.setWorkRangeLeft(range);
        // Any range change drops the cached water positions so that the next cycle rescans the new
        // area.
        clearWorkCache();
    }
    
    /**
     * Sets workRangeRight and clears the work cache.
     */
    @Override
    public void setWorkRangeRight(int range) {
        super.setWorkRangeRight(range);
        clearWorkCache();
    }
    
    /**
     * Sets workRangeUp and clears the work cache.
     */
    @Override
    public void setWorkRangeUp(int range) {
        super.setWorkRangeUp(range);
        clearWorkCache();
    }
    
    /**
     * Sets workRangeDown and clears the work cache.
     */
    @Override
    public void setWorkRangeDown(int range) {
        // Fishing workstation supports negative down range.
        this.workRangeDown = Math.max(MIN_RANGE_DOWN, Math.min(range, getMaxRangeDown()));
        updateWorkCenter();
        setChanged();
        syncToClient();
        updateRangeChunkLoading();
        clearWorkCache();
    }
    
    /**
     * Clears the preprocessed work cache.
     */
    private void clearWorkCache() {
        waterPositions.clear();
    }
    
    // === Menu and UI ===
    
    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new FishingWorkstationScreenHandler(containerId, playerInventory, this);
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("hundred_years_war.fishing_workstation");
    }
    
    /**
     * Gets the facing direction.
     */
    @Override
    public Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(FishingWorkstation.FACING)) {
            return state.getValue(FishingWorkstation.FACING);
        }
        // Falls back to NORTH when the block state has no FACING property.
        return Direction.NORTH;
    }
}
