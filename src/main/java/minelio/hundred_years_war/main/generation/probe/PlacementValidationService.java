/*
 * Decides whether one candidate building placement may go ahead by running a fixed chain of checks
 * on data the caller has already gathered: building collisions, then vanilla structure conflicts,
 * then water surface, then burial ratio, then support failure ratio. The first check that fails
 * returns at once with a failed ProbeResult naming that reason, so later checks never run and
 * their timings stay zero. A placement that clears every check gets a passing result carrying the
 * same placement, terrain snapshot and structure conflicts. Each step is timed with
 * System.nanoTime, and the result travels with these timings in a ValidationOutcome.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public class PlacementValidationService {
    /**
     * Tolerance for ratio comparisons, so a ratio that sits on a bound except for floating-point
     * error still counts as inside the range.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Fallback largest allowed support failure ratio, used only when the template has no metadata.
     */
    private static final double MAX_UNEVEN_TERRAIN_RATIO = 0.10D;

    /**
     * Entry point for callers with no building conflicts to report; it passes empty lists, so the
     * collision step always clears.
     */
    public ProbeResult validate(ProbeContext context,
                                TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                VanillaStructureConflictService.StructureConflictResult structureConflicts) {
        return validate(context, terrainSnapshot, structureConflicts, List.of(), List.of());
    }

    /**
     * Same checks as validateProfiled, with the timings dropped.
     */
    public ProbeResult validate(ProbeContext context,
                                TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                VanillaStructureConflictService.StructureConflictResult structureConflicts,
                                List<SimulatedBuildingRecord> simulatedConflicts,
                                List<PlacedBuilding> placedConflicts) {
        return validateProfiled(context, terrainSnapshot, structureConflicts, simulatedConflicts, placedConflicts).result();
    }

    /**
     * This method does not compute collisions itself: any non-empty conflict list the caller
     * passes in fails the placement. Each step's time is stored only once that step has finished,
     * whether it passed or failed. When it fails, only the steps before it and itself carry
     * non-zero times.
     */
    public ValidationOutcome validateProfiled(ProbeContext context,
                                              TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                                              VanillaStructureConflictService.StructureConflictResult structureConflicts,
                                              List<SimulatedBuildingRecord> simulatedConflicts,
                                              List<PlacedBuilding> placedConflicts) {
        long startedAt = System.nanoTime();
        long buildingCollisionCheckNanos = 0L;
        long structureConflictCheckNanos = 0L;
        long waterSurfaceCheckNanos = 0L;
        long burialCheckNanos = 0L;
        long supportCheckNanos = 0L;
        // Nothing can be checked without a placement, so this returns INVALID_PLACEMENT with only
        // the total time filled in. ProbeResult replaces the null placement with its default.
        if (context == null || context.placement() == null) {
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.INVALID_PLACEMENT,
                            "Missing probe context or placement",
                            null,
                            terrainSnapshot,
                            structureConflicts
                    ),
                    new ValidationTimings(System.nanoTime() - startedAt, 0L, 0L, 0L, 0L, 0L)
            );
        }

        // A missing snapshot becomes one built from the context's chunk modes with zero ratios and
        // a true flag. A zero burial ratio still fails whenever minBurialRate is above EPSILON.
        TerrainSamplingService.TerrainSnapshot safeTerrain = terrainSnapshot == null
                ? new TerrainSamplingService.TerrainSnapshot(context.chunkModes(), 0.0D, 0.0D, true)
                : terrainSnapshot;
        VanillaStructureConflictService.StructureConflictResult safeStructureConflicts = structureConflicts == null
                ? VanillaStructureConflictService.StructureConflictResult.none()
                : structureConflicts;

        long stepStartedAt = System.nanoTime();
        // A single simulated or world building in either list is enough to fail. The details name
        // every conflicting template.
        if ((simulatedConflicts != null && !simulatedConflicts.isEmpty())
                || (placedConflicts != null && !placedConflicts.isEmpty())) {
            buildingCollisionCheckNanos = System.nanoTime() - stepStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.BUILDING_COLLISION,
                            describeBuildingConflicts(simulatedConflicts, placedConflicts),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(
                            System.nanoTime() - startedAt,
                            buildingCollisionCheckNanos,
                            structureConflictCheckNanos,
                            waterSurfaceCheckNanos,
                            burialCheckNanos,
                            supportCheckNanos
                    )
            );
        }
        buildingCollisionCheckNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        // Whether a structure conflict blocks depends on the placement source, so the same
        // conflict result can block one source and not another.
        if (safeStructureConflicts.hasBlockingConflicts(context.placementSource())) {
            structureConflictCheckNanos = System.nanoTime() - stepStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.STRUCTURE_CONFLICT,
                            describeStructureConflicts(safeStructureConflicts, context),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(
                            System.nanoTime() - startedAt,
                            buildingCollisionCheckNanos,
                            structureConflictCheckNanos,
                            waterSurfaceCheckNanos,
                            burialCheckNanos,
                            supportCheckNanos
                    )
            );
        }
        structureConflictCheckNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        // This check runs only when the context asks for it. Otherwise the water flag in the
        // snapshot is ignored.
        if (context.validateWaterSurface() && !safeTerrain.waterSurfaceValid()) {
            waterSurfaceCheckNanos = System.nanoTime() - stepStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.WATER_SURFACE_INVALID,
                            "Water surface validation failed",
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(
                            System.nanoTime() - startedAt,
                            buildingCollisionCheckNanos,
                            structureConflictCheckNanos,
                            waterSurfaceCheckNanos,
                            burialCheckNanos,
                            supportCheckNanos
                    )
            );
        }
        waterSurfaceCheckNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        // Both bounds are inclusive, with EPSILON slack. With the range [0.2, 0.6], a ratio of
        // 0.1999995 passes because 0.1999995 + 1e-6 is not below 0.2, while 0.61 fails.
        // Locale.ROOT keeps the decimal point as '.' in the details text whatever the default
        // locale is.
        if (safeTerrain.burialRatio() + EPSILON < context.minBurialRate()
                || safeTerrain.burialRatio() - EPSILON > context.maxBurialRate()) {
            burialCheckNanos = System.nanoTime() - stepStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.BURIAL_OUT_OF_RANGE,
                            String.format(
                                    Locale.ROOT,
                                    "Burial ratio %.4f outside [%.4f, %.4f]",
                                    safeTerrain.burialRatio(),
                                    context.minBurialRate(),
                                    context.maxBurialRate()
                            ),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(
                            System.nanoTime() - startedAt,
                            buildingCollisionCheckNanos,
                            structureConflictCheckNanos,
                            waterSurfaceCheckNanos,
                            burialCheckNanos,
                            supportCheckNanos
                    )
            );
        }
        burialCheckNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        // The metadata lookup happens, and is counted in supportCheckNanos, even when terrainCheck
        // is off. The allowed failure ratio is 1 minus the template's minimum support rate: a
        // minSupportRate of 0.85 allows 0.15, so 0.16 fails and 0.1500005 passes within EPSILON.
        TemplateMetadata templateMetadata = TemplateManager.getInstance().getMetadata(context.templateId());
        double maxSupportFailureRatio = templateMetadata == null
                ? MAX_UNEVEN_TERRAIN_RATIO
                : 1.0D - templateMetadata.getMinSupportRate();
        if (context.terrainCheck()
                && safeTerrain.supportFailureRatio() - EPSILON > maxSupportFailureRatio) {
            supportCheckNanos = System.nanoTime() - stepStartedAt;
            return new ValidationOutcome(
                    ProbeResult.fail(
                            ProbeResult.FailureReason.TERRAIN_TOO_UNEVEN,
                            String.format(
                                    Locale.ROOT,
                                    "Support failure ratio %.4f exceeds %.4f",
                                    safeTerrain.supportFailureRatio(),
                                    maxSupportFailureRatio
                            ),
                            context.placement(),
                            safeTerrain,
                            safeStructureConflicts
                    ),
                    new ValidationTimings(
                            System.nanoTime() - startedAt,
                            buildingCollisionCheckNanos,
                            structureConflictCheckNanos,
                            waterSurfaceCheckNanos,
                            burialCheckNanos,
                            supportCheckNanos
                    )
            );
        }
        supportCheckNanos = System.nanoTime() - stepStartedAt;

        // Reached only when every enabled check has cleared.
        return new ValidationOutcome(
                ProbeResult.pass(context.placement(), safeTerrain, safeStructureConflicts),
                new ValidationTimings(
                        System.nanoTime() - startedAt,
                        buildingCollisionCheckNanos,
                        structureConflictCheckNanos,
                        waterSurfaceCheckNanos,
                        burialCheckNanos,
                        supportCheckNanos
                )
        );
    }

    /**
     * Lists the blocking structure ids in first-seen order, each only once. Blocking conflicts A,
     * B, A give "A, B". With none, fixed fallback text is used.
     */
    private static String describeStructureConflicts(VanillaStructureConflictService.StructureConflictResult structureConflicts,
                                                     ProbeContext context) {
        StringJoiner joiner = new StringJoiner(", ");
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (VanillaStructureConflictService.StructureConflict conflict : structureConflicts.blockingConflicts(context.placementSource())) {
            if (ids.add(conflict.structureId())) {
                joiner.add(conflict.structureId());
            }
        }
        return joiner.length() == 0 ? "unknown structure conflict" : joiner.toString();
    }

    /**
     * Simulated records come first with a "sim:" prefix, then world buildings with a "world:"
     * prefix. Duplicates are kept, so two simulated records with the same template give "sim:x,
     * sim:x".
     */
    private static String describeBuildingConflicts(List<SimulatedBuildingRecord> simulatedConflicts,
                                                    List<PlacedBuilding> placedConflicts) {
        StringJoiner joiner = new StringJoiner(", ");
        if (simulatedConflicts != null) {
            for (SimulatedBuildingRecord conflict : simulatedConflicts) {
                joiner.add("sim:" + conflict.templateId());
            }
        }
        if (placedConflicts != null) {
            for (PlacedBuilding conflict : placedConflicts) {
                joiner.add("world:" + conflict.getTemplateName());
            }
        }
        return joiner.length() == 0 ? "unknown building conflict" : joiner.toString();
    }

    /**
     * Nanosecond durations per step plus the total from entry to return. Steps not reached before
     * an early return stay zero.
     */
    public record ValidationTimings(
            long totalNanos,
            long buildingCollisionCheckNanos,
            long structureConflictCheckNanos,
            long waterSurfaceCheckNanos,
            long burialCheckNanos,
            long supportCheckNanos
    ) {
        public static final ValidationTimings EMPTY = new ValidationTimings(0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Pairs a validation result with the timings measured while producing it.
     */
    public record ValidationOutcome(ProbeResult result, ValidationTimings timings) {
    }
}
