/*
 * Decides how terrain should be read for each chunk a structure covers, and finds out
 * asynchronously which chunks are already generated. resolve() takes generated and loaded
 * predicates and sorts every chunk into one TerrainMode. It also records whether any chunk needs
 * noise simulation. The scan methods read only the saved Status field of each chunk, optionally
 * counting loaded chunks as generated. They run through ChunkScanSequence, which keeps at most one
 * batch of disk reads open at a time and returns a map from chunk long key to generated flag.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService.TerrainMode;

/**
 * 一个位置的 chunk 存在性快照。chunkModes 保存每个覆盖 chunk 的 {@link TerrainMode}，
 * 供 probe 阶段使用。
 */
public record StructurePositionProbeStrategy(
        boolean useNoiseSimulation,
        Map<Long, TerrainMode> chunkModes) {
    /**
     * The batch size used by the level scans, capping how many chunk reads run at once.
     */
    static final int MAX_CONCURRENT_CHUNK_SCANS = 64;

    public static StructurePositionProbeStrategy resolve(
            Collection<ChunkPos> relatedChunks,
            Predicate<ChunkPos> isChunkGenerated,
            Predicate<ChunkPos> isChunkLoaded) {
        boolean useNoise = false;
        Map<Long, TerrainMode> chunkModes = new LinkedHashMap<>();
        if (relatedChunks != null) {
            for (ChunkPos chunkPos : relatedChunks) {
                if (chunkPos == null) {
                    continue;
                }

                // A chunk that is generated and loaded keeps the default GENERATED_REAL.
                TerrainMode mode = TerrainMode.GENERATED_REAL;
                // A null generated predicate sends every chunk to the noise branch. A generated
                // chunk that is not loaded, or that has no loaded predicate, gets
                // GENERATED_BUT_FORCE_LOAD_FOR_PROBE.
                if (isChunkGenerated != null && isChunkGenerated.test(chunkPos)) {
                    if (isChunkLoaded == null || !isChunkLoaded.test(chunkPos)) {
                        mode = TerrainMode.GENERATED_BUT_FORCE_LOAD_FOR_PROBE;
                    }
                } else {
                    // One ungenerated chunk is enough to set useNoiseSimulation for the whole
                    // position.
                    useNoise = true;
                    mode = TerrainMode.NOISE_SIMULATED;
                }
                // Chunks are keyed by ChunkPos.toLong, so a duplicate position overwrites its
                // earlier entry with the same mode.
                chunkModes.put(chunkPos.toLong(), mode);
            }
        }

        // Map.copyOf gives an unmodifiable map with no order guarantee, so the LinkedHashMap's
        // order is not kept.
        return new StructurePositionProbeStrategy(useNoise, Map.copyOf(chunkModes));
    }

    /**
     * 非阻塞读取 chunk 持久化 STATUS；已加载的 chunk 直接视为已生成。
     */
    public static CompletableFuture<Map<Long, Boolean>> scanGeneratedChunks(
            ServerLevel level,
            Collection<ChunkPos> relatedChunks) {
        return scanGeneratedChunks(level, relatedChunks, true);
    }

    /** 只读取 saved STATUS，不检查已加载的 chunk。 */
    public static CompletableFuture<Map<Long, Boolean>> scanSavedGeneratedChunks(
            ServerLevel level,
            Collection<ChunkPos> relatedChunks) {
        return scanGeneratedChunks(level, relatedChunks, false);
    }

    private static CompletableFuture<Map<Long, Boolean>> scanGeneratedChunks(
            ServerLevel level,
            Collection<ChunkPos> relatedChunks,
            boolean includeLoadedChunks) {
        // A null level or an empty chunk list gives an already completed empty map without
        // touching the chunk source.
        if (level == null || relatedChunks == null || relatedChunks.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        Function<ChunkPos, CompletableFuture<Boolean>> scanner = chunkPos -> {
            // 已加载的 chunk 即为 FULL，无需读磁盘。
            if (includeLoadedChunks && level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) != null) {
                return CompletableFuture.completedFuture(true);
            }

            // Only the string field "Status" is collected, so the scanner can skip the rest of the
            // chunk's NBT.
            var statusSelector = new FieldSelector(StringTag.TYPE, "Status");
            var statusCollector = new CollectFields(statusSelector);
            return level.getChunkSource().chunkScanner().scanChunk(chunkPos, statusCollector)
                    .thenApply(ignored -> {
                        Tag result = statusCollector.getResult();
                        // A chunk with no saved data leaves no CompoundTag and counts as not
                        // generated.
                        if (result instanceof CompoundTag chunkTag) {
                            String status = chunkTag.getString("Status");
                            // Both the namespaced and the bare form of the full status count; any
                            // other status counts as not generated.
                            return "minecraft:full".equals(status) || "full".equals(status);
                        }
                        return false;
                    });
        };
        // Later batches may start on an I/O thread; the loaded-chunk lookup must run on the server thread.
        return scanChunkBatches(relatedChunks, MAX_CONCURRENT_CHUNK_SCANS, chunkPos ->
                !includeLoadedChunks || level.getServer().isSameThread()
                        ? scanner.apply(chunkPos)
                        : CompletableFuture.supplyAsync(() -> scanner.apply(chunkPos), level.getServer())
                                .thenCompose(Function.identity()));
    }

    /**
     * 按批次扫描 chunk，每批最多 maxConcurrentScans 个。
     * 同一批结束后才开始下一批，避免一次向磁盘发布所有请求。
     */
    static CompletableFuture<Map<Long, Boolean>> scanChunkBatches(
            Collection<ChunkPos> relatedChunks,
            int maxConcurrentScans,
            Function<ChunkPos, CompletableFuture<Boolean>> scanner) {
        // A null scanner also yields an empty result rather than an exception.
        if (relatedChunks == null || relatedChunks.isEmpty() || scanner == null) {
            return CompletableFuture.completedFuture(Map.of());
        }

        // Duplicates are removed by toLong key, keeping the first occurrence and the caller's
        // order, so each chunk is scanned once.
        LinkedHashMap<Long, ChunkPos> uniqueChunks = new LinkedHashMap<>();
        for (ChunkPos chunkPos : relatedChunks) {
            if (chunkPos != null) {
                uniqueChunks.putIfAbsent(chunkPos.toLong(), chunkPos);
            }
        }
        if (uniqueChunks.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        return new ChunkScanSequence(
                new ArrayList<>(uniqueChunks.values()),
                Math.max(1, maxConcurrentScans),
                scanner).start();
    }

    /** 逐批执行扫描，同一时间只有一批在进行中。 */
    private static final class ChunkScanSequence {
        private final List<ChunkPos> chunks;
        private final int batchSize;
        // 结果完成后置空，以释放对 scanner 的引用。
        private Function<ChunkPos, CompletableFuture<Boolean>> scanner;
        private final LinkedHashMap<Long, Boolean> results = new LinkedHashMap<>();
        private final CompletableFuture<Map<Long, Boolean>> resultFuture = new CompletableFuture<>();
        /**
         * completeBatch compares this by identity to ignore a callback for a batch that is no
         * longer current.
         */
        private Map<Long, CompletableFuture<Boolean>> inFlightBatch = Map.of();
        /**
         * This is the index in chunks of the next chunk to scan; it only moves forward.
         */
        private int nextIndex;

        private ChunkScanSequence(
                List<ChunkPos> chunks,
                int batchSize,
                Function<ChunkPos, CompletableFuture<Boolean>> scanner) {
            this.chunks = chunks;
            this.batchSize = batchSize;
            this.scanner = scanner;
        }

        private CompletableFuture<Map<Long, Boolean>> start() {
            // 结果 future 完成（包括被取消）时释放资源；被取消时同时取消进行中的扫描。
            resultFuture.whenComplete((ignored, error) -> releaseAfterCompletion());
            advance();
            return resultFuture;
        }

        private synchronized void advance() {
            // Batches that are already done are collected inside this loop instead of by
            // recursion; the loop exits once a batch is pending or the result is completed.
            while (!resultFuture.isDone()) {
                if (nextIndex >= chunks.size()) {
                    // The result is a copy in scan order, because releaseAfterCompletion later
                    // clears results.
                    resultFuture.complete(Collections.unmodifiableMap(new LinkedHashMap<>(results)));
                    return;
                }

                // For example, 150 chunks with a batch size of 64 give batches covering indices
                // 0–63, 64–127 and 128–149.
                int batchEnd = Math.min(chunks.size(), nextIndex + batchSize);
                LinkedHashMap<Long, CompletableFuture<Boolean>> batch = new LinkedHashMap<>(batchEnd - nextIndex);
                try {
                    Function<ChunkPos, CompletableFuture<Boolean>> activeScanner = scanner;
                    // A null scanner means the sequence was already released, so nothing new is
                    // started.
                    if (activeScanner == null) {
                        return;
                    }
                    while (nextIndex < batchEnd) {
                        ChunkPos chunkPos = chunks.get(nextIndex++);
                        CompletableFuture<Boolean> scan = activeScanner.apply(chunkPos);
                        // A null future from the scanner fails the whole result instead of being
                        // counted as false.
                        if (scan == null) {
                            throw new IllegalStateException("Chunk scanner returned null for " + chunkPos);
                        }
                        batch.put(chunkPos.toLong(), scan);
                    }
                } catch (Throwable error) {
                    // Scans already started in the partial batch are cancelled before the error
                    // completes the result.
                    cancelBatch(batch);
                    resultFuture.completeExceptionally(error);
                    return;
                }

                CompletableFuture<Void> batchFuture = CompletableFuture.allOf(batch.values()
                        .toArray(CompletableFuture[]::new));
                // If every scan in the batch is already finished, it is collected here and the
                // loop moves straight on to the next batch.
                if (batchFuture.isDone()) {
                    try {
                        batchFuture.join();
                        collectBatch(batch);
                    } catch (CompletionException error) {
                        // The CompletionException from join is unwrapped, so the caller sees the
                        // scanner's own error.
                        resultFuture.completeExceptionally(error.getCause() == null ? error : error.getCause());
                    }
                    continue;
                }

                // inFlightBatch is set before whenComplete, so a callback that fires at once on
                // this thread still matches. The synchronized methods are reentrant, so that
                // callback does not deadlock.
                inFlightBatch = batch;
                batchFuture.whenComplete((ignored, error) -> completeBatch(batch, error));
                return;
            }
        }

        private synchronized void completeBatch(Map<Long, CompletableFuture<Boolean>> batch, Throwable error) {
            // A callback from a batch that was replaced or released after completion is dropped.
            if (inFlightBatch != batch) {
                return;
            }
            inFlightBatch = Map.of();
            if (resultFuture.isDone()) {
                return;
            }
            // The first failure in a batch fails the whole result; chunks already collected are
            // not returned.
            if (error != null) {
                resultFuture.completeExceptionally(error);
                return;
            }
            collectBatch(batch);
            advance();
        }

        private synchronized void releaseAfterCompletion() {
            // Only cancellation stops in-flight scans; after normal completion or failure, no
            // batch is still pending.
            if (resultFuture.isCancelled()) {
                cancelBatch(inFlightBatch);
            }
            inFlightBatch = Map.of();
            // The lists and scanner are cleared so the finished future does not hold on to chunk
            // data or the scanner.
            chunks.clear();
            results.clear();
            scanner = null;
        }

        private static void cancelBatch(Map<Long, CompletableFuture<Boolean>> batch) {
            for (CompletableFuture<Boolean> scan : batch.values()) {
                scan.cancel(true);
            }
        }

        private void collectBatch(Map<Long, CompletableFuture<Boolean>> batch) {
            for (Map.Entry<Long, CompletableFuture<Boolean>> entry : batch.entrySet()) {
                // join does not block because allOf has completed; a null scan result counts as
                // not generated.
                results.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue().join()));
            }
        }
    }

    /**
     * This returns true if any chunk needs a forced load for probing, and false for an empty map.
     */
    public boolean requiresLoadedRealProbe() {
        for (TerrainMode mode : chunkModes.values()) {
            if (mode == TerrainMode.GENERATED_BUT_FORCE_LOAD_FOR_PROBE) {
                return true;
            }
        }
        return false;
    }
}
