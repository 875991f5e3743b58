/*
 * Keeps the per-level saved set of simulated building records, keyed by id. Every stored record is
 * mirrored into a SimulatedBuildingSpatialIndex, so chunk and box queries can be answered there.
 * Loading fills both maps without marking the data dirty. upsert and remove update both maps and
 * flag the data for the next save. Records are written back as one list under the "records" key.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class SimulatedBuildingRegistry extends SavedData {
    /**
     * Key under which the level's data storage saves and finds this data; changing it would leave
     * existing saves unread.
     */
    private static final String DATA_NAME = "hundred_years_war_simulated_buildings";

    /**
     * Insertion-ordered, so save writes records in the order they were first added; upserting an
     * existing id replaces the value but keeps its slot.
     */
    private final Map<UUID, SimulatedBuildingRecord> recordsById = new LinkedHashMap<>();
    private final SimulatedBuildingSpatialIndex spatialIndex = new SimulatedBuildingSpatialIndex();

    public static SimulatedBuildingRegistry get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        // Creates an empty registry when nothing is stored, otherwise loads through the tag
        // constructor; no data-fix type is passed, so stored tags are read unchanged.
        return storage.computeIfAbsent(
                new SavedData.Factory<>(SimulatedBuildingRegistry::new, SimulatedBuildingRegistry::new, null),
                DATA_NAME
        );
    }

    public static SimulatedBuildingRegistry get(MinecraftServer server) {
        // Every caller that goes through the server shares the overworld's registry, whatever
        // level it works in.
        return get(server.overworld());
    }

    public SimulatedBuildingRegistry() {
    }

    public SimulatedBuildingRegistry(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) {
            return;
        }
        // A missing "records" key yields an empty list, so a blank tag loads as an empty registry.
        ListTag recordList = tag.getList("records", Tag.TAG_COMPOUND);
        for (int i = 0; i < recordList.size(); i++) {
            SimulatedBuildingRecord record = SimulatedBuildingRecord.load(recordList.getCompound(i));
            putLoadedRecord(record);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag recordList = new ListTag();
        for (SimulatedBuildingRecord record : recordsById.values()) {
            recordList.add(record.save());
        }
        tag.put("records", recordList);
        return tag;
    }

    public void upsert(SimulatedBuildingRecord record) {
        if (record == null || record.simulationBuildingId() == null) {
            return;
        }
        // Replacing an existing id also makes the index drop that building's old chunk
        // reservations before adding the new ones.
        recordsById.put(record.simulationBuildingId(), record);
        spatialIndex.upsert(record);
        setDirty();
    }

    public void remove(UUID simulationBuildingId) {
        if (simulationBuildingId == null) {
            return;
        }
        SimulatedBuildingRecord removed = recordsById.remove(simulationBuildingId);
        // Unknown ids change nothing and leave the data unflagged.
        if (removed == null) {
            return;
        }
        spatialIndex.remove(simulationBuildingId);
        setDirty();
    }

    public SimulatedBuildingRecord get(UUID simulationBuildingId) {
        return simulationBuildingId == null ? null : recordsById.get(simulationBuildingId);
    }

    public List<SimulatedBuildingRecord> getAllRecords() {
        // Immutable snapshot in saved order; later upserts don't alter it.
        return List.copyOf(recordsById.values());
    }

    public boolean hasChunkReservation(long chunkKey) {
        return spatialIndex.hasChunkReservation(chunkKey);
    }

    public List<SimulatedBuildingRecord> getByChunk(long chunkKey) {
        return spatialIndex.getByChunk(chunkKey);
    }

    public List<SimulatedBuildingRecord> findIntersecting(BlockPos minPos, BlockPos maxPos) {
        return spatialIndex.findIntersecting(minPos, maxPos);
    }

    /**
     * Same as upsert without setDirty, since records read from the tag already match what is
     * saved.
     */
    private void putLoadedRecord(SimulatedBuildingRecord record) {
        if (record == null || record.simulationBuildingId() == null) {
            return;
        }
        recordsById.put(record.simulationBuildingId(), record);
        spatialIndex.upsert(record);
    }
}
