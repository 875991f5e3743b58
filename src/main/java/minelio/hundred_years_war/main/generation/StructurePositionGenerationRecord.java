/*
 * Holds the saved state of one generation attempt at a grid key, and converts it to and from NBT.
 * The compact constructor turns null position, chunk set, state and failure reason into defaults.
 * Because of that, save() can write those fields without null checks, while the five nullable ids
 * and the placement are written only when present. load() rebuilds the same values, reading
 * missing optional keys as null. The registry asks isBlocked() whether a grid key may be tried
 * again.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

public record StructurePositionGenerationRecord(
        long gridKey,
        StructurePosition position,
        Set<Long> relatedChunks,
        StructurePositionGenerationState state,
        @Nullable UUID simulationBuildingId,
        @Nullable UUID regionId,
        @Nullable UUID realBuildingId,
        @Nullable UUID activeWorldTaskId,
        @Nullable SimulatedBuildingPlacement attemptedPlacement,
        String failureReason,
        long createdAt,
        long lastStateChangeTime
) {
    public StructurePositionGenerationRecord {
        // A null position becomes a default at BlockPos.ZERO, so save() can always call
        // position.save().
        position = position == null ? new StructurePosition(BlockPos.ZERO, "", 0, false, 0L) : position;
        // The set is copied into a LinkedHashSet that keeps insertion order and wrapped as
        // unmodifiable, so later changes to the caller's set never reach the record.
        relatedChunks = relatedChunks == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(relatedChunks));
        state = state == null ? StructurePositionGenerationState.IN_PROGRESS : state;
        failureReason = failureReason == null ? "" : failureReason;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("gridKey", this.gridKey);
        tag.put("position", this.position.save());
        // Chunk keys are written in the set's iteration order, and load() adds them back to a
        // LinkedHashSet in that same order.
        tag.putLongArray("relatedChunks", this.relatedChunks.stream().mapToLong(Long::longValue).toArray());
        tag.putString("state", this.state.name());
        if (this.simulationBuildingId != null) {
            tag.putUUID("simulationBuildingId", this.simulationBuildingId);
        }
        if (this.regionId != null) {
            tag.putUUID("regionId", this.regionId);
        }
        if (this.realBuildingId != null) {
            tag.putUUID("realBuildingId", this.realBuildingId);
        }
        if (this.activeWorldTaskId != null) {
            tag.putUUID("activeWorldTaskId", this.activeWorldTaskId);
        }
        if (this.attemptedPlacement != null) {
            tag.put("attemptedPlacement", this.attemptedPlacement.save());
        }
        // An empty reason is left out; on load, getString returns "" for a missing key, so the
        // value comes back unchanged.
        if (!this.failureReason.isEmpty()) {
            tag.putString("failureReason", this.failureReason);
        }
        tag.putLong("createdAt", this.createdAt);
        tag.putLong("lastStateChangeTime", this.lastStateChangeTime);
        return tag;
    }

    /**
     * Missing long keys read as 0 and missing UUID or placement keys as null, so a partial tag
     * still loads; only a null tag returns null.
     */
    public static @Nullable StructurePositionGenerationRecord load(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        Set<Long> relatedChunks = new LinkedHashSet<>();
        for (long chunkKey : tag.getLongArray("relatedChunks")) {
            relatedChunks.add(chunkKey);
        }
        return new StructurePositionGenerationRecord(
                tag.getLong("gridKey"),
                StructurePosition.load(tag.getCompound("position")),
                relatedChunks,
                readState(tag.getString("state")),
                tag.hasUUID("simulationBuildingId") ? tag.getUUID("simulationBuildingId") : null,
                tag.hasUUID("regionId") ? tag.getUUID("regionId") : null,
                tag.hasUUID("realBuildingId") ? tag.getUUID("realBuildingId") : null,
                tag.hasUUID("activeWorldTaskId") ? tag.getUUID("activeWorldTaskId") : null,
                tag.contains("attemptedPlacement", Tag.TAG_COMPOUND)
                        ? SimulatedBuildingPlacement.load(tag.getCompound("attemptedPlacement"))
                        : null,
                tag.getString("failureReason"),
                tag.getLong("createdAt"),
                tag.getLong("lastStateChangeTime")
        );
    }

    /**
     * All four constants of StructurePositionGenerationState are listed, so with the current enum
     * every existing record reports blocked.
     */
    public boolean isBlocked() {
        return this.state == StructurePositionGenerationState.IN_PROGRESS
                || this.state == StructurePositionGenerationState.COMPLETED
                || this.state == StructurePositionGenerationState.FAILED_PERMANENT
                || this.state == StructurePositionGenerationState.IGNORED_EXISTING_TERRAIN;
    }

    /**
     * An empty or unknown state name falls back to IN_PROGRESS, so a record whose saved constant
     * no longer exists loads as in progress and stays blocked.
     */
    private static StructurePositionGenerationState readState(String value) {
        if (value == null || value.isEmpty()) {
            return StructurePositionGenerationState.IN_PROGRESS;
        }
        try {
            return StructurePositionGenerationState.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return StructurePositionGenerationState.IN_PROGRESS;
        }
    }
}
