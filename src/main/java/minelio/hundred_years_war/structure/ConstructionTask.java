/*
 * Builds a structure template into the server level gradually rather than at once. The constructor
 * copies and reorders the template's first palette, and each tick places some of those blocks
 * relative to a position derived from a center point. Speed follows totalTicks: either a
 * fractional number of blocks every tick or, above one block per second, a batch every 20 ticks.
 * On its first tick the task checks two layers under the build area and ends early if they are too
 * empty. Progress is mirrored into a core block entity, which the task also adopts when it places
 * a core block itself.
 */
package minelio.hundred_years_war.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2382;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3492;
import net.minecraft.class_3499;

import minelio.hundred_years_war.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.blocks.ModBlocks;
import minelio.hundred_years_war.mixins.StructureBlockInfoAccessor;
import minelio.hundred_years_war.mixins.StructureTemplateAccessor;

public class ConstructionTask {

    private final class_3218 serverLevel;
    private final class_3499 structureTemplate;
    private final class_3492 placeSettings;
    private final class_2338 buildPos;
    private final int totalTicks;
    private final String templateName;
    private final double blocksPerSecond;


    private int elapsedTicks;
    /**
     * Blocks of the first palette in placement order; currentBlockIndex points at the next one to
     * place and totalBlocks is its size.
     */
    private final List<class_3499.class_3501> blockList;

    private int totalBlocks;
    private int currentBlockIndex;

    private BaseStructureCoreBlockEntity coreBlockEntity;

    /**
     * Set when the foundation check fails; isComplete then reports true without marking the core
     * entity's task complete.
     */
    private boolean forceComplete = false;

    // 批次处理相关字段
    private final boolean isBatchMode;
    private final double blocksPerTick;
    private final double blocksPerBatch;
    private final int batchIntervalTicks = 20; // 每20 tick处理一次批次
    private final int totalBatches;
    /**
     * Carries the fractional part of the rate between placements so fractional rates add up to
     * whole blocks, e.g. 0.25 blocks per tick places one block on every fourth tick.
     */
    private double blockPlacementAccumulator = 0.0;

    public ConstructionTask(class_3218 serverLevel, class_3499 structureTemplate,
                            class_3492 placeSettings, class_2338 centerPos, int totalTicks, String templateName, int currentBlockIndex, BaseStructureCoreBlockEntity coreBlockEntity) {
        this.serverLevel = serverLevel;
        this.structureTemplate = structureTemplate;
        this.placeSettings = placeSettings;
        // getBuildPosition reads structureTemplate and placeSettings, so it must run after both
        // are assigned.
        this.buildPos = getBuildPosition(centerPos);
        this.totalTicks = totalTicks;
        this.templateName = templateName;
        this.elapsedTicks = 0;
        // Copied into a new list so the sort below does not reorder the template's own palette.
        this.blockList = new ArrayList<>(((class_3499.class_5162) ((StructureTemplateAccessor) structureTemplate)
                .getPalettes().get(0)).method_27125());

        // List.sort is stable, so apart from moving core blocks to the front and class_2346 blocks
        // to the back, blocks keep the template's order.
        blockList.sort((block1, block2) -> {
            class_2248 block1Type = ((StructureBlockInfoAccessor) (Object) block1).getState().method_26204();
            class_2248 block2Type = ((StructureBlockInfoAccessor) (Object) block2).getState().method_26204();
            
            // 基础结构核心方块优先放置
            if (block1Type == ModBlocks.BASE_STRUCTURE_CORE) return -1;
            if (block2Type == ModBlocks.BASE_STRUCTURE_CORE) return 1;
            
            // 下落类方块延后放置
            if (block1Type instanceof class_2346 && !(block2Type instanceof class_2346)) return 1;
            if (!(block1Type instanceof class_2346) && block2Type instanceof class_2346) return -1;
            
            return 0;
        });
        this.totalBlocks = blockList.size();
        this.currentBlockIndex = currentBlockIndex;
        this.coreBlockEntity = coreBlockEntity;

        // 计算每tick放置的方块数，并换算为每秒放置数
        this.blocksPerTick = this.totalBlocks / (double) this.totalTicks;

        blocksPerSecond = blocksPerTick * 20;

        // 决定使用批次模式还是单一模式
        if (blocksPerSecond > 1.0) {
            this.isBatchMode = true;
            // Rounding up counts a trailing partial interval, e.g. 410 ticks gives 21 batches.
            this.totalBatches = (int) Math.ceil(totalTicks / (double) batchIntervalTicks);
            this.blocksPerBatch = this.totalBlocks / (double) totalBatches;
        } else {
            this.isBatchMode = false;
            this.blocksPerBatch = this.blocksPerTick;
            this.totalBatches = 0;
        }

    }


    /**
     * Besides answering, it marks the core entity's task complete once every block is placed; tick
     * calls it first, so that flag is set again on each later tick.
     */
    public boolean isComplete() {
        // 如果任务被强制完成（例如地基检测失败），直接返回true
        if (forceComplete) {
            return true;
        }
        
        // 根据方块索引判断是否完成
        if (currentBlockIndex >= totalBlocks) {
            // 如果已完成，设置核心方块的任务完成状态
            if (coreBlockEntity != null) {
                coreBlockEntity.setTaskComplete(true);
            }
            return true;
        }
        return false;
    }

    public void tick() {
        if (isComplete()) {
            return;
        }

        // 在第一个tick进行地基检测，如果不可建造则强制完成任务
        if (elapsedTicks == 0) {
            if (!canBuildHere()) {
                forceComplete = true;
                return; // 不可建造，不执行任何操作
            }
        }

        elapsedTicks++;

        if (isBatchMode) {
            if (elapsedTicks % batchIntervalTicks == 0) {
                // 批次模式逻辑
                blockPlacementAccumulator += blocksPerBatch;
                int blocksToPlace = (int) blockPlacementAccumulator;
                blockPlacementAccumulator -= blocksToPlace;

                // Also bounded by totalBlocks, because accumulated fractions could ask for more
                // blocks than remain.
                for (int i = 0; i < blocksToPlace && currentBlockIndex < totalBlocks; i++) {
                    class_3499.class_3501 blockInfo = blockList.get(currentBlockIndex);
                    placeBlock(blockInfo);
                    currentBlockIndex++;
                }

                // 更新当前批次索引
                if (coreBlockEntity != null) {
                    // Counts one batch per placing tick; in single mode below it is counted on
                    // every tick.
                    coreBlockEntity.setCurrentBatchIndex(coreBlockEntity.getCurrentBatchIndex() + 1);
                }
            }
        } else {
            // 单一模式逻辑
            blockPlacementAccumulator += blocksPerTick;
            int blocksToPlace = (int) blockPlacementAccumulator;
            blockPlacementAccumulator -= blocksToPlace;

            for (int i = 0; i < blocksToPlace && currentBlockIndex < totalBlocks; i++) {
                class_3499.class_3501 blockInfo = blockList.get(currentBlockIndex);
                placeBlock(blockInfo);
                currentBlockIndex++;
            }

            // 更新当前批次索引（在单一模式下也跟踪进度）
            if (coreBlockEntity != null) {
                coreBlockEntity.setCurrentBatchIndex(coreBlockEntity.getCurrentBatchIndex() + 1);
            }
        }

        // 更新当前方块索引到核心方块实体
        if (coreBlockEntity != null) {
            coreBlockEntity.setCurrentBlockIndex(currentBlockIndex);
        }
    }

    /**
     * Maps the template-relative position through the place settings, offsets it by buildPos, then
     * mirrors and rotates the stored block state the same way before setting it in the level.
     */
    private void placeBlock(class_3499.class_3501 blockInfo) {
        // 处理方块位置变换
        class_2338 relativePos = ((StructureBlockInfoAccessor) (Object) blockInfo).getPos();
        class_2338 rotatedPos = class_3499.method_15171(placeSettings, relativePos);
        class_2338 absolutePos = rotatedPos.method_10081(buildPos);

        // 处理方块状态镜像和旋转
        class_2680 state = ((StructureBlockInfoAccessor) (Object) blockInfo).getState()
                .method_26185(placeSettings.method_15114())
                .method_26186(placeSettings.method_15113());

        serverLevel.method_8652(absolutePos, state, 3);

        // 如果放置了基础结构核心方块，记录模板数据
        if (state.method_26204() == ModBlocks.BASE_STRUCTURE_CORE) {
            // Progress updates now go to the newly placed core's block entity; core blocks are
            // sorted first, so later indices reach it.
            coreBlockEntity = (BaseStructureCoreBlockEntity) serverLevel.method_8321(absolutePos);
            if (coreBlockEntity instanceof BaseStructureCoreBlockEntity) {
                coreBlockEntity.setTemplateData(templateName, structureTemplate.method_15160(), placeSettings.method_15113(), placeSettings.method_15114(), buildPos);
            }
        }

    }


    public boolean canBuildHere() {
        // 检查地基面积是否达到75%
        return checkFoundation();
    }


    /**
     * Scans the unrotated X by Z footprint one and two blocks below buildPos, mapping each cell
     * through the place settings so it matches the rotated structure, and counts cells whose state
     * is not empty.
     */
    private boolean checkFoundation() {
        // 获取结构的底部尺寸
        class_2382 size = structureTemplate.method_15160();
        int sizeX = size.method_10263();
        int sizeZ = size.method_10260();

        // 检查底下2层
        for (int layer = 1; layer <= 2; layer++) {
            int currentY = buildPos.method_10264() - layer;
            
            // 计算非空方块数量
            int nonEmptyBlocks = 0;
            int totalBlocks = sizeX * sizeZ;
            
            // 遍历地基区域的每个方块
            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    class_2338 relativePos = new class_2338(x, 0, z);
                    class_2338 rotatedPos = class_3499.method_15171(placeSettings, relativePos);
                    class_2338 absolutePos = new class_2338(
                        rotatedPos.method_10263() + buildPos.method_10263(),
                        currentY,
                        rotatedPos.method_10260() + buildPos.method_10260()
                    );
                    
                    class_2680 state = serverLevel.method_8320(absolutePos);
                    if (!state.method_26215()) {
                        nonEmptyBlocks++;
                    }
                }
            }
            
            // 如果任何一层的非空方块数量占比小于75%，则认为地基不合格
            double percentage = (nonEmptyBlocks / (double) totalBlocks) * 100;
            if (percentage < 75.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts the center back by about half the rotated width and depth so the structure spans the
     * center; Y is left unchanged.
     */
    public class_2338 getBuildPosition(class_2338 position1) {
        // 考虑旋转后的尺寸
        class_2382 rotatedSize = rotateVec3i(structureTemplate.method_15160(), placeSettings.method_15113());

        // 计算偏移量（向下取整）
        int offsetX = rotatedSize.method_10263() / 2;
        int offsetY = rotatedSize.method_10264() / 2;
        int offsetZ = rotatedSize.method_10260() / 2;

        // 尺寸为偶数时偏移量向零移动一（负尺寸加一）
        if (rotatedSize.method_10263() % 2 == 0) offsetX += rotatedSize.method_10263() < 0 ? 1 : -1;
        if (rotatedSize.method_10264() % 2 == 0) offsetY += rotatedSize.method_10264() < 0 ? 1 : -1;
        if (rotatedSize.method_10260() % 2 == 0) offsetZ += rotatedSize.method_10260() < 0 ? 1 : -1;

        // 从position1沿X和Z负方向偏移，得到position2
        class_2338 position2 = position1.method_10069(-offsetX, 0, -offsetZ);

        return position2;

    }

    /**
     * Turns a size vector about the Y axis: the three named cases map (x, y, z) to (-z, y, x),
     * (-x, y, -z) and (z, y, -x), and any other rotation returns it unchanged, so results may have
     * negative components.
     */
    static class_2382 rotateVec3i(class_2382 vec, class_2470 rotation) {
        class_2382 rotated;
        switch (rotation) {
            case field_11463:
                rotated = new class_2382(-vec.method_10260(), vec.method_10264(), vec.method_10263());
                break;
            case field_11464:
                rotated = new class_2382(-vec.method_10263(), vec.method_10264(), -vec.method_10260());
                break;
            case field_11465:
                rotated = new class_2382(vec.method_10260(), vec.method_10264(), -vec.method_10263());
                break;
            default:
                rotated = vec;
                break;
        }
        return rotated;
    }

    public int getElapsedTicks() {
        return elapsedTicks;
    }

}
