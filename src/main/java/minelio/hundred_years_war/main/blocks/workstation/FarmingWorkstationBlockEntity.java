/*
 * Automates a farm plot inside the workstation's work area on the server, doing one small step of
 * work per cycle. While activated, the server tick fires a cycle every 35 to 44 ticks. A scan
 * fills the tilling, planting and harvesting sets, queues only the first non-empty kind and
 * switches phase. Each later cycle polls one queued position, rechecks it against the world, acts,
 * and falls back to scanning once the queue drains. Seeds and bone meal come from the inherited
 * inventory and harvested drops go back into it. The range setters discard the queue, and only the
 * phase and timers are saved.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * 农田工作站方块实体
 * 负责执行耕地、种植、收获和施加骨粉的自动化逻辑
 */
public class FarmingWorkstationBlockEntity extends InventoryBoundedWorkstationBlockEntity {

    // 工作间隔：2秒（40 ticks）
    private static final int WORK_INTERVAL = 40;

    // 最大工作范围限制
    public static final int MAX_RANGE_LEFT = 8;
    /**
     * Returned by the getMaxRange overrides at the end of the class; MAX_RANGE_DOWN is 0.
     */
    public static final int MAX_RANGE_RIGHT = 8;
    public static final int MAX_RANGE_UP = 16;
    public static final int MAX_RANGE_DOWN = 0;

    /**
     * Counts down once per activated tick. Starting at 0 means the first activated tick works at
     * once, and a loaded value of 0 does the same.
     */
    private int workTimer = 0;
    private boolean selected = false;
    /**
     * Drives the interval jitter, the bone-meal shuffle and the particle offsets; bone-meal
     * success rolls use the level's own random instead.
     */
    private final Random random = new Random();

    // 添加随机间隔机制
    private int nextWorkInterval = WORK_INTERVAL;

    // 工作阶段枚举
    private enum WorkPhase {
        /**
         * The ordinal of these constants is what saveAdditional stores, so reordering them changes
         * which phase existing saves load into.
         */
        SCANNING, // 扫描阶段
        TILLING, // 耕地阶段
        PLANTING, // 种植阶段
        HARVESTING, // 收获阶段
        BONE_MEALING // 施肥阶段
    }

    // 当前工作阶段
    private WorkPhase currentPhase = WorkPhase.SCANNING;

    // 缓存的工作目标
    private final Set<BlockPos> farmlandPositions = new HashSet<>(); // 需要耕地的位置
    /**
     * All three sets are rebuilt by every scan, but only one of them is copied into workQueue per
     * scan. Because they are HashSets, the queue order does not follow coordinates.
     */
    private final Set<BlockPos> plantPositions = new HashSet<>(); // 可种植的位置
    private final Set<BlockPos> harvestPositions = new HashSet<>(); // 可收获的位置
    /**
     * Holds the positions for the current phase only; nothing else in the class holds them, and
     * they are never saved.
     */
    private final Queue<BlockPos> workQueue = new LinkedList<>(); // 工作队列

    /**
     * Starts with a range of 3 to the left, right and up, and 0 down, with range display on.
     */
    public FarmingWorkstationBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.FARMING_WORKSTATION.get(), pos, blockState);
        // 默认工作范围
        this.workRangeLeft = 3;
        this.workRangeRight = 3;
        this.workRangeUp = 3;
        this.workRangeDown = 0;

        // 默认启用范围显示
        this.setShowRange(true);
    }

    /**
     * Server tick方法，由方块的ticker调用
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FarmingWorkstationBlockEntity blockEntity) {
        // Runs only on the server side.
        if (level == null || level.isClientSide)
            return;

        blockEntity.serverTick();
    }

    /**
     * 服务器端每tick调用
     */
    private void serverTick() {
        // While deactivated the timer is frozen rather than reset.
        if (!activated) {
            return;
        }

        workTimer--;
        if (workTimer <= 0) {
            // The interval loaded here was drawn on the previous cycle, and a new one is drawn for
            // the next. nextInt(10) gives 0..9, so the interval is 35..44 ticks; for example, a
            // roll of 2 gives 40 + 2 - 5 = 37.
            workTimer = nextWorkInterval;

            // 计算下一次间隔：WORK_INTERVAL tick 间隔，上下浮动约5 tick
            nextWorkInterval = WORK_INTERVAL + random.nextInt(10) - 5;

            // 执行工作逻辑
            performFarmingWork();
        }
    }

    @Override
    public void triggerWork() {

        // Manual trigger: gathers dropped items, then runs one step immediately, ignoring both the
        // timer and the activated flag.
        collectDroppedItems();
        performFarmingWork();
    }

    /**
     * 执行农田工作逻辑
     */
    private void performFarmingWork() {
        // 根据当前阶段执行不同的工作
        switch (currentPhase) {
            // A scan only plans work, so a cycle that scans acts on nothing. The first action
            // comes one interval later.
            case SCANNING -> scanFarmArea();
            case TILLING -> performTilling();
            case PLANTING -> performPlanting();
            case HARVESTING -> performHarvesting();
            case BONE_MEALING -> performBoneMealing();
        }
    }

    /**
     * 扫描农田区域，识别需要处理的工作
     */
    private void scanFarmArea() {
        farmlandPositions.clear();
        plantPositions.clear();
        harvestPositions.clear();
        workQueue.clear();

        AABB workArea = getWorkArea();
        // Flooring min and max minus 0.01 turns the box's exclusive upper edge into inclusive
        // block coordinates. For example, minX 10.0 and maxX 17.0 give columns 10..16, which is
        // seven blocks.
        int minX = (int) Math.floor(workArea.minX);
        int maxX = (int) Math.floor(workArea.maxX - 0.01);
        int minY = (int) Math.floor(workArea.minY);
        int maxY = (int) Math.floor(workArea.maxY - 0.01);
        int minZ = (int) Math.floor(workArea.minZ);
        int maxZ = (int) Math.floor(workArea.maxZ - 0.01);

        // 扫描整个区域
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Each position is judged together with the block beneath it. Tilling targets are
                // therefore the ground one block under the scanned cell, while planting and
                // harvesting targets are the cell itself.
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    Block block = state.getBlock();
                    BlockPos belowPos = pos.below();
                    BlockState belowState = level.getBlockState(belowPos);

                    // 检查是否需要耕地
                    if (canTill(belowState) && (state.isAir() || isObstacle(state))) {
                        // Ground qualifies only if the space above is empty or holds something
                        // clearable; a solid block above blocks tilling.
                        farmlandPositions.add(belowPos);
                    }

                    // 检查是否可以种植
                    if (level.getBlockState(belowPos).getBlock() instanceof FarmBlock &&
                            state.isAir() && hasPlantableSeedsFor(pos)) {
                        // Needs farmland below, air here and at least one inventory seed whose
                        // crop can survive here. With no seeds, this set stays empty and planting
                        // never starts.
                        plantPositions.add(pos);
                    }

                    // 检查是否可以收获
                    if (block instanceof CropBlock cropBlock && cropBlock.isMaxAge(state)) {
                        // Only fully grown CropBlocks are queued; other plants are ignored.
                        harvestPositions.add(pos);
                    }
                }
            }
        }

        // 设置工作队列
        if (!farmlandPositions.isEmpty()) {
            // Priority is tilling, then planting, then harvesting, then bone meal. For example,
            // one tillable dirt block and ten ripe wheat plants queue only the dirt. The wheat is
            // found again on the scan after tilling finishes.
            workQueue.addAll(farmlandPositions);
            currentPhase = WorkPhase.TILLING;
        } else if (!plantPositions.isEmpty()) {
            workQueue.addAll(plantPositions);
            currentPhase = WorkPhase.PLANTING;
        } else if (!harvestPositions.isEmpty()) {
            workQueue.addAll(harvestPositions);
            currentPhase = WorkPhase.HARVESTING;
        } else if (hasBoneMeal()) {
            // 没有其他工作时，使用骨粉加速作物生长
            currentPhase = WorkPhase.BONE_MEALING;
        } else {
            // 保持扫描状态
            currentPhase = WorkPhase.SCANNING;
        }
    }

    /**
     * 执行耕地工作
     */
    private void performTilling() {
        if (workQueue.isEmpty()) {
            currentPhase = WorkPhase.SCANNING;
            return;
        }

        // The world may have changed since the scan, so the ground is rechecked and a stale entry
        // is simply dropped.
        BlockPos tillPos = workQueue.poll();

        // 检查是否可以耕地（可能已被其他过程改变）
        if (canTill(level.getBlockState(tillPos))) {
            // 清理上方的障碍物
            BlockPos abovePos = tillPos.above();
            // The space above is cleared before the farmland is placed. Flag 3 both notifies
            // neighbours and sends the change to clients.
            clearObstaclesAt(abovePos);

            // 将泥土转换为耕地
            level.setBlock(tillPos, Blocks.FARMLAND.defaultBlockState(), 3);

            // 播放耕地音效
            level.playSound(null, tillPos, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1.0f, 1.0f);
        }

        // 如果队列空了，返回扫描阶段
        if (workQueue.isEmpty()) {
            // Newly tilled farmland is planted only after this return to scanning, which finds it
            // on the next cycle.
            currentPhase = WorkPhase.SCANNING;
        }
    }

    /**
     * 检查方块是否是耕地的障碍物
     */
    private boolean isObstacle(BlockState state) {
        // Air is excluded here, so the scan's tilling test accepts air through its own separate
        // check.
        if (state.isAir())
            return false;

        // Clearable means replaceable states plus snow layers, bushes, grass, double plants and
        // flowers.
        Block block = state.getBlock();
        // 定义哪些方块可以被清理
        return state.canBeReplaced() ||
                block instanceof SnowLayerBlock ||
                block instanceof BushBlock ||
                block instanceof TallGrassBlock ||
                block instanceof DoublePlantBlock ||
                block instanceof FlowerBlock;
    }

    /**
     * 清理指定位置的障碍物
     */
    private void clearObstaclesAt(BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        if (isObstacle(state)) {
            // Replaced directly with air, so the cleared block drops no items.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        }
    }

    /**
     * 执行种植工作
     */
    private void performPlanting() {
        if (workQueue.isEmpty()) {
            currentPhase = WorkPhase.SCANNING;
            return;
        }

        // Plants at most one position per cycle.
        BlockPos plantPos = workQueue.poll();

        // 找到适合种植的种子
        ItemStack seedStack = findPlantableSeedsFor(plantPos);

        // The seed is re-searched for this exact position, because earlier plantings may have used
        // up the stack chosen during the scan.
        if (!seedStack.isEmpty() && level.getBlockState(plantPos).isAir()) {
            // 获取对应的作物方块
            BlockState cropState = getCropStateFromSeed(seedStack.getItem());

            if (canPlantCropAt(cropState, plantPos)) {
                level.setBlock(plantPos, cropState, 3);
                // Consumes one seed from the stack that findPlantableSeedsFor returned.
                seedStack.shrink(1);

                // 播放种植音效
                level.playSound(null, plantPos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        }

        // 如果队列空了，返回扫描阶段
        if (workQueue.isEmpty()) {
            currentPhase = WorkPhase.SCANNING;
        }
    }

    /**
     * 执行收获工作
     */
    private void performHarvesting() {
        if (workQueue.isEmpty()) {
            currentPhase = WorkPhase.SCANNING;
            return;
        }

        BlockPos harvestPos = workQueue.poll();
        BlockState cropState = level.getBlockState(harvestPos);

        // Rechecks maturity, since the crop may have been broken or changed after the scan.
        if (cropState.getBlock() instanceof CropBlock cropBlock && cropBlock.isMaxAge(cropState)) {
            // 获取掉落物
            List<ItemStack> drops = Block.getDrops(cropState, (ServerLevel) level, harvestPos, null);

            // 尝试将物品放入内部库存
            boolean canStore = true;
            boolean storedAny = false;
            List<ItemStack> remainingItems = new ArrayList<>();
            // Example: the crop drops 3 wheat and the inventory has room for 1. Then 2 remain, so
            // storedAny is true and canStore is false. The crop is still reset and the 2 leftover
            // wheat are dropped into the world. If nothing fits, the crop stays mature and the
            // rolled drops are discarded.
            for (ItemStack drop : drops) {
                // A copy is inserted so that drop keeps its original count for the comparison
                // below.
                ItemStack remaining = insertItem(drop.copy());
                if (remaining.getCount() < drop.getCount()) {
                    storedAny = true;
                }
                if (!remaining.isEmpty()) {
                    remainingItems.add(remaining);
                    canStore = false;
                }
            }

            // 只有在能够存储或者有部分空间时才收获
            if (canStore || storedAny) {
                // 重置作物状态
                level.setBlock(harvestPos, cropBlock.getStateForAge(0), 3);

                // 播放收获音效
                level.playSound(null, harvestPos, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 1.0f, 1.0f);

                // 生成收获粒子效果
                spawnHarvestParticles(harvestPos, cropState);

                // 如果只有部分物品被存储，掉落剩余的物品
                for (ItemStack remaining : remainingItems) {
                    // Leftovers from a partial store are spawned as item entities at the crop.
                    Block.popResource(level, harvestPos, remaining);
                }
            }
        }

        // 如果队列空了，返回扫描阶段
        if (workQueue.isEmpty()) {
            currentPhase = WorkPhase.SCANNING;
        }
    }

    // === 辅助方法 ===

    private boolean canTill(BlockState state) {
        Block block = state.getBlock();
        // Only these three blocks can become farmland.
        return block == Blocks.DIRT || block == Blocks.GRASS_BLOCK || block == Blocks.COARSE_DIRT;
    }

    private boolean hasPlantableSeedsFor(BlockPos plantPos) {
        return !findPlantableSeedsFor(plantPos).isEmpty();
    }

    /**
     * Returns the stack in the first slot, in slot order, that holds a crop-placing item able to
     * survive at the position, or EMPTY if none does.
     */
    private ItemStack findPlantableSeedsFor(BlockPos plantPos) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && isSeed(stack.getItem()) &&
                    canPlantCropAt(getCropStateFromSeed(stack.getItem()), plantPos)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private boolean canPlantCropAt(BlockState cropState, BlockPos plantPos) {
        // cropState is null for items that do not place a CropBlock, and level is null before the
        // entity is placed; both cases yield false.
        if (cropState != null && level != null) {
            return level.getBlockState(plantPos).isAir() &&
                    level.getBlockState(plantPos.below()).getBlock() instanceof FarmBlock &&
                    cropState.canSurvive(level, plantPos);
        }
        return false;
    }

    private boolean isSeed(Item item) {
        // An item counts as a seed only if it is a BlockItem whose block is a CropBlock, which is
        // the same test getCropStateFromSeed uses.
        if (item instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            return block instanceof CropBlock;
        }
        return false;
    }

    private BlockState getCropStateFromSeed(Item seed) {
        if (seed instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            if (block instanceof CropBlock) {
                return block.defaultBlockState();
            }
        }
        return null;
    }

    /**
     * Passes the leftover back into addItem up to container-size times and stops once it is empty.
     * The returned stack is whatever could not be stored.
     */
    private ItemStack insertItem(ItemStack stack) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            stack = inventory.addItem(stack);
            if (stack.isEmpty()) {
                break;
            }
        }
        return stack;
    }

    /**
     * 检查是否拥有骨粉
     */
    private boolean hasBoneMeal() {
        // Any slot holding bone meal is enough; the count is not checked.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() == Items.BONE_MEAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行骨粉加速工作
     */
    private void performBoneMealing() {
        // 检查是否有骨粉
        if (!hasBoneMeal()) {
            currentPhase = WorkPhase.SCANNING;
            return;
        }

        // Uses the same inclusive bounds as scanFarmArea; every bone-meal cycle rescans the whole
        // area for immature crops.
        AABB workArea = getWorkArea();
        int minX = (int) Math.floor(workArea.minX);
        int maxX = (int) Math.floor(workArea.maxX - 0.01);
        int minY = (int) Math.floor(workArea.minY);
        int maxY = (int) Math.floor(workArea.maxY - 0.01);
        int minZ = (int) Math.floor(workArea.minZ);
        int maxZ = (int) Math.floor(workArea.maxZ - 0.01);

        // 收集所有可施肥的作物
        List<BlockPos> cropPositions = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState cropState = level.getBlockState(pos);
                    if (cropState.getBlock() instanceof CropBlock cropBlock && !cropBlock.isMaxAge(cropState)) {
                        cropPositions.add(pos);
                    }
                }
            }
        }

        // With no growing crops the phase goes back to scanning, so bone meal is kept until a crop
        // needs it.
        if (cropPositions.isEmpty()) {
            currentPhase = WorkPhase.SCANNING;
            return;
        }

        // 随机打乱作物位置列表
        Collections.shuffle(cropPositions, random);

        // 遍历作物位置并尝试施肥
        for (BlockPos pos : cropPositions) {
            // The list was shuffled, so over many cycles bone meal spreads across the area instead
            // of favouring one corner. The state is reread before use.
            BlockState cropState = level.getBlockState(pos);
            if (cropState.getBlock() instanceof CropBlock cropBlock && !cropBlock.isMaxAge(cropState)) {
                // 查找并消耗骨粉
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack stack = inventory.getItem(i);
                    if (stack.getItem() == Items.BONE_MEAL) {
                        // 使用骨粉加速生长
                        RandomSource randomSource = level.getRandom();
                        // A failed roll consumes nothing. The slot loop then tries again for the
                        // same crop with the next bone-meal slot before moving on to the next
                        // crop.
                        if (cropBlock.isBonemealSuccess(level, randomSource, pos, cropState)) {
                            cropBlock.performBonemeal((ServerLevel) level, randomSource, pos, cropState);
                            // 播放加速效果
                            ((ServerLevel) level).sendParticles(
                                    ParticleTypes.HAPPY_VILLAGER,
                                    pos.getX() + 0.5,
                                    pos.getY() + 0.5,
                                    pos.getZ() + 0.5,
                                    10,
                                    0.5, 0.5, 0.5, 0.1
                            );
                            // Exactly one bone meal is used per cycle. An emptied slot is set to
                            // EMPTY, setChanged records the change, and the return ends the cycle.
                            stack.shrink(1);
                            if (stack.isEmpty()) {
                                setItem(i, ItemStack.EMPTY);
                            }
                            // 标记数据已更改
                            setChanged();
                            // 完成一次施肥后返回，等待下一次工作间隔
                            currentPhase = WorkPhase.SCANNING;
                            return;
                        }
                    }
                }
            }
        }

        // 如果没有成功施肥，返回扫描阶段
        currentPhase = WorkPhase.SCANNING;
    }

    /**
     * 生成收获粒子效果
     */
    private void spawnHarvestParticles(BlockPos pos, BlockState cropState) {
        // Emits 10 block-texture particles around the crop centre, with a Gaussian horizontal
        // offset of sigma 0.3 and an upward offset from 0 to 0.3.
        if (level instanceof ServerLevel serverLevel) {
            double x = pos.getX() + 0.5;
            double y = pos.getY() + 0.5;
            double z = pos.getZ() + 0.5;

            // 根据作物类型创建对应的粒子
            BlockParticleOption particleOption = new BlockParticleOption(ParticleTypes.BLOCK, cropState);

            for (int i = 0; i < 10; i++) {
                double offsetX = random.nextGaussian() * 0.3;
                double offsetY = random.nextDouble() * 0.3;
                double offsetZ = random.nextGaussian() * 0.3;

                // Each call sends one particle with a vertical spread of 0.1 and a speed of 0.1.
                serverLevel.sendParticles(particleOption,
                        x + offsetX, y + offsetY, z + offsetZ,
                        1, 0, 0.1, 0, 0.1);
            }
        }
    }

    // === 覆盖父类方法 ===

    @Override
    public void setWorkRangeLeft(int range) {
        // After any range change the queued positions may lie outside the new area, so the cache
        // is dropped and the next cycle rescans.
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
        super.setWorkRangeDown(range);
        clearWorkCache();
    }

    /**
     * Empties all sets and the queue and forces the next cycle to be a scan.
     */
    private void clearWorkCache() {
        farmlandPositions.clear();
        plantPositions.clear();
        harvestPositions.clear();
        workQueue.clear();
        currentPhase = WorkPhase.SCANNING;
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new FarmingWorkstationScreenHandler(containerId, playerInventory, this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("hundred_years_war.farming_workstation");
    }

    @Override
    public Direction getFacing() {
        BlockState state = getBlockState();
        // Falls back to NORTH if the current block state has no facing property.
        if (state.hasProperty(FarmingWorkstation.FACING)) {
            return state.getValue(FarmingWorkstation.FACING);
        }
        return Direction.NORTH;
    }

    @Override
    protected void saveAdditional(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the phase and timers are persisted; the queue and position sets are not.
        tag.putInt("currentPhase", currentPhase.ordinal());
        tag.putInt("workTimer", workTimer);
        tag.putInt("nextWorkInterval", nextWorkInterval);
    }

    @Override
    protected void loadAdditional(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("currentPhase")) {
            // A phase restored without its queue fixes itself: tilling, planting or harvesting
            // with an empty queue goes straight back to scanning.
            currentPhase = WorkPhase.values()[tag.getInt("currentPhase")];
        }
        // Missing keys read as 0, so the timer fires on the next activated tick and a zero
        // interval falls back to WORK_INTERVAL.
        workTimer = tag.getInt("workTimer");
        nextWorkInterval = tag.getInt("nextWorkInterval");
        if (nextWorkInterval <= 0) {
            nextWorkInterval = WORK_INTERVAL;
        }
    }

    // === 工作范围限制 ===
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
}
