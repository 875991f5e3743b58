/*
 * Holds one deferred path computation for a combat entity and hands its outcome to a callback when
 * execute runs. Planning uses the entity's own navigation with the stored search and reach ranges.
 * Planning failures are logged and delivered as a null path, and a task marked requireReachable
 * also turns unreachable paths into null.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 寻路任务类
 * 表示一个排队执行的寻路任务
 */
public class PathingTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(PathingTask.class);

    private final BaseCombatEntity entity;
    private final BlockPos targetPos;
    private final Consumer<Path> callback;
    private final int searchRange;
    private final int reachRange;
    private final boolean requireReachable;
    
    public PathingTask(BaseCombatEntity entity, BlockPos targetPos, Consumer<Path> callback) {
        // The short form uses search range 0 and reach range 16; the follow-range form uses reach
        // max(1, followRange). Ranges are never stored below 0.
        this(entity, targetPos, 0, 16, false, callback);
    }

    /**
     * 创建寻路任务
     * @param entity 需要寻路的实体
     * @param targetPos 目标位置
     * @param followRange 跟随范围
     * @param callback 寻路完成后的回调
     */
    public PathingTask(BaseCombatEntity entity, BlockPos targetPos, int followRange, Consumer<Path> callback) {
        this(entity, targetPos, 0, Math.max(1, followRange), false, callback);
    }

    public PathingTask(BaseCombatEntity entity, BlockPos targetPos, int searchRange, int reachRange, boolean requireReachable, Consumer<Path> callback) {
        this.entity = entity;
        this.targetPos = targetPos;
        this.callback = callback;
        this.searchRange = Math.max(0, searchRange);
        this.reachRange = Math.max(0, reachRange);
        this.requireReachable = requireReachable;
    }
    
    /**
     * 执行寻路任务
     */
    public void execute() {
        // An entity that is null, removed or unable to navigate on its own still gets its
        // callback, with null.
        if (entity != null && !entity.isRemoved() && entity.canUseIndependentNavigation()) {
            Path path = null;
            try {
                path = entity.getNavigation().createPath(targetPos, searchRange, reachRange);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Failed to create path for entity {} to {}", entity.getUUID(), targetPos, e);
            }
            if (requireReachable && (path == null || !path.canReach())) {
                path = null;
            }
            if (callback != null) {
                callback.accept(path);
            }
        } else {
            if (callback != null) {
                callback.accept(null);
            }
        }
    }
    
    /**
     * 获取任务关联的实体
     */
    public BaseCombatEntity getEntity() {
        return entity;
    }
}
