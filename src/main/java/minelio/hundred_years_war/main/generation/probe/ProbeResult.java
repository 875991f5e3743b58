/*
 * Immutable outcome of one placement probe: whether it passed, the failure reason and detail text,
 * and the placement, terrain snapshot and structure conflicts it was judged on. pass and fail are
 * shorthand builders. The compact constructor fills every null component with a default, so save
 * can write all fields without null checks. load mirrors save and falls back to defaults for a
 * null tag, unknown reasons and missing sub-tags.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

public record ProbeResult(
        boolean passed,
        FailureReason failureReason,
        String details,
        SimulatedBuildingPlacement placement,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts
) {
    /**
     * NONE is the reason for passing results. Each other reason matches one early return in
     * PlacementValidationService.
     */
    public enum FailureReason {
        NONE,
        INVALID_PLACEMENT,
        BUILDING_COLLISION,
        STRUCTURE_CONFLICT,
        BURIAL_OUT_OF_RANGE,
        TERRAIN_TOO_UNEVEN,
        WATER_SURFACE_INVALID
    }

    /**
     * The passed flag and the reason are not checked against each other here; pass and fail are
     * the builders that set them together.
     */
    public ProbeResult {
        failureReason = failureReason == null ? FailureReason.NONE : failureReason;
        details = details == null ? "" : details;
        placement = placement == null
                ? new SimulatedBuildingPlacement(BlockPos.ZERO, 0, BlockPos.ZERO, BlockPos.ZERO, new ChunkPos(0, 0), Set.of())
                : placement;
        terrainSnapshot = terrainSnapshot == null
                ? new TerrainSamplingService.TerrainSnapshot(Map.of(), 0.0D, 0.0D, true)
                : terrainSnapshot;
        structureConflicts = structureConflicts == null
                ? VanillaStructureConflictService.StructureConflictResult.none()
                : structureConflicts;
    }

    public boolean failed() {
        return !passed;
    }

    public static ProbeResult pass(SimulatedBuildingPlacement placement,
                                   TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                   VanillaStructureConflictService.StructureConflictResult structureConflicts) {
        return new ProbeResult(true, FailureReason.NONE, "", placement, terrainSnapshot, structureConflicts);
    }

    public static ProbeResult fail(FailureReason failureReason,
                                   String details,
                                   SimulatedBuildingPlacement placement,
                                   TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                   VanillaStructureConflictService.StructureConflictResult structureConflicts) {
        return new ProbeResult(false, failureReason, details, placement, terrainSnapshot, structureConflicts);
    }

    /**
     * The reason is written by enum name and read back by name in load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("passed", passed);
        tag.putString("failureReason", failureReason.name());
        tag.putString("details", details);
        tag.put("placement", placement.save());
        tag.put("terrainSnapshot", terrainSnapshot.save());
        tag.put("structureConflicts", structureConflicts.save());
        return tag;
    }

    /**
     * A null tag loads as a passing result with every default. A missing terrain or structure
     * sub-tag becomes null here and is then replaced by the constructor's default.
     */
    public static ProbeResult load(CompoundTag tag) {
        if (tag == null) {
            return pass(null, null, null);
        }

        return new ProbeResult(
                tag.getBoolean("passed"),
                readEnum(tag.getString("failureReason"), FailureReason.class, FailureReason.NONE),
                tag.getString("details"),
                SimulatedBuildingPlacement.load(tag.getCompound("placement")),
                tag.contains("terrainSnapshot", Tag.TAG_COMPOUND)
                        ? TerrainSamplingService.TerrainSnapshot.load(tag.getCompound("terrainSnapshot"))
                        : null,
                tag.contains("structureConflicts", Tag.TAG_COMPOUND)
                        ? VanillaStructureConflictService.StructureConflictResult.load(tag.getCompound("structureConflicts"))
                        : null
        );
    }

    /**
     * Empty or unknown reason names load as the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E readEnum(String name, Class<E> enumClass, E fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
