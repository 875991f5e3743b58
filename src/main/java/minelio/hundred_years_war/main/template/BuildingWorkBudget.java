/*
 * Tracks one absolute nanosecond deadline that every building task shares within a tick. Callers
 * ask for permission before each unit of work. Once the clock passes the deadline, the budget
 * stays exhausted. Bulk requests read the clock only once every 64 operations.
 */
package minelio.hundred_years_war.main.template;

import minelio.hundred_years_war.main.config.ServerModConfig;

/**
 * 把建筑工作限制在每 tick 的真实耗时预算内。
 */
final class BuildingWorkBudget {

    private static final long NANOS_PER_MILLISECOND = 1_000_000L;
    private static final int BULK_CLOCK_CHECK_INTERVAL = 64;

    private long deadlineNanos;
    private int bulkOperationsUntilClockCheck;
    private boolean exhausted;

    private BuildingWorkBudget(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    /**
     * 从配置读取预算，并开始一个全建筑共享的计时窗口。
     */
    static BuildingWorkBudget startTick() {
        double configuredMillis = ServerModConfig.INSTANCE.getBuildingPlacementBudgetMillis();
        // Converts milliseconds to nanoseconds and truncates the fraction: 2.5 ms becomes
        // 2,500,000 ns.
        return start(System.nanoTime(), (long) (configuredMillis * NANOS_PER_MILLISECOND));
    }

    /**
     * 创建绝对截止时间。
     *
     * <p>非正的时间片按 1 纳秒处理；极大时间片饱和到 long 上限。
     */
    static BuildingWorkBudget start(long startedAtNanos, long allowedNanos) {
        long minimumSlice = Math.max(1L, allowedNanos);
        // Checked before adding so the sum cannot overflow past Long.MAX_VALUE.
        long deadline = startedAtNanos > Long.MAX_VALUE - minimumSlice
                ? Long.MAX_VALUE
                : startedAtNanos + minimumSlice;
        return new BuildingWorkBudget(deadline);
    }

    /**
     * 当前是否还允许开始下一段工作；一旦超过截止时间即永久耗尽。
     */
    boolean hasTime() {
        if (exhausted) {
            return false;
        }
        if (System.nanoTime() < deadlineNanos) {
            return true;
        }
        // Exhaustion is sticky, so later calls never read the clock again.
        exhausted = true;
        return false;
    }

    /**
     * 在进入一个工作阶段前获取工作权。
     */
    boolean tryAcquireOperation() {
        return hasTime();
    }

    /**
     * 批量操作的入口；时钟采样按固定操作数摊销。
     */
    boolean tryAcquireBulkOperation() {
        if (exhausted) {
            return false;
        }
        // After a successful clock check, the next 63 calls pass without reading the clock. Work
        // can therefore run up to 63 operations past the deadline.
        if (bulkOperationsUntilClockCheck > 0) {
            bulkOperationsUntilClockCheck--;
            return true;
        }
        if (!hasTime()) {
            return false;
        }
        bulkOperationsUntilClockCheck = BULK_CLOCK_CHECK_INTERVAL - 1;
        return true;
    }

    /**
     * 将一段已消耗的时间从预算中排除，顺延截止时间。
     */
    void excludeElapsed(long elapsedNanos) {
        if (exhausted || elapsedNanos <= 0) {
            return;
        }
        // Pushes the deadline later so that time spent elsewhere is not charged, saturating at
        // Long.MAX_VALUE. Once the budget is exhausted it has no effect.
        deadlineNanos = deadlineNanos > Long.MAX_VALUE - elapsedNanos
                ? Long.MAX_VALUE
                : deadlineNanos + elapsedNanos;
    }
}
