/*
 * Keeps an ordered, cyclic list of transport routes for a workstation, and runs one route's item
 * transfer between the workstation and a target block. TransportData holds the routes and a
 * cursor, currentIndex. getCurrentRoute and moveToNext step through the routes in a loop. The edit
 * methods shift the cursor so it stays in range and, where possible, on the same route. Each
 * TransportRoute stores a target position, a side, a mode, nine filter slots and a per-item
 * quantity cap. Its execute method picks warehouse-specific or generic Container logic, and every
 * run moves at most five single items. Both classes save to and load from NBT and need a registry
 * provider to handle item components.
 */
package minelio.hundred_years_war.main.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;

/**
 * 运输数据类
 */
public class TransportData {
    /**
     * Route order is the order the cursor visits them in, and the order the move-up and move-down
     * methods rearrange.
     */
    private final List<TransportRoute> routes = new ArrayList<>();
    /**
     * Index into routes of the route to run next. The edit methods keep it within 0..size-1, or at
     * 0 when the list is empty.
     */
    private int currentIndex = 0;
    
    /**
     * 添加运输任务（带距离验证）
     */
    public boolean addRoute(BlockPos sourcePos, BlockPos targetPos, Direction side, TransportMode mode) {
        // 验证距离
        double distance = Math.sqrt(sourcePos.distSqr(targetPos));
        // The distance is straight-line Euclidean, and exactly 50 is still accepted. From (0,0,0),
        // a target at (30,40,0) gives sqrt(2500) = 50 and is added. A target at (40,40,0) gives
        // about 56.6 and is rejected. sourcePos is used only for this check and is not stored in
        // the route.
        if (distance > 50) {
            return false; // 距离过远，返回失败
        }
        // A null side falls back to UP, the same default that TransportRoute applies.
        routes.add(new TransportRoute(targetPos, side != null ? side : Direction.UP, mode));
        return true;
    }
    
    /**
     * 删除运输任务
     */
    public void removeRoute(int index) {
        // Invalid indexes are ignored. After the removal, the cursor is adjusted so it keeps
        // pointing at the same route where it can. Example: with 4 routes, cursor 2 and removing
        // index 0, the cursor drops to 1, which is the same route. Removing the cursor's own route
        // leaves the cursor on the route that slid into its place. If that route was the last one,
        // the cursor moves to the new last route instead of wrapping to 0.
        if (index >= 0 && index < routes.size()) {
            routes.remove(index);
            if (routes.isEmpty()) {
                currentIndex = 0;
            } else if (currentIndex >= routes.size()) {
                // Example: with 4 routes, cursor 3 and removing index 3, the size becomes 3 and
                // the cursor is clamped to 2.
                currentIndex = routes.size() - 1;
            } else if (currentIndex > index && currentIndex > 0) {
                // Routes after the removed index shift down one place, so a cursor past the
                // removed index follows its route down.
                currentIndex--;
            }
        }
    }
    
    /**
     * 上移运输任务
     */
    public void moveRouteUp(int index) {
        // Swaps the route at index with the one above it. Index 0 and indexes out of range do
        // nothing. The cursor follows whichever of the two swapped routes it was on. Example: with
        // cursor 2, moveRouteUp(2) moves the cursor to 1, and moveRouteUp(3) moves it to 3.
        if (index > 0 && index < routes.size()) {
            TransportRoute route = routes.remove(index);
            routes.add(index - 1, route);
            if (currentIndex == index) {
                currentIndex = index - 1;
            } else if (currentIndex == index - 1) {
                currentIndex = index;
            }
        }
    }
    
    /**
     * 下移运输任务
     */
    public void moveRouteDown(int index) {
        // Mirror of moveRouteUp. The last index cannot move down, and the cursor swaps along with
        // the two routes it touches.
        if (index >= 0 && index < routes.size() - 1) {
            TransportRoute route = routes.remove(index);
            routes.add(index + 1, route);
            if (currentIndex == index) {
                currentIndex = index + 1;
            } else if (currentIndex == index + 1) {
                currentIndex = index;
            }
        }
    }
    
    /**
     * 更改运输任务模式
     */
    public void changeMode(int index, TransportMode mode) {
        if (index >= 0 && index < routes.size()) {
            // An out-of-range index is ignored silently, as in setFilter and setQuantity below.
            routes.get(index).setMode(mode);
        }
    }
    
    /**
     * 设置过滤器
     */
    public void setFilter(int routeIndex, int filterIndex, ItemStack stack) {
        if (routeIndex >= 0 && routeIndex < routes.size()) {
            routes.get(routeIndex).setFilter(filterIndex, stack);
        }
    }
    
    /**
     * 设置数量上限
     */
    public void setQuantity(int routeIndex, int quantity) {
        if (routeIndex >= 0 && routeIndex < routes.size()) {
            // TransportRoute.setQuantity clamps the value to 0..999, so callers may pass any int.
            routes.get(routeIndex).setQuantity(quantity);
        }
    }
    
    /**
     * 获取所有运输任务
     */
    public List<TransportRoute> getRoutes() {
        // Returns the backing list itself, not a copy. Adding or removing through it skips the
        // cursor adjustments done by the methods above.
        return routes;
    }
    
    /**
     * 获取当前运输任务
     */
    public TransportRoute getCurrentRoute() {
        // Returns null when there are no routes, so callers must check for null before calling
        // execute.
        if (routes.isEmpty()) return null;
        // The cursor can still be out of range if the list was changed through getRoutes. In that
        // case it resets to the first route instead of throwing.
        if (currentIndex >= routes.size()) {
            currentIndex = 0;
        }
        return routes.get(currentIndex);
    }
    
    /**
     * 移动到下一个运输任务（循环）
     */
    public void moveToNext() {
        if (!routes.isEmpty()) {
            // Wraps around the end of the list. Example: with 3 routes, cursor 2 becomes (2+1) % 3
            // = 0.
            currentIndex = (currentIndex + 1) % routes.size();
        }
    }
    
    /**
     * 检查是否为空
     */
    public boolean isEmpty() {
        return routes.isEmpty();
    }
    
    /**
     * 清空所有运输任务
     */
    public void clear() {
        routes.clear();
        // The cursor is reset together with the list so getCurrentRoute starts from the first
        // route that is added next.
        currentIndex = 0;
    }
    
    /**
     * 验证并更新所有路线
     * @param newSourcePos 新的工作站位置
     */
    public void validateAndUpdateRoutes(BlockPos newSourcePos) {
        // 移除所有距离过远的路线
        routes.removeIf(route -> {
            // Uses the same sqrt(distSqr) > 50 rule as addRoute, but measured from the new
            // workstation position. Routes that fail it are deleted, not just skipped.
            double distance = Math.sqrt(newSourcePos.distSqr(route.getTargetPos()));
            return distance > 50;
        });
        
        // 调整currentIndex
        if (routes.isEmpty()) {
            currentIndex = 0;
        } else if (currentIndex >= routes.size()) {
            // Unlike removeRoute, an out-of-range cursor restarts at 0 here rather than clamping
            // to the last route.
            currentIndex = 0;
        }
    }
    
    /**
     * 序列化到NBT（需要HolderLookup.Provider来正确处理物品组件）
     */
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        // The tag layout is a "Routes" list of route compounds plus an int "CurrentIndex";
        // deserializeNBT reads these same keys.
        CompoundTag tag = new CompoundTag();
        ListTag routesList = new ListTag();
        
        for (TransportRoute route : routes) {
            routesList.add(route.serializeNBT(registries));
        }
        
        tag.put("Routes", routesList);
        tag.putInt("CurrentIndex", currentIndex);
        
        return tag;
    }
    
    /**
     * 从NBT反序列化（需要HolderLookup.Provider来正确处理物品组件）
     */
    public void deserializeNBT(CompoundTag tag, HolderLookup.Provider registries) {
        routes.clear();
        
        // A missing "Routes" key reads as an empty list, which leaves no routes and a cursor of 0.
        ListTag routesList = tag.getList("Routes", Tag.TAG_COMPOUND);
        for (int i = 0; i < routesList.size(); i++) {
            TransportRoute route = new TransportRoute();
            route.deserializeNBT(routesList.getCompound(i), registries);
            routes.add(route);
        }
        
        // A missing key reads as 0. Saved values that are negative or past the loaded route count
        // are replaced with 0.
        currentIndex = tag.getInt("CurrentIndex");
        if (currentIndex >= routes.size() || currentIndex < 0) {
            currentIndex = 0;
        }
    }
    
    /**
     * 运输模式枚举
     */
    public enum TransportMode {
        /**
         * Routes save this enum by ordinal, so reordering or inserting constants changes how
         * stored routes load.
         */
        DEPOSIT("transport.mode.deposit"),
        WITHDRAW("transport.mode.withdraw");
        
        private final String translationKey;
        
        TransportMode(String translationKey) {
            this.translationKey = translationKey;
        }
        
        public String getTranslationKey() {
            return translationKey;
        }
        
        /**
         * Swaps between the two modes. TransportRoute.toggleMode repeats the same swap inline.
         */
        public TransportMode toggle() {
            return this == DEPOSIT ? WITHDRAW : DEPOSIT;
        }
    }
    
    /**
     * 运输任务类
     */
    public static class TransportRoute {
        /**
         * Number of filter slots per route. It also bounds the Slot index accepted when filters
         * are loaded.
         */
        private static final int FILTER_SIZE = 9;
        /**
         * One generator shared by every route. It chooses which candidate item each transfer
         * attempt uses.
         */
        private static final Random RANDOM = new Random();
        /**
         * Cycle order for toggleSide: UP, DOWN, NORTH, WEST, EAST, SOUTH, then back to UP.
         */
        private static final Direction[] SIDES = { Direction.UP, Direction.DOWN, Direction.NORTH,
            Direction.WEST, Direction.EAST, Direction.SOUTH
        };
        
        /**
         * Position of the block this route reads from or writes to. execute looks up the block
         * entity here on every run.
         */
        private BlockPos targetPos;
        private Direction side;  // 面向的方向：用于水平面板解析实际 IO；竖直方向与 side 相同
        private TransportMode mode;
        /**
         * Each slot holds either an item to match or ItemStack.EMPTY, never null. Both
         * constructors and deserializeNBT fill every slot, and setFilter stores copies.
         */
        private final ItemStack[] filters = new ItemStack[FILTER_SIZE];
        /**
         * A per-item-type cap on how many of that item the destination may hold. It is checked
         * against the receiving side: the target when depositing and the workstation when
         * withdrawing.
         */
        private int quantity = 0; // 0 means unlimited
        
        /**
         * Used before deserializeNBT fills in the real values. Every field gets a non-null default
         * so a route is usable even if some tags are missing.
         */
        public TransportRoute() {
            this.targetPos = BlockPos.ZERO;
            this.side = Direction.UP;
            this.mode = TransportMode.DEPOSIT;
            for (int i = 0; i < FILTER_SIZE; i++) {
                filters[i] = ItemStack.EMPTY;
            }
        }
        
        /**
         * The mode is stored as given, without a null fallback. Only side is defaulted to UP.
         */
        public TransportRoute(BlockPos pos, Direction side, TransportMode mode) {
            this.targetPos = pos;
            this.side = side != null ? side : Direction.UP;
            this.mode = mode;
            for (int i = 0; i < FILTER_SIZE; i++) {
                filters[i] = ItemStack.EMPTY;
            }
        }
        
        /**
         * 执行运输任务
         */
        public boolean execute(TransportWorkstationBlockEntity workstation, Level level) {
            // Returns false when there is no block entity at the target, or when it is neither a
            // warehouse control block nor a Container. Callers can use the result to tell whether
            // any item moved.
            BlockEntity targetEntity = level.getBlockEntity(targetPos);
            // The warehouse test comes first, so a warehouse control block is handled by its own
            // add and extract methods rather than the generic slot-by-slot Container path. The
            // side setting is not used on this path.
            if (targetEntity instanceof WarehouseControlBlockEntity warehouse) {
                return switch (mode) {
                    case DEPOSIT -> depositItemsToWarehouse(workstation, warehouse);
                    case WITHDRAW -> withdrawItemsFromWarehouse(warehouse, workstation);
                };
            }
            if (targetEntity instanceof Container targetContainer) {
                // The side is resolved against the target's current facing on every run, so a
                // block that is turned keeps the same relative face.
                Direction targetSide = resolveTargetSide(level);
                // The workstation side is always passed as null, which opens every workstation
                // slot. Only the target side is limited to one face.
                return switch (mode) {
                    case DEPOSIT -> depositItems(workstation, targetContainer, targetSide);
                    case WITHDRAW -> withdrawItems(targetContainer, workstation, targetSide);
                };
            }
            return false;
        }

        private Direction resolveTargetSide(Level level) {
            // Turns a side stored relative to the block's front into a world direction. Vertical
            // sides, and blocks without a HORIZONTAL_FACING property, use the stored side
            // unchanged.
            if (side.getAxis().isVertical()) return side;
            BlockState state = level.getBlockState(targetPos);
            if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return side;
            Direction front = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // NORTH means the block's front and SOUTH means its back. WEST and EAST map to the
            // front rotated clockwise and counter-clockwise. Example: if front is EAST, WEST
            // resolves to SOUTH, EAST resolves to NORTH and SOUTH resolves to WEST.
            return switch (side) {
                case NORTH -> front;
                case SOUTH -> front.getOpposite();
                case WEST -> front.getClockWise();
                case EAST -> front.getCounterClockWise();
                default -> side;
            };
        }
        
        /**
         * 存入物品
         * 如果没有过滤，则随机选择一个物品
         * 如果有过滤，则从过滤中随机选择
         * 每次工作最多运输5个物品
         */
        private boolean depositItems(Container from, Container to, Direction toSide) {
            // Moves items from the workstation, which has no side limits, into a generic container
            // through the face toSide. It first builds a list of candidate item types. It then
            // makes up to five attempts, each moving one randomly chosen candidate. Returns true
            // if at least one item moved.
            boolean movedAny = false;
            final int MAX_ITEMS_PER_WORK = 5;
            
            // 检查是否有过滤
            boolean allFiltersEmpty = true;
            // A single non-empty filter is enough to switch from "any item" mode to filter mode.
            for (ItemStack filter : filters) {
                if (!filter.isEmpty()) {
                    allFiltersEmpty = false;
                    break;
                }
            }
            
            // 构建可选的物品列表
            List<ItemStack> availableFilters = new ArrayList<>();
            
            // With no filters, each distinct item type in the workstation becomes one candidate.
            // The cap is not checked here; it is checked inside the transfer loop.
            if (allFiltersEmpty) {
                // 如果没有过滤，遍历工作站所有物品
                for (int i = 0; i < from.getContainerSize(); i++) {
                    ItemStack stack = from.getItem(i);
                    if (!stack.isEmpty()) {
                        // 检查是否已添加过这个物品类型
                        boolean alreadyAdded = false;
                        for (ItemStack existing : availableFilters) {
                            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            // A copy is stored so the candidate stays valid after the workstation
                            // stack it came from is shrunk to zero by a transfer.
                            availableFilters.add(stack.copy());
                        }
                    }
                }
            } else {
                // 使用过滤列表，但检查每个物品是否已达到数量上限
                for (ItemStack filter : filters) {
                    // Only filters that the workstation currently holds are kept. A filter
                    // repeated in two slots is added twice, so it is picked more often.
                    if (!filter.isEmpty() && hasItemInContainer(from, filter)) {
                        // 检查是否达到数量上限
                        if (quantity > 0) {
                            // The cap counts matching items across every target slot, not only the
                            // slots reachable from toSide.
                            int currentCountInTarget = countItemsInContainer(to, filter);
                            if (currentCountInTarget >= quantity) {
                                // 该物品已达到上限，跳过
                                continue;
                            }
                        }
                        // 工作站中有这个物品且未达到上限，添加到可选列表
                        availableFilters.add(filter);
                    }
                }
            }
            
            // 如果没有可用的物品，返回
            if (availableFilters.isEmpty()) {
                // Nothing qualifies for this run, so it returns early without touching either
                // container.
                return false;
            }
            
            // 多次尝试运输物品，最多5个物品
            int itemsMovedThisWork = 0;
            // When a candidate is dropped, i-- makes that pick not count toward the five attempts.
            // Each drop shrinks the list, so the loop always ends. A transfer that moves nothing,
            // such as when the target is full, still uses up an attempt, and the candidate stays
            // in the list.
            for (int i = 0; i < MAX_ITEMS_PER_WORK; i++) {
                // 随机选择一个物品
                ItemStack selectedFilter = availableFilters.get(RANDOM.nextInt(availableFilters.size()));
                
                // 检查选中的物品是否还能运输
                if (!hasItemInContainer(from, selectedFilter)) {
                    // 如果该物品已用完，从列表中移除
                    availableFilters.remove(selectedFilter);
                    // When the last candidate runs out, the run ends early, even if fewer than
                    // five attempts were made.
                    if (availableFilters.isEmpty()) {
                        break; // 所有物品都已用完
                    }
                    // 继续循环，选择下一个物品
                    i--;
                    continue;
                }
                
                // 检查是否达到数量上限
                if (quantity > 0) {
                    // The cap is checked again before each item, because earlier moves in this
                    // same run raise the target's count. Example: with a cap of 3 and 1 already in
                    // the target, at most 2 more go in this run.
                    int currentCountInTarget = countItemsInContainer(to, selectedFilter);
                    if (currentCountInTarget >= quantity) {
                        // 该物品已达到上限，从列表中移除
                        availableFilters.remove(selectedFilter);
                        if (availableFilters.isEmpty()) {
                            break; // 所有物品都已达到上限
                        }
                        i--;
                        continue;
                    }
                }
                
                // 尝试运输1个该物品
                int moved = transferItems(from, to, selectedFilter, 1, null, toSide);
                // transferItems is asked for one item, so each successful attempt adds exactly 1
                // to the running total.
                if (moved > 0) {
                    movedAny = true;
                    itemsMovedThisWork += moved;
                }
            }
            
            // Stays false if every attempt found the target full or the face refused the item.
            return movedAny;
        }
        
        /**
         * 取出物品
         * 如果没有过滤，则随机选择一个物品
         * 如果有过滤，则从过滤中随机选择
         * 每次工作最多运输5个物品
         */
        private boolean withdrawItems(Container from, Container to, Direction fromSide) {
            // Mirror of depositItems. Items come out of the target through fromSide and into the
            // workstation, whose slots are all open. The cap is measured against the workstation.
            boolean movedAny = false;
            final int MAX_ITEMS_PER_WORK = 5;
            
            // 检查是否有过滤
            boolean allFiltersEmpty = true;
            for (ItemStack filter : filters) {
                if (!filter.isEmpty()) {
                    allFiltersEmpty = false;
                    break;
                }
            }
            
            // 构建可选的物品列表
            List<ItemStack> availableFilters = new ArrayList<>();
            
            if (allFiltersEmpty) {
                // 如果没有过滤，遍历仓库所有物品
                for (int i : getAccessibleSlots(from, fromSide)) {
                    // Only slots exposed on fromSide are scanned. Whether an item may be taken out
                    // through that face is checked later, in the loop.
                    ItemStack stack = from.getItem(i);
                    if (!stack.isEmpty()) {
                        // 检查是否已添加过这个物品类型
                        boolean alreadyAdded = false;
                        for (ItemStack existing : availableFilters) {
                            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            availableFilters.add(stack.copy());
                        }
                    }
                }
            } else {
                // 使用过滤列表，但检查每个物品是否已达到数量上限
                for (ItemStack filter : filters) {
                    // Unlike in depositItems, a filter qualifies only if a matching stack can
                    // actually be taken out through fromSide, not just if it is present.
                    if (!filter.isEmpty() && hasExtractableItemInContainer(from, filter, fromSide)) {
                        // 检查是否达到数量上限
                        if (quantity > 0) {
                            // Here the cap limits how many of the item the workstation ends up
                            // holding.
                            int currentCount = countItemsInContainer(to, filter);
                            if (currentCount >= quantity) {
                                // 该物品已达到上限，跳过
                                continue;
                            }
                        }
                        // 仓库中有这个物品且未达到上限，添加到可选列表
                        availableFilters.add(filter);
                    }
                }
            }
            
            // 如果没有可用的物品，返回
            if (availableFilters.isEmpty()) {
                return false;
            }
            
            // 多次尝试运输物品，最多5个物品
            int itemsMovedThisWork = 0;
            // Same attempt accounting as in depositItems: dropping a candidate does not use up one
            // of the five attempts.
            for (int i = 0; i < MAX_ITEMS_PER_WORK; i++) {
                // 随机选择一个物品
                ItemStack selectedFilter = availableFilters.get(RANDOM.nextInt(availableFilters.size()));
                
                // 检查选中的物品是否还能运输
                if (!hasExtractableItemInContainer(from, selectedFilter, fromSide)) {
                    // 如果该物品已用完，从列表中移除
                    availableFilters.remove(selectedFilter);
                    // The candidate is dropped because nothing matching is reachable through
                    // fromSide any more.
                    if (availableFilters.isEmpty()) {
                        break; // 所有物品都已用完
                    }
                    // 继续循环，选择下一个物品
                    i--;
                    continue;
                }
                
                // 检查是否达到数量上限
                if (quantity > 0) {
                    // The workstation count is checked again after each item, so a run stops
                    // taking an item once the workstation reaches the cap.
                    int currentCount = countItemsInContainer(to, selectedFilter);
                    if (currentCount >= quantity) {
                        // 该物品已达到上限，从列表中移除
                        availableFilters.remove(selectedFilter);
                        if (availableFilters.isEmpty()) {
                            break; // 所有物品都已达到上限
                        }
                        i--;
                        continue;
                    }
                }
                
                // 尝试运输1个该物品
                int moved = transferItems(from, to, selectedFilter, 1, fromSide, null);
                // Passes fromSide for the source and null for the workstation, so only the
                // target's face rules apply.
                if (moved > 0) {
                    movedAny = true;
                    itemsMovedThisWork += moved;
                }
            }
            
            return movedAny;
        }
        
        /**
         * 统计容器中指定物品的数量
         */
        private int countItemsInContainer(Container container, ItemStack filter) {
            // Sums the counts of matching stacks over every slot, ignoring faces. Matching means
            // the same item and the same components.
            int count = 0;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, filter)) {
                    count += stack.getCount();
                }
            }
            return count;
        }
        
        /**
         * Checks every slot without face rules. It is used for the workstation, which is never
         * side-limited.
         */
        private boolean hasItemInContainer(Container container, ItemStack filter) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, filter)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * 转移物品辅助方法
         * @param maxAmount 最大转移数量
         */
        private int transferItems(Container from, Container to, ItemStack filter, int maxAmount, Direction fromSide, Direction toSide) {
            // Moves up to maxAmount matching items from the source's accessible slots into the
            // target's accessible slots. It obeys face rules wherever a side is given. Source
            // stacks are shrunk in place. Returns the number of items actually moved, which can be
            // 0.
            int transferred = 0;
            
            for (int i : getAccessibleSlots(from, fromSide)) {
                ItemStack fromStack = from.getItem(i);
                // Skips stacks that do not match, and stacks the source face will not release,
                // before any item is moved.
                if (fromStack.isEmpty() || !ItemStack.isSameItemSameComponents(fromStack, filter) || !canTakeItem(from, i, fromStack, fromSide)) {
                    continue;
                }
                
                // 计算要转移的数量
                int toTransfer = Math.min(fromStack.getCount(), maxAmount - transferred);
                // A temporary stack sized to this slot's share. It shrinks as target slots absorb
                // it, and the loop below stops when it reaches zero.
                ItemStack transferStack = fromStack.copy();
                transferStack.setCount(toTransfer);
                
                // 尝试添加到目标容器
                for (int j : getAccessibleSlots(to, toSide)) {
                    // Stops scanning target slots once this slot's share has been fully placed.
                    if (transferStack.isEmpty()) break;
                    
                    // Checks both the container's own slot rule and, for a WorldlyContainer with a
                    // side, the face rule.
                    if (!canPlaceItem(to, j, transferStack, toSide)) continue;

                    ItemStack targetStack = to.getItem(j);
                    if (targetStack.isEmpty()) {
                        // 空槽位，直接放入
                        to.setItem(j, transferStack.copy());
                        // An empty target slot takes the whole remaining share in one step.
                        // Example: with maxAmount 1, a full slot 0 of the same item adds 0, then
                        // an empty slot 1 receives 1 and transferred becomes 1.
                        transferred += transferStack.getCount();
                        fromStack.shrink(transferStack.getCount());
                        transferStack.setCount(0);
                    } else if (ItemStack.isSameItemSameComponents(targetStack, transferStack)) {
                        // 相同物品，尝试合并
                        int space = targetStack.getMaxStackSize() - targetStack.getCount();
                        // The merge is limited by the free room left in the existing target stack.
                        // A full stack adds 0, and the scan moves on to the next slot.
                        int toAdd = Math.min(space, transferStack.getCount());
                        targetStack.grow(toAdd);
                        transferred += toAdd;
                        fromStack.shrink(toAdd);
                        transferStack.shrink(toAdd);
                    }
                }
                
                // 清理空栈
                if (fromStack.isEmpty()) {
                    // Writes EMPTY back to a source slot whose stack was shrunk to zero, so the
                    // slot does not keep a zero-count stack.
                    from.setItem(i, ItemStack.EMPTY);
                }
                
                // 如果已经转移了足够的数量，可以提前退出
                if (transferred >= maxAmount) {
                    // Once maxAmount items have moved, the remaining source slots are not scanned.
                    break;
                }
            }
            
            // Both containers are marked changed only when something moved, which avoids extra
            // save work on failed attempts.
            if (transferred > 0) {
                from.setChanged();
                to.setChanged();
            }
            
            return transferred;
        }
        
        private int[] getAccessibleSlots(Container container, Direction side) {
            // A null side, or a container without face rules, exposes every index from 0 to
            // getContainerSize()-1.
            if (side == null || !(container instanceof WorldlyContainer worldlyContainer)) {
                int[] slots = new int[container.getContainerSize()];
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = i;
                }
                return slots;
            }
            // Otherwise the container decides which slot indexes this face exposes.
            return worldlyContainer.getSlotsForFace(side);
        }

        private boolean canPlaceItem(Container container, int slot, ItemStack stack, Direction side) {
            // The container's general slot rule always applies. The face rule is added only for a
            // WorldlyContainer when a side is given.
            if (!container.canPlaceItem(slot, stack)) return false;
            return side == null || !(container instanceof WorldlyContainer worldlyContainer)
                || worldlyContainer.canPlaceItemThroughFace(slot, stack, side);
        }

        private boolean canTakeItem(Container container, int slot, ItemStack stack, Direction side) {
            // Taking out has no general slot rule, only the face rule for a WorldlyContainer with
            // a side. A null side or a plain Container always allows it.
            return side == null || !(container instanceof WorldlyContainer worldlyContainer)
                || worldlyContainer.canTakeItemThroughFace(slot, stack, side);
        }

        private boolean hasExtractableItemInContainer(Container container, ItemStack filter, Direction side) {
            // Scans only the slots reachable on this side and requires the face to allow
            // extraction. It is the withdraw-side counterpart of hasItemInContainer.
            for (int slot : getAccessibleSlots(container, side)) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, filter) && canTakeItem(container, slot, stack, side)) {
                    return true;
                }
            }
            return false;
        }
        
        // Getters and setters
        public BlockPos getTargetPos() {
            return targetPos;
        }
        
        public Direction getSide() {
            return side;
        }
        
        public void setSide(Direction side) {
            // Null is stored as UP, so side is never null after this setter.
            this.side = side != null ? side : Direction.UP;
        }

        public void toggleSide() {
            // Advances to the next entry in SIDES. Example: WEST becomes EAST, and SOUTH wraps to
            // UP.
            for (int i = 0; i < SIDES.length; i++) {
                if (SIDES[i] == side) {
                    side = SIDES[(i + 1) % SIDES.length];
                    return;
                }
            }
            // Reached only if side is not one of the six listed directions. The route then
            // restarts the cycle at UP.
            side = Direction.UP;
        }

        public String getSideTranslationKey() {
            // The key ends in the direction's lower-case name, for example "...side.north".
            return "gui.hundred_years_war.transport_order.side." + side.getName();
        }
        
        public TransportMode getMode() {
            return mode;
        }
        
        public void setMode(TransportMode mode) {
            this.mode = mode;
        }
        
        public void toggleMode() {
            // Has the same effect as assigning mode.toggle().
            this.mode = mode == TransportMode.DEPOSIT ? TransportMode.WITHDRAW : TransportMode.DEPOSIT;
        }
        
        public List<ItemStack> getFilters() {
            // Returns a new list each call, but it holds the stored filter stacks themselves, not
            // copies.
            List<ItemStack> filterList = new ArrayList<>();
            for (int i = 0; i < FILTER_SIZE; i++) {
                filterList.add(filters[i]);
            }
            return filterList;
        }
        
        public ItemStack getFilter(int index) {
            if (index >= 0 && index < FILTER_SIZE) {
                // Returns the stored stack directly. An index outside 0..8 gives ItemStack.EMPTY
                // instead of throwing.
                return filters[index];
            }
            return ItemStack.EMPTY;
        }
        
        public void setFilter(int index, ItemStack stack) {
            if (index >= 0 && index < FILTER_SIZE) {
                // A copy is stored, so later changes to the caller's stack do not change the
                // filter.
                filters[index] = stack.copy();
            }
        }
        
        public int getQuantity() {
            return quantity;
        }
        
        public void setQuantity(int quantity) {
            // Clamps the value to 0..999. Negative input becomes 0, which means no cap.
            this.quantity = Math.max(0, Math.min(quantity, 999));
        }
        
        public int getFilterSize() {
            return FILTER_SIZE;
        }
        
        /**
         * 序列化到NBT（需要HolderLookup.Provider来正确处理物品组件）
         */
        public CompoundTag serializeNBT(HolderLookup.Provider registries) {
            // Side and mode are saved by enum ordinal, so the order of those enums must not change
            // or saved routes load differently.
            CompoundTag tag = new CompoundTag();
            tag.putLong("TargetPos", targetPos.asLong());
            // -1 marks a null side. deserializeNBT turns -1, like any out-of-range value, into UP.
            tag.putInt("Side", side != null ? side.ordinal() : -1);
            tag.putInt("Mode", mode.ordinal());
            tag.putInt("Quantity", quantity);
            
            ListTag filterList = new ListTag();
            for (int i = 0; i < FILTER_SIZE; i++) {
                // Empty filter slots are left out. Each saved filter carries its Slot index, so
                // gaps between filters are kept on reload.
                if (!filters[i].isEmpty()) {
                    CompoundTag filterTag = new CompoundTag();
                    filterTag.putInt("Slot", i);
                    // 使用物品组件系统
                    filterTag.put("Item", filters[i].saveOptional(registries));
                    // saveOptional writes each filter together with its item components, using the
                    // given registry provider.
                    filterList.add(filterTag);
                }
            }
            tag.put("Filters", filterList);
            
            return tag;
        }
        
        /**
         * 从NBT反序列化（需要HolderLookup.Provider来正确处理物品组件）
         */
        public void deserializeNBT(CompoundTag tag, HolderLookup.Provider registries) {
            // Overwrites every field. Filters are cleared first, so slots absent from the tag end
            // up empty instead of keeping old values.
            targetPos = BlockPos.of(tag.getLong("TargetPos"));
            int sideOrdinal = tag.contains("Side") ? tag.getInt("Side") : -1;
            // A missing "Side" tag, or an ordinal outside Direction's range, falls back to UP.
            this.side = sideOrdinal >= 0 && sideOrdinal < Direction.values().length
                ? Direction.values()[sideOrdinal] : Direction.UP;
            // A missing "Mode" tag reads as 0, which is DEPOSIT.
            mode = TransportMode.values()[tag.getInt("Mode")];
            // The quantity is read as stored and does not pass through setQuantity's clamp.
            quantity = tag.getInt("Quantity");
            
            // 清空过滤器
            for (int i = 0; i < FILTER_SIZE; i++) {
                // Clearing first matters because only non-empty filters were written. Without it,
                // a reused route would keep filters that were removed before the save.
                filters[i] = ItemStack.EMPTY;
            }
            
            // 读取过滤器
            ListTag filterList = tag.getList("Filters", Tag.TAG_COMPOUND);
            for (int i = 0; i < filterList.size(); i++) {
                CompoundTag filterTag = filterList.getCompound(i);
                int slot = filterTag.getInt("Slot");
                // Slot indexes outside 0..8 are ignored.
                if (slot >= 0 && slot < FILTER_SIZE) {
                    // 使用物品组件系统
                    filters[slot] = ItemStack.parseOptional(registries, filterTag.getCompound("Item"));
                }
            }
        }
        
        /**
         * 存入物品到仓库（基于过滤器）
         */
        private boolean depositItemsToWarehouse(TransportWorkstationBlockEntity workstation, WarehouseControlBlockEntity warehouse) {
            // Moves items one at a time from the workstation into the warehouse's own store. It
            // uses extractOneItem and warehouse.tryAddItem instead of slot transfers. There are at
            // most five attempts per run, with the cap measured by warehouse.getItemCount.
            boolean movedAny = false;
            final int MAX_ITEMS_PER_WORK = 5;
            
            // 检查是否有过滤
            boolean allFiltersEmpty = true;
            for (ItemStack filter : filters) {
                if (!filter.isEmpty()) {
                    allFiltersEmpty = false;
                    break;
                }
            }
            
            // 构建可选的物品列表
            List<ItemStack> availableFilters = new ArrayList<>();
            
            if (allFiltersEmpty) {
                // 如果没有过滤，遍历工作站所有物品
                for (int i = 0; i < workstation.getContainerSize(); i++) {
                    ItemStack stack = workstation.getItem(i);
                    if (!stack.isEmpty()) {
                        // 检查仓库是否已达到数量上限
                        if (quantity > 0) {
                            // On this path the cap is checked before a type is added, so types the
                            // warehouse already holds enough of are never candidates.
                            int currentCountInWarehouse = warehouse.getItemCount(stack);
                            if (currentCountInWarehouse >= quantity) {
                                continue;
                            }
                        }
                        // 检查是否已添加过这个物品类型
                        boolean alreadyAdded = false;
                        for (ItemStack existing : availableFilters) {
                            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                                alreadyAdded = true;
                                break;
                            }
                        }
                        if (!alreadyAdded) {
                            availableFilters.add(stack.copy());
                        }
                    }
                }
            } else {
                // 使用过滤列表，但检查每个物品是否已达到数量上限
                for (ItemStack filter : filters) {
                    // Presence is checked across every workstation slot. Repeated filters are
                    // added once per slot, as in depositItems.
                    if (!filter.isEmpty() && hasItemInContainer(workstation, filter)) {
                        // 检查仓库是否已达到数量上限
                        if (quantity > 0) {
                            int currentCountInWarehouse = warehouse.getItemCount(filter);
                            if (currentCountInWarehouse >= quantity) {
                                continue;
                            }
                        }
                        // 工作站中有这个物品且未达到上限，添加到可选列表
                        availableFilters.add(filter);
                    }
                }
            }
            
            // 如果没有可用的物品，返回
            if (availableFilters.isEmpty()) {
                return false;
            }
            
            // 多次尝试运输物品，最多5个物品
            for (int i = 0; i < MAX_ITEMS_PER_WORK; i++) {
                // 随机选择一个物品
                ItemStack selectedFilter = availableFilters.get(RANDOM.nextInt(availableFilters.size()));
                
                // 从工作站提取物品
                ItemStack extracted = extractOneItem(workstation, selectedFilter);
                // An empty extraction means the picked item has left the workstation. The attempt
                // is used up and the candidate is not dropped here, so it can be picked again.
                if (!extracted.isEmpty()) {
                    // 尝试添加到仓库
                    ItemStack remaining = warehouse.tryAddItem(extracted);
                    // The returned stack is treated as the part the warehouse did not take. Empty
                    // means the single item was stored.
                    if (remaining.isEmpty()) {
                        movedAny = true;
                    } else if (remaining.getCount() < extracted.getCount()) {
                        // Partial acceptance still counts as a move, and whatever is left is put
                        // back into the workstation.
                        movedAny = true;
                        // 物品未完全添加到仓库，将剩余物品返回到工作站
                        remaining = addItemToContainer(workstation, remaining);
                    } else {
                        // 物品完全无法添加到仓库（库存已满），将物品返回到工作站
                        remaining = addItemToContainer(workstation, remaining);
                        // 从可选列表中移除该物品，然后继续尝试其他物品
                        availableFilters.remove(selectedFilter);
                        // The warehouse refused the item entirely. It is returned to the
                        // workstation and the candidate is dropped, with i-- so the refusal does
                        // not use up an attempt.
                        if (availableFilters.isEmpty()) {
                            break; // 所有物品都已处理
                        }
                        // 继续循环，选择下一个物品
                        i--;
                    }
                }
                // 如果该物品已达到数量上限，从可选列表中移除
                if (quantity > 0 && warehouse.getItemCount(selectedFilter) >= quantity) {
                    // After each attempt the warehouse count is checked against the cap, so a
                    // candidate that reached the cap during this run is not picked again.
                    availableFilters.remove(selectedFilter);
                    if (availableFilters.isEmpty()) {
                        break; // 所有物品都已处理
                    }
                }
            }
            
            return movedAny;
        }
        
        /**
         * 取出物品从仓库（基于过滤器）
         */
        private boolean withdrawItemsFromWarehouse(WarehouseControlBlockEntity warehouse, TransportWorkstationBlockEntity workstation) {
            // Moves items one at a time from the warehouse into the workstation. It uses
            // warehouse.tryExtractItem and addItemToContainer, with the cap measured by the
            // workstation's count. There are at most five attempts per run.
            boolean movedAny = false;
            final int MAX_ITEMS_PER_WORK = 5;
            
            // 检查是否有过滤
            boolean allFiltersEmpty = true;
            for (ItemStack filter : filters) {
                if (!filter.isEmpty()) {
                    allFiltersEmpty = false;
                    break;
                }
            }
            
            // 构建可选的物品列表
            List<ItemStack> availableFilters = new ArrayList<>();
            
            if (allFiltersEmpty) {
                // 如果没有过滤，遍历仓库所有物品
                for (ItemStack type : warehouse.getAvailableItemTypes()) {
                    // Only types with a positive warehouse count are used. A type also qualifies
                    // only if there is no cap or the workstation holds fewer than the cap.
                    if (warehouse.getItemCount(type) > 0) {
                        // 检查工作站是否已达到数量上限
                        if (quantity <= 0 || countItemsInContainer(workstation, type) < quantity) {
                            // Warehouse type stacks are used directly as candidates. The loop
                            // below copies them before changing any count.
                            availableFilters.add(type);
                        }
                    }
                }
            } else {
                // 使用过滤列表，但检查每个物品是否已达到数量上限
                for (ItemStack filter : filters) {
                    // With filters, a filter qualifies only if the warehouse reports a positive
                    // count for it.
                    if (!filter.isEmpty() && warehouse.getItemCount(filter) > 0) {
                        // 检查工作站是否已达到数量上限
                        if (quantity > 0) {
                            int currentCountInWorkstation = countItemsInContainer(workstation, filter);
                            if (currentCountInWorkstation >= quantity) {
                                continue;
                            }
                        }
                        // 仓库中有这个物品且未达到上限，添加到可选列表
                        availableFilters.add(filter);
                    }
                }
            }
            
            // 如果没有可用的物品，返回
            if (availableFilters.isEmpty()) {
                return false;
            }
            
            // 多次尝试运输物品，最多5个物品
            for (int i = 0; i < MAX_ITEMS_PER_WORK; i++) {
                // 随机选择一个物品
                ItemStack selectedFilter = availableFilters.get(RANDOM.nextInt(availableFilters.size()));
                
                // 从仓库提取物品
                ItemStack request = selectedFilter.copy();
                // The request is a copy with count 1, so the candidate's own count is never
                // changed.
                request.setCount(1); // 每次只提取1个
                // Empty means the warehouse gave nothing out for this request, and the else branch
                // below then drops the candidate.
                ItemStack extracted = warehouse.tryExtractItem(request);
                
                // For a single item, remaining is either empty or the whole item. So "partial"
                // cannot happen here, and any leftover means the workstation had no room.
                if (!extracted.isEmpty()) {
                    // 尝试添加到工作站
                    ItemStack remaining = addItemToContainer(workstation, extracted);
                    if (remaining.isEmpty()) {
                        movedAny = true;
                    } else if (remaining.getCount() < extracted.getCount()) {
                        movedAny = true;
                    }
                    // 如果工作站无法接受物品，将物品返回到仓库
                    if (!remaining.isEmpty()) {
                        // A leftover item goes back to the warehouse before the candidate is
                        // dropped. i-- keeps the failed pick from using up an attempt.
                        warehouse.tryAddItem(remaining);
                        // 从可选列表中移除该物品，然后继续尝试其他物品
                        availableFilters.remove(selectedFilter);
                        if (availableFilters.isEmpty()) {
                            break; // 所有物品都已处理
                        }
                        // 继续循环，选择下一个物品
                        i--;
                    }
                } else {
                    // 如果提取失败，从可选列表中移除该物品
                    availableFilters.remove(selectedFilter);
                    // Extraction failed, so the candidate is dropped and i-- keeps the pick from
                    // using up an attempt. Each drop shrinks the list, so the loop always ends.
                    if (availableFilters.isEmpty()) {
                        break; // 所有物品都已处理
                    }
                    // 继续循环，选择下一个物品
                    i--;
                }
                // 如果该物品已达到数量上限，从可选列表中移除
                if (quantity > 0 && countItemsInContainer(workstation, selectedFilter) >= quantity) {
                    // Stops picking an item once the workstation reaches the cap during this run.
                    // A second removal of an already-dropped candidate does nothing.
                    availableFilters.remove(selectedFilter);
                    if (availableFilters.isEmpty()) {
                        break; // 所有物品都已处理
                    }
                }
            }
            
            return movedAny;
        }
        
        /**
         * 从容器中提取一个物品
         */
        private ItemStack extractOneItem(Container container, ItemStack filter) {
            // Takes one item from the first matching slot in index order, with no face rules.
            // Returns ItemStack.EMPTY if no slot matches.
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, filter)) {
                    // removeItem splits one item off the slot's stack and returns it as a new
                    // stack.
                    ItemStack extracted = container.removeItem(slot, 1);
                    // The container is marked changed as soon as an item leaves it, because the
                    // caller may fail to place the item later.
                    container.setChanged();
                    return extracted;
                }
            }
            return ItemStack.EMPTY;
        }
        
        /**
         * 将物品添加到容器中
         */
        private ItemStack addItemToContainer(Container container, ItemStack itemToAdd) {
            // Works on a copy, so the caller's stack is untouched. Returns the part that could not
            // be placed, which is empty on full success.
            ItemStack remaining = itemToAdd.copy();
            int initialCount = remaining.getCount();
            
            for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
                // Only the container's general slot rule is checked. There is no face involved,
                // because these containers are reached directly.
                if (!container.canPlaceItem(slot, remaining)) {
                    continue;
                }
                
                ItemStack slotStack = container.getItem(slot);
                if (slotStack.isEmpty()) {
                    // An empty slot takes all of the remaining items at once, which ends the loop.
                    container.setItem(slot, remaining.copy());
                    remaining.setCount(0);
                } else if (ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                    // Merging is limited by the room left in the slot's stack. Example: a stack of
                    // 63 with max size 64 takes 1, and a full stack takes 0 and is skipped.
                    int space = slotStack.getMaxStackSize() - slotStack.getCount();
                    int toAdd = Math.min(space, remaining.getCount());
                    if (toAdd > 0) {
                        slotStack.grow(toAdd);
                        remaining.shrink(toAdd);
                    }
                }
            }
            
            // Marks the container changed only if at least one item was placed.
            if (remaining.getCount() < initialCount) {
                container.setChanged();
            }
            
            return remaining;
        }
    }
}
