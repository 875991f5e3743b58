/*
 * Immutable saved state of one generation region: the ids it links, its dimension and phase, the
 * building placement, the packed keys of its hidden chunks, frozen simulation progress and two
 * timestamps. The compact constructor fills in defaults, so dimension, phase, placement and
 * hiddenChunks are never null afterwards. save and load convert to and from NBT. Optional UUIDs
 * are left out when null, and a missing or unreadable dimension or phase falls back to a default
 * on load.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

public record HYWGenerationRegionRecord(
        UUID regionId,
        UUID simulationBuildingId,
        ResourceKey<Level> dimension,
        RegionPhase phase,
        SimulatedBuildingPlacement placement,
        Set<Long> hiddenChunks,
        float frozenSimulationProgress,
        UUID realBuildingId,
        UUID activeWorldTaskId,
        long createdAt,
        long lastStateChangeTime
) {
    /**
     * A null placement becomes one with zero positions and no required chunks, so
     * generationFullChunks in the manager falls back to the hidden chunks. hiddenChunks is copied
     * into an unmodifiable insertion-ordered set, so later changes to the caller's set cannot
     * alter the record.
     */
    public HYWGenerationRegionRecord {
        dimension = dimension == null ? Level.OVERWORLD : dimension;
        phase = phase == null ? RegionPhase.PROBING_HIDDEN : phase;
        placement = placement == null
                ? new SimulatedBuildingPlacement(
                        BlockPos.ZERO,
                        0,
                        BlockPos.ZERO,
                        BlockPos.ZERO,
                        new ChunkPos(0, 0),
                        Set.of()
                )
                : placement;
        hiddenChunks = hiddenChunks == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(hiddenChunks));
    }

    /**
     * hiddenChunks is written as a long array in the set's order. load reads it back in the same
     * order.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("regionId", regionId);
        if (simulationBuildingId != null) {
            tag.putUUID("simulationBuildingId", simulationBuildingId);
        }
        tag.putString("dimension", dimension.location().toString());
        tag.putString("phase", phase.name());
        tag.put("placement", placement.save());
        tag.putLongArray("hiddenChunks", hiddenChunks.stream().mapToLong(Long::longValue).toArray());
        tag.putFloat("frozenSimulationProgress", frozenSimulationProgress);
        if (realBuildingId != null) {
            tag.putUUID("realBuildingId", realBuildingId);
        }
        if (activeWorldTaskId != null) {
            tag.putUUID("activeWorldTaskId", activeWorldTaskId);
        }
        tag.putLong("createdAt", createdAt);
        tag.putLong("lastStateChangeTime", lastStateChangeTime);
        return tag;
    }

    /**
     * Missing numeric entries read as zero and a missing chunk array reads as empty. An
     * unparseable dimension string falls back to the overworld.
     */
    public static HYWGenerationRegionRecord load(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        Set<Long> hiddenChunks = new LinkedHashSet<>();
        for (long chunkKey : tag.getLongArray("hiddenChunks")) {
            hiddenChunks.add(chunkKey);
        }
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dimension"));
        return new HYWGenerationRegionRecord(
                tag.getUUID("regionId"),
                tag.hasUUID("simulationBuildingId") ? tag.getUUID("simulationBuildingId") : null,
                ResourceKey.create(Registries.DIMENSION, dimensionId == null ? Level.OVERWORLD.location() : dimensionId),
                readPhase(tag.getString("phase")),
                SimulatedBuildingPlacement.load(tag.getCompound("placement")),
                hiddenChunks,
                tag.getFloat("frozenSimulationProgress"),
                tag.hasUUID("realBuildingId") ? tag.getUUID("realBuildingId") : null,
                tag.hasUUID("activeWorldTaskId") ? tag.getUUID("activeWorldTaskId") : null,
                tag.getLong("createdAt"),
                tag.getLong("lastStateChangeTime")
        );
    }

    /**
     * An empty or unknown phase name loads as PROBING_HIDDEN, so such a record starts again from
     * probing.
     */
    private static RegionPhase readPhase(String value) {
        if (value == null || value.isEmpty()) {
            return RegionPhase.PROBING_HIDDEN;
        }
        try {
            return RegionPhase.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return RegionPhase.PROBING_HIDDEN;
        }
    }
}
