/*
 * Phases a generation region record can be in; new regions start at PROBING_HIDDEN.
 */
package minelio.hundred_years_war.main.generation.materialization;

public enum RegionPhase {
    PROBING_HIDDEN,
    WAITING_FULL,
    CATCHING_UP,
    LIVE_VISIBLE_PENDING_CLEANUP
}
