/*
 * Plans and runs the destruction, demolition or repair of a placed building as an ordered list of
 * per-block operations, spread over a time budget. Each factory method loads the template, builds
 * a plan from the template placements and the live world, scales the time budget by the share of
 * positions that really need work, and wraps the result in a task. The server calls tick once per
 * game tick. The first call records the start tick and takes persistent tickets for every chunk
 * the operations touch; each call then applies as many operations as the elapsed share of time
 * allows, and the tickets are released once the list is finished or an operation throws. save and
 * load carry the operation list, progress and the pool of destroy-effect positions across
 * restarts.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.TerrainRestoreUtil;

/** BuildingActionTask：控制建筑破坏/拆除/修复的分批执行与区块强加载。 */
public class BuildingActionTask {
    /** 方块放置标志：0x12 (18) = UPDATE_CLIENTS (0x02) + UPDATE_KNOWN_SHAPE (0x10)，不通知邻居方块。 */
    private static final int PLACE_FLAGS = 0x12;
    /**
     * Each REMOVE in a DESTROY task rolls one float: a roll below 0.01 gives a large effect and a
     * roll below 0.11 gives a small one, so about 1% and 10% of removed blocks show an effect.
     */
    private static final float DESTROY_SMALL_EXPLOSION_CHANCE = 0.10f;
    private static final float DESTROY_LARGE_EXPLOSION_CHANCE = 0.01f;
    
    /**
     * The constant's name is what save writes under "action" and what load reads back with
     * valueOf, so renaming a constant makes saved tasks of that kind fail to load.
     */
    public enum ActionType {
        DESTROY,      // 破坏（按比例随机保留残骸）
        DEMOLISH,     // 拆除（移除所有方块，可选恢复地形）
        REPAIR        // 修复（恢复地图坐标中的方块）
    }
    
    /**
     * Saved as its ordinal in a byte, so reordering or inserting constants changes how saved
     * operation lists are read; load skips bytes outside the range.
     */
    private enum OperationType {
        REMOVE,
        PLACE,
        PLACE_CONNECTION,
        RESTORE
    }
    
    /**
     * One step of a task. state is the template block for REMOVE (checked again at run time) and
     * the block to set for PLACE, PLACE_CONNECTION and RESTORE. tileData is only used by PLACE.
     */
    private static class BlockOperation {
        private final BlockPos pos;
        private final BlockState state;
        private final CompoundTag tileData;
        private final OperationType type;

        private BlockOperation(BlockPos pos, BlockState state, CompoundTag tileData, OperationType type) {
            this.pos = pos;
            this.state = state;
            this.tileData = tileData;
            this.type = type;
        }
    }

    /**
     * Planner result: the ordered operations plus the number of positions that were considered,
     * which adjustTimeTicks uses as the denominator. A null list becomes empty and a negative
     * count becomes zero.
     */
    private static class OperationPlan {
        private final List<BlockOperation> operations;
        private final int totalPositions;

        private OperationPlan(List<BlockOperation> operations, int totalPositions) {
            this.operations = operations != null ? operations : List.of();
            this.totalPositions = Math.max(0, totalPositions);
        }
    }
    
    private final UUID taskId;
    private final UUID buildingId;
    private final String templateId;
    private final ActionType action;
    /**
     * Already scaled by adjustTimeTicks at creation; zero means all remaining operations run in a
     * single tick.
     */
    private final long totalTimeTicks;
    /**
     * Execution order is fixed at construction and not changed afterwards in this class;
     * currentIndex points at the next operation to apply.
     */
    private final List<BlockOperation> operations;
    /**
     * Can be null after load when the template no longer loads; applyTileData then only loads
     * block data into spawn point entities, and the effect pool cannot be rebuilt from it.
     */
    private final HywStructureTemplate template;
    /** 破坏特效的候选位置（模板中且世界里仍存在的方块坐标）。仅 DESTROY 任务使用。 */
    private List<Long> destroyEffectPositions;
    /**
     * Built lazily from the operation positions and never cleared, so acquire and release always
     * work on the same chunk set.
     */
    private transient LongOpenHashSet requiredChunkKeys;
    
    // 循环摊销状态：持有此任务访问加载区块的 ticket，执行完成后释放
    private transient boolean persistentTicketsAttached = false;
    
    // 执行状态
    private int currentIndex = 0;
    /**
     * -1 marks a task that has not run yet; the first tick stores the current game tick here.
     */
    private long startTime = -1L;
    private boolean completed = false;
    /**
     * Set only together with completed, so a finished task reports completed whether it succeeded
     * or not.
     */
    private boolean failed = false;
    
    private BuildingActionTask(
            UUID taskId,
            UUID buildingId,
            String templateId,
            ActionType action,
            long totalTimeTicks,
            List<BlockOperation> operations,
            HywStructureTemplate template
    ) {
        this.taskId = taskId;
        this.buildingId = buildingId;
        this.templateId = templateId;
        this.action = action;
        this.totalTimeTicks = totalTimeTicks;
        // A null list becomes empty, which makes the first tick complete the task at once.
        this.operations = operations != null ? operations : List.of();
        this.template = template;
    }

    private BuildingActionTask(
            UUID buildingId,
            String templateId,
            ActionType action,
            long totalTimeTicks,
            List<BlockOperation> operations,
            HywStructureTemplate template
    ) {
        // New tasks get a random id; load uses the other constructor so a reloaded task keeps its
        // saved id.
        this(UUID.randomUUID(), buildingId, templateId, action, totalTimeTicks, operations, template);
    }
    
    /**
     * 创建破坏任务：按各比例随机保留底层上方一到两格的残骸、入口层与地下部分，其余方块逐步移除。
     * 随机源用 {@code level.getRandom()}。
     */
    public static BuildingActionTask createDestroyTask(
            ServerLevel level,
            PlacedBuilding building,
            long totalTimeTicks,
            float ruinSelectionRate,
            float ruinTwoRate,
            float entranceDestroyRate,
            float undergroundDestroyRate
    ) {
        // Returns null when the template cannot be loaded, so callers must handle a missing task.
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(building.getTemplateId());
        if (template == null) {
            return null;
        }

        OperationPlan plan = buildDestroyPlan(level, building, template,
                ruinSelectionRate, ruinTwoRate, entranceDestroyRate, undergroundDestroyRate);
        // Example: a 200-tick budget with 30 removals out of 120 considered positions gives
        // round(200 × 0.25) = 50 ticks.
        long actualTotalTimeTicks = adjustTimeTicks(totalTimeTicks, plan.operations.size(), plan.totalPositions);
        BuildingActionTask task = new BuildingActionTask(
            building.getBuildingId(),
            building.getTemplateId(),
            ActionType.DESTROY,
            actualTotalTimeTicks,
            plan.operations,
            template
        );
        // The pool is taken at creation, before any block is removed, from template positions that
        // are still non-air in the world.
        task.destroyEffectPositions = collectDestroyEffectPositions(level, building, template);
        return task;
    }
    
    /**
     * 创建拆除任务：移除所有方块并按需恢复地形
     */
    public static BuildingActionTask createDemolishTask(
        ServerLevel level,
        PlacedBuilding building,
        long totalTimeTicks,
        boolean restoreTerrain
    ) {
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(building.getTemplateId());
        if (template == null) {
            return null;
        }

        // The plan holds every removal first, then any terrain restores.
        OperationPlan plan = buildDemolishPlan(level, building, template, restoreTerrain);
        long actualTotalTimeTicks = adjustTimeTicks(totalTimeTicks, plan.operations.size(), plan.totalPositions);
        return new BuildingActionTask(
            building.getBuildingId(),
            building.getTemplateId(),
            ActionType.DEMOLISH,
            actualTotalTimeTicks,
            plan.operations,
            template
        );
    }
    
    /**
     * 创建修复任务：恢复地图坐标中的方块
     */
    public static BuildingActionTask createRepairTask(
        ServerLevel level,
        PlacedBuilding building,
        long totalTimeTicks
    ) {
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(building.getTemplateId());

        if (template == null) {
            return null;
        }

        OperationPlan plan = buildRepairPlan(level, building, template);
        // The budget shrinks when most of the building is intact. For example, 10 missing blocks
        // out of 400 scale 400 ticks to 10.
        long actualTotalTimeTicks = adjustTimeTicks(totalTimeTicks, plan.operations.size(), plan.totalPositions);
        return new BuildingActionTask(
            building.getBuildingId(),
            building.getTemplateId(),
            ActionType.REPAIR,
            actualTotalTimeTicks,
            plan.operations,
            template
        );
    }
    
    /**
     * 从NBT数据加载任务
     */
    public static BuildingActionTask load(CompoundTag tag) {
        if (tag == null) {
            return null;
        }

        UUID taskId = tag.getUUID("taskId");
        UUID buildingId = tag.getUUID("buildingId");
        String templateId = tag.getString("templateId");
        String actionName = tag.getString("action");
        boolean demolishV2 = tag.getBoolean("demolishV2");
        ActionType action;
        // A saved DEMOLISH action without the demolishV2 flag is read as DESTROY. save always
        // writes the flag for DEMOLISH, so a save and load round trip keeps it as DEMOLISH. An
        // unknown name makes load return null.
        if ("DEMOLISH".equals(actionName) && !demolishV2) {
            action = ActionType.DESTROY;
        } else {
            try {
                action = ActionType.valueOf(actionName);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        long totalTimeTicks = tag.getLong("totalTimeTicks");
        
        // 加载操作列表
        List<BlockOperation> operations = new ArrayList<>();
        // 10 is the NBT compound tag type, so only compound entries are read.
        ListTag opList = tag.getList("operations", 10);
        // load has no level, so saved block states are resolved through the built-in block
        // registry.
        HolderLookup.RegistryLookup<Block> lookup = BuiltInRegistries.BLOCK.asLookup();
        for (int i = 0; i < opList.size(); i++) {
            CompoundTag opTag = opList.getCompound(i);
            BlockPos pos = BlockPos.of(opTag.getLong("pos"));
            int typeIndex = opTag.getByte("type");
            // A type byte outside the enum range drops that entry instead of failing the whole
            // load.
            if (typeIndex < 0 || typeIndex >= OperationType.values().length) {
                continue;
            }
            OperationType type = OperationType.values()[typeIndex];
            BlockState state = null;
            if (opTag.contains("state", 10)) {
                state = NbtUtils.readBlockState(lookup, opTag.getCompound("state"));
            }
            CompoundTag tileData = null;
            if (opTag.contains("tileData", 10)) {
                // The tag is copied so the task does not share it with the source tag.
                tileData = opTag.getCompound("tileData").copy();
            }
            operations.add(new BlockOperation(pos, state, tileData, type));
        }

        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
        BuildingActionTask task = new BuildingActionTask(
                taskId,
                buildingId,
                templateId,
                action,
                totalTimeTicks,
                operations,
                template
        );
        
        // 恢复进度
        task.currentIndex = Math.min(tag.getInt("currentIndex"), operations.size());
        // The saved absolute start tick is kept, so elapsed time after a reload is measured on the
        // same game clock and progress is not restarted.
        task.startTime = tag.getLong("startTime");
        task.completed = tag.getBoolean("completed");
        task.failed = tag.getBoolean("failed");
        
        // 恢复 destroyEffectPositions（特效抽选池）
        if (tag.contains("destroyEffectPositions")) {
            long[] arr = tag.getLongArray("destroyEffectPositions");
            if (arr.length > 0) {
                task.destroyEffectPositions = new ArrayList<>(arr.length);
                for (long v : arr) {
                    task.destroyEffectPositions.add(v);
                }
            }
        }
        
        return task;
    }
    
    /**
     * 保存任务到NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("taskId", taskId);
        tag.putUUID("buildingId", buildingId);
        // A null template id is written as an empty string because putString needs a value.
        tag.putString("templateId", templateId != null ? templateId : "");
        tag.putString("action", action.name());
        // This flag lets load tell this DEMOLISH apart from a saved DEMOLISH without it, which
        // load reads as DESTROY.
        if (action == ActionType.DEMOLISH) {
            tag.putBoolean("demolishV2", true);
        }
        tag.putLong("totalTimeTicks", totalTimeTicks);
        tag.putInt("currentIndex", currentIndex);
        tag.putLong("startTime", startTime);
        tag.putBoolean("completed", completed);
        tag.putBoolean("failed", failed);

        // 保存 destroyEffectPositions（特效抽选池）
        if (action == ActionType.DESTROY && destroyEffectPositions != null && !destroyEffectPositions.isEmpty()) {
            long[] arr = new long[destroyEffectPositions.size()];
            for (int i = 0; i < destroyEffectPositions.size(); i++) {
                arr[i] = destroyEffectPositions.get(i);
            }
            tag.putLongArray("destroyEffectPositions", arr);
        }
        
        // 保存操作列表
        ListTag opList = new ListTag();
        for (BlockOperation op : operations) {
            CompoundTag opTag = new CompoundTag();
            opTag.putLong("pos", op.pos.asLong());
            // Stored as an ordinal byte; load maps it back with OperationType.values().
            opTag.putByte("type", (byte) op.type.ordinal());
            if (op.state != null) {
                opTag.put("state", NbtUtils.writeBlockState(op.state));
            }
            if (op.tileData != null) {
                // A copy is stored so later changes to the operation's tag do not reach the saved
                // tag.
                opTag.put("tileData", op.tileData.copy());
            }
            opList.add(opTag);
        }
        tag.put("operations", opList);
        
        return tag;
    }
    
    /**
     * 每tick调用：分摊执行建造步骤
     * @return true表示任务完成（成功或失败）
     */
    public boolean tick(ServerLevel level, long currentTick) {
        // A finished task returns at once; its chunk tickets were already released on the tick it
        // finished.
        if (completed || failed) {
            return true;
        }
        
        // An empty plan completes on its first tick. Releasing does nothing here unless tickets
        // were taken earlier.
        if (operations.isEmpty()) {
            completed = true;
            releasePersistentChunkTickets(level);
            return true;
        }
        
        if (startTime == -1L) {
            startTime = currentTick;
        }
        // Guarded by persistentTicketsAttached, so tickets are requested once per run. That flag
        // starts false after load, so a reloaded task takes them again.
        ensurePersistentChunkTickets(level);
        
        long elapsedTicks = currentTick - startTime;
        int operationsPerTick;
        
        if (totalTimeTicks == 0L) {
            // 瞬间完成
            operationsPerTick = operations.size() - currentIndex;
        } else {
            // 根据进度计算
            double progress = Math.min(1.0, (double) elapsedTicks / totalTimeTicks);
            int targetIndex = (int) Math.floor(operations.size() * progress);
            operationsPerTick = Math.max(0, targetIndex - currentIndex);
            
            // 如果已经超过总时间,执行剩余所有操作
            if (elapsedTicks >= totalTimeTicks && currentIndex < operations.size()) {
                operationsPerTick = operations.size() - currentIndex;
            }
        }
        
        // 执行操作
        for (int i = 0; i < operationsPerTick && currentIndex < operations.size(); i++) {
            BlockOperation operation = operations.get(currentIndex);
            // Stopping at the first operation in an unloaded chunk keeps the order. The target
            // index keeps rising, so the skipped work catches up on a later tick.
            if (!isChunkLoaded(level, operation.pos)) {
                // 区块尚未加载,稍后重试
                break;
            }
            
            try {
                applyOperation(level, operation);
            } catch (Exception e) {
                // Any exception ends the task as failed. currentIndex stays on the operation that
                // threw.
                failed = true;
                completed = true;
                break;
            }
            
            currentIndex++;
        }
        
        // 检查是否完成
        if (currentIndex >= operations.size()) {
            completed = true;
        }
        
        // Tickets are released on the same tick the task finishes, whether it succeeded or failed.
        if (completed || failed) {
            releasePersistentChunkTickets(level);
        }
        
        // Also true after a failure, because failed is always set together with completed.
        return completed;
    }
    
    // Getters
    public UUID getTaskId() { return taskId; }
    public UUID getBuildingId() { return buildingId; }
    public String getTemplateId() { return templateId; }
    public ActionType getAction() { return action; }
    public boolean isCompleted() { return completed; }
    public boolean isFailed() { return failed; }
    
    /**
     * 检查是否持有区块 ticket（循环摊销模式）
     */
    public boolean isHoldingChunkTickets() {
        // Reflects whether tick currently holds tickets; it is false before the first tick and
        // after the task finishes.
        return persistentTicketsAttached;
    }
    
    /**
     * 获取需要访问的区块数量
     */
    public int getRequiredChunkCount() {
        // Counts distinct chunks touched by the operations, using the same cached set that ticket
        // handling uses.
        return getRequiredChunkKeys().size();
    }
    
    // ====== 内部辅助方法 ======
    
    private static OperationPlan buildDestroyPlan(ServerLevel level, PlacedBuilding building, HywStructureTemplate template,
                                                float ruinSelectionRate,
                                                float ruinTwoRate,
                                                float entranceDestroyRate,
                                                float undergroundDestroyRate) {
        // Destroy planning keeps ruins. The foundation layer stays except for a random share
        // picked by entranceDestroyRate. Each layer below it keeps a random share of 1 −
        // undergroundDestroyRate. Qualifying foundation columns keep one or two blocks above.
        // Every other non-connection template block that still matches the world becomes a REMOVE.
        List<BlockOperation> operations = new ArrayList<>();
        // Counts every non-air, non-connection template position, including kept ones, so
        // adjustTimeTicks scales the time by the share actually removed.
        int totalPositions = 0;

        List<BuildingActionService.BlockPlacement> placements = BuildingActionService.collectTemplatePlacements(
                template, building.getEntrancePos(), building.getRotation(),
                building.getCurrentPlayerYaw(), false, BuildingActionService.PlacementOrder.DESCENDING);

        // foundationY splits the template into the foundation layer, the layers below it and the
        // part above it.
        int foundationY = BuildingActionService.resolveFoundationY(template, building.getEntrancePos());
        Long2ObjectOpenHashMap<BlockState> templateStates = new Long2ObjectOpenHashMap<>();
        LongOpenHashSet baseCandidates = new LongOpenHashSet();
        LongOpenHashSet connectionPositions = new LongOpenHashSet();
        List<List<Long>> undergroundCandidatesByStep = new ArrayList<>();
        // Connection-layer positions are excluded from removal, entrance picks and underground
        // picks, so destroying never removes them.
        for (PlacedBuilding.ConnectionBlock connectionBlock : building.getConnectionLayerBlocks()) {
            connectionPositions.add(connectionBlock.getPos().asLong());
        }

        for (BuildingActionService.BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            BlockPos pos = placement.worldPos;
            long key = pos.asLong();
            templateStates.put(key, placement.state);
            if (pos.getY() == foundationY) {
                baseCandidates.add(key);
            }
            // 收集 underground 候选（foundationY 以下,非水平连接点）
            if (pos.getY() < foundationY && !connectionPositions.contains(key)) {
                // Step is depth below the foundation minus one: y = foundationY − 1 maps to step 0
                // and foundationY − 3 to step 2. The while loop pads the list so every depth has a
                // slot.
                int step = foundationY - pos.getY() - 1;
                while (undergroundCandidatesByStep.size() <= step) {
                    undergroundCandidatesByStep.add(new ArrayList<>());
                }
                undergroundCandidatesByStep.get(step).add(key);
            }
        }

        LongOpenHashSet keepOneCandidates = new LongOpenHashSet();
        LongOpenHashSet keepTwoCandidates = new LongOpenHashSet();
        RandomSource rng = level.getRandom();
        if (!baseCandidates.isEmpty()) {
            List<Long> keepOneBaseList = new ArrayList<>();
            LongOpenHashSet keepTwoSet = new LongOpenHashSet();
            for (long baseKey : baseCandidates) {
                BlockPos basePos = BlockPos.of(baseKey);
                BlockPos abovePos = basePos.above();
                BlockState aboveTemplateState = templateStates.get(abovePos.asLong());
                BlockState aboveCurrentState = level.getBlockState(abovePos);
                // A foundation column can keep a one-block ruin only if both the template and the
                // live world hold a solid, motion-blocking block directly above it.
                if (!isSolidTemplateBlock(aboveTemplateState) || !isSolidTemplateBlock(aboveCurrentState)) {
                    continue;
                }
                keepOneBaseList.add(baseKey);

                BlockPos aboveTwoPos = basePos.above(2);
                BlockState aboveTwoTemplateState = templateStates.get(aboveTwoPos.asLong());
                BlockState aboveTwoCurrentState = level.getBlockState(aboveTwoPos);
                // The same rule checked two blocks up marks the columns that could keep a
                // two-block ruin.
                if (isSolidTemplateBlock(aboveTwoTemplateState) && isSolidTemplateBlock(aboveTwoCurrentState)) {
                    keepTwoSet.add(baseKey);
                }
            }

            // 第一层：按比例保留底层上方 1 格
            if (!keepOneBaseList.isEmpty() && ruinSelectionRate > 0.0f) {
                float keepOneRate = Mth.clamp(ruinSelectionRate, 0.0f, 1.0f);
                // Example: 20 qualifying columns at rate 0.3 keep round(6.0) = 6 columns, taken
                // from the front of the shuffled list.
                int keepOneCount = Math.round(keepOneBaseList.size() * keepOneRate);
                if (keepOneCount > 0) {
                    shuffleLongList(keepOneBaseList, rng);
                    for (int i = 0; i < keepOneCount && i < keepOneBaseList.size(); i++) {
                        keepOneCandidates.add(keepOneBaseList.get(i));
                    }
                }
            }

            if (!keepOneCandidates.isEmpty() && !keepTwoSet.isEmpty() && ruinTwoRate > 0.0f) {
                List<Long> keepTwoList = new ArrayList<>();
                for (long baseKey : keepOneCandidates) {
                    if (keepTwoSet.contains(baseKey)) {
                        keepTwoList.add(baseKey);
                    }
                }

                if (!keepTwoList.isEmpty()) {
                    // 第二层：在已保留的位置中按比例再保留上方第 2 格
                    float keepTwoRate = Mth.clamp(ruinTwoRate, 0.0f, 1.0f);
                    // The count is based on all one-block picks, then capped by the eligible list.
                    // Example: 6 picks, 4 of them eligible, rate 0.5 gives round(3.0) = 3
                    // two-block ruins; rate 1.0 gives 6, capped to 4.
                    int keepTwoCount = Math.round(keepOneCandidates.size() * keepTwoRate);
                    if (keepTwoCount > 0) {
                        shuffleLongList(keepTwoList, rng);
                        keepTwoCount = Math.min(keepTwoCount, keepTwoList.size());
                        for (int i = 0; i < keepTwoCount; i++) {
                            keepTwoCandidates.add(keepTwoList.get(i));
                        }
                    }
                }
            }

            // Each column ends up in exactly one of the two keep sets; the removal pass checks
            // both sets at foundationY + 1.
            for (long keepTwoKey : keepTwoCandidates) {
                keepOneCandidates.remove(keepTwoKey);
            }
        }

        LongOpenHashSet entranceRemovePositions = new LongOpenHashSet();
        if (!baseCandidates.isEmpty() && entranceDestroyRate > 0.0f) {
            List<Long> entranceCandidates = new ArrayList<>();
            for (long baseKey : baseCandidates) {
                // Connection blocks and ruin bases are never picked for entrance removal, so kept
                // ruins stand on their foundation block.
                if (connectionPositions.contains(baseKey)) {
                    continue;
                }
                if (keepOneCandidates.contains(baseKey) || keepTwoCandidates.contains(baseKey)) {
                    continue;
                }
                entranceCandidates.add(baseKey);
            }

            if (!entranceCandidates.isEmpty()) {
                float rate = Mth.clamp(entranceDestroyRate, 0.0f, 1.0f);
                // Example: 15 candidates at rate 0.4 remove round(6.0) = 6 foundation blocks.
                int destroyCount = Math.round(entranceCandidates.size() * rate);
                if (destroyCount > 0) {
                    shuffleLongList(entranceCandidates, rng);
                    destroyCount = Math.min(destroyCount, entranceCandidates.size());
                    for (int i = 0; i < destroyCount; i++) {
                        entranceRemovePositions.add(entranceCandidates.get(i));
                    }
                }
            }
        }
        LongOpenHashSet keepUndergroundPositions = new LongOpenHashSet();
        // Example: destroy rate 0.25 gives keep rate 0.75, so a layer of 10 keeps round(7.5) = 8
        // blocks. A destroy rate of 1 skips the loop and removes all underground blocks.
        float undergroundKeepRate = 1.0f - Mth.clamp(undergroundDestroyRate, 0.0f, 1.0f);
        if (!undergroundCandidatesByStep.isEmpty() && undergroundKeepRate > 0.0f) {
            for (List<Long> layer : undergroundCandidatesByStep) {
                if (layer.isEmpty()) {
                    continue;
                }
                int keepCount = Math.round(layer.size() * undergroundKeepRate);
                if (keepCount <= 0) {
                    continue;
                }
                shuffleLongList(layer, rng);
                keepCount = Math.min(keepCount, layer.size());
                for (int i = 0; i < keepCount; i++) {
                    keepUndergroundPositions.add(layer.get(i));
                }
            }
        }

        // This second pass over the same placements turns the keep and remove choices into
        // operations.
        for (BuildingActionService.BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }

            BlockPos pos = placement.worldPos;
            long key = pos.asLong();
            if (connectionPositions.contains(key)) {
                continue;
            }
            totalPositions++;

            int posY = pos.getY();
            if (posY == foundationY) {
                // Foundation blocks are removed only when they were picked for entrance removal.
                if (!entranceRemovePositions.contains(key)) {
                    continue;
                }
            } else if (posY < foundationY) {
                if (keepUndergroundPositions.contains(key)) {
                    continue;
                }
            } else {
                // Blocks above the foundation look up their column by its foundation position to
                // see whether they belong to a kept ruin.
                long baseKey = BlockPos.asLong(pos.getX(), foundationY, pos.getZ());
                if (posY == foundationY + 1) {
                    if (keepOneCandidates.contains(baseKey)) {
                        continue;
                    }
                    if (keepTwoCandidates.contains(baseKey)) {
                        continue;
                    }
                } else if (posY == foundationY + 2) {
                    if (keepTwoCandidates.contains(baseKey)) {
                        continue;
                    }
                }
            }

            BlockState currentState = level.getBlockState(pos);
            // Skips positions that are air, unbreakable, or now a different block than the
            // template's, so player-changed blocks are left in place.
            if (!canDemolish(level, pos, currentState, placement.state)) {
                continue;
            }

            // The template state is stored so applyOperation can check the block again when it
            // runs.
            operations.add(new BlockOperation(pos, placement.state, null, OperationType.REMOVE));
        }

        // Layers run from top to bottom, in random order inside each layer.
        shuffleOperationsByLayer(level, operations, rng, true);
        return new OperationPlan(operations, totalPositions);
    }

    /**
     * Demolish planning removes every breakable non-air block at template positions and connection
     * positions, whatever block is there now. With restoreTerrain it then appends RESTORE
     * operations that rebuild the terrain the building covered.
     */
    private static OperationPlan buildDemolishPlan(ServerLevel level, PlacedBuilding building, HywStructureTemplate template, boolean restoreTerrain) {
        List<BlockOperation> removeOperations = new ArrayList<>();
        List<BlockOperation> restoreOperations = new ArrayList<>();
        LongOpenHashSet removeSeen = new LongOpenHashSet();
        LongOpenHashSet restoreSeen = new LongOpenHashSet();

        List<BuildingActionService.BlockPlacement> placements = BuildingActionService.collectTemplatePlacements(
                template, building.getEntrancePos(), building.getRotation(),
                building.getCurrentPlayerYaw(), true, BuildingActionService.PlacementOrder.DESCENDING);

        for (BuildingActionService.BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            BlockPos pos = placement.worldPos;
            // removeSeen removes duplicates and also counts positions that get no operation
            // because they are already air or unbreakable.
            if (!removeSeen.add(pos.asLong())) {
                continue;
            }
            BlockState currentState = level.getBlockState(pos);
            // A null template state lets canDemolish accept any breakable block, unlike DESTROY,
            // which needs the block to match the template.
            if (!canDemolish(level, pos, currentState, null)) {
                continue;
            }
            removeOperations.add(new BlockOperation(pos, null, null, OperationType.REMOVE));
        }

        for (PlacedBuilding.ConnectionBlock connectionBlock : building.getConnectionLayerBlocks()) {
            BlockPos connectionPos = connectionBlock.getPos();
            // Connection positions already handled through the template placements are skipped
            // here.
            if (!removeSeen.add(connectionPos.asLong())) {
                continue;
            }
            BlockState currentState = level.getBlockState(connectionPos);
            if (!canDemolish(level, connectionPos, currentState, null)) {
                continue;
            }
            removeOperations.add(new BlockOperation(connectionPos, null, null, OperationType.REMOVE));
        }

        if (restoreTerrain && building.getCoveredBlockCount() > 0) {
            HolderGetter<Block> blockGetter = level.holderLookup(Registries.BLOCK);
            for (int i = 0; i < building.getCoveredBlockCount(); i++) {
                BlockPos pos = building.getCoveredBlockPos(i);
                BlockState originalState = building.getCoveredBlockState(i, blockGetter);
                BlockState restoreState = TerrainRestoreUtil.resolveRestoreState(originalState);
                // Null or air restore states are skipped before restoreSeen.add runs, so they are
                // not counted in the total.
                if (restoreState == null || restoreState.isAir() || !restoreSeen.add(pos.asLong())) {
                    continue;
                }
                restoreOperations.add(new BlockOperation(pos, restoreState, null, OperationType.RESTORE));
            }
        }

        RandomSource rng = level.getRandom();
        // Removals run top down; restores are sorted bottom up and placed after every removal, so
        // terrain is rebuilt into space that is already cleared.
        shuffleOperationsByLayer(level, removeOperations, rng, true);
        if (!restoreOperations.isEmpty()) {
            restoreOperations.sort(Comparator.comparingInt(op -> op.pos.getY()));
        }

        List<BlockOperation> operations = new ArrayList<>(removeOperations.size() + restoreOperations.size());
        operations.addAll(removeOperations);
        operations.addAll(restoreOperations);
        // The total is the number of distinct removal positions plus distinct restore positions.
        return new OperationPlan(operations, removeSeen.size() + restoreSeen.size());
    }

    /**
     * Repair places template blocks only where the world holds air or flowing liquid.
     * Connection-layer blocks are placed from their stored state tags. Positions holding any other
     * block count towards the total but get no operation.
     */
    private static OperationPlan buildRepairPlan(ServerLevel level, PlacedBuilding building, HywStructureTemplate template) {
        List<BlockOperation> operations = new ArrayList<>();
        LongOpenHashSet totalPositions = new LongOpenHashSet();
        LongOpenHashSet plannedPositions = new LongOpenHashSet();

        List<BuildingActionService.BlockPlacement> placements = BuildingActionService.collectTemplatePlacements(
                template, building.getEntrancePos(), building.getRotation(),
                building.getCurrentPlayerYaw(), false, BuildingActionService.PlacementOrder.ASCENDING);

        for (BuildingActionService.BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            BlockPos pos = placement.worldPos;
            long key = pos.asLong();
            // Intact positions are counted too, so a nearly intact building gets a short time
            // budget.
            totalPositions.add(key);

            BlockState currentState = level.getBlockState(pos);
            if (!isRepairableFluidOrAir(currentState)) {
                continue;
            }
            // plannedPositions prevents duplicates, and a template placement takes the position
            // before a connection block at the same spot.
            if (plannedPositions.add(key)) {
                operations.add(new BlockOperation(pos, placement.state, placement.tileData, OperationType.PLACE));
            }
        }

        HolderGetter<Block> blockGetter = level.holderLookup(Registries.BLOCK);
        for (PlacedBuilding.ConnectionBlock connectionBlock : building.getConnectionLayerBlocks()) {
            // Connection states are read through the level's block lookup from the tag stored on
            // the building.
            BlockState state = NbtUtils.readBlockState(blockGetter, connectionBlock.getStateTag());
            if (state == null || state.isAir()) {
                continue;
            }
            BlockPos pos = connectionBlock.getPos();
            long key = pos.asLong();
            totalPositions.add(key);

            BlockState currentState = level.getBlockState(pos);
            if (!isRepairableFluidOrAir(currentState)) {
                continue;
            }
            if (plannedPositions.add(key)) {
                operations.add(new BlockOperation(pos, state, null, OperationType.PLACE_CONNECTION));
            }
        }

        // List.sort is stable, so blocks are placed bottom up and keep their planning order within
        // a layer.
        operations.sort(Comparator.comparingInt(op -> op.pos.getY()));
        return new OperationPlan(operations, totalPositions.size());
    }

    /**
     * Scales the budget by the share of positions with work. Example: 100 ticks with 1 of 1000
     * positions rounds to 0 and is raised to 1. No work or no positions gives 0, which makes the
     * task instant.
     */
    private static long adjustTimeTicks(long baseTimeTicks, int validCount, int totalCount) {
        if (baseTimeTicks <= 0L) {
            return 0L;
        }
        if (validCount <= 0 || totalCount <= 0) {
            return 0L;
        }
        double ratio = validCount / (double) totalCount;
        long adjusted = Math.round(baseTimeTicks * ratio);
        return adjusted > 0L ? adjusted : 1L;
    }

    /**
     * A block can be removed when it is not air and not unbreakable (destroy speed −1). With a
     * template state, it must also be the same block type, with properties ignored; an air
     * template state never matches.
     */
    private static boolean canDemolish(ServerLevel level, BlockPos pos, BlockState currentState, BlockState templateState) {
        if (currentState == null || currentState.isAir()) {
            return false;
        }
        if (currentState.getDestroySpeed(level, pos) == -1.0f) {
            return false;
        }
        if (templateState == null) {
            return true;
        }
        if (templateState.isAir()) {
            return false;
        }
        return currentState.is(templateState.getBlock());
    }

    private static void shuffleOperationsByLayer(ServerLevel level, List<BlockOperation> operations, RandomSource random, boolean yDescending) {
        if (operations.isEmpty()) {
            return;
        }

        // Finds the Y range so layers can be bucketed in an array. Example: Y 60 to 64 gives 5
        // buckets.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockOperation operation : operations) {
            int y = operation.pos.getY();
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        @SuppressWarnings("unchecked")
        List<BlockOperation>[] layers = new List[maxY - minY + 1];
        for (BlockOperation operation : operations) {
            int index = operation.pos.getY() - minY;
            List<BlockOperation> layer = layers[index];
            if (layer == null) {
                layer = new ArrayList<>();
                layers[index] = layer;
            }
            layer.add(operation);
        }

        // The list is refilled in place, so callers keep their reference and see the new order.
        operations.clear();
        if (yDescending) {
            for (int i = layers.length - 1; i >= 0; i--) {
                List<BlockOperation> layer = layers[i];
                if (layer != null) {
                    appendLayerOperations(level, operations, layer, random);
                }
            }
        } else {
            for (List<BlockOperation> layer : layers) {
                if (layer != null) {
                    appendLayerOperations(level, operations, layer, random);
                }
            }
        }
    }

    /**
     * Inside one layer, REMOVE operations on support-sensitive blocks (judged on the live state
     * when planning) go before the rest, and each group is shuffled on its own. Without a level
     * the layer is just shuffled.
     */
    private static void appendLayerOperations(ServerLevel level, List<BlockOperation> mergedOperations, List<BlockOperation> layerOperations, RandomSource random) {
        if (layerOperations.isEmpty()) {
            return;
        }

        if (level == null) {
            shuffleOperationList(layerOperations, random);
            mergedOperations.addAll(layerOperations);
            return;
        }

        List<BlockOperation> supportSensitive = new ArrayList<>();
        List<BlockOperation> normal = new ArrayList<>();
        for (BlockOperation operation : layerOperations) {
            if (operation.type == OperationType.REMOVE && BlockCleanupUtil.isSupportSensitiveBlock(level.getBlockState(operation.pos))) {
                supportSensitive.add(operation);
            } else {
                normal.add(operation);
            }
        }

        shuffleOperationList(supportSensitive, random);
        shuffleOperationList(normal, random);
        mergedOperations.addAll(supportSensitive);
        mergedOperations.addAll(normal);
    }

    /**
     * Fisher–Yates shuffle in place, using the level's random source.
     */
    private static void shuffleOperationList(List<BlockOperation> values, RandomSource random) {
        for (int i = values.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            BlockOperation temp = values.get(i);
            values.set(i, values.get(j));
            values.set(j, temp);
        }
    }

    /**
     * Used for both template and live states: true only for non-null, non-air blocks that block
     * motion.
     */
    private static boolean isSolidTemplateBlock(BlockState state) {
        return state != null && !state.isAir() && state.blocksMotion();
    }

    private static void shuffleLongList(List<Long> values, RandomSource random) {
        for (int i = values.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Long temp = values.get(i);
            values.set(i, values.get(j));
            values.set(j, temp);
        }
    }

    /**
     * True for null, air, or a liquid block holding flowing (non-source) fluid. Source blocks and
     * every other block return false, so repair never overwrites them.
     */
    private static boolean isRepairableFluidOrAir(BlockState state) {
        if (state == null || state.isAir()) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        return state.getBlock() instanceof LiquidBlock
                && !fluidState.isEmpty()
                && !fluidState.isSource();
    }

    private void applyOperation(ServerLevel level, BlockOperation operation) {
        switch (operation.type) {
            // The block is checked again because the world may have changed since planning; a
            // mismatch silently skips the operation.
            case REMOVE -> {
                BlockState currentState = level.getBlockState(operation.pos);
                if (!canDemolish(level, operation.pos, currentState, operation.state)) {
                    return;
                }
                if (action == ActionType.DESTROY) {
                    // The effect is rolled before clearing, so the fallback position is still
                    // non-air if the pool gives no position.
                    maybeSpawnDestroyEffect(level, operation.pos);
                }
                BlockCleanupUtil.clearTargetPosition(level, operation.pos, currentState);
            }
            // The placement methods return false when they refuse, but applyOperation ignores the
            // result, so a refused placement still moves the task forward.
            case PLACE -> placeBlock(level, operation.pos, operation.state, operation.tileData);
            case PLACE_CONNECTION -> placeConnectionBlock(level, operation.pos, operation.state);
            case RESTORE -> restoreBlock(level, operation.pos, operation.state);
        }
    }

    private boolean placeBlock(ServerLevel level, BlockPos pos, BlockState desiredState, CompoundTag tileData) {
        if (desiredState == null) {
            return false;
        }
        BlockState currentState = level.getBlockState(pos);
        // A position that already holds the exact state only has its block data applied again.
        if (currentState.equals(desiredState)) {
            applyTileData(level, pos, desiredState, tileData);
            return true;
        }
        if (!isRepairableFluidOrAir(currentState)) {
            return false;
        }
        // The position is cleared first; if clearing or setBlock fails, nothing more is done.
        // Placement uses PLACE_FLAGS, so neighbours are not notified.
        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }
        if (!level.setBlock(pos, desiredState, PLACE_FLAGS)) {
            return false;
        }
        applyTileData(level, pos, desiredState, tileData);
        return true;
    }

    private void applyTileData(ServerLevel level, BlockPos pos, BlockState state, CompoundTag tileData) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && tileData != null) {
            // Saved block data is loaded only when the template includes block data or the entity
            // is a spawn point.
            boolean allowTileLoad = (template != null && template.includesBlockData())
                    || blockEntity instanceof SpawnPointBlockEntity;
            if (allowTileLoad) {
                // The prepared tag is used both to load the entity and to finish loot table setup,
                // so both see the same data.
                CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(tileData);
                blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                TemplateLootTableHelper.finishLootTableContainerPlacement(level, pos, blockEntity, tagCopy);
            }
        }
        // Spawn points are always marked changed and synced, even when no data was loaded.
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.setChanged();
            spawnPoint.sync();
        }
    }

    /**
     * Unlike placeBlock, does not clear the position and applies no block data; it only fills air
     * or flowing liquid.
     */
    private boolean placeConnectionBlock(ServerLevel level, BlockPos pos, BlockState desiredState) {
        if (desiredState == null || desiredState.isAir()) {
            return false;
        }
        BlockState currentState = level.getBlockState(pos);
        if (!isRepairableFluidOrAir(currentState)) {
            return false;
        }
        return level.setBlock(pos, desiredState, PLACE_FLAGS);
    }

    /**
     * Unlike placeBlock, replaces whatever block is there once clearTargetPosition succeeds.
     * Terrain already matching the state counts as done.
     */
    private boolean restoreBlock(ServerLevel level, BlockPos pos, BlockState desiredState) {
        if (desiredState == null || desiredState.isAir()) {
            return false;
        }
        BlockState currentState = level.getBlockState(pos);
        if (currentState.equals(desiredState)) {
            return true;
        }
        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }
        return level.setBlock(pos, desiredState, PLACE_FLAGS);
    }
    
    /**
     * The effect can appear at any remaining building block drawn from the pool, not only at the
     * block being removed. Example: a roll of 0.05 falls between 0.01 and 0.11 and gives a small
     * effect.
     */
    private void maybeSpawnDestroyEffect(ServerLevel level, BlockPos fallback) {
        RandomSource rng = level.getRandom();
        BlockPos effectPos = resolveDestroyEffectPos(level, fallback);
        if (effectPos == null) {
            return;
        }
        float roll = rng.nextFloat();
        if (roll < DESTROY_LARGE_EXPLOSION_CHANCE) {
            spawnLargeExplosion(level, effectPos, rng);
        } else if (roll < DESTROY_LARGE_EXPLOSION_CHANCE + DESTROY_SMALL_EXPLOSION_CHANCE) {
            spawnSmallExplosion(level, effectPos, rng);
        }
    }
    
    private BlockPos resolveDestroyEffectPos(ServerLevel level, BlockPos fallback) {
        // Rebuilt after a load without a saved pool. If the building record or template is
        // missing, the result is empty and the REMOVE positions are used instead.
        if (destroyEffectPositions == null) {
            PlacedBuilding building = PlacedBuildingRegistry.get(level).getBuilding(buildingId);
            destroyEffectPositions = collectDestroyEffectPositions(level, building, template);
            if (destroyEffectPositions.isEmpty()) {
                for (BlockOperation operation : operations) {
                    if (operation.type == OperationType.REMOVE) {
                        destroyEffectPositions.add(operation.pos.asLong());
                    }
                }
            }
        }
        if (destroyEffectPositions.isEmpty()) {
            // With an empty pool, the removed block itself is used while it is still non-air.
            return level.getBlockState(fallback).isAir() ? null : fallback;
        }
        RandomSource rng = level.getRandom();
        // 随机抽样得到有效位置,不进行全量扫描
        final int safetyLimit = Math.min(8, destroyEffectPositions.size());
        for (int attempt = 0; attempt < safetyLimit && !destroyEffectPositions.isEmpty(); attempt++) {
            int idx = rng.nextInt(destroyEffectPositions.size());
            long key = destroyEffectPositions.get(idx);
            BlockPos pos = BlockPos.of(key);
            // Entries in unloaded chunks are skipped but kept, since their block state is unknown.
            if (!isChunkLoaded(level, pos)) {
                continue;
            }
            if (!level.getBlockState(pos).isAir()) {
                return pos;
            }
            // 位置已是空气,移除避免下次再选中
            removeDestroyEffectPosition(idx);
        }
        return null;
    }
    
    private void spawnSmallExplosion(ServerLevel level, BlockPos pos, RandomSource rng) {
        // Centred on the block; pitch varies between 0.9 and 1.1 at volume 0.6.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        sendParticlesToAllNearby(level,
                ParticleTypes.EXPLOSION,
                x, y, z,
                1, 0.2, 0.2, 0.2, 0.02);
        // A null player means no player is excluded from hearing the sound.
        level.playSound(
                null,
                x, y, z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS,
                0.6f,
                1.0f + (rng.nextFloat() - 0.5f) * 0.2f
        );
    }
    
    private void spawnLargeExplosion(ServerLevel level, BlockPos pos, RandomSource rng) {
        // Uses the explosion emitter particle; louder (1.4) and lower pitched (0.8 to 1.0) than
        // the small effect.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        sendParticlesToAllNearby(level,
                ParticleTypes.EXPLOSION_EMITTER,
                x, y, z,
                1, 0.0, 0.0, 0.0, 0.1);
        level.playSound(
                null,
                x, y, z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS,
                1.4f,
                0.9f + (rng.nextFloat() - 0.5f) * 0.2f
        );
    }
    
    /**
     * 向所有在 512 格附近的玩家发送粒子，确保远处玩家也能看到特效
     */
    private static <T extends ParticleOptions> void sendParticlesToAllNearby(
            ServerLevel level,
            T type,
            double x, double y, double z,
            int count, double dx, double dy, double dz, double speed
    ) {
        // The boolean argument is the packet's long-range flag, so clients far from the point
        // still render it.
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                type, true, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count
        );
        Vec3 origin = new Vec3(x, y, z);
        for (ServerPlayer player : level.players()) {
            if (player.level() == level) {
                double distSqr = player.position().distanceToSqr(origin);
                // Squared distances are compared, so 512 blocks becomes 262144 and no square root
                // is needed.
                if (distSqr < 512 * 512) {
                    player.connection.send(packet);
                }
            }
        }
    }
    
    /**
     * Always returns a new mutable list, even for null inputs, because resolveDestroyEffectPos
     * adds to and removes from it.
     */
    private static List<Long> collectDestroyEffectPositions(ServerLevel level, PlacedBuilding building, HywStructureTemplate template) {
        if (level == null || building == null || template == null) {
            return new ArrayList<>();
        }
        List<BuildingActionService.BlockPlacement> placements = BuildingActionService.collectTemplatePlacements(
                template, building.getEntrancePos(), building.getRotation(),
                building.getCurrentPlayerYaw(), true, BuildingActionService.PlacementOrder.ASCENDING);
        List<Long> positions = new ArrayList<>(placements.size());
        for (BuildingActionService.BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            // Only blocks still present in the world join the pool.
            if (level.getBlockState(placement.worldPos).isAir()) {
                continue;
            }
            positions.add(placement.worldPos.asLong());
        }
        return positions;
    }
    
    /**
     * 从池中移除指定索引的位置（已是空气时）。
     * 使用尾移优化避免 ArrayList.remove(int) 的 O(n) 移位代价。
     */
    private void removeDestroyEffectPosition(int idx) {
        // Example: size 5 and idx 1 copies element 4 into slot 1 and drops the last slot. The
        // order changes, which does not matter because draws are random.
        int last = destroyEffectPositions.size() - 1;
        if (idx < last) {
            destroyEffectPositions.set(idx, destroyEffectPositions.get(last));
        }
        destroyEffectPositions.remove(last);
    }
    
    /**
     * 开始任务执行时申请跨分批的持久区块，保证任务期间所有相关区块保持加载。
     */
    private void ensurePersistentChunkTickets(ServerLevel level) {
        if (persistentTicketsAttached || level == null) {
            return;
        }
        // Uses the same cached set that release uses, so every requested chunk is later released.
        LongOpenHashSet chunkKeys = getRequiredChunkKeys();
        if (chunkKeys.isEmpty()) {
            // The flag is set even with no chunks, so later ticks skip this method.
            persistentTicketsAttached = true;
            return;
        }
        HywChunkManager manager = HywChunkManager.get(level);
        for (long key : chunkKeys) {
            // One persistent request per distinct chunk touched by the operations.
            manager.requestPersistentChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
        }
        persistentTicketsAttached = true;
    }
    
    /**
     * 任务结束时释放之前获取的持久区块 ticket。
     */
    private void releasePersistentChunkTickets(ServerLevel level) {
        if (!persistentTicketsAttached || level == null) {
            return;
        }
        LongOpenHashSet chunkKeys = getRequiredChunkKeys();
        if (!chunkKeys.isEmpty()) {
            HywChunkManager manager = HywChunkManager.get(level);
            for (long key : chunkKeys) {
                manager.releasePersistentChunk(ChunkPos.getX(key), ChunkPos.getZ(key));
            }
        }
        // Cleared so a later ensurePersistentChunkTickets call would request the tickets again.
        persistentTicketsAttached = false;
    }
    
    /**
     * 结算当前任务涉及的所有 chunk key，用于生命周期管理。
     */
    private LongOpenHashSet getRequiredChunkKeys() {
        if (requiredChunkKeys != null) {
            return requiredChunkKeys;
        }
        LongOpenHashSet keys = new LongOpenHashSet();
        for (BlockOperation operation : operations) {
            BlockPos pos = operation.pos;
            // An arithmetic shift gives chunk coordinates for negative values too: x = −1 maps to
            // chunk −1 and x = 17 to chunk 1.
            int chunkX = pos.getX() >> 4;
            int chunkZ = pos.getZ() >> 4;
            keys.add(ChunkPos.asLong(chunkX, chunkZ));
        }
        requiredChunkKeys = keys;
        return requiredChunkKeys;
    }
    
    /**
     * 检查区块是否已加载。
     */
    private boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        // getChunkNow only reports a chunk that is already loaded and does not load it, so tick
        // waits instead of forcing chunk loads.
        return level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }
}
