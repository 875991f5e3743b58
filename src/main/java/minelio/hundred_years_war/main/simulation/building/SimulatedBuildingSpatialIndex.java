/*
 * Answers which simulated buildings reserve a chunk and which overlap a block box, keeping three
 * maps in step: records by id, chunk keys per building, and building ids per chunk. upsert first
 * unlinks a building's previous chunks. It then links the anchor chunk and the required chunks
 * only if the record still reserves space, so a record can be stored with no chunks. remove
 * unlinks the same way and then drops the record. Box queries ignore reservation state and scan
 * every record that has a placement.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class SimulatedBuildingSpatialIndex {
    private final Map<UUID, SimulatedBuildingRecord> recordsById = new LinkedHashMap<>();
    /**
     * Each value is the unmodifiable set last linked for that building; it is used to undo exactly
     * those links on the next upsert or remove.
     */
    private final Map<UUID, Set<Long>> chunkKeysByBuildingId = new LinkedHashMap<>();
    /**
     * Reverse of the map above; a chunk's set is dropped once it empties, so a present key always
     * holds at least one id.
     */
    private final Map<Long, Set<UUID>> buildingIdsByChunkKey = new LinkedHashMap<>();

    public void upsert(SimulatedBuildingRecord record) {
        if (record == null || record.simulationBuildingId() == null) {
            return;
        }

        UUID buildingId = record.simulationBuildingId();
        Set<Long> previousChunkKeys = chunkKeysByBuildingId.remove(buildingId);
        if (previousChunkKeys != null) {
            for (long chunkKey : previousChunkKeys) {
                Set<UUID> buildingIds = buildingIdsByChunkKey.get(chunkKey);
                if (buildingIds == null) {
                    continue;
                }
                buildingIds.remove(buildingId);
                if (buildingIds.isEmpty()) {
                    buildingIdsByChunkKey.remove(chunkKey);
                }
            }
        }

        // The LinkedHashSet drops an anchor chunk that also appears in requiredChunks, so each
        // chunk links the building once.
        Set<Long> coveredChunkKeys = new LinkedHashSet<>();
        if (reservesLogicalSpace(record) && record.placement() != null) {
            coveredChunkKeys.add(record.placement().anchorChunk().toLong());
            coveredChunkKeys.addAll(record.placement().requiredChunks());
        }

        recordsById.put(buildingId, record);
        // Stored even when empty, so a record that lost its reservation stays findable by id and
        // by box.
        chunkKeysByBuildingId.put(buildingId, Collections.unmodifiableSet(coveredChunkKeys));
        for (long chunkKey : coveredChunkKeys) {
            buildingIdsByChunkKey.computeIfAbsent(chunkKey, ignored -> new LinkedHashSet<>())
                    .add(buildingId);
        }
    }

    public void remove(UUID buildingId) {
        if (buildingId == null) {
            return;
        }
        Set<Long> previousChunkKeys = chunkKeysByBuildingId.remove(buildingId);
        if (previousChunkKeys != null) {
            for (long chunkKey : previousChunkKeys) {
                Set<UUID> buildingIds = buildingIdsByChunkKey.get(chunkKey);
                if (buildingIds == null) {
                    continue;
                }
                buildingIds.remove(buildingId);
                if (buildingIds.isEmpty()) {
                    buildingIdsByChunkKey.remove(chunkKey);
                }
            }
        }
        recordsById.remove(buildingId);
    }

    public SimulatedBuildingRecord get(UUID buildingId) {
        return buildingId == null ? null : recordsById.get(buildingId);
    }

    public boolean hasChunkReservation(long chunkKey) {
        Set<UUID> buildingIds = buildingIdsByChunkKey.get(chunkKey);
        return buildingIds != null && !buildingIds.isEmpty();
    }

    public List<SimulatedBuildingRecord> getByChunk(long chunkKey) {
        Set<UUID> buildingIds = buildingIdsByChunkKey.get(chunkKey);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return List.of();
        }
        List<SimulatedBuildingRecord> records = new ArrayList<>(buildingIds.size());
        for (UUID buildingId : buildingIds) {
            // Ids with no record are skipped rather than returned as null.
            SimulatedBuildingRecord record = recordsById.get(buildingId);
            if (record != null) {
                records.add(record);
            }
        }
        return List.copyOf(records);
    }

    public List<SimulatedBuildingRecord> findIntersecting(BlockPos minPos, BlockPos maxPos) {
        if (minPos == null || maxPos == null || recordsById.isEmpty()) {
            return List.of();
        }

        // Block corners are inclusive, so the max side gets +1 to cover the whole last block;
        // AABB's constructor orders each axis pair, so swapped corners form the same box.
        AABB queryBox = new AABB(
                minPos.getX(),
                minPos.getY(),
                minPos.getZ(),
                maxPos.getX() + 1,
                maxPos.getY() + 1,
                maxPos.getZ() + 1
        );

        List<SimulatedBuildingRecord> matches = new ArrayList<>();
        for (SimulatedBuildingRecord record : recordsById.values()) {
            SimulatedBuildingPlacement placement = record.placement();
            if (placement == null) {
                continue;
            }
            BlockPos placementMin = placement.minPos();
            BlockPos placementMax = placement.maxPos();
            AABB recordBox = new AABB(
                    placementMin.getX(),
                    placementMin.getY(),
                    placementMin.getZ(),
                    placementMax.getX() + 1,
                    placementMax.getY() + 1,
                    placementMax.getZ() + 1
            );
            // intersects needs strict overlap on every axis, so boxes that only touch don't match:
            // a query of the single block (0,0,0) spans 0..1 on x, a placement from (1,0,0) to
            // (3,0,0) spans 1..4, and 1 < 1 fails.
            if (recordBox.intersects(queryBox)) {
                matches.add(record);
            }
        }
        return List.copyOf(matches);
    }

    public Set<Long> getChunkKeys(UUID buildingId) {
        Set<Long> chunkKeys = chunkKeysByBuildingId.get(buildingId);
        // Returns the stored unmodifiable set itself rather than a copy.
        return chunkKeys == null ? Set.of() : chunkKeys;
    }

    public List<UUID> getBuildingIds(long chunkKey) {
        Set<UUID> buildingIds = buildingIdsByChunkKey.get(chunkKey);
        return buildingIds == null ? List.of() : List.copyOf(buildingIds);
    }

    /**
     * A record reserves chunks only after its probe passed and while it is neither removed from
     * the world nor destroyed; any other probe state, including one still probing, reserves
     * nothing.
     */
    private static boolean reservesLogicalSpace(SimulatedBuildingRecord record) {
        if (record == null) {
            return false;
        }
        if (record.probeState() != SimulatedBuildingStates.ProbeState.PROBE_PASSED) {
            return false;
        }
        if (record.materializationState() == SimulatedBuildingStates.MaterializationState.WORLD_REMOVED) {
            return false;
        }
        return record.buildState() != SimulatedBuildingStates.BuildState.DESTROYED;
    }
}
