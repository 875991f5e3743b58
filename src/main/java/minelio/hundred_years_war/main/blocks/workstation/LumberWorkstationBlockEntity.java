package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * Lumber workstation block entity.
 *
 * Each work cycle cuts one log of the tree it is felling, from the top down, and stores the drops;
 * a tree is a trunk standing in the work area (in front of the workstation, one layer deep) whose
 * connected logs touch leaves, so log buildings are left alone. Once the trunk's base log is cut a
 * sapling from the storage is planted in its place. Dropped items lying in the work area (saplings
 * and apples from decaying leaves) are collected first.
 */
public class LumberWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity {

    private static final int WORK_INTERVAL = 40; // Own work timer while activated, about 2 seconds

    /**
     * Limits of the range screen: 10 to each side, 20 forward; the depth stays one layer.
     */
    public static final int MAX_RANGE_LEFT = 10;
    public static final int MAX_RANGE_RIGHT = 10;
    public static final int MAX_RANGE_UP = 20;

    /**
     * A trunk may start this many blocks above the work layer (roots, slopes) and one below it.
     */
    private static final int TRUNK_SEARCH_HEIGHT = 3;

    /**
     * Upper bound of logs taken as one tree; larger connected log groups are left standing.
     */
    private static final int MAX_TREE_LOGS = 256;

    /**
     * Logs of the tree being felled, highest first, so the base is cut last.
     */
    private final Deque<BlockPos> treeLogs = new ArrayDeque<>();
    @Nullable
    private BlockPos treeBase = null;
    private int workTimer = 0;
    private final Random random = new Random();

    public LumberWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LUMBER_WORKSTATION.get(), pos, state);
        // Default area: 4 blocks to each side, 8 forward and a depth of 0, all inside the
        // MAX_RANGE limits.
        this.workRangeLeft = 4;
        this.workRangeRight = 4;
        this.workRangeUp = 8;
        this.workRangeDown = 0;
        this.showRange = true;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LumberWorkstationBlockEntity blockEntity) {
        if (level == null || level.isClientSide) return;

        blockEntity.serverTick();
    }

    private void serverTick() {
        // The timer counts down only while the station is activated.
        if (!activated) return;

        workTimer--;
        if (workTimer <= 0) {
            // Up to 10 ticks either way, so several stations don't fire on the same tick.
            workTimer = WORK_INTERVAL + random.nextInt(21) - 10;
            performLumberWork();
        }
    }

    /**
     * One work cycle, run by the lumberjack standing at the workstation.
     */
    @Override
    public void triggerWork() {
        // Collecting first frees the work area and fills the storage with saplings to replant.
        collectDroppedItems();
        performLumberWork();
    }

    private void performLumberWork() {
        if (level == null || level.isClientSide) return;

        if (treeLogs.isEmpty()) {
            // A new search runs only once the queue is empty, so trees are felled one at a time.
            findNextTree();
        }
        if (!treeLogs.isEmpty()) {
            cutNextLog();
        }
    }

    /**
     * Picks the trunk nearest to the workstation and queues its logs, highest first.
     */
    private void findNextTree() {
        treeLogs.clear();
        treeBase = null;

        AABB workArea = getWorkArea();
        int minX = (int) Math.floor(workArea.minX);
        // The box's max edge is exclusive. For example, maxX 105.0 gives 104 as the last column;
        // the 0.01 keeps a whole-number edge out.
        int maxX = (int) Math.floor(workArea.maxX - 0.01);
        int minY = (int) Math.floor(workArea.minY);
        int maxY = (int) Math.floor(workArea.maxY - 0.01);
        int minZ = (int) Math.floor(workArea.minZ);
        int maxZ = (int) Math.floor(workArea.maxZ - 0.01);

        List<BlockPos> trunkBases = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Example: a one-layer area at y 64 scans y 63 to 67.
                for (int y = minY - 1; y <= maxY + TRUNK_SEARCH_HEIGHT; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // A log with no log below it counts as the foot of a trunk.
                    if (isLog(pos) && !isLog(pos.below())) {
                        trunkBases.add(pos);
                        // One base per column; the lowest log found is the trunk's foot.
                        break;
                    }
                }
            }
        }
        // Nearest first by squared distance. List.sort is stable, so ties keep their scan order.
        trunkBases.sort(Comparator.comparingDouble(pos -> pos.distSqr(getBlockPos())));

        for (BlockPos base : trunkBases) {
            // A base rejected by collectTree (no leaves, or too many logs) falls through to the
            // next nearest base.
            List<BlockPos> logs = collectTree(base);
            if (!logs.isEmpty()) {
                // The sort is stable, so logs on the same layer keep their discovery order.
                logs.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
                treeLogs.addAll(logs);
                treeBase = base;
                return;
            }
        }
    }

    /**
     * The logs connected to the base (sideways, diagonally and upward, never below the base), or an
     * empty list when they touch no leaves or exceed MAX_TREE_LOGS.
     */
    private List<BlockPos> collectTree(BlockPos base) {
        // The insertion-ordered set records discovery order, and that order becomes the cutting
        // order within a layer.
        Set<BlockPos> visited = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        open.add(base);
        visited.add(base);
        boolean touchesLeaves = false;

        while (!open.isEmpty()) {
            BlockPos current = open.poll();
            for (int dx = -1; dx <= 1; dx++) {
                // The search covers the same layer and one layer up, diagonals included: 3 * 2 * 3
                // - 1 = 17 neighbours.
                for (int dy = 0; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos next = current.offset(dx, dy, dz);
                        if (next.getY() < base.getY() || visited.contains(next)) continue;
                        BlockState state = level.getBlockState(next);
                        // Leaves only set the flag. They are never queued, counted or cut.
                        if (state.is(BlockTags.LEAVES)) {
                            touchesLeaves = true;
                        } else if (state.is(BlockTags.LOGS)) {
                            visited.add(next);
                            // The set includes the base, so the 257th connected log rejects the
                            // whole tree.
                            if (visited.size() > MAX_TREE_LOGS) {
                                return List.of();
                            }
                            open.add(next);
                        }
                    }
                }
            }
        }
        return touchesLeaves ? new ArrayList<>(visited) : List.of();
    }

    /**
     * Cuts the highest queued log if all of its drops fit in the storage; with a full storage the
     * log stays queued and the cycle does nothing.
     */
    private void cutNextLog() {
        while (!treeLogs.isEmpty() && !isLog(treeLogs.peek())) {
            // Already gone (cut by a player or burnt): skip it.
            treeLogs.poll();
        }
        if (treeLogs.isEmpty()) {
            replantIfFelled();
            return;
        }

        BlockPos logPos = treeLogs.peek();
        BlockState state = level.getBlockState(logPos);
        // Drops are worked out with no tool and no block entity, before the block is removed.
        List<ItemStack> drops = Block.getDrops(state, (ServerLevel) level, logPos, null);
        // The check happens before cutting, so with a full storage the log stays standing and
        // queued.
        if (!canStoreAll(drops)) {
            return;
        }

        treeLogs.poll();
        // False means the world drops nothing; the computed drops go into the storage below.
        level.destroyBlock(logPos, false);
        for (ItemStack drop : drops) {
            ItemStack remaining = inventory.addItem(drop.copy());
            if (!remaining.isEmpty()) {
                // Anything addItem cannot take is popped out at the log's position rather than
                // lost.
                Block.popResource(level, logPos, remaining);
            }
        }
        setChanged();

        if (treeLogs.isEmpty()) {
            // Replanting happens in the same cycle as the cut that emptied the queue.
            replantIfFelled();
        }
    }

    /**
     * Plants the first sapling of the storage where the trunk stood, if the spot is empty and the
     * sapling can grow there.
     */
    private void replantIfFelled() {
        BlockPos base = treeBase;
        // treeBase is cleared before any check, so each felled tree gets only one replant attempt.
        treeBase = null;
        // Only an air block is replanted; anything already standing at the base prevents it.
        if (base == null || !level.getBlockState(base).isAir()) {
            return;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(ItemTags.SAPLINGS) && stack.getItem() instanceof BlockItem blockItem) {
                BlockState sapling = blockItem.getBlock().defaultBlockState();
                if (sapling.canSurvive(level, base)) {
                    level.setBlock(base, sapling, Block.UPDATE_ALL);
                    // getItem returns the stored stack itself, so shrinking it takes the sapling
                    // out of the storage.
                    stack.shrink(1);
                    setChanged();
                }
                // The search stops at the first sapling stack even when that sapling cannot
                // survive there; other sapling stacks are not tried.
                return;
            }
        }
    }

    /**
     * Whether every drop fits at once, counting the room each earlier drop takes.
     */
    private boolean canStoreAll(List<ItemStack> drops) {
        // The simulation runs on copies, so checking never changes the storage.
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            slots.add(inventory.getItem(i).copy());
        }
        for (ItemStack drop : drops) {
            int remaining = drop.getCount();
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                ItemStack slot = slots.get(i);
                // Matching stacks are filled first, then empty slots, the same order as addItem.
                // Example: a slot holds 60 of a 64-stack item and 8 drop; 4 merge and 4 go to an
                // empty slot.
                if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, drop)) {
                    int moved = Math.min(remaining, slot.getMaxStackSize() - slot.getCount());
                    if (moved > 0) {
                        slot.grow(moved);
                        remaining -= moved;
                    }
                }
            }
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                if (slots.get(i).isEmpty()) {
                    int moved = Math.min(remaining, drop.getMaxStackSize());
                    slots.set(i, drop.copyWithCount(moved));
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isLog(BlockPos pos) {
        return level.getBlockState(pos).is(BlockTags.LOGS);
    }

    /**
     * Forgets the tree being felled, so the next cycle looks again inside the new area.
     */
    private void clearWorkCache() {
        treeLogs.clear();
        treeBase = null;
    }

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
    public Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(LumberWorkstation.FACING)) {
            return state.getValue(LumberWorkstation.FACING);
        }
        // If the state has no FACING property, the station is treated as facing north.
        return Direction.NORTH;
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new LumberWorkstationScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("hundred_years_war.lumber_workstation");
    }
}
