/*
 * Queues PathingTask requests in arrival order and runs at most maxTasksPerTick of them per
 * executeTasks call, leaving the rest for later calls; clearTasks drops all pending ones.
 */
package minelio.hundred_years_war.entity.utils;

import java.util.LinkedList;
import java.util.Queue;

public class PathingTaskManager {
    private Queue<PathingTask> taskQueue;
    private int maxTasksPerTick;
    
    public PathingTaskManager(int maxTasksPerTick) {
        this.taskQueue = new LinkedList<>();
        this.maxTasksPerTick = maxTasksPerTick;
    }
    
    public void addTask(PathingTask task) {
        taskQueue.offer(task);
    }
    
    public void executeTasks() {
        int tasksThisTick = 0;
        
        // With a limit of 4 and 10 queued tasks, successive calls run 4, 4, then 2; a limit of
        // zero or below runs none.
        while (!taskQueue.isEmpty() && tasksThisTick < maxTasksPerTick) {
            PathingTask task = taskQueue.poll();
            // Null tasks added through addTask are polled and skipped without counting toward the
            // limit.
            if (task != null) {
                task.execute();
                tasksThisTick++;
            }
        }
    }
    
    public void clearTasks() {
        taskQueue.clear();
    }
}
