/*
 * Drives a region's phase through the fixed sequence PROBING_HIDDEN, WAITING_FULL, CATCHING_UP,
 * LIVE_VISIBLE_PENDING_CLEANUP. It also carries a frozen progress value clamped to 0 to 1. Each
 * event method checks the current phase and throws IllegalStateException on an out-of-order event.
 * The one exception is world progress after the last phase is reached, which is ignored.
 */
package minelio.hundred_years_war.main.generation.materialization;

public final class MaterializationStateMachine {
    /**
     * Set once at construction and left unchanged by every transition.
     */
    private final float frozenSimulationProgress;
    private RegionPhase phase;

    private MaterializationStateMachine(float frozenSimulationProgress) {
        this.frozenSimulationProgress = clampProgress(frozenSimulationProgress);
        this.phase = RegionPhase.PROBING_HIDDEN;
    }

    public static MaterializationStateMachine startAt(float frozenSimulationProgress) {
        return new MaterializationStateMachine(frozenSimulationProgress);
    }

    /**
     * Restores a saved phase without checking how it was reached; null becomes PROBING_HIDDEN.
     */
    public static MaterializationStateMachine load(RegionPhase phase, float frozenSimulationProgress) {
        MaterializationStateMachine machine = new MaterializationStateMachine(frozenSimulationProgress);
        machine.phase = phase == null ? RegionPhase.PROBING_HIDDEN : phase;
        return machine;
    }

    public RegionPhase phase() {
        return phase;
    }

    public float frozenSimulationProgress() {
        return frozenSimulationProgress;
    }

    public void onProbePassed() {
        requirePhase(RegionPhase.PROBING_HIDDEN, "probe pass");
        this.phase = RegionPhase.WAITING_FULL;
    }

    public void onFullReady() {
        requirePhase(RegionPhase.WAITING_FULL, "full ready");
        this.phase = RegionPhase.CATCHING_UP;
    }

    /**
     * Progress is clamped before the check, so 1.3 counts as 1.0 and moves the phase to
     * LIVE_VISIBLE_PENDING_CLEANUP, while 0.7 leaves it in CATCHING_UP.
     */
    public void onWorldProgress(float worldProgress) {
        if (phase == RegionPhase.LIVE_VISIBLE_PENDING_CLEANUP) {
            return;
        }
        requirePhase(RegionPhase.CATCHING_UP, "world progress");
        if (clampProgress(worldProgress) >= 1.0f) {
            this.phase = RegionPhase.LIVE_VISIBLE_PENDING_CLEANUP;
        }
    }

    private void requirePhase(RegionPhase expected, String action) {
        if (phase != expected) {
            throw new IllegalStateException("Cannot handle " + action + " while in phase " + phase);
        }
    }

    private static float clampProgress(float progress) {
        if (progress < 0.0f) {
            return 0.0f;
        }
        if (progress > 1.0f) {
            return 1.0f;
        }
        return progress;
    }
}
