/*
 * Turns a block count and a rate into whole seconds, rounding up and clamping both inputs and the
 * result to at least 1. For example, 120,001 blocks at 50,000 per second gives 3 seconds.
 */
package minelio.hundred_years_war.main.generation;

public final class StructureGenerationRatePolicy {
    private StructureGenerationRatePolicy() {
    }

    public static long calculateBuildTimeSeconds(long totalBlocks, double blocksPerSecond) {
        long clampedBlocks = Math.max(1L, totalBlocks);
        double clampedRate = Math.max(1D, blocksPerSecond);
        return Math.max(1L, (long) Math.ceil(clampedBlocks / clampedRate));
    }
}
