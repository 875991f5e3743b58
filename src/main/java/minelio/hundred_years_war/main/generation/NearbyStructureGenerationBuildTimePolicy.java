/*
 * Sets catch-up build time from a fixed rate of 50,000 blocks per second, leaving rounding and
 * clamping to StructureGenerationRatePolicy.
 */
package minelio.hundred_years_war.main.generation;

public final class NearbyStructureGenerationBuildTimePolicy {
    static final double DEFAULT_BLOCKS_PER_SECOND = 50_000D;

    private NearbyStructureGenerationBuildTimePolicy() {
    }

    public static long calculateCatchUpBuildTimeSeconds(long totalBlocks) {
        return StructureGenerationRatePolicy.calculateBuildTimeSeconds(totalBlocks, DEFAULT_BLOCKS_PER_SECOND);
    }
}
