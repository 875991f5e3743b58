/*
 * Copies a box of world blocks into a structure template, pastes templates back into the world,
 * and turns a template placement into a building task. Capture takes a block and entity snapshot
 * on the server thread, then assembles the template on a background pool. Placement, bounds and
 * task creation share one rotation rule: the requested quarter turn plus the saved capture yaw
 * minus the current yaw, rounded to 90 degrees. The template is then shifted so its entrance lands
 * on the target position. Task creation checks registered buildings and vanilla structures before
 * it queues a task, then registers the building and broadcasts it.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.generation.probe.VanillaStructureConflictService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;

public class BuildTemplateService {

    private static void logInfo(String message, Object... args) {
    }

    private static void logWarn(String message, Object... args) {
    }
    /**
     * Error messages are written straight to this logger, while informational and warning messages
     * go through the two helpers above.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildTemplateService.class);
    // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE | UPDATE_SUPPRESS_DROPS
    private static final int TEMPLATE_PASTE_FLAGS = 50;
    /**
     * Capture reports progress after this many visited positions, counting air, and once more at
     * the last position.
     */
    private static final int SAVE_PROGRESS_STEP = 4096;
    /**
     * One shared instance serves both the synchronous conflict check used during task creation and
     * the asynchronous one run on the probe pool.
     */
    private static final VanillaStructureConflictService STRUCTURE_CONFLICT_SERVICE = new VanillaStructureConflictService();
    /**
     * Thread count is the processor count minus one, held between 1 and 4. For example, 8
     * processors give 4 threads, 3 give 2, and 1 gives max(1, 0) = 1. The threads are daemons, so
     * queued probes do not keep the JVM alive.
     */
    private static final ExecutorService STRUCTURE_PROBE_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)),
            runnable -> {
                // Every probe thread gets this same name, so thread dumps show no difference
                // between them.
                Thread thread = new Thread(runnable, "hyw-manual-structure-probe");
                thread.setDaemon(true);
                return thread;
            }
    );

    /**
     * Outcome of a task-creation request. Success carries the task id and a building id that can
     * be null. Failure carries a reason and free-text details, which may be a template id, a list
     * of conflict names or the task's own failure message.
     */
    public static class BuildResult {
        public final UUID taskId;
        public final UUID buildingId;
        public final FailureReason failureReason;
        public final String details;

        public enum FailureReason {
            TEMPLATE_NOT_FOUND,
            BUILDING_COLLISION,
            INVALID_POSITION,
            TERRAIN_TOO_UNEVEN
        }

        private BuildResult(UUID taskId, UUID buildingId) {
            this.taskId = taskId;
            this.buildingId = buildingId;
            this.failureReason = null;
            this.details = null;
        }

        private BuildResult(FailureReason reason, String details) {
            this.taskId = null;
            this.buildingId = null;
            this.failureReason = reason;
            this.details = details;
        }

        public static BuildResult success(UUID taskId, UUID buildingId) {
            return new BuildResult(taskId, buildingId);
        }

        public static BuildResult failure(FailureReason reason, String details) {
            return new BuildResult(reason, details);
        }

        /**
         * Success is judged by the task id alone, so a success whose building registration
         * returned null still counts as successful.
         */
        public boolean isSuccess() {
            return taskId != null;
        }
    }

    /**
     * Pairs the template with a conflict scan prepared on the caller's thread, so the slower
     * completion step can run later on the probe pool.
     */
    public record ManualStructureConflictCheck(HywStructureTemplate template,
                                               VanillaStructureConflictService.PreparedConflictScan preparedScan) {}

    /**
     * Returns null when the level, template or position is missing, or when bounds cannot be
     * derived from the template size. Both completion paths treat null as meaning no conflicts.
     */
    public static ManualStructureConflictCheck prepareManualStructureConflictCheck(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw
    ) {
        if (level == null || template == null || position == null) {
            return null;
        }

        // Bounds come from the rotated template size around the entrance position, not from the
        // blocks themselves. bounds[0] is the minimum corner and bounds[1] the maximum.
        BlockPos[] bounds = calculateBuildingBoundsFast(template, position, rotation, currentPlayerYaw);
        if (bounds == null) {
            return null;
        }

        // floorDiv keeps negative coordinates in the right chunk. For example, x = -1 maps to
        // chunk -1, where plain division would give 0.
        int minChunkX = Math.floorDiv(Math.min(bounds[0].getX(), bounds[1].getX()), 16);
        int maxChunkX = Math.floorDiv(Math.max(bounds[0].getX(), bounds[1].getX()), 16);
        int minChunkZ = Math.floorDiv(Math.min(bounds[0].getZ(), bounds[1].getZ()), 16);
        int maxChunkZ = Math.floorDiv(Math.max(bounds[0].getZ(), bounds[1].getZ()), 16);
        // The linked map keeps chunks in x-major, then z order. Its key set becomes the
        // placement's chunk list, and the map itself is handed to the probe context.
        java.util.LinkedHashMap<Long, TerrainSamplingService.TerrainMode> chunkModes = new java.util.LinkedHashMap<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                // Chunks the server has not loaded are marked for simulated noise terrain, and
                // loaded chunks for real generated terrain, so the scan can work over ground that
                // does not exist yet.
                TerrainSamplingService.TerrainMode mode = level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
                        ? TerrainSamplingService.TerrainMode.NOISE_SIMULATED
                        : TerrainSamplingService.TerrainMode.GENERATED_REAL;
                chunkModes.put(chunkKey, mode);
            }
        }

        // The anchor chunk is the one that holds the entrance position, which can differ from the
        // chunk holding the minimum corner.
        SimulatedBuildingPlacement placement = new SimulatedBuildingPlacement(
                position,
                rotation,
                bounds[0],
                bounds[1],
                new ChunkPos(position),
                chunkModes.keySet()
        );
        ProbeContext context = new ProbeContext(
                templateId,
                level.dimension(),
                placement,
                SimulatedBuildingStates.PlacementSource.MANUAL_PLAYER,
                ProbeContext.ProbeKind.PROBE_ONLY,
                false,
                false,
                0.0,
                1.0,
                0,
                Set.of(),
                Set.of(),
                Set.of(),
                chunkModes
        );
        // The scan is prepared here, on whatever thread calls this method; only
        // completeConflictScan is deferred.
        return new ManualStructureConflictCheck(
                template,
                STRUCTURE_CONFLICT_SERVICE.prepareConflictScan(level, placement, context, template, currentPlayerYaw)
        );
    }

    /**
     * Finishes a prepared scan on the probe pool and yields the distinct vanilla structure ids it
     * found. A null check, or a check with no prepared scan, completes at once with an empty set.
     */
    public static CompletableFuture<Set<String>> completeManualStructureConflictCheckAsync(ManualStructureConflictCheck check) {
        if (check == null || check.preparedScan() == null) {
            return CompletableFuture.completedFuture(Set.of());
        }
        return CompletableFuture.supplyAsync(() -> {
            VanillaStructureConflictService.StructureConflictResult result = STRUCTURE_CONFLICT_SERVICE.completeConflictScan(check.preparedScan());
            // A linked set drops duplicate ids from several conflicts with the same structure type
            // and keeps first-seen order. The result is wrapped read-only.
            LinkedHashSet<String> structureIds = new LinkedHashSet<>();
            for (VanillaStructureConflictService.StructureConflict conflict : result.conflicts()) {
                structureIds.add(conflict.structureId());
            }
            return Collections.unmodifiableSet(structureIds);
        }, STRUCTURE_PROBE_EXECUTOR);
    }

    /**
     * Receives visited and total position counts. During a capture it is called on the server
     * thread, and for the final report on a builder pool thread, so implementations see two
     * different threads.
     */
    public interface ProgressCallback {
        void onProgress(int current, int total);
    }

    /**
     * Unbounded daemon pool used for template assembly and capture hand-off. Each new
     * thread is named from its own id.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setName("TemplateBuilder-" + thread.getId());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds a position relative to the capture origin. tileData is null when no block entity data
     * was taken for that block.
     */
    private record CapturedBlock(BlockPos relativePos, BlockState state, CompoundTag tileData) {}

    /**
     * Snapshot handed from the server thread to the assembly stage. spawnPointCount is recorded
     * but not read in this class.
     */
    private record TemplateCapture(BlockPos size,
                                   BlockPos relativeEntrance,
                                   List<CapturedBlock> blocks,
                                   List<HywStructureTemplate.EntityData> entities,
                                   int totalPositions,
                                   boolean foundSpawnPoint,
                                   int spawnPointCount) {}

    /**
     * Returns a future that completes with the assembled template. It completes exceptionally if
     * the capture or the builder throws. The first stage holds a builder thread blocked on join
     * until the server thread has run the capture.
     */
    public static CompletableFuture<HywStructureTemplate> buildTemplateWithProgress(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            String name,
            String category,
            String description,
            String author,
            float playerYaw,
            boolean includeEntities,
            boolean includeBlockData,
            boolean enableGeneration,
            int generationWeight,
            int connectionLayerDepth,
            int minGenerationHeight,
            int maxGenerationHeight,
            boolean generateOnSurface,
            Map<String, com.google.gson.JsonElement> customAttributes,
            ProgressCallback progressCallback) {

        // The world snapshot must be taken on the server thread; assembly happens in the background.
        CompletableFuture<TemplateCapture> captureFuture = CompletableFuture.supplyAsync(() -> level.getServer().submit(() ->
                captureTemplateData(level, pos1, pos2, entrance, includeEntities, includeBlockData, progressCallback)
        ).join(), EXECUTOR);

        // Runs on the builder pool only after the capture future completes normally. A failed
        // capture skips this stage and passes its exception on to the returned future.
        return captureFuture.thenApplyAsync(capture -> {
            HywStructureTemplate.Builder builder = new HywStructureTemplate.Builder(name, capture.size())
                    .setCategory(category)
                    .setDescription(description)
                    .setAuthor(author)
                    .setPlayerYaw(playerYaw)
                    .setEntrance(capture.relativeEntrance())
                    .setIncludeEntities(includeEntities)
                    .setIncludeBlockData(includeBlockData)
                    .setEnableGeneration(enableGeneration)
                    .setGenerationWeight(generationWeight)
                    .setConnectionLayerDepth(connectionLayerDepth)
                    .setMinGenerationHeight(minGenerationHeight)
                    .setMaxGenerationHeight(maxGenerationHeight)
                    .setGenerateOnSurface(generateOnSurface)
                    .putAllAttributes(customAttributes);

            // This timer measures only background assembly; the capture on the server thread is
            // timed separately inside captureTemplateData.
            long startTime = System.currentTimeMillis();
            for (CapturedBlock block : capture.blocks()) {
                builder.addBlock(block.relativePos(), block.state(), block.tileData());
            }
            // Sends total/total after assembly. The capture loop has already sent total/total from
            // the server thread, so the callback receives the final count twice.
            if (progressCallback != null) {
                progressCallback.onProgress(capture.totalPositions(), capture.totalPositions());
            }

            // Entities are added only when requested. The capture list is empty when entities were
            // off, so this check guards the builder calls.
            if (includeEntities) {
                for (HywStructureTemplate.EntityData entity : capture.entities()) {
                    builder.addEntity(entity.entityType, entity.relativePos, entity.nbt);
                }
            }

            if (capture.foundSpawnPoint()) {
            }

            // With block data off, capture still took tile data for spawn-point blocks. Switching
            // the flag on makes the template say it includes block data whenever it holds a spawn
            // point.
            if (capture.foundSpawnPoint() && !includeBlockData) {
                builder.setIncludeBlockData(true);
            }

            HywStructureTemplate template = builder.build();
            long totalTime = System.currentTimeMillis() - startTime;
            logInfo("模板保存 | 后台组装完成 blocks={} time={}ms",
                    capture.blocks().size(), totalTime);
            return template;
        }, EXECUTOR);
    }

    /**
     * Must run on the server thread because it reads block states, block entities and entities
     * from the level. It visits every position in the inclusive box, even air.
     */
    private static TemplateCapture captureTemplateData(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            boolean includeEntities,
            boolean includeBlockData,
            ProgressCallback progressCallback) {
        // The corners may be given in any order; min and max sort each axis separately.
        int minX = Math.min(pos1.getX(), pos2.getX());
        int maxX = Math.max(pos1.getX(), pos2.getX());
        int minY = Math.min(pos1.getY(), pos2.getY());
        int maxY = Math.max(pos1.getY(), pos2.getY());
        int minZ = Math.min(pos1.getZ(), pos2.getZ());
        int maxZ = Math.max(pos1.getZ(), pos2.getZ());

        // Sizes are inclusive. For example, corners (10,64,5) and (7,66,5) give min (7,64,5), size
        // (4,3,1) and 12 positions.
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;

        BlockPos size = new BlockPos(sizeX, sizeY, sizeZ);
        int totalPositions = sizeX * sizeY * sizeZ;
        BlockPos origin = new BlockPos(minX, minY, minZ);
        // The entrance is stored relative to the minimum corner and is not clamped, so an entrance
        // outside the box gives offsets outside the template size. A null entrance becomes the
        // origin.
        BlockPos relativeEntrance = entrance != null ? entrance.subtract(origin) : BlockPos.ZERO;

        long startTime = System.currentTimeMillis();
        List<CapturedBlock> blocks = new ArrayList<>();
        boolean foundSpawnPoint = false;
        int spawnPointCount = 0;
        int processedBlocks = 0;

        // One mutable position is reused for all world lookups. Anything stored in the result gets
        // a fresh immutable BlockPos, because the mutable one changes on every step.
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mutablePos.set(x, y, z);
                    BlockState state = level.getBlockState(mutablePos);
                    if (!state.isAir()) {
                        BlockPos relativePos = new BlockPos(x - minX, y - minY, z - minZ);
                        CompoundTag tileData = null;

                        boolean isSpawnPoint = state.is(ModBlocks.SPAWN_POINT.get());
                        // Tile data is read when block data was requested or the block is a spawn
                        // point, and only when the state reports a block entity.
                        // saveWithoutMetadata leaves out the id and position fields, so the tag
                        // can be loaded at a new location.
                        if ((includeBlockData || isSpawnPoint) && state.hasBlockEntity()) {
                            BlockEntity blockEntity = level.getBlockEntity(mutablePos);
                            tileData = blockEntity != null
                                    ? blockEntity.saveWithoutMetadata(level.registryAccess())
                                    : null;
                        }
                        if (isSpawnPoint) {
                            foundSpawnPoint = true;
                            spawnPointCount++;
                        }

                        blocks.add(new CapturedBlock(relativePos, state, tileData));
                    }
                    // The counter includes air positions, so progress follows the box volume. For
                    // example, a 10×10×50 box reports at 4096 and again at 5000.
                    processedBlocks++;
                    if (progressCallback != null
                            && (processedBlocks % SAVE_PROGRESS_STEP == 0 || processedBlocks == totalPositions)) {
                        progressCallback.onProgress(processedBlocks, totalPositions);
                    }
                }
            }
        }

        // Entities are read in the same server-thread call, so blocks and entities come from the
        // same tick.
        List<HywStructureTemplate.EntityData> entities = includeEntities
                ? captureEntities(level, origin, minX, minY, minZ, maxX, maxY, maxZ)
                : Collections.emptyList();

        long totalTime = System.currentTimeMillis() - startTime;
        logInfo("模板保存 | 主线程快照完成 positions={} blocks={} entities={} time={}ms",
                totalPositions, blocks.size(), entities.size(), totalTime);
        return new TemplateCapture(size, relativeEntrance, blocks, entities, totalPositions, foundSpawnPoint, spawnPointCount);
    }

    /**
     * Returns one record per saved entity, with its type key, its block position relative to
     * minPos and its saved tag. The walk follows the level's entity order.
     */
    private static List<HywStructureTemplate.EntityData> captureEntities(
            ServerLevel level,
            BlockPos minPos,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
        // Adding 1.0 to each maximum makes the box cover the whole of the last block, not just its
        // corner.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
        List<HywStructureTemplate.EntityData> entities = new ArrayList<>();
        // Players, removed entities and passengers are left out. Vanilla Entity.save writes a
        // vehicle's riders into the vehicle's own tag, so they still arrive with the vehicle.
        List<Entity> worldEntities = level.getEntities((Entity) null, bounds,
                candidate -> !(candidate instanceof Player)
                        && !candidate.isRemoved()
                        && !candidate.isPassenger());

        for (Entity entity : worldEntities) {
            CompoundTag entityNbt = new CompoundTag();
            // save returns false for entities that refuse to be serialized; those are skipped, not
            // stored with an empty tag.
            if (!entity.save(entityNbt)) {
                continue;
            }
            TemplateEntityNbtHelper.removeRuntimeUuids(entityNbt);

            String entityType = EntityType.getKey(entity.getType()).toString();
            // blockPosition floors the exact entity position, so any sub-block offset survives
            // only inside the saved tag.
            BlockPos relativePos = entity.blockPosition().subtract(minPos);
            entities.add(new HywStructureTemplate.EntityData(entityType, relativePos, entityNbt));
        }
        return entities;
    }

    /**
     * Convenience form with generation off, weight 1, connection depth 10, a height range of -64
     * to 320, surface generation on, the default attributes and no progress callback.
     */
    public static CompletableFuture<HywStructureTemplate> buildTemplate(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            String name,
            String category,
            String description,
            String author,
            float playerYaw,
            boolean includeEntities,
            boolean includeBlockData) {
        return buildTemplateWithProgress(
                level,
                pos1,
                pos2,
                entrance,
                name,
                category,
                description,
                author,
                playerYaw,
                includeEntities,
                includeBlockData,
                false,
                1,
                10,
                -64,
                320,
                true,
                TemplateMetadata.createDefaultAttributes(),
                null
        );
    }

    /**
     * Assumes the caller is facing yaw 0, so the saved capture yaw alone decides the extra
     * rotation.
     */
    public static CompletableFuture<PlaceResult> placeTemplate(
            ServerLevel level,
            HywStructureTemplate template,
            BlockPos position,
            int rotation
    ) {
        return placeTemplate(level, template, position, rotation, 0.0f);
    }

    /**
     * Returns counts of placed and failed blocks. A failure at one block is logged and counted,
     * and the paste goes on with the next block.
     */
    public static CompletableFuture<PlaceResult> placeTemplate(
            ServerLevel level,
            HywStructureTemplate template,
            BlockPos position,
            int rotation,
            float currentPlayerYaw
    ) {
        // Runs as a task on the server thread, so setBlock and block entity updates happen
        // there alongside the tick.
        return CompletableFuture.supplyAsync(() -> {
            // The yaw difference rounds to the nearest quarter turn. For example, saved 0 and
            // current 100 give -100, then -1.11 rounds to -1, giving -90, which normalizes to 270.
            // A requested rotation of 90 then totals 0. Math.round sends exact halves upward, so a
            // difference of 45 becomes 90 and -45 becomes 0.
            float savedYaw = template.getPlayerYaw();
            float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
            int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
            relativeRotation = normalizeRotation(relativeRotation);
            int totalRotation = normalizeRotation(rotation + relativeRotation);

            int placedBlocks = 0;
            int failedBlocks = 0;

            BlockPos entrance = template.getEntrance();
            if (entrance == null) {
                entrance = BlockPos.ZERO;
            }

            // The entrance is rotated with the same rule as every block, so subtracting it from
            // the target puts the rotated entrance exactly on position.
            BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
            BlockPos offset = position.subtract(transformedEntrance);

            for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                    : template.getChunks().entrySet()) {
                HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
                HywStructureTemplate.TemplateChunk chunk = entry.getValue();

                // Each template chunk is scanned as a full 16×16×16 cube. Null and air cells are
                // skipped, so untouched world blocks stay in place wherever the template has air.
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState state = chunk.getBlock(x, y, z);
                            if (state == null || state.isAir()) {
                                continue;
                            }

                            // Template chunk coordinates are in units of 16 blocks, so the
                            // position relative to the template origin is chunk × 16 plus the
                            // local offset.
                            BlockPos relativePos = new BlockPos(
                                    chunkPos.x * 16 + x,
                                    chunkPos.y * 16 + y,
                                    chunkPos.z * 16 + z
                            );

                            BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                            BlockPos worldPos = offset.offset(transformedPos);
                            // The block state turns by the same total rotation as its position, so
                            // directional blocks keep their facing relative to the building.
                            BlockState transformedState = transformBlockState(state, totalRotation);

                            try {
                                level.setBlock(worldPos, transformedState, TEMPLATE_PASTE_FLAGS);
                                CompoundTag tileData = chunk.getTileData(x, y, z);
                                if (tileData != null) {
                                    BlockEntity blockEntity = level.getBlockEntity(worldPos);
                                    // Stored tile data is applied when the template includes block
                                    // data, and always for spawn-point block entities. It is
                                    // applied only after setBlock has created the matching block
                                    // entity at the new position.
                                    if (blockEntity != null && (template.includesBlockData()
                                            || blockEntity instanceof SpawnPointBlockEntity)) {
                                        // The prepared tag is the one loaded and then passed to
                                        // the loot-table finishing step, so both see the same
                                        // data.
                                        CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(tileData);
                                        blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                                        TemplateLootTableHelper.finishLootTableContainerPlacement(
                                                level,
                                                worldPos,
                                                blockEntity,
                                                tagCopy
                                        );
                                    }
                                }
                                // A block counts as placed once setBlock and any tile-data load
                                // finish without an exception, whatever setBlock itself returned.
                                placedBlocks++;
                            } catch (Exception e) {
                                logWarn("Failed to place block at {}: {}", worldPos, e.getMessage());
                                failedBlocks++;
                            }
                        }
                    }
                }
            }

            if (template.includesEntities()) {
            }

            // This path reports 0 as the elapsed time.
            return new PlaceResult(placedBlocks, failedBlocks, 0L);
        }, level.getServer());
    }

    /**
     * Turns a template-relative position by whole quarter turns. Each step maps (x, z) to (z,
     * sizeX - 1 - x) and then swaps the footprint X and Z. For example, size (5,3,2) and position
     * (0,0,0) at 90 give (0,0,4) with size (2,3,5). At 180 a second step gives (4,0,1).
     */
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;

        // Rotate one quarter turn at a time, swapping the footprint dimensions after each step
        for (int i = 0; i < rotation / 90; i++) {
            // The current footprint width is used so the result stays inside the turned box's
            // index range, 0 to width - 1.
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);

            // Swapping after each step keeps the width correct for the next quarter turn. Without
            // it, a 180 or 270 turn would fold against the wrong edge.
            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }

        return result;
    }

    /**
     * Maps a normalized total of 0, 90, 180 or 270 to a vanilla Rotation. Any other value leaves
     * the state unturned.
     */
    private static BlockState transformBlockState(BlockState state, int rotation) {
        Rotation rot;
        switch (rotation) {
            case 90:
                // 90 maps to a counterclockwise turn and 270 to a clockwise one, matching the
                // direction transformPosition moves positions: east maps toward north.
                rot = Rotation.COUNTERCLOCKWISE_90;
                break;
            case 180:
                rot = Rotation.CLOCKWISE_180;
                break;
            case 270:
                rot = Rotation.CLOCKWISE_90;
                break;
            default:
                rot = Rotation.NONE;
                break;
        }
        return state.rotate(rot);
    }

    /**
     * Brings an angle into the range -180 to 180, with both ends possible. For example, 190
     * becomes -170 and -200 becomes 160.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0F) angle -= 360.0F;
        while (angle < -180.0F) angle += 360.0F;
        return angle;
    }

    private static int normalizeRotation(int rotation) {
        // Java's remainder keeps the sign of the dividend, so -90 stays -90 here and needs the
        // correction below to become 270. The result is always in 0 to 359.
        rotation = rotation % 360;
        if (rotation < 0) rotation += 360;
        return rotation;
    }

    /**
     * Counts from one placeTemplate run.
     */
    public static class PlaceResult {
        public final int placedBlocks;
        public final int failedBlocks;
        public final long timeTaken;

        public PlaceResult(int placedBlocks, int failedBlocks, long timeTaken) {
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
            this.timeTaken = timeTaken;
        }

        /**
         * Success means no block failed, so a template with no placeable blocks also counts as a
         * success.
         */
        public boolean isSuccess() {
            return failedBlocks == 0;
        }

        /**
         * Ratio of placed to attempted blocks. For example, 90 placed and 10 failed give 0.9. Zero
         * attempts give 0.0, not a division by zero.
         */
        public float getSuccessRate() {
            int total = placedBlocks + failedBlocks;
            return total > 0 ? (float) placedBlocks / total : 0.0f;
        }
    }

    /**
     * Lookup-by-id overloads fill in defaults step by step: no kept placeholders, no roads, and
     * then use of the build time.
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints
    ) {
        return createBuildingTaskWithResult(level, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, false, false);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders
    ) {
        return createBuildingTaskWithResult(level, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, false);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads
    ) {
        // This is where useBuildTime defaults to true for the id-based chain.
        return createBuildingTaskWithResult(level, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, true);
    }

    /**
     * Loads the template by id before the shared checks run. An unknown id fails with
     * TEMPLATE_NOT_FOUND and the id as details, before any bounds or collision work.
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime
    ) {
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
        if (template == null) {
            LOGGER.error("Template not found: {}", templateId);
            return BuildResult.failure(BuildResult.FailureReason.TEMPLATE_NOT_FOUND, templateId);
        }

        return createBuildingTaskWithResult(
                level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, useBuildTime
        );
    }

    /**
     * Template-object overloads follow the same defaults as the id-based chain, but skip the
     * template lookup.
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints
    ) {
        return createBuildingTaskWithResult(level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, false, false);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads
    ) {
        return createBuildingTaskWithResult(level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, true);
    }

    /**
     * Runs all checks: building collisions and structure conflicts are both evaluated here.
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime
    ) {
        return createBuildingTaskInternal(
                level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints,
                preserveAllPlaceholders, generateRoads, useBuildTime, false
        );
    }

    /**
     * For callers that have already checked placement. The terrain check is forced off, and the
     * registry and structure collision checks are both skipped.
     */
    public static BuildResult createPrevalidatedBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime
    ) {
        return createBuildingTaskInternal(
                level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                false, pauseAllSpawnPoints,
                preserveAllPlaceholders, generateRoads, useBuildTime, true
        );
    }

    /**
     * Skips only the vanilla structure check. Collisions with registered buildings are still
     * tested, and the terrain check is passed through as given.
     */
    public static BuildResult createStructurePrevalidatedBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime
    ) {
        return createBuildingTaskInternal(
                level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints,
                preserveAllPlaceholders, generateRoads, useBuildTime, false, true
        );
    }

    /**
     * A single validated flag covers both the registry and the structure collision checks.
     */
    private static BuildResult createBuildingTaskInternal(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime,
            boolean alreadyValidatedCollisions
    ) {
        return createBuildingTaskInternal(
                level, template, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints,
                preserveAllPlaceholders, generateRoads, useBuildTime,
                alreadyValidatedCollisions, alreadyValidatedCollisions
        );
    }

    /**
     * Works in fixed order: validate inputs, compute bounds, check registered buildings, check
     * vanilla structures, queue the task, and only then register the building. A task that has
     * already failed is removed before registration, so it leaves no registry entry.
     */
    private static BuildResult createBuildingTaskInternal(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime,
            boolean alreadyValidatedCollisions,
            boolean alreadyValidatedStructureCollisions
    ) {
        long t0 = System.nanoTime();
        logInfo("性能 | 创建建筑任务 | 模板:{} | 开始", templateId);

        // A null template or position ends the request here, before any world or registry access.
        if (template == null) {
            LOGGER.error("Template not provided for {}", templateId);
            return BuildResult.failure(BuildResult.FailureReason.TEMPLATE_NOT_FOUND, templateId);
        }
        if (position == null) {
            LOGGER.error("Position not provided for {}", templateId);
            return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Missing building entrance position");
        }

        long t1 = System.nanoTime();
        // Uses the size-based bounds, the same box stored in the registry below, so later
        // collision checks compare like with like.
        BlockPos[] bounds = calculateBuildingBoundsFast(template, position, rotation, currentPlayerYaw);
        if (bounds == null) {
            LOGGER.error("Failed to calculate building bounds");
            return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Cannot calculate building bounds");
        }
        long t2 = System.nanoTime();

        t1 = System.nanoTime();
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        // An empty list stands in for the collision result when the caller has already validated.
        // Otherwise every overlapping registered building is collected.
        List<PlacedBuilding> collisions = alreadyValidatedCollisions
                ? java.util.List.of()
                : registry.checkCollisions(bounds[0], bounds[1]);
        t2 = System.nanoTime();

        // All colliding building names are joined with commas into the failure details.
        if (!collisions.isEmpty()) {
            StringBuilder conflictNames = new StringBuilder();
            for (PlacedBuilding collision : collisions) {
                if (conflictNames.length() > 0) conflictNames.append(", ");
                conflictNames.append(collision.getTemplateName());
            }
            long total = (System.nanoTime() - t0) / 1_000_000;
            logInfo("性能 | 创建建筑任务 | 模板:{} | 总耗时: {}ms (失败-建筑冲突)", templateId, total);
            return BuildResult.failure(BuildResult.FailureReason.BUILDING_COLLISION, conflictNames.toString());
        }

        t1 = System.nanoTime();
        // The synchronous form prepares and completes the scan on this thread, so a large
        // footprint blocks the caller for the whole probe.
        Set<String> vanillaConflicts = alreadyValidatedStructureCollisions
                ? java.util.Set.of()
                : findStructureConflicts(level, templateId, template, position, rotation, currentPlayerYaw);
        t2 = System.nanoTime();
        logInfo("性能 | 创建建筑任务 | 模板:{} | 阶段D-结构碰撞检测: {}ms | 冲突:{}",
                templateId, (t2-t1)/1_000_000, vanillaConflicts.size());
        // Structure conflicts reuse the BUILDING_COLLISION reason; the details prefix "structures:
        // " tells them apart from building collisions.
        if (!vanillaConflicts.isEmpty()) {
            String conflictNames = String.join(", ", vanillaConflicts);
            long total = (System.nanoTime() - t0) / 1_000_000;
            logInfo("性能 | 创建建筑任务 | 模板:{} | 总耗时: {}ms (失败-结构冲突)", templateId, total);
            return BuildResult.failure(BuildResult.FailureReason.BUILDING_COLLISION, "structures: " + conflictNames);
        }

        t1 = System.nanoTime();
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        // A negative build time is clamped to 0 before it reaches the task manager.
        long effectiveBuildTimeSeconds = Math.max(0L, buildTimeSeconds);
        UUID taskId = taskManager.addTaskWithTemplateAsync(
                templateId,
                template,
                position,
                rotation,
                currentPlayerYaw,
                effectiveBuildTimeSeconds,
                playerName,
                generateConnectionLayer,
                terrainCheck,
                pauseAllSpawnPoints,
                preserveAllPlaceholders,
                generateRoads,
                useBuildTime,
                level
        );
        // The tick count is derived only for logging, at 20 ticks per second. For example, 30 s
        // gives 600 ticks.
        long buildTimeTicks = effectiveBuildTimeSeconds * 20L;
        t2 = System.nanoTime();
        logInfo("性能 | 创建建筑任务 | 模板:{} | buildTime={}s ({}t) | 阶段E-添加异步任务: {}ms | 任务ID:{}",
                templateId, effectiveBuildTimeSeconds, buildTimeTicks, (t2-t1)/1_000_000, taskId);

        if (taskId != null) {
            BuildingTask task = taskManager.getTask(taskId);
            // The task can already be marked failed when this call returns, so its state is
            // checked before any building is registered.
            if (task != null && task.isFailed()) {
                String failureReason = task.getFailureReason();
                LOGGER.error("Building task {} failed: {}", taskId, failureReason);
                taskManager.removeTask(level, taskId);

                // The failure kind is chosen by substring match on the message. Any other message,
                // or none, maps to INVALID_POSITION with a fallback text.
                if (failureReason != null && failureReason.contains("Terrain too uneven")) {
                    return BuildResult.failure(BuildResult.FailureReason.TERRAIN_TOO_UNEVEN, failureReason);
                }
                return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, failureReason != null ? failureReason : "Task failed");
            }

            // Registered with the same min and max bounds used for the collision check, the
            // entrance position, the player name, the current wall-clock time and the request's
            // rotation and yaw.
            UUID buildingId = registry.registerBuilding(
                    templateId,
                    template.getName(),
                    bounds[0],
                    bounds[1],
                    position,
                    playerName,
                    System.currentTimeMillis(),
                    rotation,
                    currentPlayerYaw
            );
            // Linking the building id back to the task happens only when the task could be looked
            // up.
            if (task != null) {
                task.setRegisteredBuildingId(buildingId);
            }
            // The update is broadcast only when registration produced an id and the building can
            // be read back.
            if (buildingId != null) {
                PlacedBuilding building = registry.getBuilding(buildingId);
                if (building != null) {
                    ServerPacketHandler.broadcastBuildingUpdate(level, building, false);
                }
            }
            return BuildResult.success(taskId, buildingId);
        }
        // Reached when the task manager returned no id.
        return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Failed to create task");
    }

    /**
     * Defaults terrainCheck and pauseAllSpawnPoints to false.
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer
    ) {
        return createBuildingTaskWithResult(level, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, false, false);
    }

    /**
     * Defaults generateConnectionLayer to false.
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName
    ) {
        return createBuildingTaskWithResult(level, templateId, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, false);
    }

    @Deprecated
    public static UUID createBuildingTask(
            ServerLevel level,
            String templateId,
            BlockPos position,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName
    ) {
        BuildResult result = createBuildingTaskWithResult(level, templateId, position, rotation,
                currentPlayerYaw, buildTimeSeconds, playerName);
        // Reduces the result to the task id, or null on any failure, which drops the reason.
        return result.isSuccess() ? result.taskId : null;
    }

    /**
     * Size-based bounds, without scanning blocks. Turns that are an even number of quarter turns
     * keep the size; odd ones swap X and Z. Returns null if the template, position or size is
     * missing.
     */
    private static BlockPos[] calculateBuildingBoundsFast(
            HywStructureTemplate template,
            BlockPos position,
            int rotation,
            float currentPlayerYaw
    ) {
        if (template == null || position == null || template.getSize() == null) {
            return null;
        }

        // The same yaw-and-rotation rule as placeTemplate, so these bounds cover the blocks
        // placeTemplate would set.
        float savedYaw = template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        BlockPos size = template.getSize();
        BlockPos rotatedSize;
        if (totalRotation % 180 == 0) {
            rotatedSize = new BlockPos(size.getX(), size.getY(), size.getZ());
        } else {
            rotatedSize = new BlockPos(size.getZ(), size.getY(), size.getX());
        }

        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        BlockPos transformedEntrance = transformPosition(entrance, size, totalRotation);
        // For example, size (5,3,2) with entrance (2,0,0) at 90 gives a turned entrance (0,0,2)
        // and a turned size (2,3,5). The box then runs from position - (0,0,2) to that corner +
        // (1,2,4).
        BlockPos origin = position.subtract(transformedEntrance);
        BlockPos min = origin;
        BlockPos max = origin.offset(rotatedSize.getX() - 1, rotatedSize.getY() - 1, rotatedSize.getZ() - 1);
        return new BlockPos[]{min, max};
    }

    /**
     * Block-by-block bounds. It follows placeTemplate's loop and keeps the smallest and largest
     * world positions of the non-air blocks, so the box can be tighter than the size-based one.
     */
    @Deprecated
    private static BlockPos[] calculateBuildingBounds(
            HywStructureTemplate template,
            BlockPos position,
            int rotation,
            float currentPlayerYaw
    ) {
        long t0 = System.nanoTime();
        try {
            float savedYaw = template.getPlayerYaw();
            float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
            int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
            relativeRotation = normalizeRotation(relativeRotation);
            int totalRotation = normalizeRotation(rotation + relativeRotation);

            BlockPos entrance = template.getEntrance();
            if (entrance == null) {
                entrance = BlockPos.ZERO;
            }

            BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
            BlockPos offset = position.subtract(transformedEntrance);

            BlockPos minPos = null;
            BlockPos maxPos = null;

            for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                    : template.getChunks().entrySet()) {
                HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
                HywStructureTemplate.TemplateChunk chunk = entry.getValue();

                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState state = chunk.getBlock(x, y, z);
                            if (state == null || state.isAir()) {
                                continue;
                            }

                            BlockPos relativePos = new BlockPos(
                                    chunkPos.x * 16 + x,
                                    chunkPos.y * 16 + y,
                                    chunkPos.z * 16 + z
                            );

                            BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                            BlockPos worldPos = offset.offset(transformedPos);

                            // The first non-air block seeds both corners; each later block only
                            // widens them.
                            if (minPos == null) {
                                minPos = worldPos;
                                maxPos = worldPos;
                            } else {
                                minPos = new BlockPos(
                                        Math.min(minPos.getX(), worldPos.getX()),
                                        Math.min(minPos.getY(), worldPos.getY()),
                                        Math.min(minPos.getZ(), worldPos.getZ())
                                );
                                maxPos = new BlockPos(
                                        Math.max(maxPos.getX(), worldPos.getX()),
                                        Math.max(maxPos.getY(), worldPos.getY()),
                                        Math.max(maxPos.getZ(), worldPos.getZ())
                                );
                            }
                        }
                    }
                }
            }

            // Returns null when the template holds no non-air block.
            return minPos != null ? new BlockPos[]{minPos, maxPos} : null;
        } finally {
            // The elapsed time is logged in finally, so it is recorded even when the scan throws.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            logInfo("性能 | 计算建筑边界(逐块扫描) | 模板:{} | 耗时:{}ms", template.getName(), ms);
        }
    }

    /**
     * Runs the prepare and complete steps back to back on the calling thread. It returns distinct
     * structure ids in first-seen order, or an empty set when no check could be prepared.
     */
    private static Set<String> findStructureConflicts(
            ServerLevel level,
            String templateId,
            HywStructureTemplate template,
            BlockPos entrancePos,
            int rotation,
            float currentPlayerYaw
    ) {
        ManualStructureConflictCheck check = prepareManualStructureConflictCheck(
                level,
                template,
                templateId,
                entrancePos,
                rotation,
                currentPlayerYaw
        );
        if (check == null) {
            return Set.of();
        }

        VanillaStructureConflictService.StructureConflictResult result = STRUCTURE_CONFLICT_SERVICE.completeConflictScan(check.preparedScan());
        LinkedHashSet<String> conflicts = new LinkedHashSet<>();
        for (VanillaStructureConflictService.StructureConflict conflict : result.conflicts()) {
            conflicts.add(conflict.structureId());
        }
        return Collections.unmodifiableSet(conflicts);
    }

    /**
     * Completes with true only if the template was built and saved. A save failure is logged and
     * yields false; a build failure completes the future exceptionally.
     */
    public static CompletableFuture<Boolean> quickSave(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            String name,
            String playerName
    ) {
        // Uses fixed category and description texts, yaw 0 and no entities, and always includes
        // block data.
        return buildTemplate(level, pos1, pos2, entrance, name, "未分类", "快速保存的建筑", playerName, 0.0f, false, true)
                .thenCompose(template -> {
                    // The save key is derived from the name, so two names that normalize to the
                    // same id write to the same template.
                    String templateId = TemplateManager.normalizeTemplateId(name);
                    boolean saved = TemplateManager.getInstance().saveTemplate(template, templateId);
                    if (!saved) {
                        LOGGER.error("Failed to save template '{}'", name);
                    }
                    return CompletableFuture.completedFuture(saved);
                });
    }
}
