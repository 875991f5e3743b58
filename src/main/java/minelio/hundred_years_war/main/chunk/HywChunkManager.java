/*
 * Manages, for each server level, the chunk tickets this code places in the level's distance
 * manager. These include reference-counted full-status tickets, probe tickets grouped by probe id,
 * and generation-region groups whose ticket changes are queued and applied in small batches each
 * tick. One-off tracked requests hold a chunk until it loads and then run it through preheat
 * stages. The group trackers turn group updates into added and removed chunk keys, and the region
 * path also keeps priority counts, published as a snapshot that the queue-level lookup reads.
 * Ticket changes must run on the server thread, and tickTrackedChunks and
 * tickGenerationRegionTickets must be called every tick for queued and tracked work to progress.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import minelio.hundred_years_war.main.generation.GenerationScope;

public final class HywChunkManager {
    /**
     * Each tick applies at most 24 queued region ticket changes and spends at most 3 ms doing so;
     * whichever limit comes first stops the batch.
     */
    private static final int MAX_GENERATION_REGION_TICKET_CHANGES_PER_TICK = 24;
    private static final long GENERATION_REGION_TICKET_BUDGET_NANOS = 3_000_000L;
    /**
     * Ticket levels derived from chunk statuses: full status for persistent and region tickets,
     * empty status for probes.
     */
    private static final int TICKET_FULL = ChunkLevel.byStatus(ChunkStatus.FULL);
    private static final int TICKET_PROBE = ChunkLevel.byStatus(ChunkStatus.EMPTY);
    /**
     * adjustGenerationQueueLevel subtracts this, floored at 0: for example, a default level of 33
     * becomes 31 for a priority chunk.
     */
    private static final int GENERATION_QUEUE_LEVEL_BOOST = 2;
    /**
     * Each ticket type is keyed by the chunk key, compared with Long::compare, so tickets for
     * different chunks stay distinct.
     */
    private static final TicketType<Long> HYW_FULL_TICKET = TicketType.create(
            "hundred_years_war_generation_full",
            Long::compare
    );
    private static final TicketType<Long> HYW_PROBE_TICKET = TicketType.create(
            "hundred_years_war_generation_probe",
            Long::compare
    );
    private static final TicketType<Long> HYW_REQUEST_TICKET = TicketType.create(
            "hundred_years_war_chunk_request",
            Long::compare
    );
    private static final TicketType<Long> HYW_PULSE_TICKET = TicketType.create(
            "hundred_years_war_preheat_pulse",
            Long::compare
    );
    private static final Logger LOGGER = LoggerFactory.getLogger(HywChunkManager.class);
    /**
     * These settings are shared by every instance; they are volatile so a write from another
     * thread is seen by the server thread.
     */
    private static volatile boolean autoPreheatEnabled = true;
    private static volatile boolean preheatDebugLoggingEnabled = false;
    private static volatile boolean instantModeEnabled = false;
    private static volatile boolean skipStructureStage = false;
    private static volatile boolean skipHeightmapStage = false;
    private static volatile boolean skipBlockSampleStage = false;
    private static volatile boolean skipBlockEntityStage = false;
    private static volatile boolean skipLightStage = false;
    private static volatile boolean skipPulseStage = false;
    private static volatile int preheatOpsPerTick = 256;
    private static volatile int preheatChunksPerTick = 4;
    /**
     * One manager per level, matched by identity; every access synchronizes on this map.
     */
    private static final Map<ServerLevel, HywChunkManager> INSTANCES = new IdentityHashMap<>();

    private final ServerLevel level;
    private final ServerChunkCache chunkSource;
    /**
     * Number of outstanding persistent requests per chunk key; the full ticket exists exactly
     * while the count is above zero.
     */
    private final Long2IntOpenHashMap persistentTicketRefs = new Long2IntOpenHashMap();
    /**
     * The same counting scheme as persistentTicketRefs, applied to probe tickets.
     */
    private final Long2IntOpenHashMap probeTicketRefs = new Long2IntOpenHashMap();
    /**
     * Per chunk key, the balance of region-delta additions over removals; only positive counts are
     * stored.
     */
    private final Long2IntOpenHashMap generationPriorityRefs = new Long2IntOpenHashMap();
    /**
     * Net queued ticket change per chunk key; an entry whose changes cancel out to zero is
     * removed.
     */
    private final Long2IntOpenHashMap pendingGenerationRegionTicketChanges = new Long2IntOpenHashMap();
    // Immutable copy of generationPriorityRefs, readable off the server thread
    private volatile Long2IntOpenHashMap generationPrioritySnapshot = new Long2IntOpenHashMap();
    /**
     * Maps group ids to chunk key sets and reports what each update added or removed.
     */
    private final ChunkLoadGroupTracker generationRegionTracker = new ChunkLoadGroupTracker();
    private final ChunkLoadGroupTracker probeTracker = new ChunkLoadGroupTracker();
    /**
     * The linked map keeps request order, so tickTrackedChunks serves older requests first.
     */
    private final Long2ObjectLinkedOpenHashMap<TrackedChunk> trackedChunks = new Long2ObjectLinkedOpenHashMap<>();

    private HywChunkManager(ServerLevel level) {
        this.level = level;
        this.chunkSource = level.getChunkSource();
        this.persistentTicketRefs.defaultReturnValue(0);
        this.probeTicketRefs.defaultReturnValue(0);
        this.generationPriorityRefs.defaultReturnValue(0);
        this.generationPrioritySnapshot.defaultReturnValue(0);
    }

    /**
     * Returns an existing manager from any thread, but only creates one on the server thread. Both
     * happen under the lock, so two callers cannot create two managers for the same level.
     */
    public static HywChunkManager get(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level == null");
        }
        synchronized (INSTANCES) {
            HywChunkManager existing = INSTANCES.get(level);
            if (existing != null) {
                return existing;
            }

            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("HywChunkManager must be initialized on the server thread");
            }

            HywChunkManager created = new HywChunkManager(level);
            INSTANCES.put(level, created);
            return created;
        }
    }

    /**
     * Forgets every manager; the next get for a level builds a fresh one with empty counts.
     */
    public static void clearAll() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }

    /**
     * Reads the map under the lock and falls back to defaultLevel when no manager exists, so this
     * lookup never creates one.
     */
    public static int adjustGenerationQueueLevelIfPresent(ServerLevel level, long chunkKey, int defaultLevel) {
        HywChunkManager manager;
        synchronized (INSTANCES) {
            manager = INSTANCES.get(level);
        }
        return manager == null ? defaultLevel : manager.adjustGenerationQueueLevel(chunkKey, defaultLevel);
    }

    /**
     * Chunks outside the generation scope are ignored. Only the first request for a chunk adds the
     * ticket; later ones just raise the count.
     */
    public void requestPersistentChunk(int chunkX, int chunkZ) {
        this.ensureServerThread();
        if (!GenerationScope.shouldAffectWorldChunk(this.level, new ChunkPos(chunkX, chunkZ))) {
            return;
        }
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        int current = this.persistentTicketRefs.get(chunkKey);
        this.persistentTicketRefs.put(chunkKey, current + 1);
        if (current == 0) {
            this.getDistanceManager().addTicket(HYW_FULL_TICKET, new ChunkPos(chunkX, chunkZ), TICKET_FULL, chunkKey);
        }
    }

    /**
     * A release with no count is a no-op. When the count drops from 1, the entry is removed and
     * the ticket is taken away.
     */
    public void releasePersistentChunk(int chunkX, int chunkZ) {
        this.ensureServerThread();
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        int current = this.persistentTicketRefs.get(chunkKey);
        if (current <= 0) {
            return;
        }
        if (current == 1) {
            this.persistentTicketRefs.remove(chunkKey);
            this.getDistanceManager().removeTicket(HYW_FULL_TICKET, new ChunkPos(chunkX, chunkZ), TICKET_FULL, chunkKey);
            return;
        }
        this.persistentTicketRefs.put(chunkKey, current - 1);
    }

    /**
     * upsertGroup replaces the region's chunk set and returns the keys it gained and lost.
     * Priority counts change at once, while the matching tickets are only queued for
     * tickGenerationRegionTickets.
     */
    public void requestGenerationRegionFull(UUID regionId, Collection<ChunkPos> chunks) {
        this.ensureServerThread();
        ChunkLoadGroupTracker.Delta delta = this.generationRegionTracker.upsertGroup(regionId, this.toChunkKeySet(chunks));
        this.updateGenerationPriorityRefs(delta, true);
        this.enqueueGenerationRegionDelta(delta);
    }

    public void releaseGenerationRegionFull(UUID regionId) {
        this.ensureServerThread();
        ChunkLoadGroupTracker.Delta delta = this.generationRegionTracker.removeGroup(regionId);
        this.updateGenerationPriorityRefs(delta, false);
        this.enqueueGenerationRegionDelta(delta);
    }

    /**
     * Unlike region deltas, probe deltas change tickets immediately.
     */
    public void requestProbeChunks(UUID probeId, Collection<ChunkPos> chunks) {
        this.ensureServerThread();
        this.applyProbeDelta(this.probeTracker.upsertGroup(probeId, this.toChunkKeySet(chunks)));
    }

    public void releaseProbeChunks(UUID probeId) {
        this.ensureServerThread();
        this.applyProbeDelta(this.probeTracker.removeGroup(probeId));
    }

    /**
     * A one-off request: the chunk is held until it is loaded (and preheated when auto preheat is
     * on), then its ticket is dropped; the caller keeps no reference.
     */
    public void requestChunk(int chunkX, int chunkZ) {
        this.trackChunk(chunkX, chunkZ, autoPreheatEnabled, TICKET_FULL);
    }

    public void requestChunkNoPreheat(int chunkX, int chunkZ) {
        this.trackChunk(chunkX, chunkZ, false, TICKET_FULL);
    }

    /**
     * Holds the chunk at the entity-ticking level a player's ticket gives and always preheats it,
     * whatever the auto preheat switch says.
     */
    public void requestChunkWarmLikePlayer(int chunkX, int chunkZ) {
        this.trackChunk(chunkX, chunkZ, true, ChunkLevel.ENTITY_TICKING_LEVEL);
    }

    /**
     * Completes when the tracked chunk is loaded and its preheat stages have run; an untracked
     * chunk that is already loaded is warm, any other one is requested first.
     */
    public CompletableFuture<Void> whenWarm(int chunkX, int chunkZ) {
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        TrackedChunk tracked = this.trackedChunks.get(chunkKey);
        // An untracked chunk that is already loaded completes at once, without running any
        // preheat.
        if (tracked == null && this.chunkSource.getChunkNow(chunkX, chunkZ) == null) {
            this.requestChunkWarmLikePlayer(chunkX, chunkZ);
            // trackChunk does nothing for an out-of-scope chunk, so a missing entry here means the
            // chunk is outside the generation scope.
            tracked = this.trackedChunks.get(chunkKey);
            if (tracked == null) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        "chunk " + chunkX + "," + chunkZ + " is outside the generation scope"));
            }
        }
        return tracked != null ? tracked.warm : CompletableFuture.completedFuture(null);
    }

    /**
     * A null list is ignored; chunks that are not tracked are skipped one by one.
     */
    public void cancelWarm(List<ChunkPos> chunks, String reason) {
        if (chunks == null) {
            return;
        }
        for (ChunkPos pos : chunks) {
            this.cancelTrackedChunk(pos.x, pos.z, reason);
        }
    }

    /**
     * Drops the request and its tickets; whoever waits on whenWarm sees a cancellation.
     */
    public void cancelTrackedChunk(int chunkX, int chunkZ, String reason) {
        this.ensureServerThread();
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        // The entry is removed before the future fails, so a callback that requests the chunk
        // again starts a fresh entry.
        TrackedChunk tracked = this.trackedChunks.remove(chunkKey);
        if (tracked == null) {
            return;
        }
        this.releaseTrackedTickets(chunkKey, tracked);
        tracked.warm.completeExceptionally(new CancellationException(reason));
        if (preheatDebugLoggingEnabled) {
            LOGGER.info("Preheat | cancelled | chunk:{},{} | reason:{}", chunkX, chunkZ, reason);
        }
    }

    public int getTrackedChunkCount() {
        return this.trackedChunks.size();
    }

    /**
     * Tracked chunks that are loaded and part-way through their preheat stages.
     */
    public int getActiveTrackedChunkCount() {
        // An entry counts as started once advanceTrackedChunk has seen its chunk loaded.
        int active = 0;
        for (TrackedChunk tracked : this.trackedChunks.values()) {
            if (tracked.started) {
                active++;
            }
        }
        return active;
    }

    /**
     * Moves the tracked chunks on, within the preheat budgets (instant mode lifts them).
     */
    public void tickTrackedChunks() {
        this.ensureServerThread();
        boolean instant = instantModeEnabled;
        // The budgets are read once per tick; instant mode makes both unlimited.
        int opsLeft = instant ? Integer.MAX_VALUE : preheatOpsPerTick;
        int chunksLeft = instant ? Integer.MAX_VALUE : preheatChunksPerTick;
        // The keys are copied to an array because advanceTrackedChunk removes finished entries
        // during this loop.
        for (long chunkKey : this.trackedChunks.keySet().toLongArray()) {
            if (opsLeft <= 0 || chunksLeft <= 0) {
                break;
            }
            TrackedChunk tracked = this.trackedChunks.get(chunkKey);
            // An entry can vanish mid-loop, for example when a callback on another chunk's future
            // cancels it.
            if (tracked == null) {
                continue;
            }
            int used = this.advanceTrackedChunk(chunkKey, tracked, opsLeft);
            // Only chunks that did work use up budget; unloaded chunks return 0 and cost nothing.
            // For example, with 256 ops and 4 chunks, a chunk that uses 30 ops leaves 226 ops and
            // 3 chunks.
            if (used > 0) {
                opsLeft -= used;
                chunksLeft--;
            }
        }
    }

    private void trackChunk(int chunkX, int chunkZ, boolean preheat, int ticketLevel) {
        this.ensureServerThread();
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (!GenerationScope.shouldAffectWorldChunk(this.level, pos)) {
            return;
        }
        long chunkKey = pos.toLong();
        TrackedChunk tracked = this.trackedChunks.get(chunkKey);
        if (tracked != null) {
            // A later request can add preheating to a tracked chunk but never takes it away.
            tracked.preheat |= preheat;
            return;
        }
        // The ticket is added at the requested level and stays until the entry finishes or is
        // cancelled.
        tracked = new TrackedChunk(preheat, ticketLevel);
        this.trackedChunks.put(chunkKey, tracked);
        this.getDistanceManager().addTicket(HYW_REQUEST_TICKET, pos, ticketLevel, chunkKey);
        // A chunk with nothing to preheat is done as soon as it is loaded, and instant mode does
        // not wait for the tick either.
        if (!preheat || instantModeEnabled) {
            // With an unlimited budget, a loaded chunk that is not preheated finishes here. A
            // preheated chunk in instant mode runs until the pulse stage returns, and an unloaded
            // chunk waits for the tick.
            this.advanceTrackedChunk(chunkKey, tracked, Integer.MAX_VALUE);
        }
    }

    /**
     * Returns the ops spent, or 0 while the chunk is not loaded. The budget is checked only before
     * each stage, so one stage can overshoot it: with 5 ops left, a structure stage costing 12
     * still runs and returns 12, which drives opsLeft in tickTrackedChunks negative and stops the
     * tick.
     */
    private int advanceTrackedChunk(long chunkKey, TrackedChunk tracked, int opsBudget) {
        LevelChunk chunk = this.chunkSource.getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
        if (chunk == null) {
            return 0;
        }
        tracked.started = true;
        int ops = 0;
        while (tracked.stage < PreheatStage.STAGES.length && ops < opsBudget) {
            PreheatStage stage = PreheatStage.STAGES[tracked.stage];
            // A chunk that is not preheated, or a stage switched off, advances at no cost.
            if (!tracked.preheat || stage.isSkipped()) {
                tracked.stage++;
                continue;
            }
            if (stage == PreheatStage.PULSE) {
                // The pulse holds the chunk at block-ticking level for one tick, as a player
                // arriving nearby would.
                ops++;
                // The pulse takes two calls, each costing one op. The first adds the ticket and
                // ends this call, so the chunk keeps the ticket until the next tick. The second
                // removes the ticket and moves on.
                if (!tracked.pulseHeld) {
                    tracked.pulseHeld = true;
                    this.getDistanceManager().addTicket(HYW_PULSE_TICKET, new ChunkPos(chunkKey), ChunkLevel.BLOCK_TICKING_LEVEL, chunkKey);
                    return ops;
                }
                tracked.pulseHeld = false;
                this.getDistanceManager().removeTicket(HYW_PULSE_TICKET, new ChunkPos(chunkKey), ChunkLevel.BLOCK_TICKING_LEVEL, chunkKey);
                tracked.stage++;
                continue;
            }
            ops += this.runPreheatStage(stage, chunk);
            tracked.stage++;
        }
        // The entry is removed and its tickets released before the future completes, so completion
        // callbacks see the chunk as untracked.
        if (tracked.stage >= PreheatStage.STAGES.length) {
            this.trackedChunks.remove(chunkKey);
            this.releaseTrackedTickets(chunkKey, tracked);
            tracked.warm.complete(null);
            if (preheatDebugLoggingEnabled && tracked.preheat) {
                LOGGER.info("Preheat | warm | chunk:{},{} | {}ms", ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey),
                        (System.nanoTime() - tracked.requestedNanos) / 1_000_000L);
            }
        }
        return ops;
    }

    /**
     * Reads what the stage covers so it is loaded and cached before anyone needs it; returns the
     * reads made, charged against the ops budget.
     */
    private int runPreheatStage(PreheatStage stage, LevelChunk chunk) {
        // Every stage costs at least one op, even when it reads nothing. The heightmap stage
        // samples a 4x4 grid: 16 reads plus the base, 17 ops.
        int ops = 1;
        switch (stage) {
            case STRUCTURE -> {
                ops += chunk.getAllStarts().size();
                for (Set<Long> references : chunk.getAllReferences().values()) {
                    ops += references.size();
                }
            }
            case HEIGHTMAP -> {
                for (int x = 0; x < 16; x += 4) {
                    for (int z = 0; z < 16; z += 4) {
                        chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                        chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                        ops++;
                    }
                }
            }
            case BLOCK_SAMPLE -> {
                for (LevelChunkSection section : chunk.getSections()) {
                    // Sections that are missing or hold only air are not sampled and cost nothing.
                    if (section != null && !section.hasOnlyAir()) {
                        section.getBlockState(8, 8, 8);
                        ops++;
                    }
                }
            }
            case BLOCK_ENTITY -> {
                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    chunk.getBlockEntity(pos);
                    ops++;
                }
            }
            case LIGHT -> {
                ChunkPos pos = chunk.getPos();
                for (int index = 0; index < chunk.getSections().length; index++) {
                    // Samples the vertical middle of each section at the chunk's centre column:
                    // section Y 2 gives y = 32 + 8 = 40.
                    int y = (chunk.getSectionYFromSectionIndex(index) << 4) + 8;
                    this.chunkSource.getLightEngine().getRawBrightness(new BlockPos(pos.getMiddleBlockX(), y, pos.getMiddleBlockZ()), 0);
                    ops++;
                }
            }
            // PULSE reaches here only if called directly; advanceTrackedChunk handles it itself.
            default -> {
            }
        }
        return ops;
    }

    /**
     * The request ticket is removed at the same level it was added with. The pulse ticket is
     * removed only if it is still held, as when a chunk is cancelled between its two pulse calls.
     */
    private void releaseTrackedTickets(long chunkKey, TrackedChunk tracked) {
        ChunkPos pos = new ChunkPos(chunkKey);
        this.getDistanceManager().removeTicket(HYW_REQUEST_TICKET, pos, tracked.ticketLevel, chunkKey);
        if (tracked.pulseHeld) {
            tracked.pulseHeld = false;
            this.getDistanceManager().removeTicket(HYW_PULSE_TICKET, pos, ChunkLevel.BLOCK_TICKING_LEVEL, chunkKey);
        }
    }

    public int getPersistentTicketChunkCount() {
        return this.persistentTicketRefs.size();
    }

    /**
     * Sums the counts, counting any non-positive value as zero.
     */
    public int getPersistentTicketRefTotal() {
        int total = 0;
        for (int refCount : this.persistentTicketRefs.values()) {
            total += Math.max(0, refCount);
        }
        return total;
    }

    /**
     * Reads the published snapshot rather than the live counts, so it does not depend on the
     * server thread's current mutation.
     */
    public boolean isGenerationPriorityChunk(long chunkKey) {
        return GenerationScope.shouldAffectWorldChunk(this.level, chunkKey)
                && this.generationPrioritySnapshot.get(chunkKey) > 0;
    }

    public int adjustGenerationQueueLevel(long chunkKey, int defaultLevel) {
        if (!this.isGenerationPriorityChunk(chunkKey)) {
            return defaultLevel;
        }
        return Math.max(0, defaultLevel - GENERATION_QUEUE_LEVEL_BOOST);
    }

    // Applies queued ticket changes, limited by count and time per tick
    public void tickGenerationRegionTickets() {
        this.ensureServerThread();
        long deadlineNanos = System.nanoTime() + GENERATION_REGION_TICKET_BUDGET_NANOS;
        var iterator = this.pendingGenerationRegionTicketChanges.long2IntEntrySet().iterator();
        for (int processed = 0; iterator.hasNext()
                && processed < MAX_GENERATION_REGION_TICKET_CHANGES_PER_TICK
                && System.nanoTime() < deadlineNanos; processed++) {
            var entry = iterator.next();
            long chunkKey = entry.getLongKey();
            int change = entry.getIntValue();
            // Each entry is removed before it is applied, so it takes effect once.
            iterator.remove();
            // Only the sign matters: a positive value makes one request, a negative value one
            // release.
            if (change > 0) {
                this.requestPersistentChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            } else if (change < 0) {
                this.releasePersistentChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            }
        }
    }

    /**
     * Additions are queued as +1 and removals as -1 for each key.
     */
    private void enqueueGenerationRegionDelta(ChunkLoadGroupTracker.Delta delta) {
        if (delta == null) {
            return;
        }
        for (long chunkKey : delta.addedChunkKeys()) {
            this.mergePendingGenerationRegionTicketChange(chunkKey, 1);
        }
        for (long chunkKey : delta.removedChunkKeys()) {
            this.mergePendingGenerationRegionTicketChange(chunkKey, -1);
        }
    }

    /**
     * A chunk added (+1) and then removed (-1) before the tick merges to 0 and leaves the queue,
     * so no ticket is touched.
     */
    private void mergePendingGenerationRegionTicketChange(long chunkKey, int change) {
        int merged = this.pendingGenerationRegionTicketChanges.get(chunkKey) + change;
        if (merged == 0) {
            this.pendingGenerationRegionTicketChanges.remove(chunkKey);
        } else {
            this.pendingGenerationRegionTicketChanges.put(chunkKey, merged);
        }
    }

    private void applyProbeDelta(ChunkLoadGroupTracker.Delta delta) {
        if (delta == null) {
            return;
        }
        for (long chunkKey : delta.addedChunkKeys()) {
            this.requestProbeChunk(chunkKey);
        }
        for (long chunkKey : delta.removedChunkKeys()) {
            this.releaseProbeChunk(chunkKey);
        }
    }

    /**
     * Uses the same counting as persistent tickets, at the probe level; out-of-scope keys are
     * ignored.
     */
    private void requestProbeChunk(long chunkKey) {
        if (!GenerationScope.shouldAffectWorldChunk(this.level, chunkKey)) {
            return;
        }
        int current = this.probeTicketRefs.get(chunkKey);
        this.probeTicketRefs.put(chunkKey, current + 1);
        if (current == 0) {
            this.getDistanceManager().addTicket(HYW_PROBE_TICKET, new ChunkPos(chunkKey), TICKET_PROBE, chunkKey);
        }
    }

    private void releaseProbeChunk(long chunkKey) {
        int current = this.probeTicketRefs.get(chunkKey);
        if (current <= 0) {
            return;
        }
        if (current == 1) {
            this.probeTicketRefs.remove(chunkKey);
            this.getDistanceManager().removeTicket(HYW_PROBE_TICKET, new ChunkPos(chunkKey), TICKET_PROBE, chunkKey);
            return;
        }
        this.probeTicketRefs.put(chunkKey, current - 1);
    }

    private DistanceManager getDistanceManager() {
        return this.chunkSource.chunkMap.getDistanceManager();
    }

    /**
     * After each change a fresh clone is published through the volatile field, so readers never
     * see a map that is still being changed.
     */
    private void updateGenerationPriorityRefs(ChunkLoadGroupTracker.Delta delta, boolean applyAddedFirst) {
        if (delta == null) {
            return;
        }

        if (applyAddedFirst) {
            this.addPriorityRefs(delta.addedChunkKeys());
            this.removePriorityRefs(delta.removedChunkKeys());
        } else {
            this.removePriorityRefs(delta.removedChunkKeys());
            this.addPriorityRefs(delta.addedChunkKeys());
        }

        Long2IntOpenHashMap snapshot = this.generationPriorityRefs.clone();
        snapshot.defaultReturnValue(0);
        this.generationPrioritySnapshot = snapshot;
    }

    private void ensureServerThread() {
        if (!this.level.getServer().isSameThread()) {
            throw new IllegalStateException("HYW chunk tickets may only be changed on the server thread");
        }
    }

    private void addPriorityRefs(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return;
        }
        for (Long chunkKey : chunkKeys) {
            if (chunkKey == null) {
                continue;
            }
            this.generationPriorityRefs.put((long) chunkKey, this.generationPriorityRefs.get((long) chunkKey) + 1);
        }
    }

    /**
     * A count of 1 or less removes the key instead of storing 0, so the map holds only positive
     * counts.
     */
    private void removePriorityRefs(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return;
        }
        for (Long chunkKey : chunkKeys) {
            if (chunkKey == null) {
                continue;
            }
            int current = this.generationPriorityRefs.get((long) chunkKey);
            if (current <= 1) {
                this.generationPriorityRefs.remove((long) chunkKey);
            } else {
                this.generationPriorityRefs.put((long) chunkKey, current - 1);
            }
        }
    }

    /**
     * Out-of-scope chunks are dropped before they reach a tracker. Duplicates collapse into one
     * key, and input order is kept.
     */
    private Set<Long> toChunkKeySet(Collection<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return Set.of();
        }

        Set<Long> chunkKeys = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            if (GenerationScope.shouldAffectWorldChunk(this.level, chunkPos)) {
                chunkKeys.add(chunkPos.toLong());
            }
        }
        return chunkKeys;
    }

    public static boolean isAutoPreheatEnabled() {
        return autoPreheatEnabled;
    }

    public static void setAutoPreheatEnabled(boolean enabled) {
        autoPreheatEnabled = enabled;
    }

    public static boolean isPreheatDebugLoggingEnabled() {
        return preheatDebugLoggingEnabled;
    }

    public static void setPreheatDebugLoggingEnabled(boolean enabled) {
        preheatDebugLoggingEnabled = enabled;
    }

    public static boolean isInstantModeEnabled() {
        return instantModeEnabled;
    }

    public static void setInstantModeEnabled(boolean enabled) {
        instantModeEnabled = enabled;
    }

    /**
     * Both budgets are floored at 1: passing 0 gives 1 op and 1 chunk per tick.
     */
    public static void setPreheatBudgets(int opsPerTick, int chunksPerTick) {
        preheatOpsPerTick = Math.max(1, opsPerTick);
        preheatChunksPerTick = Math.max(1, chunksPerTick);
    }

    public static boolean isSkipStructureStage() {
        return skipStructureStage;
    }

    public static void setSkipStructureStage(boolean skip) {
        skipStructureStage = skip;
    }

    public static boolean isSkipHeightmapStage() {
        return skipHeightmapStage;
    }

    public static void setSkipHeightmapStage(boolean skip) {
        skipHeightmapStage = skip;
    }

    public static boolean isSkipBlockSampleStage() {
        return skipBlockSampleStage;
    }

    public static void setSkipBlockSampleStage(boolean skip) {
        skipBlockSampleStage = skip;
    }

    public static boolean isSkipBlockEntityStage() {
        return skipBlockEntityStage;
    }

    public static void setSkipBlockEntityStage(boolean skip) {
        skipBlockEntityStage = skip;
    }

    public static boolean isSkipLightStage() {
        return skipLightStage;
    }

    public static void setSkipLightStage(boolean skip) {
        skipLightStage = skip;
    }

    public static boolean isSkipPulseStage() {
        return skipPulseStage;
    }

    public static void setSkipPulseStage(boolean skip) {
        skipPulseStage = skip;
    }

    /**
     * True only when all six stage flags are set.
     */
    public static boolean areAllStagesSkipped() {
        return skipStructureStage && skipHeightmapStage && skipBlockSampleStage
                && skipBlockEntityStage && skipLightStage && skipPulseStage;
    }

    /**
     * Each flag is written separately, so another thread may briefly see a mix of old and new
     * values.
     */
    public static void setSkipAllStages(boolean skip) {
        skipStructureStage = skip;
        skipHeightmapStage = skip;
        skipBlockSampleStage = skip;
        skipBlockEntityStage = skip;
        skipLightStage = skip;
        skipPulseStage = skip;
    }

    /**
     * The preheat stages in the order a tracked chunk runs them.
     */
    private enum PreheatStage {
        STRUCTURE,
        HEIGHTMAP,
        BLOCK_SAMPLE,
        BLOCK_ENTITY,
        LIGHT,
        PULSE;

        /**
         * Cached once; TrackedChunk.stage indexes into this array.
         */
        private static final PreheatStage[] STAGES = values();

        /**
         * Read at every step, so changing a flag affects chunks already in progress from their
         * next stage on.
         */
        boolean isSkipped() {
            return switch (this) {
                case STRUCTURE -> skipStructureStage;
                case HEIGHTMAP -> skipHeightmapStage;
                case BLOCK_SAMPLE -> skipBlockSampleStage;
                case BLOCK_ENTITY -> skipBlockEntityStage;
                case LIGHT -> skipLightStage;
                case PULSE -> skipPulseStage;
            };
        }
    }

    /**
     * One requested chunk: its ticket level, whether it is preheated, the next stage to run and
     * the future whenWarm hands out.
     */
    private static final class TrackedChunk {
        /**
         * The level the request ticket was added at, needed to remove the same ticket later.
         */
        private final int ticketLevel;
        /**
         * Used only for the duration printed in the warm debug log.
         */
        private final long requestedNanos = System.nanoTime();
        private final CompletableFuture<Void> warm = new CompletableFuture<>();
        private boolean preheat;
        /**
         * Set once the chunk is first seen loaded; getActiveTrackedChunkCount counts these.
         */
        private boolean started;
        /**
         * True between the two pulse calls, while the pulse ticket is in place.
         */
        private boolean pulseHeld;
        /**
         * Index of the next stage to run; the chunk is done once it reaches the number of stages.
         */
        private int stage;

        private TrackedChunk(boolean preheat, int ticketLevel) {
            this.preheat = preheat;
            this.ticketLevel = ticketLevel;
        }
    }
}
