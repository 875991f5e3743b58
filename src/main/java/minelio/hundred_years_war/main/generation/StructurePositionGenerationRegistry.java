/*
 * Keeps the latest generation record for each grid key in one level and saves them with the
 * level's data. Every change builds a new immutable record, replaces the map entry, increments
 * revision and calls setDirty so the next level save writes it. Callers can compare getRevision()
 * values to see whether anything has changed. markInProgress opens or restarts an attempt, and
 * bindWorldDriver and recordAttemptedPlacement add details to it. markCompleted or the key-only
 * markFailedPermanent close it, and each of these four does nothing for an unknown key.
 * markIgnoredExistingTerrain and the overload of markFailedPermanent that takes a position can
 * create a record with no earlier attempt.
 */
package minelio.hundred_years_war.main.generation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

public final class StructurePositionGenerationRegistry extends SavedData {
    /**
     * This is the key in DimensionDataStorage, so changing it would leave records saved under the
     * old name unread.
     */
    private static final String DATA_NAME = "hundred_years_war_structure_position_generations";

    /**
     * Insertion order is kept, so save() and getAllRecords() list records in first-insert order;
     * replacing an entry keeps its place.
     */
    private final Map<Long, StructurePositionGenerationRecord> recordsByGridKey = new LinkedHashMap<>();

    /**
     * Revision is never saved, so it starts at 0 after each load and is only useful for comparing
     * values within one session.
     */
    private long revision;

    public StructurePositionGenerationRegistry() {
    }

    /**
     * computeIfAbsent uses the tag constructor when saved data exists and the no-arg constructor
     * otherwise; no data-fix type is given.
     */
    public static StructurePositionGenerationRegistry get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(new SavedData.Factory<>(
                StructurePositionGenerationRegistry::new,
                StructurePositionGenerationRegistry::new,
                null
        ), DATA_NAME);
    }

    public StructurePositionGenerationRegistry(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) {
            return;
        }
        // getList returns an empty list when "records" is missing or has another type, so old or
        // empty data loads as an empty registry.
        ListTag recordList = tag.getList("records", Tag.TAG_COMPOUND);
        for (int i = 0; i < recordList.size(); i++) {
            StructurePositionGenerationRecord record = StructurePositionGenerationRecord.load(recordList.getCompound(i));
            if (record != null) {
                // If two saved entries share a grid key, the later one wins and takes the earlier
                // one's place in the order.
                this.recordsByGridKey.put(record.gridKey(), record);
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag recordList = new ListTag();
        for (StructurePositionGenerationRecord record : this.recordsByGridKey.values()) {
            recordList.add(record.save());
        }
        tag.put("records", recordList);
        return tag;
    }

    /**
     * 读取已保存的尝试记录。调用方不得通过返回值修改持久状态；所有状态写入都必须经过本 registry
     * 的明确方法，以便统一变更 revision 和 dirty 标记。
     */
    public @Nullable StructurePositionGenerationRecord get(long gridKey) {
        return this.recordsByGridKey.get(gridKey);
    }

    /** 返回所有尝试记录的不可变快照。 */
    public List<StructurePositionGenerationRecord> getAllRecords() {
        // The copy is a fixed list of the current values; the record objects are shared, but they
        // are immutable records.
        return List.copyOf(this.recordsByGridKey.values());
    }

    public boolean hasAttempted(long gridKey) {
        // This is true for a record in any state, unlike isBlocked, which checks the state.
        return this.recordsByGridKey.containsKey(gridKey);
    }

    public boolean isBlocked(long gridKey) {
        StructurePositionGenerationRecord record = this.recordsByGridKey.get(gridKey);
        return record != null && record.isBlocked();
    }

    public long getRevision() {
        return this.revision;
    }

    public void markInProgress(
            long gridKey,
            StructurePosition position,
            Set<Long> relatedChunks,
            UUID simulationBuildingId,
            UUID regionId,
            long now) {
        StructurePositionGenerationRecord previous = this.recordsByGridKey.get(gridKey);
        // A restart keeps the first attempt's creation time; for example, created at 100 and
        // restarted at 250 gives createdAt 100 and lastStateChangeTime 250.
        long createdAt = previous == null ? now : previous.createdAt();
        // On a restart the state returns to IN_PROGRESS and the failure reason is cleared. The
        // real building id, task id and attempted placement are carried over from the previous
        // record.
        StructurePositionGenerationRecord next = new StructurePositionGenerationRecord(
                gridKey,
                position,
                relatedChunks,
                StructurePositionGenerationState.IN_PROGRESS,
                simulationBuildingId,
                regionId,
                previous == null ? null : previous.realBuildingId(),
                previous == null ? null : previous.activeWorldTaskId(),
                previous == null ? null : previous.attemptedPlacement(),
                "",
                createdAt,
                now
        );
        this.recordsByGridKey.put(gridKey, next);
        // Revision goes up on every write, even when the new record equals the old one.
        this.revision++;
        setDirty();
    }

    public void bindWorldDriver(long gridKey, UUID realBuildingId, UUID activeWorldTaskId, long now) {
        StructurePositionGenerationRecord previous = this.recordsByGridKey.get(gridKey);
        // An unknown key is a no-op with no revision bump, so bindWorldDriver only works after a
        // record already exists.
        if (previous == null) {
            return;
        }
        // The state is kept and only the two driver ids change, yet lastStateChangeTime still
        // moves to now.
        this.recordsByGridKey.put(gridKey, new StructurePositionGenerationRecord(
                previous.gridKey(),
                previous.position(),
                previous.relatedChunks(),
                previous.state(),
                previous.simulationBuildingId(),
                previous.regionId(),
                realBuildingId,
                activeWorldTaskId,
                previous.attemptedPlacement(),
                previous.failureReason(),
                previous.createdAt(),
                now
        ));
        this.revision++;
        setDirty();
    }

    public void markCompleted(long gridKey, long now) {
        StructurePositionGenerationRecord previous = this.recordsByGridKey.get(gridKey);
        if (previous == null) {
            return;
        }
        // Completion clears the active task id and the failure reason but keeps the real building
        // id and placement for later reads.
        this.recordsByGridKey.put(gridKey, new StructurePositionGenerationRecord(
                previous.gridKey(),
                previous.position(),
                previous.relatedChunks(),
                StructurePositionGenerationState.COMPLETED,
                previous.simulationBuildingId(),
                previous.regionId(),
                previous.realBuildingId(),
                null,
                previous.attemptedPlacement(),
                "",
                previous.createdAt(),
                now
        ));
        this.revision++;
        setDirty();
    }

    public void markFailedPermanent(long gridKey, String failureReason, long now) {
        StructurePositionGenerationRecord previous = this.recordsByGridKey.get(gridKey);
        if (previous == null) {
            return;
        }
        // A permanent failure clears the active task id and stores the given reason; a null reason
        // becomes "" in the record constructor.
        this.recordsByGridKey.put(gridKey, new StructurePositionGenerationRecord(
                previous.gridKey(),
                previous.position(),
                previous.relatedChunks(),
                StructurePositionGenerationState.FAILED_PERMANENT,
                previous.simulationBuildingId(),
                previous.regionId(),
                previous.realBuildingId(),
                null,
                previous.attemptedPlacement(),
                failureReason,
                previous.createdAt(),
                now
        ));
        this.revision++;
        setDirty();
    }

    public void markFailedPermanent(
            long gridKey,
            StructurePosition position,
            Set<Long> relatedChunks,
            String failureReason,
            long now
    ) {
        // When a record exists, the passed position and chunks are ignored and the earlier ones
        // kept; only state, reason and time change.
        if (this.recordsByGridKey.containsKey(gridKey)) {
            markFailedPermanent(gridKey, failureReason, now);
            return;
        }
        this.recordsByGridKey.put(gridKey, new StructurePositionGenerationRecord(
                gridKey,
                position,
                relatedChunks,
                StructurePositionGenerationState.FAILED_PERMANENT,
                null,
                null,
                null,
                null,
                null,
                failureReason,
                now,
                now
        ));
        this.revision++;
        setDirty();
    }

    public void markIgnoredExistingTerrain(
            long gridKey,
            StructurePosition position,
            Set<Long> relatedChunks,
            String reason,
            long now
    ) {
        // Any existing record, in any state, is left untouched, unlike the position-taking
        // markFailedPermanent, which overwrites the state.
        if (this.recordsByGridKey.containsKey(gridKey)) {
            return;
        }
        this.recordsByGridKey.put(gridKey, new StructurePositionGenerationRecord(
                gridKey,
                position,
                relatedChunks,
                StructurePositionGenerationState.IGNORED_EXISTING_TERRAIN,
                null,
                null,
                null,
                null,
                null,
                reason,
                now,
                now
        ));
        this.revision++;
        setDirty();
    }

    public void recordAttemptedPlacement(long gridKey, SimulatedBuildingPlacement placement, long now) {
        StructurePositionGenerationRecord previous = this.recordsByGridKey.get(gridKey);
        // Repeating the same placement or passing null changes nothing and does not bump revision,
        // so callers can report a placement every tick.
        if (previous == null || placement == null || placement.equals(previous.attemptedPlacement())) {
            return;
        }
        this.recordsByGridKey.put(gridKey, new StructurePositionGenerationRecord(
                previous.gridKey(),
                previous.position(),
                previous.relatedChunks(),
                previous.state(),
                previous.simulationBuildingId(),
                previous.regionId(),
                previous.realBuildingId(),
                previous.activeWorldTaskId(),
                placement,
                previous.failureReason(),
                previous.createdAt(),
                now
        ));
        this.revision++;
        setDirty();
    }
}
