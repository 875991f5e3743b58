/*
 * Queues path tasks and runs a bounded number of them on each executeTasks call. addTask pushes
 * onto the front and poll takes from the front, so the newest task runs first; a limit of 0 or
 * below runs none. Tasks removed by the clear methods never execute, so their callbacks never
 * fire.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * 寻路任务管理器
 * 每队拥有独立的寻路任务实例
 */
public class PathingTaskManager {
    private Queue<PathingTask> taskQueue = new LinkedList<>();
    private int maxTasksPerTick;
    
    /**
     * 创建寻路任务管理器
     * @param maxTasksPerTick 每 tick 最大处理任务数
     */
    public PathingTaskManager(int maxTasksPerTick) {
        this.maxTasksPerTick = maxTasksPerTick;
    }
    
    /**
     * 添加寻路任务到队列
     */
    public void addTask(PathingTask task) {
        ((LinkedList<PathingTask>) taskQueue).offerFirst(task);
    }
    
    /**
     * 执行队列中的寻路任务
     */
    public void executeTasks() {
        int tasksThisTick = 0;
        // With a limit of 3 and five queued tasks, the three most recently added run now and the
        // two oldest wait for a later call.
        while (!taskQueue.isEmpty() && tasksThisTick < maxTasksPerTick) {
            PathingTask task = taskQueue.poll();
            if (task != null) {
                task.execute();
                tasksThisTick++;
            }
        }
    }
    
    /**
     * 清空任务队列
     */
    public void clearTasks() {
        taskQueue.clear();
    }
    
    /**
     * 清空指定实体的任务
     * @param entity 需要清空任务的实体
     */
    public void clearTasksForEntity(BaseCombatEntity entity) {
        taskQueue.removeIf(task -> task.getEntity().equals(entity));
    }
    
    /**
     * 清空指定实体集合的任务
     * @param entities 需要清空任务的实体集合
     */
    public void clearTasksForEntities(Collection<BaseCombatEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Copied into a HashSet so each membership test during removal is a hash lookup.
        Set<BaseCombatEntity> entitySet = new HashSet<>(entities);
        taskQueue.removeIf(task -> entitySet.contains(task.getEntity()));
    }
}
