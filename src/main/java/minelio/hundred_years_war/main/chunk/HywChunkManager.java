package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import minelio.hundred_years_war.main.generation.GenerationScope;

/**
 * One instance per server level, keyed by identity; ticket state is mutated only on the server
 * thread.
 */
public final class HywChunkManager {
    private static final int MAX_GENERATION_REGION_TICKET_CHANGES_PER_TICK = 24;
    private static final long GENERATION_REGION_TICKET_BUDGET_NANOS = 3_000_000L;
    private static final int TICKET_FULL = ChunkLevel.byStatus(ChunkStatus.FULL);
    private static final int TICKET_PROBE = ChunkLevel.byStatus(ChunkStatus.EMPTY);
    private static final int GENERATION_QUEUE_LEVEL_BOOST = 2;
    private static final TicketType<Long> HYW_FULL_TICKET = TicketType.create(
            "hundred_years_war_generation_full",
            Long::compare
    );
    private static final TicketType<Long> HYW_PROBE_TICKET = TicketType.create(
            "hundred_years_war_generation_probe",
            Long::compare
    );
    /**
     * Guarded by synchronizing on the map itself, since the queue-level hook reads it from other
     * threads.
     */
    private static final Map<ServerLevel, HywChunkManager> INSTANCES = new IdentityHashMap<>();

    private final ServerLevel level;
    private final ServerChunkCache chunkSource;
    private final Long2IntOpenHashMap persistentTicketRefs = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap probeTicketRefs = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap generationPriorityRefs = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap pendingGenerationRegionTicketChanges = new Long2IntOpenHashMap();
    // Immutable copy of generationPriorityRefs, readable off the server thread
    private volatile Long2IntOpenHashMap generationPrioritySnapshot = new Long2IntOpenHashMap();
    private final ChunkLoadGroupTracker generationRegionTracker = new ChunkLoadGroupTracker();
    private final ChunkLoadGroupTracker probeTracker = new ChunkLoadGroupTracker();

    private HywChunkManager(ServerLevel level) {
        this.level = level;
        this.chunkSource = level.getChunkSource();
        this.persistentTicketRefs.defaultReturnValue(0);
        this.probeTicketRefs.defaultReturnValue(0);
        this.generationPriorityRefs.defaultReturnValue(0);
        this.generationPrioritySnapshot.defaultReturnValue(0);
    }

    public static HywChunkManager get(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level == null");
        }
        synchronized (INSTANCES) {
            HywChunkManager existing = INSTANCES.get(level);
            if (existing != null) {
                return existing;
            }

            // Creation is limited to the server thread, but an existing instance can be fetched
            // from any thread.
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("HywChunkManager must be initialized on the server thread");
            }

            HywChunkManager created = new HywChunkManager(level);
            INSTANCES.put(level, created);
            return created;
        }
    }

    public static void clearAll() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }

    /**
     * Callable off the server thread: it never creates an instance and reads only the volatile
     * priority snapshot.
     */
    public static int adjustGenerationQueueLevelIfPresent(ServerLevel level, long chunkKey, int defaultLevel) {
        HywChunkManager manager;
        synchronized (INSTANCES) {
            manager = INSTANCES.get(level);
        }
        return manager == null ? defaultLevel : manager.adjustGenerationQueueLevel(chunkKey, defaultLevel);
    }

    public void requestPersistentChunk(int chunkX, int chunkZ) {
        this.ensureServerThread();
        if (!GenerationScope.shouldAffectWorldChunk(this.level, new ChunkPos(chunkX, chunkZ))) {
            return;
        }
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        // Reference-counted: the ticket is added only on the 0-to-1 transition and removed on
        // 1-to-0, so three requests need three releases.
        int current = this.persistentTicketRefs.get(chunkKey);
        this.persistentTicketRefs.put(chunkKey, current + 1);
        if (current == 0) {
            this.getDistanceManager().addTicket(HYW_FULL_TICKET, new ChunkPos(chunkX, chunkZ), TICKET_FULL, chunkKey);
        }
    }

    public void releasePersistentChunk(int chunkX, int chunkZ) {
        this.ensureServerThread();
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        int current = this.persistentTicketRefs.get(chunkKey);
        // An unmatched release is ignored rather than driving the count negative.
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
     * Priority refs update immediately, but the actual ticket changes are queued and applied
     * gradually by tickGenerationRegionTickets.
     */
    public void requestGenerationRegionFull(UUID regionId, Collection<ChunkPos> chunks) {
        this.ensureServerThread();
        ChunkLoadGroupTracker.Delta delta = this.generationRegionTracker.upsertGroup(regionId, this.toChunkKeySet(chunks));
        // Adds are applied before removes here; both paths republish the snapshot afterwards.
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
     * Probe tickets are applied at once, at the lighter EMPTY status level instead of FULL.
     */
    public void requestProbeChunks(UUID probeId, Collection<ChunkPos> chunks) {
        this.ensureServerThread();
        this.applyProbeDelta(this.probeTracker.upsertGroup(probeId, this.toChunkKeySet(chunks)));
    }

    public void releaseProbeChunks(UUID probeId) {
        this.ensureServerThread();
        this.applyProbeDelta(this.probeTracker.removeGroup(probeId));
    }

    public int getPersistentTicketChunkCount() {
        return this.persistentTicketRefs.size();
    }

    public int getPersistentTicketRefTotal() {
        int total = 0;
        for (int refCount : this.persistentTicketRefs.values()) {
            total += Math.max(0, refCount);
        }
        return total;
    }

    /**
     * Reads the published snapshot, not the live map, so it is consistent when called off-thread.
     */
    public boolean isGenerationPriorityChunk(long chunkKey) {
        return GenerationScope.shouldAffectWorldChunk(this.level, chunkKey)
                && this.generationPrioritySnapshot.get(chunkKey) > 0;
    }

    public int adjustGenerationQueueLevel(long chunkKey, int defaultLevel) {
        if (!this.isGenerationPriorityChunk(chunkKey)) {
            return defaultLevel;
        }
        // Lower level means higher priority, so the boost subtracts 2, clamped at 0; default 1
        // becomes 0.
        return Math.max(0, defaultLevel - GENERATION_QUEUE_LEVEL_BOOST);
    }

    // Applies queued ticket changes, limited by count and time per tick
    public void tickGenerationRegionTickets() {
        this.ensureServerThread();
        // Stops at 24 changes or 3 ms, whichever comes first; the rest stay queued for the next
        // tick.
        long deadlineNanos = System.nanoTime() + GENERATION_REGION_TICKET_BUDGET_NANOS;
        var iterator = this.pendingGenerationRegionTicketChanges.long2IntEntrySet().iterator();
        for (int processed = 0; iterator.hasNext()
                && processed < MAX_GENERATION_REGION_TICKET_CHANGES_PER_TICK
                && System.nanoTime() < deadlineNanos; processed++) {
            var entry = iterator.next();
            long chunkKey = entry.getLongKey();
            int change = entry.getIntValue();
            // The entry is removed before applying, so each merged change is applied once.
            iterator.remove();
            if (change > 0) {
                this.requestPersistentChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            } else if (change < 0) {
                this.releasePersistentChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            }
        }
    }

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

    private void mergePendingGenerationRegionTicketChange(long chunkKey, int change) {
        // Opposite changes for the same chunk cancel before reaching a ticket, so adding then
        // removing a region within one tick touches no ticket.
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

    private void requestProbeChunk(long chunkKey) {
        // Out-of-scope chunks never get a ref, and releasing them later finds a zero count and
        // does nothing.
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

        // Clones after every update and publishes through the volatile field, so readers never see
        // a map being modified.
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

    private void removePriorityRefs(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return;
        }
        for (Long chunkKey : chunkKeys) {
            if (chunkKey == null) {
                continue;
            }
            int current = this.generationPriorityRefs.get((long) chunkKey);
            // Counts at 1 or below are removed, keeping absent and zero equivalent.
            if (current <= 1) {
                this.generationPriorityRefs.remove((long) chunkKey);
            } else {
                this.generationPriorityRefs.put((long) chunkKey, current - 1);
            }
        }
    }

    /**
     * Drops chunks outside the generation scope before they reach the trackers; null or empty
     * input yields an empty set.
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
}
