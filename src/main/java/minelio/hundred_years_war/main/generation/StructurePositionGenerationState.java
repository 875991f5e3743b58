/*
 * Lifecycle states of a generation record, saved by constant name.
 */
package minelio.hundred_years_war.main.generation;

public enum StructurePositionGenerationState {
    IN_PROGRESS,
    COMPLETED,
    FAILED_PERMANENT,
    IGNORED_EXISTING_TERRAIN
}
