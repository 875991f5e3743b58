/*
 * Keeps generation region records as world saved data and maintains two in-memory indexes derived
 * from them: per-dimension reference counts of hidden chunks, and barrier bounds held in a
 * HywBarrierManager. Records enter through the loading constructor or through upsert, and leave
 * through remove. Each change is compared with the stored record so that only the index entries
 * and runtime effects that actually differ are touched. Runtime effects are hiding or showing
 * chunks through ChunkVisibilityManager and requesting or releasing full generation through
 * HywChunkManager. They run only once a ServerLevel is attached, which get does on every lookup.
 * Only the records are saved; both indexes are rebuilt from them on load.
 */
package minelio.hundred_years_war.main.generation.materialization;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.generation.GenerationScope;

public final class HYWGenerationRegionManager extends SavedData {
    /**
     * Key under which the level's data storage saves this object; saves written under another key
     * are not read back.
     */
    private static final String DATA_NAME = "hundred_years_war_generation_regions";

    /**
     * Records keyed by region id; the LinkedHashMap keeps the order in which ids were first added,
     * and save and getActiveRegions follow that order.
     */
    private final Map<UUID, HYWGenerationRegionRecord> regionsById = new LinkedHashMap<>();
    /**
     * For each dimension, the number of hidden-phase records that hide each packed chunk key; a
     * chunk counts as hidden while its count is above zero.
     */
    private final Map<ResourceKey<Level>, Long2IntOpenHashMap> hiddenChunkCountsByDimension = new LinkedHashMap<>();
    private final HywBarrierManager barrierManager = new HywBarrierManager();
    /**
     * Level that runtime effects are applied to; it is never saved and is set by get.
     */
    private transient ServerLevel attachedLevel;

    /**
     * computeIfAbsent either builds the manager from saved NBT through the two-argument
     * constructor or creates an empty one. The level is attached on every call, but attachLevel
     * returns at once when it is the same level.
     */
    public static HYWGenerationRegionManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        HYWGenerationRegionManager manager = storage.computeIfAbsent(
                new SavedData.Factory<>(HYWGenerationRegionManager::new, HYWGenerationRegionManager::new, null),
                DATA_NAME
        );
        manager.attachLevel(level);
        return manager;
    }

    public HYWGenerationRegionManager() {
    }

    /**
     * Rebuilds the records and both indexes from saved NBT; a missing list reads as empty. Runtime
     * effects are not applied here because no level is attached yet.
     */
    public HYWGenerationRegionManager(CompoundTag tag, HolderLookup.Provider registries) {
        this();
        if (tag == null) {
            return;
        }
        ListTag regions = tag.getList("regions", Tag.TAG_COMPOUND);
        for (int i = 0; i < regions.size(); i++) {
            HYWGenerationRegionRecord record = HYWGenerationRegionRecord.load(regions.getCompound(i));
            putLoadedRecord(record);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag regions = new ListTag();
        for (HYWGenerationRegionRecord record : regionsById.values()) {
            regions.add(record.save());
        }
        tag.put("regions", regions);
        return tag;
    }

    /**
     * Null records and records without an id are ignored. If every stored field except
     * lastStateChangeTime matches the previous record, the call returns without marking dirty, so
     * a change to that field alone is not stored. The record is stored first, then the indexes are
     * synced, then runtime effects.
     */
    public void upsert(HYWGenerationRegionRecord record) {
        if (record == null || record.regionId() == null) {
            return;
        }
        HYWGenerationRegionRecord previous = regionsById.get(record.regionId());
        if (hasSamePersistentState(previous, record)) {
            return;
        }
        regionsById.put(record.regionId(), record);
        syncIndexState(previous, record);
        syncRuntimeState(previous, record);
        setDirty();
    }

    /**
     * Unindexing and detaching use the removed record's own phase and dimension, so they undo
     * exactly what that record set up.
     */
    public void remove(UUID regionId) {
        if (regionId == null) {
            return;
        }
        HYWGenerationRegionRecord removed = regionsById.remove(regionId);
        if (removed == null) {
            return;
        }
        unindexRecord(removed);
        detachRuntimeState(removed);
        setDirty();
    }

    public HYWGenerationRegionRecord get(UUID regionId) {
        return regionId == null ? null : regionsById.get(regionId);
    }

    /**
     * Immutable snapshot of every stored record, whatever its phase.
     */
    public List<HYWGenerationRegionRecord> getActiveRegions() {
        return List.copyOf(regionsById.values());
    }

    /**
     * Searches every dimension because the packed key carries no dimension; it returns true if any
     * dimension hides that key.
     */
    public boolean isChunkHidden(long chunkKey) {
        for (Long2IntOpenHashMap counts : hiddenChunkCountsByDimension.values()) {
            if (counts.get(chunkKey) > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isChunkHidden(ResourceKey<Level> dimension, long chunkKey) {
        if (dimension == null) {
            return false;
        }
        Long2IntOpenHashMap counts = hiddenChunkCountsByDimension.get(dimension);
        return counts != null && counts.get(chunkKey) > 0;
    }

    public HywBarrierManager getBarrierManager() {
        return barrierManager;
    }

    /**
     * Unlike upsert, this applies no runtime effects and does not mark the data dirty, since it
     * only runs while loading.
     */
    private void putLoadedRecord(HYWGenerationRegionRecord record) {
        if (record == null || record.regionId() == null) {
            return;
        }
        regionsById.put(record.regionId(), record);
        indexRecord(record);
    }

    /**
     * Compares by identity. When a different level is passed, every record is attached to it.
     * Passing null clears the attachment without applying anything.
     */
    private void attachLevel(ServerLevel level) {
        if (attachedLevel == level) {
            return;
        }
        attachedLevel = level;
        if (attachedLevel == null) {
            return;
        }
        for (HYWGenerationRegionRecord record : regionsById.values()) {
            attachRuntimeState(record);
        }
    }

    /**
     * Only hidden-phase records are indexed. They add one to the count of each hidden chunk and
     * get barrier bounds.
     */
    private void indexRecord(HYWGenerationRegionRecord record) {
        if (!isHiddenPhase(record.phase())) {
            return;
        }
        updateHiddenChunkCounts(record.dimension(), record.hiddenChunks(), true);
        barrierManager.upsert(record);
    }

    /**
     * Relies on the record's phase and chunks, so it must be given the same record that was
     * indexed; otherwise the counts would drift.
     */
    private void unindexRecord(HYWGenerationRegionRecord record) {
        if (!isHiddenPhase(record.phase())) {
            return;
        }
        updateHiddenChunkCounts(record.dimension(), record.hiddenChunks(), false);
        barrierManager.remove(record.regionId());
    }

    /**
     * When the dimension is unchanged and matches the attached level, only the differences are
     * sent. Visibility is re-sent when the hidden flag or the chunk set changed. The
     * full-generation request is re-sent when the need for it flipped or the required chunks
     * changed. In every other case the old record is detached and the new one attached, and each
     * of those steps skips records outside the attached level's dimension.
     */
    private void syncRuntimeState(HYWGenerationRegionRecord previous, HYWGenerationRegionRecord current) {
        if (attachedLevel == null) {
            return;
        }
        if (previous == null) {
            attachRuntimeState(current);
            return;
        }
        if (previous.dimension().equals(current.dimension()) && current.dimension().equals(attachedLevel.dimension())) {
            boolean previousHidden = isHiddenPhase(previous.phase());
            boolean currentHidden = isHiddenPhase(current.phase());
            if (previousHidden != currentHidden || !previous.hiddenChunks().equals(current.hiddenChunks())) {
                ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(attachedLevel);
                if (currentHidden) {
                    visibilityManager.hideRegion(current.regionId(), toChunkPosList(current.hiddenChunks()));
                } else {
                    visibilityManager.showRegion(current.regionId());
                }
            }
            boolean previousRequiresFull = requiresGenerationFull(previous.phase());
            boolean currentRequiresFull = requiresGenerationFull(current.phase());
            // For example, WAITING_FULL to CATCHING_UP with the same placement needs full
            // generation on both sides and the chunk sets are equal, so nothing is re-requested.
            if (previousRequiresFull != currentRequiresFull
                    || (currentRequiresFull && !generationFullChunks(previous).equals(generationFullChunks(current)))) {
                HywChunkManager chunkManager = HywChunkManager.get(attachedLevel);
                if (currentRequiresFull) {
                    chunkManager.requestGenerationRegionFull(current.regionId(), toChunkPosList(generationFullChunks(current)));
                } else {
                    chunkManager.releaseGenerationRegionFull(current.regionId());
                }
            }
            return;
        }
        detachRuntimeState(previous);
        attachRuntimeState(current);
    }

    /**
     * The indexes are left alone when neither record is hidden, or when both are hidden in the
     * same dimension with equal chunk sets.
     */
    private void syncIndexState(HYWGenerationRegionRecord previous, HYWGenerationRegionRecord current) {
        if (previous == null) {
            indexRecord(current);
            return;
        }
        boolean previousHidden = isHiddenPhase(previous.phase());
        boolean currentHidden = isHiddenPhase(current.phase());
        boolean sameHiddenIndex = previousHidden == currentHidden
                && (!currentHidden
                || (previous.dimension().equals(current.dimension())
                && previous.hiddenChunks().equals(current.hiddenChunks())));
        if (sameHiddenIndex) {
            return;
        }
        // The old record is unindexed before the new one is indexed because both share a region
        // id; in the reverse order, barrierManager.remove would delete the barrier just added.
        unindexRecord(previous);
        indexRecord(current);
    }

    /**
     * Covers every component except lastStateChangeTime. Float.compare treats NaN as equal to NaN
     * and 0.0 as different from -0.0.
     */
    private static boolean hasSamePersistentState(HYWGenerationRegionRecord previous, HYWGenerationRegionRecord current) {
        return previous != null
                && Objects.equals(previous.regionId(), current.regionId())
                && Objects.equals(previous.simulationBuildingId(), current.simulationBuildingId())
                && Objects.equals(previous.dimension(), current.dimension())
                && previous.phase() == current.phase()
                && Objects.equals(previous.placement(), current.placement())
                && Objects.equals(previous.hiddenChunks(), current.hiddenChunks())
                && Float.compare(previous.frozenSimulationProgress(), current.frozenSimulationProgress()) == 0
                && Objects.equals(previous.realBuildingId(), current.realBuildingId())
                && Objects.equals(previous.activeWorldTaskId(), current.activeWorldTaskId())
                && previous.createdAt() == current.createdAt();
    }

    /**
     * Applies the record's phase to both managers. It sends show and release explicitly for
     * non-hidden phases so that earlier state for the same region id is cleared. It does nothing
     * without a level, on a level that is not a generation level, or for a record in another
     * dimension.
     */
    private void attachRuntimeState(HYWGenerationRegionRecord record) {
        if (attachedLevel == null
                || record == null
                || !GenerationScope.isGenerationLevel(attachedLevel)
                || !record.dimension().equals(attachedLevel.dimension())) {
            return;
        }

        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(attachedLevel);
        HywChunkManager chunkManager = HywChunkManager.get(attachedLevel);
        List<ChunkPos> chunkPositions = toChunkPosList(record.hiddenChunks());
        if (isHiddenPhase(record.phase())) {
            visibilityManager.hideRegion(record.regionId(), chunkPositions);
        } else {
            visibilityManager.showRegion(record.regionId());
        }
        if (requiresGenerationFull(record.phase())) {
            chunkManager.requestGenerationRegionFull(record.regionId(), toChunkPosList(generationFullChunks(record)));
        } else {
            chunkManager.releaseGenerationRegionFull(record.regionId());
        }
    }

    /**
     * Shows the region and releases full generation whatever the record's phase, under the same
     * guards as attachRuntimeState.
     */
    private void detachRuntimeState(HYWGenerationRegionRecord record) {
        if (attachedLevel == null
                || record == null
                || !GenerationScope.isGenerationLevel(attachedLevel)
                || !record.dimension().equals(attachedLevel.dimension())) {
            return;
        }

        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(attachedLevel);
        HywChunkManager chunkManager = HywChunkManager.get(attachedLevel);
        visibilityManager.showRegion(record.regionId());
        chunkManager.releaseGenerationRegionFull(record.regionId());
    }

    // Reference-counts hidden chunks per dimension so overlapping regions can share chunks.
    private void updateHiddenChunkCounts(ResourceKey<Level> dimension, Set<Long> hiddenChunks, boolean add) {
        if (dimension == null || hiddenChunks == null || hiddenChunks.isEmpty()) {
            return;
        }

        Long2IntOpenHashMap counts = hiddenChunkCountsByDimension.computeIfAbsent(dimension, ignored -> {
            Long2IntOpenHashMap map = new Long2IntOpenHashMap();
            map.defaultReturnValue(0);
            return map;
        });

        // Suppose two regions both hide chunk K: adding them takes K's count from 0 to 1, then 2.
        // Removing one drops it to 1, so K stays hidden. Removing the second takes the current <=
        // 1 branch and deletes K. Removing a key that was never added reads the default 0 and
        // removes nothing.
        for (long chunkKey : hiddenChunks) {
            int current = counts.get(chunkKey);
            if (add) {
                counts.put(chunkKey, current + 1);
            } else if (current <= 1) {
                counts.remove(chunkKey);
            } else {
                counts.put(chunkKey, current - 1);
            }
        }

        // Empty per-dimension maps are dropped, including one just created by computeIfAbsent
        // during a removal, so isChunkHidden(long) never scans empty maps.
        if (counts.isEmpty()) {
            hiddenChunkCountsByDimension.remove(dimension);
        }
    }

    /**
     * Any other phase, such as LIVE_VISIBLE_PENDING_CLEANUP, counts as visible, and its chunks are
     * neither counted nor given a barrier.
     */
    private static boolean isHiddenPhase(RegionPhase phase) {
        return phase == RegionPhase.PROBING_HIDDEN
                || phase == RegionPhase.WAITING_FULL
                || phase == RegionPhase.CATCHING_UP;
    }

    /**
     * Full generation is needed only after the probe phase, while the region waits for full chunks
     * or catches up.
     */
    private static boolean requiresGenerationFull(RegionPhase phase) {
        return phase == RegionPhase.WAITING_FULL || phase == RegionPhase.CATCHING_UP;
    }

    /**
     * Each packed long is unpacked into chunk X and Z by the ChunkPos(long) constructor.
     */
    private static List<ChunkPos> toChunkPosList(Set<Long> hiddenChunks) {
        if (hiddenChunks == null || hiddenChunks.isEmpty()) {
            return List.of();
        }
        List<ChunkPos> chunkPositions = new ArrayList<>(hiddenChunks.size());
        for (long chunkKey : hiddenChunks) {
            chunkPositions.add(new ChunkPos(chunkKey));
        }
        return chunkPositions;
    }

    // Prefers the placement's required chunks and falls back to the hidden chunks.
    private static Set<Long> generationFullChunks(HYWGenerationRegionRecord record) {
        if (record == null
                || record.placement() == null
                || record.placement().requiredChunks() == null
                || record.placement().requiredChunks().isEmpty()) {
            return record == null ? Set.of() : record.hiddenChunks();
        }
        return record.placement().requiredChunks();
    }
}
