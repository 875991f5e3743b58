/*
 * Places a structure template into the world a few blocks at a time, spreading the palette's
 * blocks over a given number of ticks. The constructor orders the blocks, sets the footprint
 * corner from the center position and picks a pacing mode. Each tick call checks the foundation on
 * its first tick, adds to a fractional accumulator and places the whole blocks it has earned.
 * Progress is copied into the structure core block entity, which placeBlock captures when the core
 * block itself is set. A nonzero currentBlockIndex resumes a build part-way through the ordered
 * list.
 */
package minelio.hundred_years_war.main.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import minelio.hundred_years_war.main.blocks.BaseStructureCoreBlockEntity;
import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.mixins.StructureBlockInfoAccessor;
import minelio.hundred_years_war.main.mixins.StructureTemplateAccessor;

public class ConstructionTask {
    private final ServerLevel serverLevel;
    private final StructureTemplate structureTemplate;
    private final StructurePlaceSettings placeSettings;
    private final BlockPos buildPos;
    private final int totalTicks;
    private final String templateName;
    private final double blocksPerSecond; // 每秒放置的方块数
    /**
     * Counts ticks since this object was made, so a resumed task starts again at 0 and repeats the
     * foundation check.
     */
    private int elapsedTicks;
    private final List<StructureTemplate.StructureBlockInfo> blockList;
    private int totalBlocks;
    private int currentBlockIndex;
    /**
     * May start null and is replaced when the core block is placed; every progress update is
     * skipped while it is null.
     */
    private BaseStructureCoreBlockEntity coreBlockEntity;
    /**
     * Set only by a failed foundation check; unlike normal completion it never calls
     * setTaskComplete on the core entity.
     */
    private boolean forceComplete = false;
    private final boolean isBatchMode;
    private final double blocksPerTick; // 每刻放置的方块数（可能小于1）
    private final double blocksPerBatch; // 每批次放置的方块数
    private final int batchIntervalTicks = 20; // 每20刻放置一次方块
    private final int totalBatches;
    private double blockPlacementAccumulator = 0; // 方块放置累加器

    public ConstructionTask(ServerLevel serverLevel, StructureTemplate structureTemplate, StructurePlaceSettings placeSettings,
                            BlockPos centerPos, int totalTicks, String templateName, int currentBlockIndex, BaseStructureCoreBlockEntity coreBlockEntity) {
        this.serverLevel = serverLevel;
        this.structureTemplate = structureTemplate;
        this.placeSettings = placeSettings;
        this.buildPos = getBuildPosition(centerPos);
        this.totalTicks = totalTicks;
        this.templateName = templateName;
        this.elapsedTicks = 0;
        // Only the first palette is used, copied into a new list so sorting leaves the template's
        // own list untouched.
        this.blockList = new ArrayList<>(((StructureTemplateAccessor) structureTemplate).getPalettes().get(0).blocks());
        // List.sort is stable, so after the core block moves to the front and falling blocks such
        // as sand move to the back, blocks keep their palette order; falling blocks come last so
        // the rest of the structure is already there beneath them.
        this.blockList.sort((block1, block2) -> {
            Block block1Type = ((StructureBlockInfoAccessor) (Object) block1).getState().getBlock();
            Block block2Type = ((StructureBlockInfoAccessor) (Object) block2).getState().getBlock();
            // 优先放置核心方块
            if (block1Type == ModBlocks.BASE_STRUCTURE_CORE.get()) {
                return -1;
            }
            if (block2Type == ModBlocks.BASE_STRUCTURE_CORE.get()) {
                return 1;
            }
            // 非重力方块优先
            if (block1Type instanceof FallingBlock && !(block2Type instanceof FallingBlock)) {
                return 1;
            }
            if (!(block1Type instanceof FallingBlock) && block2Type instanceof FallingBlock) {
                return -1;
            }
            return 0;
        });
        this.totalBlocks = this.blockList.size();
        this.currentBlockIndex = currentBlockIndex;
        this.coreBlockEntity = coreBlockEntity;

        // 计算每刻需要放置的方块数
        this.blocksPerTick = (double) this.totalBlocks / this.totalTicks;
        this.blocksPerSecond = this.blocksPerTick * 20;

        // Example: 400 blocks over 200 ticks is 2 per tick, 40 per second, so batch mode with
        // ceil(200 / 20) = 10 batches of 40 blocks, one every 20 ticks. 10 blocks over 400 ticks
        // is 0.025 per tick, 0.5 per second, so per-tick mode.
        if (this.blocksPerSecond > 1) {
            // 使用批量放置模式，每20刻放置一次
            this.isBatchMode = true;
            // Rounded up, so 50 ticks gives 3 batches and the last one fires at elapsed tick 60.
            int totalBatches = (int) Math.ceil((double) totalTicks / batchIntervalTicks);
            this.blocksPerBatch = (double) this.totalBlocks / totalBatches;
            this.totalBatches = totalBatches;
        } else {
            // 使用逐方块放置模式
            this.isBatchMode = false;
            this.blocksPerBatch = this.blocksPerTick;
            this.totalBatches = 0; // 未使用
        }
    }

    /**
     * Once every block is placed, each call sets the core entity's completion flag again; the
     * manager calls this after each tick, and tick calls it first.
     */
    public boolean isComplete() {
        if (forceComplete) {
            return true;
        }
        if (currentBlockIndex >= totalBlocks) {
            if (coreBlockEntity != null) {
                coreBlockEntity.setTaskComplete(true);
            }
            return true;
        }
        return false;
    }

    public void tick() {
        if (!isComplete()) {
            // A failed check ends the task without placing anything, and the manager then drops
            // it.
            if (elapsedTicks == 0 && !canBuildHere()) {
                forceComplete = true;
                return;
            }

            // 更新已过去的刻数
            elapsedTicks++;

            if (isBatchMode) {
                // 批量放置模式
                if (elapsedTicks % batchIntervalTicks == 0) {
                    // 累加每批次需要放置的方块数
                    blockPlacementAccumulator += blocksPerBatch;
                    // Only whole blocks are placed; the fraction stays in the accumulator for the
                    // next batch.
                    int blocksToPlace = (int) blockPlacementAccumulator;
                    blockPlacementAccumulator -= blocksToPlace;

                    // 放置方块
                    for (int i = 0; i < blocksToPlace && currentBlockIndex < totalBlocks; i++) {
                        StructureTemplate.StructureBlockInfo blockInfo = blockList.get(currentBlockIndex);
                        placeBlock(blockInfo);
                        currentBlockIndex++;
                    }
                    // 更新核心方块实体
                    if (coreBlockEntity != null) {
                        // In batch mode the core entity's batch index rises once per 20 ticks; in
                        // the per-tick branch it rises every tick.
                        coreBlockEntity.setCurrentBatchIndex(coreBlockEntity.getCurrentBatchIndex() + 1);
                    }
                }
            } else {
                // 逐方块放置模式
                blockPlacementAccumulator += blocksPerTick;
                // Example: at 0.025 blocks per tick the accumulator nears 1 after about 40 ticks,
                // when one block is placed; the ticks in between place none.
                int blocksToPlace = (int) blockPlacementAccumulator;
                blockPlacementAccumulator -= blocksToPlace;

                // 放置方块
                for (int i = 0; i < blocksToPlace && currentBlockIndex < totalBlocks; i++) {
                    StructureTemplate.StructureBlockInfo blockInfo = blockList.get(currentBlockIndex);
                    placeBlock(blockInfo);
                    currentBlockIndex++;
                }
                // 更新核心方块实体
                if (coreBlockEntity != null) {
                    coreBlockEntity.setCurrentBatchIndex(coreBlockEntity.getCurrentBatchIndex() + 1);
                }
            }

            if (coreBlockEntity != null) {
                // Written every tick, even when nothing was placed, so a non-null core entity
                // holds the index to resume from.
                coreBlockEntity.setCurrentBlockIndex(currentBlockIndex);
            }
        }
    }

    private void placeBlock(StructureTemplate.StructureBlockInfo blockInfo) {
        BlockPos relativePos = ((StructureBlockInfoAccessor) (Object) blockInfo).getPos();
        // The template-relative position is mirrored and rotated by the place settings, then
        // shifted by the footprint corner; the state gets the same mirror, then rotation.
        BlockPos rotatedPos = StructureTemplate.calculateRelativePosition(placeSettings, relativePos);
        BlockPos absolutePos = rotatedPos.offset(buildPos);
        BlockState state = ((StructureBlockInfoAccessor) (Object) blockInfo).getState()
                .mirror(placeSettings.getMirror())
                .rotate(placeSettings.getRotation());
        // Flag 3 updates neighbours and sends the change to clients.
        serverLevel.setBlock(absolutePos, state, 3);

        if (state.getBlock() == ModBlocks.BASE_STRUCTURE_CORE.get()) {
            // Re-reads the entity the core block just created so the task updates the live one,
            // then stores the template name, size, rotation, mirror and build position in it.
            coreBlockEntity = (BaseStructureCoreBlockEntity) serverLevel.getBlockEntity(absolutePos);
            if (coreBlockEntity instanceof BaseStructureCoreBlockEntity) {
                coreBlockEntity.setTemplateData(templateName, structureTemplate.getSize(),
                        placeSettings.getRotation(), placeSettings.getMirror(), buildPos);
            }
        }
    }

    public boolean canBuildHere() {
        return checkFoundation();
    }

    /**
     * Each of the two layers directly below buildPos must be at least 75% non-air over the rotated
     * footprint; a 4 by 4 footprint needs 12 of 16 cells per layer, and 11 (68.75%) fails.
     */
    private boolean checkFoundation() {
        Vec3i size = structureTemplate.getSize();
        int sizeX = size.getX();
        int sizeZ = size.getZ();

        // Check two layers beneath the structure
        for (int layer = 1; layer <= 2; layer++) {
            int currentY = buildPos.getY() - layer;
            int nonEmptyBlocks = 0;
            int totalBlocks = sizeX * sizeZ;

            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    BlockPos relativePos = new BlockPos(x, 0, z);
                    BlockPos rotatedPos = StructureTemplate.calculateRelativePosition(placeSettings, relativePos);
                    BlockPos absolutePos = new BlockPos(
                            rotatedPos.getX() + buildPos.getX(),
                            currentY,
                            rotatedPos.getZ() + buildPos.getZ()
                    );
                    BlockState state = serverLevel.getBlockState(absolutePos);
                    if (!state.isAir()) {
                        nonEmptyBlocks++;
                    }
                }
            }

            double percentage = (double) nonEmptyBlocks / totalBlocks * 100;
            if (percentage < 75.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shifts X and Z so centerPos lands on the footprint's middle; on even sizes one nearer zero,
     * e.g. width 4 gives offset 1, width 5 gives 2, a rotated width of -6 gives -2.
     */
    public BlockPos getBuildPosition(BlockPos centerPos) {
        // Get size and apply rotation
        Vec3i rotatedSize = rotateVec3i(structureTemplate.getSize(), placeSettings.getRotation());
        // Offset by half the rotated size
        int offsetX = rotatedSize.getX() / 2;
        int offsetY = rotatedSize.getY() / 2;
        int offsetZ = rotatedSize.getZ() / 2;
        // Move 1 toward zero if size is even
        if (rotatedSize.getX() % 2 == 0) {
            offsetX += rotatedSize.getX() < 0 ? 1 : -1;
        }
        if (rotatedSize.getY() % 2 == 0) {
            offsetY += rotatedSize.getY() < 0 ? 1 : -1;
        }
        if (rotatedSize.getZ() % 2 == 0) {
            offsetZ += rotatedSize.getZ() < 0 ? 1 : -1;
        }
        // Shift horizontally only; the Y coordinate stays at the center position
        return centerPos.offset(-offsetX, 0, -offsetZ);
    }

    /**
     * Uses the rotation's sign convention, so (5, 3, 8) turned CLOCKWISE_90 becomes (-8, 3, 5);
     * NONE returns the input as is, and Y never changes.
     */
    static Vec3i rotateVec3i(Vec3i vec, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3i(-vec.getZ(), vec.getY(), vec.getX());
            case CLOCKWISE_180 -> new Vec3i(-vec.getX(), vec.getY(), -vec.getZ());
            case COUNTERCLOCKWISE_90 -> new Vec3i(vec.getZ(), vec.getY(), -vec.getX());
            default -> vec;
        };
    }

    public int getElapsedTicks() {
        return elapsedTicks;
    }
}
