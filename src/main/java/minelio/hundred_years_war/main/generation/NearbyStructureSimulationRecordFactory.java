/*
 * Produces SimulatedBuildingRecord instances for the successive stages of an automatically placed
 * building. createInitialRecord starts a probing, planned record under simulation authority.
 * markProbePassed changes only the probe outcome. bindWorldTask moves the record to building under
 * world-task catch-up authority. Both update methods copy the id, template, dimension, placement
 * source and creation time from the existing record, keep its placement when no new one is given,
 * and stamp the supplied time as the update time.
 */
package minelio.hundred_years_war.main.generation;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;

final class NearbyStructureSimulationRecordFactory {
    private NearbyStructureSimulationRecordFactory() {
    }

    /**
     * Simulated, materialized and effective progress start at 0 while simulatedProgressAtTrigger
     * is 1.0. Real building id, world task id and last probe result start as null, and both the
     * creation and update timestamps are set to now.
     */
    static SimulatedBuildingRecord createInitialRecord(UUID simulationBuildingId,
                                                       String templateId,
                                                       ResourceKey<Level> dimension,
                                                       SimulatedBuildingPlacement placement,
                                                       long now) {
        return new SimulatedBuildingRecord(
                simulationBuildingId,
                templateId,
                dimension,
                placement,
                SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                SimulatedBuildingStates.ProbeState.PROBING,
                SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                SimulatedBuildingStates.BuildState.PLANNED,
                SimulatedBuildingStates.ProgressAuthority.SIMULATION,
                0.0F,
                0.0F,
                0.0F,
                1.0F,
                null,
                null,
                null,
                now,
                now
        );
    }

    /**
     * Simulated progress becomes 1.0 while materialized and effective progress reset to 0. The
     * materialization state is forced to HYW_GENERATING whatever it was before. The supplied
     * building id, task id and probe result replace the old values even when they are null.
     */
    static SimulatedBuildingRecord bindWorldTask(SimulatedBuildingRecord existingRecord,
                                                 SimulatedBuildingPlacement placement,
                                                 UUID realBuildingId,
                                                 UUID activeWorldTaskId,
                                                 CompoundTag lastProbeResult,
                                                 long now) {
        // Checked before any field is read, so a missing record fails as an argument error instead
        // of a NullPointerException partway through construction.
        if (existingRecord == null) {
            throw new IllegalArgumentException("existingRecord");
        }
        return new SimulatedBuildingRecord(
                existingRecord.simulationBuildingId(),
                existingRecord.templateId(),
                existingRecord.dimension(),
                placement == null ? existingRecord.placement() : placement,
                existingRecord.placementSource(),
                SimulatedBuildingStates.ProbeState.PROBE_PASSED,
                SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                SimulatedBuildingStates.BuildState.BUILDING,
                SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP,
                1.0F,
                0.0F,
                0.0F,
                1.0F,
                realBuildingId,
                activeWorldTaskId,
                lastProbeResult,
                existingRecord.createdAt(),
                now
        );
    }

    /**
     * Only the probe state, the placement (when a new one is given), the last probe result and the
     * update time change. Progress, states and any world-task binding carry over unchanged.
     */
    static SimulatedBuildingRecord markProbePassed(SimulatedBuildingRecord existingRecord,
                                                   SimulatedBuildingPlacement placement,
                                                   CompoundTag lastProbeResult,
                                                   long now) {
        // Same guard as bindWorldTask: a null record is rejected before any of its fields are
        // copied.
        if (existingRecord == null) {
            throw new IllegalArgumentException("existingRecord");
        }
        return new SimulatedBuildingRecord(
                existingRecord.simulationBuildingId(),
                existingRecord.templateId(),
                existingRecord.dimension(),
                placement == null ? existingRecord.placement() : placement,
                existingRecord.placementSource(),
                SimulatedBuildingStates.ProbeState.PROBE_PASSED,
                existingRecord.materializationState(),
                existingRecord.buildState(),
                existingRecord.progressAuthority(),
                existingRecord.simulatedProgress(),
                existingRecord.materializedProgress(),
                existingRecord.effectiveProgress(),
                existingRecord.simulatedProgressAtTrigger(),
                existingRecord.realBuildingId(),
                existingRecord.activeWorldTaskId(),
                lastProbeResult,
                existingRecord.createdAt(),
                now
        );
    }
}
