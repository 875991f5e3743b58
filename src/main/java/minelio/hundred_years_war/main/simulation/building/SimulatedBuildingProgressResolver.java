/*
 * Returns a record's effective progress, or 0 when no record is given.
 */
package minelio.hundred_years_war.main.simulation.building;

public final class SimulatedBuildingProgressResolver {
    private SimulatedBuildingProgressResolver() {
    }

    public static float effectiveProgress(SimulatedBuildingRecord record) {
        return record == null ? 0.0F : record.effectiveProgress();
    }
}
