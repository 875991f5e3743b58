/*
 * Holds the state enums of a simulated building. The spatial index reads three of them: a building
 * reserves chunks only with PROBE_PASSED, a materialization state other than WORLD_REMOVED and a
 * build state other than DESTROYED.
 */
package minelio.hundred_years_war.main.simulation.building;

public final class SimulatedBuildingStates {
    private SimulatedBuildingStates() {
    }

    public enum PlacementSource {
        AUTO_SYSTEM,
        MANUAL_PLAYER
    }

    public enum ProbeState {
        UNPROBED,
        PROBING,
        PROBE_FAILED,
        PROBE_PASSED
    }

    public enum MaterializationState {
        NOT_MATERIALIZED,
        WAITING_PLAYER_TRIGGER,
        HYW_GENERATING,
        MATERIALIZED,
        WORLD_REMOVED
    }

    public enum BuildState {
        PLANNED,
        BUILDING,
        COMPLETED,
        DESTROYED
    }

    public enum ProgressAuthority {
        SIMULATION,
        WORLD_TASK_CATCHING_UP,
        WORLD_TASK_LIVE
    }
}
