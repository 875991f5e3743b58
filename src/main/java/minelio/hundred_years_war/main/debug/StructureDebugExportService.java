/*
 * Writes a plain-text snapshot of the structure-generation state around one player to a file under
 * the world folder. exportForPlayer sizes a square chunk window from the server view distance.
 * capture pulls records from six managers and narrows each set to that window. render then turns
 * the resulting DebugSnapshot into labelled sections. Hidden chunks in the window are matched
 * against the already-narrowed record lists, so a hidden chunk only lists owners that themselves
 * touch the window.
 */
package minelio.hundred_years_war.main.debug;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRecord;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRegistry;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/**
 * Static-only helper: the private constructor blocks instantiation, and the only field is an
 * immutable formatter, so separate exports share no mutable state.
 */
public final class StructureDebugExportService {
    /**
     * Millisecond precision gives two exports by the same player in the same second distinct file
     * names; the pattern produces only digits, hyphens and an underscore, so the timestamp part
     * needs no sanitizing.
     */
    private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    private StructureDebugExportService() {
    }

    /**
     * Captures the state around the player, writes the report, and returns the path of the file it
     * wrote; any IOException from creating the folder or writing propagates to the caller.
     */
    public static Path exportForPlayer(ServerPlayer player) throws IOException {
        ServerLevel level = player.serverLevel();
        // The window radius follows the server-wide view distance, clamped to at least one chunk;
        // a view distance of 10 gives a 21 by 21 chunk square centred on the player's chunk.
        int radiusChunks = Math.max(1, player.getServer().getPlayerList().getViewDistance());
        ChunkPos centerChunk = player.chunkPosition();

        // The snapshot is taken first so its generatedAt time stamps both the file name and the
        // report header, keeping the two in agreement.
        DebugSnapshot snapshot = capture(level, player, centerChunk, radiusChunks);
        Path debugDir = player.getServer()
                .getWorldPath(LevelResource.ROOT)
                .resolve("debug")
                .resolve("hyw");
        // createDirectories does nothing when the folder already exists, so repeated exports reuse
        // it.
        Files.createDirectories(debugDir);

        // Player name and dimension id pass through sanitizeForFileName; a dimension id of
        // minecraft:overworld becomes minecraft_overworld because the colon is not in the kept
        // set.
        String fileName = String.format(
                Locale.ROOT,
                "structure-debug-%s-%s-%s.txt",
                FILE_TIMESTAMP.format(snapshot.generatedAt()),
                sanitizeForFileName(player.getGameProfile().getName()),
                sanitizeForFileName(level.dimension().location().toString())
        );
        Path outputPath = debugDir.resolve(fileName);

        // CREATE with TRUNCATE_EXISTING means a file name collision overwrites the older file
        // instead of appending to it.
        Files.writeString(
                outputPath,
                render(snapshot),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );

        return outputPath;
    }

    /**
     * Keeps simulated buildings in the given dimension whose placement touches the window, either
     * through a required chunk or through its block bounds. It returns them as an immutable list
     * sorted by anchor chunk X, then Z, then id string, so identical input always yields the same
     * order.
     */
    static List<SimulatedBuildingRecord> collectSimulatedBuildingsInWindow(
            Collection<SimulatedBuildingRecord> records,
            ResourceKey<Level> dimension,
            ChunkPos center,
            int radiusChunks
    ) {
        // Null or empty input returns an empty immutable list at once.
        if (records == null || records.isEmpty()) {
            return List.of();
        }

        List<SimulatedBuildingRecord> result = new java.util.ArrayList<>();
        for (SimulatedBuildingRecord record : records) {
            // The null check comes before the dimension call, so a null entry is skipped rather
            // than dereferenced.
            if (record == null || !dimension.equals(record.dimension())) {
                continue;
            }
            SimulatedBuildingPlacement placement = record.placement();
            // Records without a placement are dropped here, which also keeps the sort below and
            // the renderer from reading a null placement.
            if (placement == null) {
                continue;
            }
            if (!intersectsWindow(placement.requiredChunks(), placement.minPos(), placement.maxPos(), center, radiusChunks)) {
                continue;
            }
            result.add(record);
        }
        // Ties on anchor chunk are broken by the UUID's string form, so two buildings sharing an
        // anchor chunk always print in a fixed order.
        result.sort(Comparator
                .comparingInt((SimulatedBuildingRecord record) -> record.placement().anchorChunk().x)
                .thenComparingInt(record -> record.placement().anchorChunk().z)
                .thenComparing(record -> record.simulationBuildingId().toString()));
        return List.copyOf(result);
    }

    /**
     * Same window filter as for simulated buildings, but a region is tested through its hidden
     * chunks instead of required chunks, and ties sort by region id.
     */
    static List<HYWGenerationRegionRecord> collectRegionsInWindow(
            Collection<HYWGenerationRegionRecord> records,
            ResourceKey<Level> dimension,
            ChunkPos center,
            int radiusChunks
    ) {
        if (records == null || records.isEmpty()) {
            return List.of();
        }

        List<HYWGenerationRegionRecord> result = new java.util.ArrayList<>();
        for (HYWGenerationRegionRecord record : records) {
            if (record == null || !dimension.equals(record.dimension())) {
                continue;
            }
            if (!intersectsWindow(record.hiddenChunks(), record.placement().minPos(), record.placement().maxPos(), center, radiusChunks)) {
                continue;
            }
            result.add(record);
        }
        result.sort(Comparator
                .comparingInt((HYWGenerationRegionRecord record) -> record.placement().anchorChunk().x)
                .thenComparingInt(record -> record.placement().anchorChunk().z)
                .thenComparing(record -> record.regionId().toString()));
        return List.copyOf(result);
    }

    /**
     * Position slots carry no dimension here, so only the window test applies. A slot matches
     * through a related chunk or, failing that, its block position used as both corners of a
     * one-block box.
     */
    static List<StructurePositionGenerationRecord> collectPositionSlotsInWindow(
            Collection<StructurePositionGenerationRecord> records,
            ChunkPos center,
            int radiusChunks
    ) {
        if (records == null || records.isEmpty()) {
            return List.of();
        }

        List<StructurePositionGenerationRecord> result = new java.util.ArrayList<>();
        for (StructurePositionGenerationRecord record : records) {
            if (record == null) {
                continue;
            }
            // A missing position yields null for both corners, and intersectsWindow then decides
            // on related chunks alone.
            BlockPos position = record.position() == null ? null : record.position().getPosition();
            if (!intersectsWindow(record.relatedChunks(), position, position, center, radiusChunks)) {
                continue;
            }
            result.add(record);
        }
        // Slots are ordered by the raw packed grid key, so the order is numeric on that long
        // rather than by X then Z.
        result.sort(Comparator.comparingLong(StructurePositionGenerationRecord::gridKey));
        return List.copyOf(result);
    }

    /**
     * Returns the non-null chunk keys inside the square window as an immutable set; its iteration
     * order is unspecified, so printers sort it through formatChunkKeySet.
     */
    static Set<Long> filterChunkKeysInWindow(Collection<Long> chunkKeys, ChunkPos center, int radiusChunks) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return Set.of();
        }

        LinkedHashSet<Long> filtered = new LinkedHashSet<>();
        for (Long chunkKey : chunkKeys) {
            if (chunkKey == null) {
                continue;
            }
            if (isChunkInWindow(chunkKey, center, radiusChunks)) {
                filtered.add(chunkKey);
            }
        }
        return Set.copyOf(filtered);
    }

    /**
     * For each hidden chunk, lists every record of each kind that claims it, giving one
     * HiddenChunkOwnership per non-null key in ascending chunk X then Z. Each chunk scans all five
     * lists, so cost grows with chunks times records. A hidden chunk with no owner still gets an
     * entry with five empty lists.
     */
    static List<HiddenChunkOwnership> collectHiddenChunkOwnership(
            Collection<Long> hiddenChunkKeys,
            Collection<SimulatedBuildingRecord> buildings,
            Collection<HYWGenerationRegionRecord> regions,
            Collection<StructurePositionGenerationRecord> positionSlots,
            Collection<TaskDebugEntry> tasks,
            Collection<PlacedBuildingSummary> placedBuildings
    ) {
        if (hiddenChunkKeys == null || hiddenChunkKeys.isEmpty()) {
            return List.of();
        }

        List<HiddenChunkOwnership> result = new java.util.ArrayList<>();
        // Null collections become empty lists, so the loops below need no null checks; List.copyOf
        // also requires each collection to hold no null elements.
        List<SimulatedBuildingRecord> safeBuildings = buildings == null ? List.of() : List.copyOf(buildings);
        List<HYWGenerationRegionRecord> safeRegions = regions == null ? List.of() : List.copyOf(regions);
        List<StructurePositionGenerationRecord> safePositionSlots = positionSlots == null ? List.of() : List.copyOf(positionSlots);
        List<TaskDebugEntry> safeTasks = tasks == null ? List.of() : List.copyOf(tasks);
        List<PlacedBuildingSummary> safePlacedBuildings = placedBuildings == null ? List.of() : List.copyOf(placedBuildings);

        List<Long> sortedChunkKeys = new java.util.ArrayList<>(hiddenChunkKeys.size());
        for (Long chunkKey : hiddenChunkKeys) {
            if (chunkKey != null) {
                sortedChunkKeys.add(chunkKey);
            }
        }
        // Keys are decoded to ChunkPos for sorting, so the order is by X then Z rather than by the
        // packed long, which keeps Z in its high bits.
        sortedChunkKeys.sort(Comparator
                .comparingInt((Long key) -> new ChunkPos(key).x)
                .thenComparingInt(key -> new ChunkPos(key).z));

        for (long chunkKey : sortedChunkKeys) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);

            List<UUID> simulationBuildingIds = new java.util.ArrayList<>();
            for (SimulatedBuildingRecord building : safeBuildings) {
                // A simulated building owns its required chunks, or only its anchor chunk when it
                // lists none; see collectOwnedChunkKeys.
                if (collectOwnedChunkKeys(building.placement()).contains(chunkKey)) {
                    simulationBuildingIds.add(building.simulationBuildingId());
                }
            }

            List<UUID> regionIds = new java.util.ArrayList<>();
            for (HYWGenerationRegionRecord region : safeRegions) {
                // The primitive key is boxed for contains, which matches Long elements by value.
                if (region.hiddenChunks().contains(chunkKey)) {
                    regionIds.add(region.regionId());
                }
            }

            List<Long> positionSlotGridKeys = new java.util.ArrayList<>();
            for (StructurePositionGenerationRecord positionSlot : safePositionSlots) {
                if (positionSlot.relatedChunks().contains(chunkKey)) {
                    // Position slots are referenced by grid key instead of UUID; the renderer
                    // prints each key decoded as coordinates.
                    positionSlotGridKeys.add(positionSlot.gridKey());
                }
            }

            List<UUID> worldTaskIds = new java.util.ArrayList<>();
            for (TaskDebugEntry task : safeTasks) {
                // Tasks match on their full chunk set, not just the in-window subset; the chunk
                // itself is already known to be inside the window.
                if (task.chunkKeys().contains(chunkKey)) {
                    worldTaskIds.add(task.taskId());
                }
            }

            List<UUID> placedBuildingIds = new java.util.ArrayList<>();
            for (PlacedBuildingSummary placedBuilding : safePlacedBuildings) {
                // Placed buildings match on the chunks derived from their block bounds in
                // computeCoveredChunks.
                if (placedBuilding.coveredChunks().contains(chunkKey)) {
                    placedBuildingIds.add(placedBuilding.buildingId());
                }
            }

            result.add(new HiddenChunkOwnership(
                    chunkPos,
                    List.copyOf(simulationBuildingIds),
                    List.copyOf(regionIds),
                    List.copyOf(positionSlotGridKeys),
                    List.copyOf(worldTaskIds),
                    List.copyOf(placedBuildingIds)
            ));
        }

        return List.copyOf(result);
    }

    /**
     * Loads each manager for this level, narrows each data set to the window, and packs the
     * results with the capture time into a DebugSnapshot. The ownership step runs last because it
     * takes the filtered lists built above as its inputs.
     */
    private static DebugSnapshot capture(ServerLevel level, ServerPlayer player, ChunkPos centerChunk, int radiusChunks) {
        // The simulated-building registry comes from the server rather than the level, so its
        // records can span dimensions; collectSimulatedBuildingsInWindow keeps only this level's
        // dimension.
        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(level.getServer());
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        StructurePositionGenerationRegistry positionGenerationRegistry =
                StructurePositionGenerationRegistry.get(level);
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        PlacedBuildingRegistry placedRegistry = PlacedBuildingRegistry.get(level);

        List<SimulatedBuildingRecord> simulatedBuildings = collectSimulatedBuildingsInWindow(
                simulatedRegistry.getAllRecords(),
                level.dimension(),
                centerChunk,
                radiusChunks
        );
        List<HYWGenerationRegionRecord> regions = collectRegionsInWindow(
                regionManager.getActiveRegions(),
                level.dimension(),
                centerChunk,
                radiusChunks
        );
        List<StructurePositionGenerationRecord> positionSlots = collectPositionSlotsInWindow(
                positionGenerationRegistry.getAllRecords(),
                centerChunk,
                radiusChunks
        );
        List<TaskDebugEntry> tasks = collectTaskEntriesInWindow(
                taskManager.getActiveTasksSnapshot(),
                centerChunk,
                radiusChunks
        );
        // Placed buildings are first looked up by block radius around the player's block position
        // and then re-checked against the chunk window.
        List<PlacedBuildingSummary> placedBuildings = collectPlacedBuildingsInWindow(
                placedRegistry,
                player.blockPosition(),
                centerChunk,
                radiusChunks
        );
        // Hidden chunks from the visibility manager's snapshot are cut down to the window before
        // ownership is worked out, so ownership is computed only for chunks that will be printed.
        Set<Long> hiddenChunks = filterChunkKeysInWindow(
                visibilityManager.snapshotHiddenChunks(),
                centerChunk,
                radiusChunks
        );
        List<HiddenChunkOwnership> ownership = collectHiddenChunkOwnership(
                hiddenChunks,
                simulatedBuildings,
                regions,
                positionSlots,
                tasks,
                placedBuildings
        );

        return new DebugSnapshot(
                LocalDateTime.now(),
                player.getGameProfile().getName(),
                level.dimension(),
                centerChunk,
                radiusChunks,
                simulatedBuildings,
                regions,
                positionSlots,
                tasks,
                placedBuildings,
                hiddenChunks,
                ownership
        );
    }

    /**
     * Turns BuildingTask objects into immutable TaskDebugEntry values for tasks touching the
     * window. Each entry keeps all of the task's chunk keys and their in-window subset, so
     * rendering needs no further access to the task.
     */
    private static List<TaskDebugEntry> collectTaskEntriesInWindow(
            Collection<BuildingTask> tasks,
            ChunkPos center,
            int radiusChunks
    ) {
        if (tasks == null || tasks.isEmpty()) {
            return List.of();
        }

        List<TaskDebugEntry> result = new java.util.ArrayList<>();
        for (BuildingTask task : tasks) {
            if (task == null) {
                continue;
            }
            Set<Long> allChunkKeys = collectTaskChunkKeys(task);
            // The entrance serves as both box corners, so a task with no chunk in range can still
            // match when its entrance lies inside the window's block bounds.
            if (!intersectsWindow(allChunkKeys, task.getEntrancePos(), task.getEntrancePos(), center, radiusChunks)) {
                continue;
            }
            // The in-window subset is stored beside the full set so the report can show both the
            // total count and which chunks fall in range.
            Set<Long> chunkKeysInWindow = filterChunkKeysInWindow(allChunkKeys, center, radiusChunks);
            result.add(new TaskDebugEntry(
                    task.getTaskId(),
                    task.getTemplateId(),
                    task.getTemplateName(),
                    task.getProgress(),
                    task.isCompleted(),
                    task.isFailed(),
                    task.isPreparing(),
                    task.getFailureReason(),
                    task.getPlacedBlocks(),
                    task.getFailedBlocks(),
                    task.getTotalPlacementCount(),
                    task.getRegisteredBuildingId(),
                    task.getEntrancePos(),
                    allChunkKeys,
                    chunkKeysInWindow
            ));
        }
        // Tasks without an entrance sort first, because Integer.MIN_VALUE is below any real chunk
        // coordinate; the rest go by entrance chunk X, then Z, then task id string.
        result.sort(Comparator
                .comparingInt((TaskDebugEntry task) -> task.entrancePos() == null ? Integer.MIN_VALUE : new ChunkPos(task.entrancePos()).x)
                .thenComparingInt(task -> task.entrancePos() == null ? Integer.MIN_VALUE : new ChunkPos(task.entrancePos()).z)
                .thenComparing(task -> task.taskId().toString()));
        return List.copyOf(result);
    }

    /**
     * Queries the registry by a block radius, then applies the chunk-window test, so only
     * buildings whose chunks or bounds meet the square chunk window remain.
     */
    private static List<PlacedBuildingSummary> collectPlacedBuildingsInWindow(
            PlacedBuildingRegistry registry,
            BlockPos centerPos,
            ChunkPos centerChunk,
            int radiusChunks
    ) {
        if (registry == null) {
            return List.of();
        }

        // Chunk radius times 16 blocks, never below 16: a radius of 10 gives 160 blocks, and a
        // radius of 1 gives 16.
        int radiusBlocks = Math.max(16, radiusChunks << 4);
        List<PlacedBuilding> placedBuildings = registry.getBuildingsInArea(centerPos, radiusBlocks);
        if (placedBuildings.isEmpty()) {
            return List.of();
        }

        List<PlacedBuildingSummary> result = new java.util.ArrayList<>();
        for (PlacedBuilding building : placedBuildings) {
            if (building == null) {
                continue;
            }
            // Covered chunks are derived from the bounds here for the window test and again below
            // for the stored summary; both calls use the same corners, so they give the same set.
            if (!intersectsWindow(computeCoveredChunks(building.getMinPos(), building.getMaxPos()), building.getMinPos(), building.getMaxPos(), centerChunk, radiusChunks)) {
                continue;
            }

            Set<Long> coveredChunks = computeCoveredChunks(building.getMinPos(), building.getMaxPos());
            result.add(new PlacedBuildingSummary(
                    building.getBuildingId(),
                    building.getTemplateId(),
                    building.getTemplateName(),
                    building.isDamaged(),
                    building.getEntrancePos(),
                    building.getMinPos(),
                    building.getMaxPos(),
                    coveredChunks,
                    filterChunkKeysInWindow(coveredChunks, centerChunk, radiusChunks)
            ));
        }
        // Placed buildings sort by their min corner's block X, then Z, then id string, whereas the
        // other lists sort by chunk.
        result.sort(Comparator
                .comparingInt((PlacedBuildingSummary building) -> building.minPos().getX())
                .thenComparingInt(building -> building.minPos().getZ())
                .thenComparing(building -> building.buildingId().toString()));
        return List.copyOf(result);
    }

    /**
     * Builds the task's chunk set from its required chunks, skipping null entries. Only when none
     * remain does it fall back to the single chunk holding the entrance. With no required chunks
     * and no entrance the set is empty, and such a task cannot match the window.
     */
    private static Set<Long> collectTaskChunkKeys(BuildingTask task) {
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        List<ChunkPos> requiredChunks = task.getRequiredChunks();
        if (requiredChunks != null) {
            for (ChunkPos chunkPos : requiredChunks) {
                if (chunkPos != null) {
                    chunkKeys.add(chunkPos.toLong());
                }
            }
        }
        if (chunkKeys.isEmpty() && task.getEntrancePos() != null) {
            chunkKeys.add(new ChunkPos(task.getEntrancePos()).toLong());
        }
        return Set.copyOf(chunkKeys);
    }

    /**
     * Owned chunks of a simulated placement: the required chunks when that collection is
     * non-empty, otherwise the anchor chunk alone, otherwise an empty set.
     */
    private static Set<Long> collectOwnedChunkKeys(SimulatedBuildingPlacement placement) {
        if (placement == null) {
            return Set.of();
        }
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        if (placement.requiredChunks() != null && !placement.requiredChunks().isEmpty()) {
            chunkKeys.addAll(placement.requiredChunks());
        } else if (placement.anchorChunk() != null) {
            chunkKeys.add(placement.anchorChunk().toLong());
        }
        return Set.copyOf(chunkKeys);
    }

    /**
     * Every chunk spanned by the block box from minPos to maxPos inclusive, with Y ignored. The
     * arithmetic shift by 4 floors toward negative infinity, so block X -5 lands in chunk -1.
     * Bounds from (-5,64,10) to (20,70,40) give chunk X -1..1 and Z 0..2, nine chunks.
     */
    private static Set<Long> computeCoveredChunks(BlockPos minPos, BlockPos maxPos) {
        if (minPos == null || maxPos == null) {
            return Set.of();
        }
        int minChunkX = minPos.getX() >> 4;
        int maxChunkX = maxPos.getX() >> 4;
        int minChunkZ = minPos.getZ() >> 4;
        int maxChunkZ = maxPos.getZ() >> 4;
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunkKeys.add(new ChunkPos(chunkX, chunkZ).toLong());
            }
        }
        return Set.copyOf(chunkKeys);
    }

    /**
     * True when any non-null chunk key lies in the window. Otherwise it tests whether the block
     * box overlaps the window's block bounds on X and Z. That fallback also runs when chunk keys
     * were given but all lay outside, and a null corner makes it false.
     */
    private static boolean intersectsWindow(
            Collection<Long> chunkKeys,
            BlockPos minPos,
            BlockPos maxPos,
            ChunkPos center,
            int radiusChunks
    ) {
        if (chunkKeys != null) {
            for (Long chunkKey : chunkKeys) {
                if (chunkKey != null && isChunkInWindow(chunkKey, center, radiusChunks)) {
                    return true;
                }
            }
        }
        if (minPos == null || maxPos == null) {
            return false;
        }
        WindowBounds bounds = WindowBounds.around(center, radiusChunks);
        // Inclusive interval overlap on each axis: with window blocks X 16..95, a box spanning X
        // 90..120 overlaps because 120 >= 16 and 90 <= 95.
        return maxPos.getX() >= bounds.minBlockX()
                && minPos.getX() <= bounds.maxBlockX()
                && maxPos.getZ() >= bounds.minBlockZ()
                && minPos.getZ() <= bounds.maxBlockZ();
    }

    /**
     * Square window test on chunk coordinates, with the key unpacked by ChunkPos's long
     * constructor: with centre (0,0) and radius 2, chunk (2,-2) is in and (3,0) is out.
     */
    private static boolean isChunkInWindow(long chunkKey, ChunkPos center, int radiusChunks) {
        ChunkPos chunkPos = new ChunkPos(chunkKey);
        return Math.abs(chunkPos.x - center.x) <= radiusChunks
                && Math.abs(chunkPos.z - center.z) <= radiusChunks;
    }

    /**
     * Builds the whole report in memory: a header with the capture context and the window in chunk
     * and block units, then six sections in a fixed order, each opening with a count line.
     */
    private static String render(DebugSnapshot snapshot) {
        WindowBounds bounds = WindowBounds.around(snapshot.centerChunk(), snapshot.radiusChunks());
        StringBuilder builder = new StringBuilder(4096);

        builder.append("HYW Structure Debug Export\n");
        builder.append("==========================\n");
        // generatedAt prints in LocalDateTime's ISO form, which carries no time zone.
        builder.append("generatedAt=").append(snapshot.generatedAt()).append('\n');
        builder.append("player=").append(snapshot.playerName()).append('\n');
        builder.append("dimension=").append(snapshot.dimension().location()).append('\n');
        builder.append("centerChunk=").append(formatChunk(snapshot.centerChunk())).append('\n');
        builder.append("radiusChunks=").append(snapshot.radiusChunks()).append('\n');
        builder.append("windowChunkX=")
                .append(bounds.minChunkX())
                .append("..")
                .append(bounds.maxChunkX())
                .append('\n');
        builder.append("windowChunkZ=")
                .append(bounds.minChunkZ())
                .append("..")
                .append(bounds.maxChunkZ())
                .append('\n');
        builder.append("windowBlockX=")
                .append(bounds.minBlockX())
                .append("..")
                .append(bounds.maxBlockX())
                .append('\n');
        builder.append("windowBlockZ=")
                .append(bounds.minBlockZ())
                .append("..")
                .append(bounds.maxBlockZ())
                .append('\n');
        // This blank line separates the header from the first section; each section also ends with
        // one, except the hidden-chunk section, which closes the report.
        builder.append('\n');

        // Centre and radius go to the sections that hold raw records, so their in-window chunk
        // subsets are computed at render time; task and placed-building entries already carry that
        // subset.
        appendSimulatedBuildings(builder, snapshot.simulatedBuildings(), snapshot.centerChunk(), snapshot.radiusChunks());
        appendPositionSlots(builder, snapshot.positionSlots(), snapshot.centerChunk(), snapshot.radiusChunks());
        appendRegions(builder, snapshot.regions(), snapshot.centerChunk(), snapshot.radiusChunks());
        appendTasks(builder, snapshot.tasks());
        appendPlacedBuildings(builder, snapshot.placedBuildings());
        appendHiddenChunks(builder, snapshot.hiddenChunks(), snapshot.hiddenOwnership());
        return builder.toString();
    }

    /**
     * Writes one block per simulated building. Placement fields are read without a null check
     * because collectSimulatedBuildingsInWindow has already dropped records whose placement is
     * null.
     */
    private static void appendSimulatedBuildings(
            StringBuilder builder,
            List<SimulatedBuildingRecord> records,
            ChunkPos centerChunk,
            int radiusChunks
    ) {
        builder.append("[Simulated Buildings] count=").append(records.size()).append('\n');
        if (records.isEmpty()) {
            builder.append("(none)\n\n");
            return;
        }

        for (SimulatedBuildingRecord record : records) {
            SimulatedBuildingPlacement placement = record.placement();
            builder.append("- id=").append(record.simulationBuildingId()).append('\n');
            builder.append("  template=").append(record.templateId()).append('\n');
            builder.append("  probe=").append(record.probeState())
                    .append(" materialization=").append(record.materializationState())
                    .append(" build=").append(record.buildState())
                    .append(" authority=").append(record.progressAuthority())
                    .append('\n');
            builder.append("  progress simulated=").append(formatFloat(record.simulatedProgress()))
                    .append(" materialized=").append(formatFloat(record.materializedProgress()))
                    .append(" effective=").append(formatFloat(record.effectiveProgress()))
                    .append(" trigger=").append(formatFloat(record.simulatedProgressAtTrigger()))
                    .append('\n');
            builder.append("  placementSource=").append(record.placementSource())
                    .append(" realBuildingId=").append(record.realBuildingId())
                    .append(" activeWorldTaskId=").append(record.activeWorldTaskId())
                    .append('\n');
            builder.append("  entrance=").append(formatBlockPos(placement.entrancePos()))
                    .append(" bounds=")
                    .append(formatBlockPos(placement.minPos()))
                    .append(" -> ")
                    .append(formatBlockPos(placement.maxPos()))
                    .append('\n');
            builder.append("  anchorChunk=").append(formatChunk(placement.anchorChunk()))
                    .append(" requiredChunksTotal=").append(placement.requiredChunks().size())
                    .append(" requiredChunksInWindow=")
                    .append(formatChunkKeySet(filterChunkKeysInWindow(placement.requiredChunks(), centerChunk, radiusChunks)))
                    .append('\n');
            builder.append("  lastProbeResult=").append(record.lastProbeResult() == null ? "null" : record.lastProbeResult()).append('\n');
        }
        builder.append('\n');
    }

    /**
     * Writes one block per region, with its hidden chunk count and the sorted in-window subset.
     */
    private static void appendRegions(
            StringBuilder builder,
            List<HYWGenerationRegionRecord> records,
            ChunkPos centerChunk,
            int radiusChunks
    ) {
        builder.append("[HYW Regions] count=").append(records.size()).append('\n');
        if (records.isEmpty()) {
            builder.append("(none)\n\n");
            return;
        }

        for (HYWGenerationRegionRecord record : records) {
            builder.append("- regionId=").append(record.regionId()).append('\n');
            builder.append("  simulationBuildingId=").append(record.simulationBuildingId())
                    .append(" phase=").append(record.phase())
                    .append(" frozenSimulationProgress=").append(formatFloat(record.frozenSimulationProgress()))
                    .append('\n');
            builder.append("  realBuildingId=").append(record.realBuildingId())
                    .append(" activeWorldTaskId=").append(record.activeWorldTaskId())
                    .append('\n');
            builder.append("  placementBounds=")
                    .append(formatBlockPos(record.placement().minPos()))
                    .append(" -> ")
                    .append(formatBlockPos(record.placement().maxPos()))
                    .append(" anchorChunk=")
                    .append(formatChunk(record.placement().anchorChunk()))
                    .append('\n');
            builder.append("  hiddenChunksTotal=").append(record.hiddenChunks().size())
                    .append(" hiddenChunksInWindow=")
                    .append(formatChunkKeySet(filterChunkKeysInWindow(record.hiddenChunks(), centerChunk, radiusChunks)))
                    .append('\n');
        }
        builder.append('\n');
    }

    /**
     * Writes one block per position slot; template, position and rotation each print null when the
     * slot has no position object.
     */
    private static void appendPositionSlots(
            StringBuilder builder,
            List<StructurePositionGenerationRecord> records,
            ChunkPos centerChunk,
            int radiusChunks
    ) {
        builder.append("[Structure Position Slots] count=").append(records.size()).append('\n');
        if (records.isEmpty()) {
            builder.append("(none)\n\n");
            return;
        }

        for (StructurePositionGenerationRecord record : records) {
            // The grid key is shown as decoded coordinates through formatGridKey, not as the raw
            // long.
            builder.append("- grid=").append(formatGridKey(record.gridKey())).append('\n');
            builder.append("  state=").append(record.state())
                    .append(" template=").append(record.position() == null ? "null" : record.position().getTemplateId())
                    .append(" position=").append(formatBlockPos(record.position() == null ? null : record.position().getPosition()))
                    .append(" rotation=").append(record.position() == null ? "null" : record.position().getRotation())
                    .append('\n');
            builder.append("  simulationBuildingId=").append(record.simulationBuildingId())
                    .append(" regionId=").append(record.regionId())
                    .append(" realBuildingId=").append(record.realBuildingId())
                    .append(" activeWorldTaskId=").append(record.activeWorldTaskId())
                    .append('\n');
            // An empty failure reason prints as (none).
            builder.append("  failureReason=").append(record.failureReason().isEmpty() ? "(none)" : record.failureReason())
                    .append('\n');
            builder.append("  relatedChunksTotal=").append(record.relatedChunks().size())
                    .append(" relatedChunksInWindow=")
                    .append(formatChunkKeySet(filterChunkKeysInWindow(record.relatedChunks(), centerChunk, radiusChunks)))
                    .append('\n');
        }
        builder.append('\n');
    }

    /**
     * Writes one block per task from the prebuilt TaskDebugEntry, so nothing here touches task
     * objects.
     */
    private static void appendTasks(StringBuilder builder, List<TaskDebugEntry> tasks) {
        builder.append("[Active Building Tasks] count=").append(tasks.size()).append('\n');
        if (tasks.isEmpty()) {
            builder.append("(none)\n\n");
            return;
        }

        for (TaskDebugEntry task : tasks) {
            builder.append("- taskId=").append(task.taskId()).append('\n');
            builder.append("  templateId=").append(task.templateId())
                    .append(" templateName=").append(task.templateName())
                    .append('\n');
            builder.append("  progress=").append(formatFloat(task.progress()))
                    .append(" completed=").append(task.completed())
                    .append(" failed=").append(task.failed())
                    .append(" preparing=").append(task.preparing())
                    .append('\n');
            builder.append("  placedBlocks=").append(task.placedBlocks())
                    .append(" failedBlocks=").append(task.failedBlocks())
                    .append(" totalPlacements=").append(task.totalPlacements())
                    .append('\n');
            builder.append("  registeredBuildingId=").append(task.registeredBuildingId())
                    .append(" entrance=").append(formatBlockPos(task.entrancePos()))
                    .append('\n');
            builder.append("  chunkKeysTotal=").append(task.chunkKeys().size())
                    .append(" chunkKeysInWindow=").append(formatChunkKeySet(task.chunkKeysInWindow()))
                    .append('\n');
            builder.append("  failureReason=").append(task.failureReason() == null ? "null" : task.failureReason()).append('\n');
        }
        builder.append('\n');
    }

    /**
     * Writes one block per placed-building summary, using the in-window chunk subset stored at
     * capture.
     */
    private static void appendPlacedBuildings(StringBuilder builder, List<PlacedBuildingSummary> placedBuildings) {
        builder.append("[Placed Buildings] count=").append(placedBuildings.size()).append('\n');
        if (placedBuildings.isEmpty()) {
            builder.append("(none)\n\n");
            return;
        }

        for (PlacedBuildingSummary building : placedBuildings) {
            builder.append("- buildingId=").append(building.buildingId()).append('\n');
            builder.append("  templateId=").append(building.templateId())
                    .append(" templateName=").append(building.templateName())
                    .append(" damaged=").append(building.damaged())
                    .append('\n');
            builder.append("  entrance=").append(formatBlockPos(building.entrancePos()))
                    .append(" bounds=")
                    .append(formatBlockPos(building.minPos()))
                    .append(" -> ")
                    .append(formatBlockPos(building.maxPos()))
                    .append('\n');
            builder.append("  coveredChunksTotal=").append(building.coveredChunks().size())
                    .append(" coveredChunksInWindow=")
                    .append(formatChunkKeySet(building.coveredChunksInWindow()))
                    .append('\n');
        }
        builder.append('\n');
    }

    /**
     * The count comes from the hidden key set and the rows from the ownership list; both derive
     * from the same in-window keys, so they agree. The empty case ends with a single newline
     * because nothing follows this section.
     */
    private static void appendHiddenChunks(
            StringBuilder builder,
            Set<Long> hiddenChunkKeys,
            List<HiddenChunkOwnership> ownership
    ) {
        builder.append("[Hidden Chunks] count=").append(hiddenChunkKeys.size()).append('\n');
        if (hiddenChunkKeys.isEmpty()) {
            builder.append("(none)\n");
            return;
        }

        // Each hidden chunk gets one group of lines listing its owners by category, each as a
        // bracketed list, or [] when there are none.
        for (HiddenChunkOwnership entry : ownership) {
            builder.append("- chunk=").append(formatChunk(entry.chunkPos())).append('\n');
            builder.append("  regions=").append(formatUuidList(entry.regionIds())).append('\n');
            builder.append("  simulatedBuildings=").append(formatUuidList(entry.simulationBuildingIds())).append('\n');
            builder.append("  positionSlots=").append(formatLongList(entry.positionSlotGridKeys())).append('\n');
            builder.append("  worldTasks=").append(formatUuidList(entry.worldTaskIds())).append('\n');
            builder.append("  placedBuildings=").append(formatUuidList(entry.placedBuildingIds())).append('\n');
        }
    }

    /**
     * Three decimals with Locale.ROOT, so the decimal separator is always a period: 0.5 prints as
     * 0.500.
     */
    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String formatChunk(ChunkPos chunkPos) {
        if (chunkPos == null) {
            return "null";
        }
        return "(" + chunkPos.x + "," + chunkPos.z + ")";
    }

    private static String formatBlockPos(BlockPos pos) {
        if (pos == null) {
            return "null";
        }
        return "(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")";
    }

    /**
     * Decodes the keys, sorts them by X then Z and prints them as (x,z) pairs, giving a fixed
     * order even though the incoming sets are unordered; keys for (1,0) and (0,2) print as [(0,2),
     * (1,0)].
     */
    private static String formatChunkKeySet(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return "[]";
        }
        List<ChunkPos> sorted = new java.util.ArrayList<>();
        for (Long chunkKey : chunkKeys) {
            if (chunkKey != null) {
                sorted.add(new ChunkPos(chunkKey));
            }
        }
        sorted.sort(Comparator.comparingInt((ChunkPos chunk) -> chunk.x)
                .thenComparingInt(chunk -> chunk.z));

        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < sorted.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(formatChunk(sorted.get(i)));
        }
        return builder.append(']').toString();
    }

    /**
     * Relies on List.toString, so ids print comma-separated in their stored order inside brackets.
     */
    private static String formatUuidList(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return "[]";
        }
        return ids.toString();
    }

    /**
     * Each grid key is decoded with formatGridKey; a null entry prints as null.
     */
    private static String formatLongList(List<Long> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        List<String> rendered = new java.util.ArrayList<>(values.size());
        for (Long value : values) {
            rendered.add(value == null ? "null" : formatGridKey(value));
        }
        return rendered.toString();
    }

    /**
     * Unpacks the key with ChunkPos's packing, low 32 bits as X and high 32 bits as Z, so a grid
     * key prints like a chunk coordinate.
     */
    private static String formatGridKey(long gridKey) {
        return "(" + ChunkPos.getX(gridKey) + "," + ChunkPos.getZ(gridKey) + ")";
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with an
     * underscore, so names and ids containing colons or slashes stay a single path segment; null
     * or empty becomes unknown.
     */
    private static String sanitizeForFileName(String value) {
        if (value == null || value.isEmpty()) {
            return "unknown";
        }
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Immutable capture of one export: the filtered lists plus the context needed to print the
     * header and rebuild the window bounds.
     */
    private record DebugSnapshot(
            LocalDateTime generatedAt,
            String playerName,
            ResourceKey<Level> dimension,
            ChunkPos centerChunk,
            int radiusChunks,
            List<SimulatedBuildingRecord> simulatedBuildings,
            List<HYWGenerationRegionRecord> regions,
            List<StructurePositionGenerationRecord> positionSlots,
            List<TaskDebugEntry> tasks,
            List<PlacedBuildingSummary> placedBuildings,
            Set<Long> hiddenChunks,
            List<HiddenChunkOwnership> hiddenOwnership
    ) {
    }

    /**
     * Owners of one hidden chunk, one list per record kind; position slots are referenced by grid
     * key, the others by UUID.
     */
    record HiddenChunkOwnership(
            ChunkPos chunkPos,
            List<UUID> simulationBuildingIds,
            List<UUID> regionIds,
            List<Long> positionSlotGridKeys,
            List<UUID> worldTaskIds,
            List<UUID> placedBuildingIds
    ) {
    }

    /**
     * Copy of a building task's state at capture time; chunkKeys holds every chunk the task
     * covers, and chunkKeysInWindow the subset inside the export window.
     */
    record TaskDebugEntry(
            UUID taskId,
            String templateId,
            String templateName,
            float progress,
            boolean completed,
            boolean failed,
            boolean preparing,
            String failureReason,
            int placedBlocks,
            int failedBlocks,
            int totalPlacements,
            UUID registeredBuildingId,
            BlockPos entrancePos,
            Set<Long> chunkKeys,
            Set<Long> chunkKeysInWindow
    ) {
    }

    /**
     * Copy of a placed building's fields, with its covered chunks derived from the block bounds
     * and the subset of them inside the window.
     */
    record PlacedBuildingSummary(
            UUID buildingId,
            String templateId,
            String templateName,
            boolean damaged,
            BlockPos entrancePos,
            BlockPos minPos,
            BlockPos maxPos,
            Set<Long> coveredChunks,
            Set<Long> coveredChunksInWindow
    ) {
    }

    /**
     * The export window in chunk and block units; the block bounds are inclusive, running from the
     * first block of the lowest chunk to the last block of the highest.
     */
    private record WindowBounds(
            int minChunkX,
            int maxChunkX,
            int minChunkZ,
            int maxChunkZ,
            int minBlockX,
            int maxBlockX,
            int minBlockZ,
            int maxBlockZ
    ) {
        /**
         * With centre chunk (3,-2) and radius 2 this gives chunks X 1..5 and Z -4..0, so blocks X
         * 16..95 and Z -64..15; the +15 reaches the last block inside the top chunk.
         */
        private static WindowBounds around(ChunkPos center, int radiusChunks) {
            int minChunkX = center.x - radiusChunks;
            int maxChunkX = center.x + radiusChunks;
            int minChunkZ = center.z - radiusChunks;
            int maxChunkZ = center.z + radiusChunks;
            return new WindowBounds(
                    minChunkX,
                    maxChunkX,
                    minChunkZ,
                    maxChunkZ,
                    minChunkX << 4,
                    (maxChunkX << 4) + 15,
                    minChunkZ << 4,
                    (maxChunkZ << 4) + 15
            );
        }
    }
}
