/*
 * Moves per-group chunk cursors one chunk at a time toward target chunks, asks HywChunkManager to
 * load each chunk they step onto, and keeps one persistent ticket on each cursor's current chunk.
 * Callers get a manager through get, then call scheduleCursor during a game tick; tickWorld runs
 * tick, which uses only that tick's requests and drops every cursor that was not scheduled.
 * Submissions are limited by a per-tick batch, an interval after a submitting tick, a per-owner
 * cap on unloaded chunks and an optional gate on chunks loading outside this manager. Requested
 * chunks stay in parallel maps keyed by packed chunk position until onChunkLoaded or the drain at
 * the start of tick completes them. Completions feed a 30-second rate window and optional logging.
 */
package minelio.hundred_years_war.main.chunk.cursor;

import net.minecraft.server.level.ChunkTrackingView;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.mixins.interfaces.ChunkMapAccessor;

public final class ChunkCursorManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkCursorManager.class);

    /**
     * There is one manager per level, keyed by identity. Instances of levels from another server
     * are dropped when a manager is requested, and the map has no locking, so access is assumed
     * to be on the server thread.
     */
    private static final Map<ServerLevel, ChunkCursorManager> INSTANCES = new IdentityHashMap<>();
    /**
     * Gates only the per-completion log line in logCompletion; completions are added to the rate
     * window whether or not this is set.
     */
    private static volatile boolean LOG_ENABLED = false;
    // 调度预算（全局统一）
    private static volatile int SUBMIT_INTERVAL_TICKS = 10;
    /**
     * Counted through submittedThisTick and shared by every cursor of every group in this manager.
     */
    private static volatile int SUBMIT_BATCH_SIZE = 1;
    /**
     * Checked only for chunks that are not loaded yet, and never for SYSTEM_OWNER.
     */
    private static volatile int MAX_INFLIGHT_PER_OWNER = 1;
    /**
     * When enabled, tick makes no new move or target submissions while countExternalInflight
     * exceeds MAX_GLOBAL_INFLIGHT. With the default of 0, a single chunk loading outside this
     * manager is enough to block them.
     */
    private static volatile boolean GATE_INFLIGHT_ENABLED = true;
    private static volatile int MAX_GLOBAL_INFLIGHT = 0;
    /**
     * Thirty seconds in nanoseconds; getRecentRatePerSecond divides the number of completions
     * inside this window by 30.
     */
    private static final long RATE_WINDOW_NANOS = 30_000_000_000L;
    /**
     * Stands in for a null owner through resolveOwner and is left out of inflightCounts, so its
     * requests are never capped per owner.
     */
    private static final UUID SYSTEM_OWNER = new UUID(0L, 0L);

    /**
     * Bits saved per inflight chunk in inflightFlags and read back at completion only to choose
     * the log label.
     */
    private static final byte FLAG_CURSOR_MOVE = 0x1;
    private static final byte FLAG_CURSOR_IDLE = 0x2;
    private static final byte FLAG_WORK = 0x4;

    private final ServerLevel level;
    /**
     * Every method that requests, releases or cancels chunks returns early when this is null.
     */
    private final HywChunkManager chunkManager;

    /**
     * Lets a group remember generated chunks beyond those loaded right now. trySubmitChunk asks it
     * whether a chunk counts as new work, and chunks are marked in it once seen loaded.
     */
    public interface GeneratedChunkTracker {
        boolean isKnownGenerated(long chunkKey);

        void markKnownGenerated(long chunkKey);
    }

    /**
     * A named set of cursors sharing one tracker. Inflight bookkeeping belongs to the enclosing
     * manager, which records the group id for each chunk.
     */
    public final class CursorGroup {
        private final String groupId;
        /**
         * May be null; then only chunks loaded at submission time count as generated.
         */
        private GeneratedChunkTracker generatedChunkTracker;

        /**
         * Entries live only while they are scheduled: cleanupInactiveCursors removes each one
         * missing from the current tick's requests and releases its ticket.
         */
        private final Map<UUID, CursorState> cursors = new HashMap<>();

        private CursorGroup(String groupId, GeneratedChunkTracker tracker) {
            this.groupId = groupId;
            this.generatedChunkTracker = tracker;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGeneratedChunkTracker(GeneratedChunkTracker tracker) {
            this.generatedChunkTracker = tracker;
        }

        /**
         * Pass Long.MIN_VALUE as centerKey or targetKey for "none", and a rangeChunks of 0 or less
         * to turn off recentering. A second call for the same cursor in the same game time
         * replaces the request but keeps its original place in scheduling order.
         */
        public void scheduleCursor(UUID cursorId, UUID ownerId,
                                   long centerKey, int rangeChunks, long targetKey,
                                   boolean skipCursorMove, boolean markTargetAsWork) {
            Objects.requireNonNull(cursorId, "cursorId");
            long gameTime = level.getGameTime();
            // Requests left over from an earlier game time are discarded here, so a batch only
            // ever holds one tick's requests.
            ensureSchedulingWindow(gameTime);
            CursorKey key = new CursorKey(groupId, cursorId);
            scheduledCursors.put(
                    key,
                    new CursorTickRequest(ownerId, centerKey, rangeChunks, targetKey, skipCursorMove, markTargetAsWork)
            );
            // Creating the state here lets getCursorKey see the cursor before tick runs. The owner
            // is only set on creation here and is refreshed from the request during tick.
            cursors.computeIfAbsent(cursorId, id -> new CursorState(id, resolveOwner(ownerId)));
        }

        /**
         * Returns Long.MIN_VALUE when the cursor is unknown or has no position yet.
         */
        public long getCursorKey(UUID cursorId) {
            if (cursorId == null) {
                return Long.MIN_VALUE;
            }
            CursorState state = cursors.get(cursorId);
            return state != null ? state.cursorKey : Long.MIN_VALUE;
        }

        /**
         * Looks at the manager-wide inflight set, so it is also true for chunks submitted by other
         * groups.
         */
        public boolean isInflight(long chunkKey) {
            return inflightChunks.contains(chunkKey);
        }

        /**
         * Scans every inflight chunk and compares its recorded group, so the cost grows with the
         * total inflight count.
         */
        public int getInflightCount() {
            return countInflightForGroup(groupId);
        }

        /**
         * Tickets are released and states dropped in every case. Chunks already submitted stay
         * tracked unless cancelInflight is true, in which case they are cancelled with the given
         * reason or "cleared".
         */
        public void clear(String reason, boolean cancelInflight) {
            for (CursorState state : cursors.values()) {
                releasePersistentTicket(state);
            }
            cursors.clear();
            if (cancelInflight) {
                cancelInflightByGroup(groupId, reason == null
                        ? "cleared"
                        : reason);
            }
        }
    }

    /**
     * Compound key so that the same cursor UUID in two groups gives two separate scheduled
     * entries.
     */
    private static final class CursorKey {
        private final String groupId;
        private final UUID cursorId;

        private CursorKey(String groupId, UUID cursorId) {
            this.groupId = groupId;
            this.cursorId = cursorId;
        }

        private String groupId() {
            return groupId;
        }

        private UUID cursorId() {
            return cursorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CursorKey other)) return false;
            return Objects.equals(groupId, other.groupId)
                    && Objects.equals(cursorId, other.cursorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupId, cursorId);
        }
    }

    /**
     * One request per cursor per game tick, read and then cleared by tick.
     */
    private record CursorTickRequest(
            UUID ownerId,
            long centerKey,
            int rangeChunks,
            long targetKey,
            boolean skipCursorMove,
            boolean markTargetAsWork
    ) {
    }

    /**
     * cursorKey is the chunk the cursor stands on and persistentTicketKey is the chunk holding its
     * ticket. Both use Long.MIN_VALUE for unset, and they can differ until syncPersistentTickets
     * runs.
     */
    private static final class CursorState {
        final UUID cursorId;
        UUID ownerId;
        long cursorKey = Long.MIN_VALUE;
        long persistentTicketKey = Long.MIN_VALUE;

        CursorState(UUID cursorId, UUID ownerId) {
            this.cursorId = cursorId;
            this.ownerId = ownerId;
        }
    }

    private final Map<String, CursorGroup> groups = new HashMap<>();

    /**
     * Insertion order decides which cursors use the batch budget first when it is too small for
     * all of them.
     */
    private final LinkedHashMap<CursorKey, CursorTickRequest> scheduledCursors = new LinkedHashMap<>();
    /**
     * Game time the current requests belong to; tick sets it back to -1 once it has used them.
     */
    private long scheduledGameTime = -1L;
    /**
     * Keeps tick from running twice within one game time.
     */
    private long lastTickGameTime = -1L;

    /**
     * inflightChunks decides what is inflight. The other maps below are filled in trySubmitChunk
     * and emptied for a key in the two completion paths and in cancelInflightByGroup.
     */
    private final LongSet inflightChunks = new LongOpenHashSet();
    private final Long2LongOpenHashMap inflightStartNanos = new Long2LongOpenHashMap();
    private final Long2ObjectOpenHashMap<UUID> inflightOwners = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<String> inflightGroups = new Long2ObjectOpenHashMap<>();
    private final Map<UUID, Integer> inflightCounts = new HashMap<>();
    /**
     * Holds only chunks that were not known to be generated at submission, so only real generation
     * counts toward the rate.
     */
    private final LongSet inflightRateChunks = new LongOpenHashSet();
    private final Long2ByteOpenHashMap inflightFlags = new Long2ByteOpenHashMap();
    /**
     * Completion times in nanoTime order, oldest first, trimmed to the rate window.
     */
    private final ArrayDeque<Long> recentCompletedNanos = new ArrayDeque<>();

    private long lastSubmitGameTime = -1L;
    /**
     * Reset whenever getRemainingSubmitBudget sees a new game time.
     */
    private int submittedThisTick = 0;
    private long nextSubmitAllowedTick = 0L;

    public static ChunkCursorManager get(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level == null");
        }
        INSTANCES.keySet().removeIf(other -> other.getServer() != level.getServer());
        // Creating a manager also looks up the level's HywChunkManager. tickWorld and
        // onChunkLoaded ignore a level until this has been called for it.
        return INSTANCES.computeIfAbsent(level, ChunkCursorManager::new);
    }

    public static void tickWorld(ServerLevel level) {
        ChunkCursorManager manager = INSTANCES.get(level);
        if (manager != null) {
            manager.tick();
        }
    }

    /**
     * Only chunks this manager has inflight are completed; other loads are ignored.
     */
    public static void onChunkLoaded(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return;
        }
        ChunkCursorManager manager = INSTANCES.get(level);
        if (manager != null) {
            manager.onChunkLoadedInternal(pos.toLong());
        }
    }

    public static void setLoggingEnabled(boolean enabled) {
        LOG_ENABLED = enabled;
        LOGGER.info("Cursor | 日志输出 {}", enabled ? "开启" : "关闭");
    }

    public static boolean isLoggingEnabled() {
        return LOG_ENABLED;
    }

    /**
     * Values are clamped: the interval to at least 0, the batch and the per-owner cap to at least
     * 1. For example, setBudget(-5, 0, 0) stores 0, 1 and 1.
     */
    public static void setBudget(int submitIntervalTicks, int submitBatchSize, int maxInflightPerOwner) {
        SUBMIT_INTERVAL_TICKS = Math.max(0, submitIntervalTicks);
        SUBMIT_BATCH_SIZE = Math.max(1, submitBatchSize);
        MAX_INFLIGHT_PER_OWNER = Math.max(1, maxInflightPerOwner);
    }

    public static void setInflightGate(boolean enabled, int maxGlobalInflight) {
        GATE_INFLIGHT_ENABLED = enabled;
        MAX_GLOBAL_INFLIGHT = Math.max(0, maxGlobalInflight);
    }

    private ChunkCursorManager(ServerLevel level) {
        this.level = level;
        this.chunkManager = HywChunkManager.get(level);
        // -1 marks a missing start time, which the completion paths replace with the current time.
        this.inflightStartNanos.defaultReturnValue(-1L);
    }

    /**
     * A null tracker never replaces an existing one; a different non-null tracker replaces the
     * group's current one.
     */
    public CursorGroup getOrCreateGroup(String groupId, GeneratedChunkTracker tracker) {
        if (groupId == null || groupId.isBlank()) {
            throw new IllegalArgumentException("groupId is blank");
        }
        CursorGroup group = groups.get(groupId);
        if (group == null) {
            group = new CursorGroup(groupId, tracker);
            groups.put(groupId, group);
        } else if (tracker != null && group.generatedChunkTracker != tracker) {
            group.setGeneratedChunkTracker(tracker);
        }
        return group;
    }

    public String getStats(String groupId) {
        int viewDistance = Math.max(2, level.getServer().getPlayerList().getViewDistance());
        String gate = GATE_INFLIGHT_ENABLED
                ? String.format(Locale.ROOT, "门控(外):<=%d", MAX_GLOBAL_INFLIGHT)
                : "门控:关闭";
        double rate = getRecentRatePerSecond();
        // A null groupId reports the manager-wide inflight count instead of one group's.
        int localInflight = groupId != null ? countInflightForGroup(groupId) : inflightChunks.size();
        int externalInflight = countExternalInflight();
        return String.format(Locale.ROOT,
                "游标:VD%d | Inflight:本%d/外%d | Inflight/Owner:%d | 间隔:%dt | 批量:%d | 近30s:%.2f/s | %s",
                viewDistance,
                localInflight,
                externalInflight,
                MAX_INFLIGHT_PER_OWNER,
                SUBMIT_INTERVAL_TICKS,
                SUBMIT_BATCH_SIZE,
                rate,
                gate);
    }

    private void ensureSchedulingWindow(long gameTime) {
        if (scheduledGameTime == gameTime) {
            return;
        }
        scheduledGameTime = gameTime;
        scheduledCursors.clear();
    }

    /**
     * The order matters: finished chunks are drained first so their owner slots are free,
     * unscheduled cursors are dropped, and only then are budget and gate checked.
     */
    private void tick() {
        long gameTime = level.getGameTime();
        if (gameTime == lastTickGameTime) {
            return;
        }
        lastTickGameTime = gameTime;

        drainLoadedInflight();

        // Requests recorded under another game time are stale and must not drive this tick.
        if (scheduledGameTime != gameTime) {
            scheduledCursors.clear();
        }

        Map<String, Set<UUID>> activeByGroup = buildActiveByGroup();
        // Any cursor not scheduled in this game time loses its state and ticket here, so callers
        // must schedule a cursor every tick to keep it.
        cleanupInactiveCursors(activeByGroup);

        boolean intervalBlocked = gameTime < nextSubmitAllowedTick;
        boolean gateBlocked = false;
        if (GATE_INFLIGHT_ENABLED) {
            int externalInflight = countExternalInflight();
            if (externalInflight > MAX_GLOBAL_INFLIGHT) {
                gateBlocked = true;
            }
        }
        // The budget resets on each new game time, so this is SUBMIT_BATCH_SIZE minus whatever
        // this game time has already used.
        int remainingBatch = getRemainingSubmitBudget(gameTime);
        int batchSize = remainingBatch;
        if (batchSize <= 0) {
            intervalBlocked = true;
        }

        // While blocked, cursors do not move. Each one only re-requests its own chunk through
        // submitIdle, and when the gate is closed only chunks already loaded are touched. Tickets
        // are still synced and the requests used up.
        if (intervalBlocked || gateBlocked) {
            boolean allowNewInflight = !gateBlocked;
            submitIdle(allowNewInflight);
            syncPersistentTickets();
            scheduledCursors.clear();
            scheduledGameTime = -1L;
            return;
        }

        int submitted = 0;

        // Cursors are served in scheduling order until the submitted count reaches the batch size.
        for (Map.Entry<CursorKey, CursorTickRequest> entry : scheduledCursors.entrySet()) {
            if (submitted >= batchSize) {
                break;
            }
            CursorKey key = entry.getKey();
            CursorTickRequest request = entry.getValue();

            CursorGroup group = groups.get(key.groupId());
            if (group == null) {
                continue;
            }
            CursorState cursor = group.cursors.computeIfAbsent(
                    key.cursorId(), id -> new CursorState(id, resolveOwner(request.ownerId()))
            );
            // The owner follows the latest request, so per-owner caps use the current owner.
            cursor.ownerId = resolveOwner(request.ownerId());

            int effectiveRange = computeEffectiveRange(request.rangeChunks());
            long centerKey = request.centerKey();
            long targetKey = request.targetKey();
            boolean skipMove = request.skipCursorMove();
            // A new cursor starts at its center chunk.
            ensureCursorInitialized(cursor, centerKey);
            maybeRecenter(cursor, centerKey, effectiveRange, targetKey, skipMove);

            // Without a target, a cursor may only recenter this tick.
            if (targetKey == Long.MIN_VALUE) {
                continue;
            }
            // Only the budget still left is passed down, so one cursor can use all of it.
            int moved = driveToTarget(group, cursor, targetKey, (batchSize - submitted), skipMove, request.markTargetAsWork());
            if (moved > 0) {
                submitted += moved;
                submittedThisTick += moved;
            }
        }

        syncPersistentTickets();

        if (submitted > 0) {
            // The interval starts only after a tick that submitted something; a tick with no
            // submissions leaves the next one open.
            nextSubmitAllowedTick = gameTime + SUBMIT_INTERVAL_TICKS;
        }

        scheduledCursors.clear();
        scheduledGameTime = -1L;
    }

    private Map<String, Set<UUID>> buildActiveByGroup() {
        if (scheduledCursors.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Set<UUID>> map = new HashMap<>();
        for (CursorKey key : scheduledCursors.keySet()) {
            map.computeIfAbsent(key.groupId(), ignored -> new HashSet<>()).add(key.cursorId());
        }
        return map;
    }

    /**
     * A group with no scheduled cursors this tick gets an empty active set, so all of its cursors
     * are removed.
     */
    private void cleanupInactiveCursors(Map<String, Set<UUID>> activeByGroup) {
        if (groups.isEmpty()) {
            return;
        }
        for (CursorGroup group : groups.values()) {
            Set<UUID> active = activeByGroup.getOrDefault(group.groupId, Collections.emptySet());
            if (group.cursors.isEmpty()) {
                continue;
            }
            var it = group.cursors.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                if (active.contains(entry.getKey())) {
                    continue;
                }
                releasePersistentTicket(entry.getValue());
                it.remove();
            }
        }
    }

    /**
     * Re-submits each cursor's own chunk with the idle flag and with generated chunks allowed. The
     * cursor stays where it is, and these submissions do not count against the batch budget.
     */
    private void submitIdle(boolean allowNewInflight) {
        if (scheduledCursors.isEmpty()) {
            return;
        }
        for (Map.Entry<CursorKey, CursorTickRequest> entry : scheduledCursors.entrySet()) {
            CursorKey key = entry.getKey();
            CursorTickRequest request = entry.getValue();
            CursorGroup group = groups.get(key.groupId());
            if (group == null) {
                continue;
            }
            CursorState cursor = group.cursors.computeIfAbsent(
                    key.cursorId(), id -> new CursorState(id, resolveOwner(request.ownerId()))
            );
            cursor.ownerId = resolveOwner(request.ownerId());
            ensureCursorInitialized(cursor, request.centerKey());
            long cursorKey = cursor.cursorKey;
            if (cursorKey == Long.MIN_VALUE) {
                continue;
            }
            int cursorX = ChunkPos.getX(cursorKey);
            int cursorZ = ChunkPos.getZ(cursorKey);
            boolean loadedNow = level.getChunkSource().getChunkNow(cursorX, cursorZ) != null;
            if (!loadedNow && !allowNewInflight) {
                continue;
            }
            // If the chunk is already loaded this only logs a completion. Otherwise it may start a
            // new inflight request, subject to the same external and per-owner checks.
            trySubmitChunk(group, cursor, cursorKey, true, false, true, false);
        }
    }

    /**
     * Moves each cursor's ticket onto its current chunk; cursors without a position are skipped by
     * updatePersistentTicket.
     */
    private void syncPersistentTickets() {
        if (chunkManager == null || groups.isEmpty()) {
            return;
        }
        for (CursorGroup group : groups.values()) {
            for (CursorState state : group.cursors.values()) {
                ensureCursorInitialized(state, Long.MIN_VALUE);
                updatePersistentTicket(state, state.cursorKey);
            }
        }
    }

    /**
     * Keeps exactly one ticket per cursor: the old chunk is released before the new one is
     * requested, and nothing happens when the ticket is already on cursorKey.
     */
    private void updatePersistentTicket(CursorState state, long cursorKey) {
        if (state == null || chunkManager == null || cursorKey == Long.MIN_VALUE) {
            return;
        }
        if (state.persistentTicketKey == cursorKey) {
            return;
        }
        if (state.persistentTicketKey != Long.MIN_VALUE) {
            int oldX = ChunkPos.getX(state.persistentTicketKey);
            int oldZ = ChunkPos.getZ(state.persistentTicketKey);
            chunkManager.releasePersistentChunk(oldX, oldZ);
        }
        state.persistentTicketKey = cursorKey;
        int cursorX = ChunkPos.getX(cursorKey);
        int cursorZ = ChunkPos.getZ(cursorKey);
        chunkManager.requestPersistentChunk(cursorX, cursorZ);
    }

    /**
     * Clearing the key afterwards makes a second call do nothing, so a ticket is never released
     * twice.
     */
    private void releasePersistentTicket(CursorState state) {
        if (state == null || chunkManager == null || state.persistentTicketKey == Long.MIN_VALUE) {
            return;
        }
        int cursorX = ChunkPos.getX(state.persistentTicketKey);
        int cursorZ = ChunkPos.getZ(state.persistentTicketKey);
        chunkManager.releasePersistentChunk(cursorX, cursorZ);
        state.persistentTicketKey = Long.MIN_VALUE;
    }

    /**
     * Fills in a position only when the cursor has none and a center is given; an existing
     * position is never overwritten.
     */
    private void ensureCursorInitialized(CursorState state, long centerKey) {
        if (state == null) {
            return;
        }
        if (state.cursorKey != Long.MIN_VALUE) {
            return;
        }
        if (centerKey != Long.MIN_VALUE) {
            state.cursorKey = centerKey;
            return;
        }
        state.cursorKey = Long.MIN_VALUE;
    }

    /**
     * A positive request is raised to the server view distance, and never below 2. With view
     * distance 10, a request of 4 gives 10 and 16 gives 16, while 0 or less gives 0, which turns
     * off recentering.
     */
    private int computeEffectiveRange(int requestedRangeChunks) {
        if (requestedRangeChunks <= 0) {
            return 0;
        }
        int innerRange = Math.max(2, level.getServer().getPlayerList().getViewDistance());
        return Math.max(innerRange, requestedRangeChunks);
    }

    /**
     * Jumps the cursor back to the center only when the cursor is outside the range and the target
     * is inside it. With center (0,0), range 10, cursor (15,0) and target (3,3), the cursor moves
     * to (0,0); with target (20,0) it stays put.
     */
    private void maybeRecenter(CursorState state, long centerKey, int rangeChunks, long targetKey, boolean skipMove) {
        if (state == null || centerKey == Long.MIN_VALUE || rangeChunks <= 0) {
            return;
        }
        if (state.cursorKey == Long.MIN_VALUE) {
            state.cursorKey = centerKey;
            return;
        }
        int centerX = ChunkPos.getX(centerKey);
        int centerZ = ChunkPos.getZ(centerKey);
        int cursorX = ChunkPos.getX(state.cursorKey);
        int cursorZ = ChunkPos.getZ(state.cursorKey);
        boolean cursorOutOfRange = !ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, cursorX, cursorZ);
        if (!cursorOutOfRange) {
            return;
        }
        if (targetKey == Long.MIN_VALUE) {
            return;
        }
        int targetX = ChunkPos.getX(targetKey);
        int targetZ = ChunkPos.getZ(targetKey);
        boolean targetOutOfRange = !ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, targetX, targetZ);
        if (targetOutOfRange) {
            return;
        }
        state.cursorKey = centerKey;
    }

    /**
     * Returns the number of chunks submitted. Each step toward the target is a chunk request that
     * moves the cursor. For example, cursor (0,0), target (3,1) and batch 5 step to (1,1) and then
     * (2,1), which is adjacent, then submit (3,1), returning 3 if every submission succeeds.
     */
    private int driveToTarget(CursorGroup group, CursorState state, long targetKey, int batchSize, boolean skipMove, boolean markTargetAsWork) {
        if (group == null || state == null || batchSize <= 0) {
            return 0;
        }
        ensureCursorInitialized(state, Long.MIN_VALUE);
        if (state.cursorKey == Long.MIN_VALUE || targetKey == Long.MIN_VALUE) {
            return 0;
        }
        int submitted = 0;
        // Submits the target directly, at most one chunk, without walking toward it.
        if (skipMove) {
            // A target marked as work must not be known generated; otherwise a generated target is
            // accepted too.
            boolean allowGeneratedTarget = !markTargetAsWork;
            return trySubmitChunk(group, state, targetKey, allowGeneratedTarget, false, false, markTargetAsWork) ? 1 : 0;
        }
        if (!skipMove && !isAdjacent(state.cursorKey, targetKey)) {
            while (submitted < batchSize && !isAdjacent(state.cursorKey, targetKey)) {
                long nextKey = stepToward(state.cursorKey, targetKey);
                // stepToward only returns its input when the cursor is on the target, and this
                // stops the loop in that case.
                if (nextKey == state.cursorKey) {
                    break;
                }
                // A refused step (already inflight, loading elsewhere, owner at cap) ends stepping
                // for this tick and leaves the cursor on its last chunk.
                if (!trySubmitChunk(group, state, nextKey, true, true, false, false)) {
                    break;
                }
                submitted++;
            }
        }
        if (submitted < batchSize && isAdjacent(state.cursorKey, targetKey)) {
            boolean allowGeneratedTarget = !markTargetAsWork;
            if (trySubmitChunk(group, state, targetKey, allowGeneratedTarget, false, false, markTargetAsWork)) {
                submitted++;
            }
        }
        return submitted;
    }

    /**
     * Both axes within one chunk, so the eight neighbours and the same chunk all count as
     * adjacent.
     */
    private boolean isAdjacent(long firstKey, long secondKey) {
        if (firstKey == Long.MIN_VALUE || secondKey == Long.MIN_VALUE) {
            return false;
        }
        int firstX = ChunkPos.getX(firstKey);
        int firstZ = ChunkPos.getZ(firstKey);
        int secondX = ChunkPos.getX(secondKey);
        int secondZ = ChunkPos.getZ(secondKey);
        return Math.abs(firstX - secondX) <= 1 && Math.abs(firstZ - secondZ) <= 1;
    }

    /**
     * Moves each axis by -1, 0 or +1 toward the target, so paths go diagonally first and then
     * straight. From (5,-2) toward (1,-2) the result is (4,-2).
     */
    private long stepToward(long fromKey, long targetKey) {
        int fromX = ChunkPos.getX(fromKey);
        int fromZ = ChunkPos.getZ(fromKey);
        int targetX = ChunkPos.getX(targetKey);
        int targetZ = ChunkPos.getZ(targetKey);
        int stepX = Integer.compare(targetX, fromX);
        int stepZ = Integer.compare(targetZ, fromZ);
        return ChunkPos.asLong(fromX + stepX, fromZ + stepZ);
    }

    /**
     * Returning true means the cursor now stands on chunkKey. A chunk already loaded is completed
     * at once without entering the inflight maps and is never counted in the rate window.
     */
    private boolean trySubmitChunk(CursorGroup group, CursorState cursor, long chunkKey, boolean allowGenerated,
                                   boolean cursorMove, boolean cursorIdle, boolean workChunk) {
        if (chunkManager == null || group == null || cursor == null) {
            return false;
        }
        if (inflightChunks.contains(chunkKey)) {
            return false;
        }
        int chunkX = ChunkPos.getX(chunkKey);
        int chunkZ = ChunkPos.getZ(chunkKey);
        boolean loadedNow = level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
        GeneratedChunkTracker tracker = group.generatedChunkTracker;
        // Loaded chunks are recorded as generated so later checks still know them after they
        // unload.
        if (loadedNow && tracker != null) {
            tracker.markKnownGenerated(chunkKey);
        }
        boolean knownGenerated = loadedNow || (tracker != null && tracker.isKnownGenerated(chunkKey));
        if (!allowGenerated && knownGenerated) {
            return false;
        }
        // Chunks that something else is already bringing to FULL are left alone, so the same chunk
        // is not requested twice.
        if (isChunkRequestedExternally(chunkKey)) {
            return false;
        }
        UUID ownerId = resolveOwner(cursor.ownerId);
        // For example, with a cap of 1 and one chunk already inflight for this owner, any further
        // unloaded chunk is refused until that one completes.
        if (!loadedNow && ownerId != null && !SYSTEM_OWNER.equals(ownerId) && getInflightCount(ownerId) >= MAX_INFLIGHT_PER_OWNER) {
            return false;
        }
        long startNanos = System.nanoTime();
        if (loadedNow) {
            logCompletion(
                    group.groupId,
                    chunkKey,
                    startNanos,
                    cursorMove && knownGenerated,
                    cursorIdle && knownGenerated,
                    workChunk,
                    false
            );
            cursor.cursorKey = chunkKey;
            return true;
        }
        inflightStartNanos.put(chunkKey, startNanos);
        inflightChunks.add(chunkKey);
        inflightOwners.put(chunkKey, ownerId);
        inflightGroups.put(chunkKey, group.groupId);
        // Only chunks that were not known generated when submitted are counted for the rate.
        if (!knownGenerated) {
            inflightRateChunks.add(chunkKey);
        }
        byte flags = 0;
        if (cursorMove && knownGenerated) {
            flags |= FLAG_CURSOR_MOVE;
        }
        if (cursorIdle && knownGenerated) {
            flags |= FLAG_CURSOR_IDLE;
        }
        if (workChunk) {
            flags |= FLAG_WORK;
        }
        if (flags != 0) {
            inflightFlags.put(chunkKey, flags);
        }
        registerInflightOwner(chunkKey, ownerId);
        chunkManager.requestChunkNoPreheat(chunkX, chunkZ);
        // If the request made the chunk loaded at once, it is completed here and its inflight
        // entries are removed.
        completeInflightIfLoaded(chunkKey);
        // The cursor moves onto the chunk even while the load is pending, so the next step starts
        // from here.
        cursor.cursorKey = chunkKey;
        return true;
    }

    private UUID resolveOwner(UUID ownerId) {
        return ownerId != null ? ownerId : SYSTEM_OWNER;
    }

    private int getInflightCount(UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }
        Integer count = inflightCounts.get(ownerId);
        return count != null ? count : 0;
    }

    /**
     * Only owners other than SYSTEM_OWNER are counted, which matches the exemption in
     * trySubmitChunk.
     */
    private void registerInflightOwner(long chunkKey, UUID ownerId) {
        UUID resolvedOwner = resolveOwner(ownerId);
        if (SYSTEM_OWNER.equals(resolvedOwner)) {
            return;
        }
        inflightCounts.put(resolvedOwner, getInflightCount(resolvedOwner) + 1);
    }

    /**
     * Removing the chunk's owner entry makes a second call for the same key do nothing; the count
     * entry is dropped once it reaches zero.
     */
    private void releaseInflightOwner(long chunkKey) {
        UUID ownerId = inflightOwners.remove(chunkKey);
        if (ownerId == null || SYSTEM_OWNER.equals(ownerId)) {
            return;
        }
        int count = getInflightCount(ownerId) - 1;
        if (count <= 0) {
            inflightCounts.remove(ownerId);
        } else {
            inflightCounts.put(ownerId, count);
        }
    }

    private int getRemainingSubmitBudget(long gameTime) {
        if (gameTime != lastSubmitGameTime) {
            lastSubmitGameTime = gameTime;
            submittedThisTick = 0;
        }
        // Never negative, so a budget that is used up reads as 0.
        return Math.max(0, SUBMIT_BATCH_SIZE - submittedThisTick);
    }

    private int countInflightForGroup(String groupId) {
        if (groupId == null || inflightChunks.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (LongIterator it = inflightChunks.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            String g = inflightGroups.get(key);
            if (groupId.equals(g)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes every trace of the group's inflight chunks without marking them generated or logging
     * them, then asks the chunk manager to cancel each one with the given reason.
     */
    private void cancelInflightByGroup(String groupId, String reason) {
        if (chunkManager == null || inflightChunks.isEmpty()) {
            return;
        }
        if (groupId == null) {
            return;
        }
        for (LongIterator it = inflightChunks.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            String g = inflightGroups.get(key);
            if (!groupId.equals(g)) {
                continue;
            }
            it.remove();
            releaseInflightOwner(key);
            inflightStartNanos.remove(key);
            inflightGroups.remove(key);
            inflightRateChunks.remove(key);
            inflightFlags.remove(key);
            int chunkX = ChunkPos.getX(key);
            int chunkZ = ChunkPos.getZ(key);
            chunkManager.cancelTrackedChunk(chunkX, chunkZ, reason);
        }
    }

    /**
     * Does nothing for chunks that are not inflight, so repeated load events for the same chunk
     * complete it only once. Otherwise it removes all inflight entries, marks the chunk in the
     * group's tracker and logs the completion.
     */
    private void onChunkLoadedInternal(long chunkKey) {
        if (!inflightChunks.remove(chunkKey)) {
            return;
        }
        String groupId = inflightGroups.remove(chunkKey);
        releaseInflightOwner(chunkKey);
        long startNanos = inflightStartNanos.remove(chunkKey);
        boolean countForRate = inflightRateChunks.remove(chunkKey);
        byte flags = inflightFlags.remove(chunkKey);
        if (groupId != null) {
            CursorGroup group = groups.get(groupId);
            if (group != null && group.generatedChunkTracker != null) {
                group.generatedChunkTracker.markKnownGenerated(chunkKey);
            }
        }
        // A missing start time is replaced by now, which logs a duration near zero.
        if (startNanos < 0L) {
            startNanos = System.nanoTime();
        }
        logCompletion(groupId, chunkKey, startNanos,
                (flags & FLAG_CURSOR_MOVE) != 0, (flags & FLAG_CURSOR_IDLE) != 0, (flags & FLAG_WORK) != 0,
                countForRate);
    }

    /**
     * Completes, during tick, every inflight chunk that is loaded by then, whether or not
     * onChunkLoaded was called for it. It does the same bookkeeping as onChunkLoadedInternal,
     * removing through the iterator.
     */
    private void drainLoadedInflight() {
        if (inflightChunks.isEmpty()) {
            return;
        }
        for (LongIterator it = inflightChunks.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            int chunkX = ChunkPos.getX(key);
            int chunkZ = ChunkPos.getZ(key);
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                continue;
            }
            it.remove();
            String groupId = inflightGroups.remove(key);
            releaseInflightOwner(key);
            long startNanos = inflightStartNanos.remove(key);
            boolean countForRate = inflightRateChunks.remove(key);
            byte flags = inflightFlags.remove(key);
            if (groupId != null) {
                CursorGroup group = groups.get(groupId);
                if (group != null && group.generatedChunkTracker != null) {
                    group.generatedChunkTracker.markKnownGenerated(key);
                }
            }
            if (startNanos < 0L) {
                startNanos = System.nanoTime();
            }
            logCompletion(groupId, key, startNanos,
                    (flags & FLAG_CURSOR_MOVE) != 0, (flags & FLAG_CURSOR_IDLE) != 0, (flags & FLAG_WORK) != 0,
                    countForRate);
        }
    }

    private void completeInflightIfLoaded(long key) {
        int chunkX = ChunkPos.getX(key);
        int chunkZ = ChunkPos.getZ(key);
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
            return;
        }
        onChunkLoadedInternal(key);
    }

    /**
     * Counts chunk holders that are not in this manager's inflight set, whose ticket level is at
     * or below the FULL level (so they are asked to load fully) and whose latest status has not
     * yet reached FULL.
     */
    private int countExternalInflight() {
        net.minecraft.server.level.ServerChunkCache source = level.getChunkSource();
        net.minecraft.server.level.ChunkMap map = source.chunkMap;
        ChunkMapAccessor accessor = (ChunkMapAccessor) map;
        int fullLevel = net.minecraft.server.level.ChunkLevel.byStatus(ChunkStatus.FULL);
        int count = 0;
        for (net.minecraft.server.level.ChunkHolder holder : accessor.invokeGetChunks()) {
            long key = holder.getPos().toLong();
            if (inflightChunks.contains(key)) {
                continue;
            }
            if (holder.getTicketLevel() > fullLevel) {
                continue;
            }
            ChunkStatus status = holder.getLatestStatus();
            if (status != null && status.isOrAfter(ChunkStatus.FULL)) {
                continue;
            }
            count++;
        }
        return count;
    }

    private boolean isChunkRequestedExternally(long key) {
        net.minecraft.server.level.ServerChunkCache source = level.getChunkSource();
        net.minecraft.server.level.ChunkMap map = source.chunkMap;
        ChunkMapAccessor accessor = (ChunkMapAccessor) map;
        // The visible chunk map is checked first and the updating map only when the chunk is not
        // found there.
        net.minecraft.server.level.ChunkHolder holder = accessor.invokeGetVisibleChunkIfPresent(key);
        if (holder == null) {
            holder = accessor.invokeGetUpdatingChunkIfPresent(key);
        }
        if (holder == null) {
            return false;
        }
        int fullLevel = net.minecraft.server.level.ChunkLevel.byStatus(ChunkStatus.FULL);
        if (holder.getTicketLevel() > fullLevel) {
            return false;
        }
        ChunkStatus status = holder.getLatestStatus();
        // A holder with no status yet counts as still loading.
        return status == null || !status.isOrAfter(ChunkStatus.FULL);
    }

    /**
     * The rate window is updated before the logging check, so getStats reports rates even while
     * logging is off. The label picks move first, then idle, then work, then plain completion.
     */
    private void logCompletion(String groupId, long key, long startNanos,
                               boolean cursorMove, boolean cursorIdle, boolean workChunk, boolean countForRate) {
        long nowNanos = System.nanoTime();
        if (countForRate) {
            recordCompletion(nowNanos);
        }
        if (!LOG_ENABLED) {
            return;
        }
        String actualGroup = groupId != null ? groupId : "unknown";
        double dtMs = Math.max(0.0D, (nowNanos - startNanos) / 1_000_000.0D);
        double tickMs = getLastServerTickMs(level);
        // The server's last tick time is logged when available; the measured time since submission
        // is used only as a fallback.
        double loggedMs = tickMs >= 0.0D ? tickMs : dtMs;
        ChunkPos pos = new ChunkPos(key);
        String distanceInfo = formatDistanceToNearestPlayer(level, pos);
        String label = cursorMove
                ? "游标移动中"
                : (cursorIdle
                ? "游标静止中"
                : (workChunk ? "游标生成完成（目标区块）" : "游标生成完成"));
        LOGGER.info("{} | {} | 区块:({},{}) | 耗时:{}ms | {}",
                actualGroup,
                label,
                pos.x,
                pos.z,
                String.format(Locale.ROOT, "%.2f", loggedMs),
                distanceInfo);
    }

    private void recordCompletion(long nowNanos) {
        recentCompletedNanos.addLast(nowNanos);
        pruneOldCompletions(nowNanos);
    }

    /**
     * Timestamps are appended in time order, so pruning stops at the first one still inside the
     * window.
     */
    private void pruneOldCompletions(long nowNanos) {
        long cutoff = nowNanos - RATE_WINDOW_NANOS;
        while (!recentCompletedNanos.isEmpty()) {
            Long ts = recentCompletedNanos.peekFirst();
            if (ts == null || ts >= cutoff) {
                break;
            }
            recentCompletedNanos.pollFirst();
        }
    }

    private double getRecentRatePerSecond() {
        long now = System.nanoTime();
        pruneOldCompletions(now);
        // For example, 45 completions in the last 30 seconds give 45 / 30 = 1.5 per second.
        return recentCompletedNanos.size() / (RATE_WINDOW_NANOS / 1_000_000_000.0D);
    }

    /**
     * Horizontal distance in blocks from the chunk's center block to the nearest player in this
     * level, or a dash when the level has no players.
     */
    private static String formatDistanceToNearestPlayer(ServerLevel level, ChunkPos pos) {
        if (level == null) {
            return "距离玩家:-";
        }
        int centerX = pos.getMinBlockX() + 8;
        int centerZ = pos.getMinBlockZ() + 8;
        double nearest = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : level.players()) {
            double dx = centerX - player.getX();
            double dz = centerZ - player.getZ();
            double dist = Math.hypot(dx, dz);
            if (dist < nearest) {
                nearest = dist;
            }
        }
        if (!Double.isFinite(nearest)) {
            return "距离玩家:-";
        }
        return String.format(Locale.ROOT, "距离玩家:%.1f格", nearest);
    }

    private static double getLastServerTickMs(ServerLevel level) {
        if (level == null) {
            return -1.0D;
        }
        MinecraftServer server = level.getServer();
        if (server == null) {
            return -1.0D;
        }
        int tickCount = server.getTickCount();
        if (tickCount <= 0) {
            return -1.0D;
        }
        long[] tickTimes = server.getTickTimesNanos();
        if (tickTimes.length == 0) {
            return -1.0D;
        }
        // Reads the slot written for the last finished tick. With tickCount 205 and 100 slots, the
        // index is 204 % 100 = 4.
        int index = (tickCount - 1) % tickTimes.length;
        return tickTimes[index] / 1_000_000.0D;
    }
}
