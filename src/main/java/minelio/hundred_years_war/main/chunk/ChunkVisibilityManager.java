/*
 * Tracks, per server world, which chunks are hidden and turns that into a rectangle of visible
 * chunks for each player, which is sent to clients. Hidden state is a reference count per chunk
 * key. It is fed by plain hide/show calls and by region-keyed sets that are diffed on every
 * update, and debug overrides are layered on top. Each change bumps version counters, and a
 * player's cached projection is recomputed only when the version, view centre or view distance
 * differs. A sync packet goes out only when the resulting bounds change. A static flag gates
 * everything, and turning it off clears every world and sends unbounded views to clients.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.GenerationScope;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.HywHiddenChunkSyncPacket;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * 每个服务端世界都有独立的可视区块状态。
 *
 * <p>完整隐藏区块使用 refcount，被多个视觉源覆盖时，不会因为局部解除而过早显示。</p>
 */
public final class ChunkVisibilityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkVisibilityManager.class);

    /**
     * Keyed by object identity, so each ServerLevel instance gets its own manager; the map itself
     * has no locking.
     */
    private static final Map<ServerLevel, ChunkVisibilityManager> INSTANCES = new IdentityHashMap<>();
    /**
     * Volatile so a change made by setEnabled is seen by later reads on any thread.
     */
    private static volatile boolean ENABLED = true;

    private final ServerLevel level;
    /**
     * Number of hide sources covering each chunk key. Entries are removed when the count would
     * reach zero, so a present key always means a count of at least one.
     */
    private final Long2IntOpenHashMap hiddenCounts = new Long2IntOpenHashMap();
    /**
     * Last accepted chunk set per region, stored unmodifiable. Each key in a stored set accounts
     * for one increment in hiddenCounts, which updateRegion and removeRegion undo.
     */
    private final Map<UUID, Set<Long>> hiddenChunksByRegion = new LinkedHashMap<>();
    /**
     * Manual overrides that can flip the count-based result for single chunks.
     */
    private final HiddenChunkDebugOverrides debugOverrides = new HiddenChunkDebugOverrides();
    /**
     * Last projection computed per player, used to skip recomputation and to avoid resending
     * identical bounds.
     */
    private final Map<UUID, PlayerProjection> playerProjections = new LinkedHashMap<>();
    private final Map<UUID, WallLifecycle> wallLifecycles = new LinkedHashMap<>();
    /**
     * Cached obstacle list and the obstacleVersion it was built from. MIN_VALUE marks it as never
     * built, because obstacleVersion starts at zero and only grows.
     */
    private List<VisibilityObstacleSource> obstacleSnapshot = List.of();
    private long obstacleSnapshotVersion = Long.MIN_VALUE;
    /**
     * Bumped on any change that can affect projections; a cached PlayerProjection is stale once
     * its sourceVersion differs from this.
     */
    private long snapshotVersion = 0L;
    /**
     * Bumped only when the obstacle set changes, which forces visibilityObstacleSnapshot to
     * rebuild.
     */
    private long obstacleVersion = 0L;
    private long nextWallSessionId = 1L;

    private ChunkVisibilityManager(ServerLevel level) {
        this.level = level;
        // With a default of 0, reading a chunk that was never hidden yields a count of zero
        // instead of needing a containsKey check.
        this.hiddenCounts.defaultReturnValue(0);
    }

    /**
     * 获取当前世界的隐藏区块状态管理器。
     */
    public static ChunkVisibilityManager get(ServerLevel level) {
        // Created lazily on first request, even while output is disabled.
        return INSTANCES.computeIfAbsent(level, ChunkVisibilityManager::new);
    }

    // region output controls

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * 开关会影响所有世界的隐藏输出，因此关闭时统一清理玩家端隐藏区块视图。
     */
    public static void setEnabled(boolean enabled) {
        // Returning early on an unchanged value means a repeated disable does not resend clear
        // packets.
        if (ENABLED == enabled) {
            return;
        }

        if (!enabled) {
            // 关闭时先由每个管理器清理运行时状态，确保所有缓存和客户端视图一起收敛。
            for (ChunkVisibilityManager manager : List.copyOf(INSTANCES.values())) {
                manager.clearRuntimeState();
            }
            // Dropping the managers makes a later get() start from a fresh, empty state.
            INSTANCES.clear();
        }

        // The flag is flipped only after clearing, so the managers clear their state while output
        // is still enabled.
        ENABLED = enabled;
    }

    /**
     * 判断指定世界区块当前是否隐藏。
     */
    public static boolean isChunkHidden(ServerLevel level, ChunkPos pos) {
        if (!ENABLED || !GenerationScope.shouldAffectWorldChunk(level, pos)) {
            return false;
        }

        // Uses a plain lookup rather than get(), so a query never creates a manager; a world
        // without one has nothing hidden.
        ChunkVisibilityManager manager = INSTANCES.get(level);
        return manager != null && manager.isHidden(pos.toLong());
    }

    /**
     * 清理单个玩家在所有世界的客户端同步状态。
     */
    public static void clearPlayerSyncAll(ServerPlayer player) {
        if (player == null) {
            return;
        }

        for (ChunkVisibilityManager manager : INSTANCES.values()) {
            manager.clearPlayerSync(player);
        }
    }

    /**
     * 只清理服务端可视状态，不主动向客户端发 clear packet。
     */
    public static void clearAll() {
        // Resets server-side state without sending packets or touching snapshotVersion and
        // nextWallSessionId, so clients keep whatever bounds they last received.
        for (ChunkVisibilityManager manager : List.copyOf(INSTANCES.values())) {
            manager.hiddenCounts.clear();
            manager.hiddenChunksByRegion.clear();
            manager.debugOverrides.clear();
            manager.playerProjections.clear();
            manager.wallLifecycles.clear();
            manager.obstacleSnapshot = List.of();
            manager.obstacleSnapshotVersion = Long.MIN_VALUE;
            manager.obstacleVersion = 0L;
        }
        INSTANCES.clear();
    }

    // endregion

    // region visibility queries

    /**
     * 判断区块是否应隐藏。
     */
    public boolean isHidden(long chunkKey) {
        // Chunks outside the generation scope are never hidden, whatever their count.
        if (!GenerationScope.shouldAffectWorldChunk(level, chunkKey)) {
            return false;
        }

        // The base state is count greater than zero; the override for this key can then replace
        // it.
        return debugOverrides.isHidden(chunkKey, isBaseHidden(chunkKey));
    }

    /**
     * 返回当前隐藏区块快照，包含调试覆盖后的结果。
     */
    public Set<Long> snapshotHiddenChunks() {
        // Fast path: with no counts and no overrides, no chunk can be hidden.
        if (this.hiddenCounts.isEmpty() && this.debugOverrides.snapshotOverrideKeys().isEmpty()) {
            return Set.of();
        }

        Set<Long> snapshot = new LinkedHashSet<>();
        // Counted keys are checked through isHidden, so a debug override that forces a chunk
        // visible keeps it out.
        for (long chunkKey : this.hiddenCounts.keySet()) {
            if (isHidden(chunkKey)) {
                snapshot.add(chunkKey);
            }
        }
        // Overrides can hide chunks that have no count at all, so their keys are checked
        // separately.
        for (long chunkKey : this.debugOverrides.snapshotOverrideKeys()) {
            if (isHidden(chunkKey)) {
                snapshot.add(chunkKey);
            } else {
                snapshot.remove(chunkKey);
            }
        }
        return snapshot;
    }

    /**
     * 刷新在线玩家的视角投影，并回收已离线玩家的视角缓存。
     */
    public void tickPlayerProjections() {
        if (!GenerationScope.isGenerationLevel(this.level)) {
            return;
        }

        Set<UUID> onlinePlayers = new LinkedHashSet<>();
        for (ServerPlayer player : this.level.players()) {
            onlinePlayers.add(player.getUUID());
            // forceReplace is false, so players whose centre, distance and version are unchanged
            // cost only a cache check.
            refreshPlayerProjection(player, false);
        }

        // Iterates a copy because entries are removed inside the loop.
        for (UUID playerId : List.copyOf(this.playerProjections.keySet())) {
            if (!onlinePlayers.contains(playerId)) {
                // The wall session is closed before the projection is dropped, so each player who
                // leaves is cleaned up in both maps.
                endWallLifecycle(playerId, "PLAYER_LEFT");
                this.playerProjections.remove(playerId);
            }
        }
    }

    // endregion

    // region hidden chunk mutations

    /**
     * 扩展完整隐藏区块集合。
     */
    public void hideChunks(Collection<ChunkPos> chunks) {
        if (!ENABLED || !GenerationScope.isGenerationLevel(this.level) || chunks == null || chunks.isEmpty()) {
            return;
        }

        Set<Long> addedChunks = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            // Each entry adds one count, so a position listed twice needs two shows to clear. Only
            // chunks that flip from visible to hidden are collected; a chunk going from 1 to 2 is
            // not.
            if (GenerationScope.shouldAffectWorldChunk(this.level, chunkPos) && incrementHiddenChunk(chunkPos.toLong())) {
                addedChunks.add(chunkPos.toLong());
            }
        }

        // A refresh happens only if at least one chunk actually became hidden.
        broadcastAdded(addedChunks);
    }

    /**
     * 移除完整隐藏区块集合。
     */
    public void showChunks(Collection<ChunkPos> chunks) {
        // Unlike hideChunks, there is no level or scope check; a chunk that has no count makes
        // decrementHiddenChunk return false.
        if (!ENABLED || chunks == null || chunks.isEmpty()) {
            return;
        }

        Set<Long> removedChunks = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            // Null entries are skipped here.
            if (chunkPos != null && decrementHiddenChunk(chunkPos.toLong())) {
                removedChunks.add(chunkPos.toLong());
            }
        }

        broadcastRemoved(removedChunks);
    }

    /**
     * 调试工具切换区块可见性时使用。
     *
     * <p>这里的切换不直接改 base hidden 集合，而是写入 debug override。</p>
     */
    public boolean toggleChunkVisibility(ChunkPos chunkPos) {
        if (!ENABLED || !GenerationScope.shouldAffectWorldChunk(this.level, chunkPos)) {
            return false;
        }

        long chunkKey = chunkPos.toLong();
        // The state before the toggle is compared with the result, so a toggle that changes
        // nothing sends nothing.
        boolean beforeHidden = isHidden(chunkKey);
        // The toggle receives the count-based state and returns the new effective hidden state.
        boolean afterHidden = this.debugOverrides.toggle(chunkKey, isBaseHidden(chunkKey));
        if (beforeHidden == afterHidden) {
            return afterHidden;
        }

        if (afterHidden) {
            broadcastAdded(Set.of(chunkKey));
        } else {
            broadcastRemoved(Set.of(chunkKey));
        }

        return afterHidden;
    }

    /**
     * 清理调试工具对可视区块产生的手动覆盖状态。
     */
    public int clearDebugOverrides() {
        // A snapshot is taken before and after the clear so the return value counts the chunks
        // whose state changed. Before {a,b} and after {b,c} gives 2.
        Set<Long> before = snapshotHiddenChunks();
        this.debugOverrides.clear();

        return broadcastVisibilityDiff(before, snapshotHiddenChunks());
    }

    /**
     * 清理当前世界内全部可视区块运行时状态，供调试使用。
     *
     * @return 本次清理前处于隐藏状态的区块数量
     */
    public int clearAllVisibilityStateForDebug() {
        // Counted before clearing, because clearRuntimeState empties every set that snapshot
        // reads.
        int clearedChunks = snapshotHiddenChunks().size();
        clearRuntimeState();
        return clearedChunks;
    }

    // endregion

    // region region batch sync

    /**
     * 按 regionId 增量更新完整隐藏区块，只应用新增和移除的差集。
     */
    public void hideRegion(UUID regionId, Collection<ChunkPos> chunks) {
        updateRegion(regionId, chunks, true);
    }

    /**
     * 延迟更新指定 regionId 对应的完整隐藏区块集合，不立即刷新玩家投影。
     */
    public void hideRegionDeferred(UUID regionId, Collection<ChunkPos> chunks) {
        updateRegion(regionId, chunks, false);
    }

    /**
     * Replaces a region's chunk set and only touches counts for the difference. With previous
     * {A,B} and desired {B,C}, A is decremented, C is incremented and B keeps its count. Returns
     * whether any chunk changed its hidden state.
     */
    private boolean updateRegion(UUID regionId, Collection<ChunkPos> chunks, boolean refreshPlayers) {
        if (!ENABLED || !GenerationScope.isGenerationLevel(this.level) || regionId == null) {
            return false;
        }

        // Chunks outside the generation scope are filtered out before diffing, so they are never
        // counted or stored.
        Set<Long> desiredChunkKeys = toChunkKeySet(chunks);
        Set<Long> previousChunkKeys = this.hiddenChunksByRegion.get(regionId);
        Set<Long> addedChunks = new LinkedHashSet<>();
        Set<Long> removedChunks = new LinkedHashSet<>();

        if (previousChunkKeys != null) {
            for (long chunkKey : previousChunkKeys) {
                // Keys that are no longer wanted are released before new ones are added.
                if (!desiredChunkKeys.contains(chunkKey) && decrementHiddenChunk(chunkKey)) {
                    removedChunks.add(chunkKey);
                }
            }
        }

        for (long chunkKey : desiredChunkKeys) {
            // Keys already held by this region are skipped so the region never counts the same
            // chunk twice.
            if (previousChunkKeys != null && previousChunkKeys.contains(chunkKey)) {
                continue;
            }

            if (incrementHiddenChunk(chunkKey)) {
                addedChunks.add(chunkKey);
            }
        }

        // An empty desired set removes the region entirely, so it yields no obstacle later.
        if (desiredChunkKeys.isEmpty()) {
            this.hiddenChunksByRegion.remove(regionId);
        } else {
            this.hiddenChunksByRegion.put(regionId, Collections.unmodifiableSet(desiredChunkKeys));
        }

        if (addedChunks.isEmpty() && removedChunks.isEmpty()) {
            return false;
        }

        // The deferred variants leave the version counters alone, so players see the change only
        // after a later bump such as markObstacleSourcesChanged.
        if (refreshPlayers) {
            onVisibilitySourceChanged();
        }
        return true;
    }

    /**
     * 按 regionId 移除完整隐藏区块。
     */
    public void showRegion(UUID regionId) {
        removeRegion(regionId, true);
    }

    /**
     * 延迟移除指定 regionId 对应的完整隐藏区块集合，不立即刷新玩家投影。
     */
    public void showRegionDeferred(UUID regionId) {
        removeRegion(regionId, false);
    }

    private boolean removeRegion(UUID regionId, boolean refreshPlayers) {
        if (regionId == null) {
            return false;
        }

        // The entry is removed before the ENABLED check, so it is dropped even while output is
        // disabled.
        Set<Long> chunkKeys = this.hiddenChunksByRegion.remove(regionId);
        if (!ENABLED || chunkKeys == null || chunkKeys.isEmpty()) {
            return false;
        }

        Set<Long> removedChunks = new LinkedHashSet<>();
        // Each stored key was counted once by updateRegion, so it is decremented exactly once.
        for (Long chunkKey : chunkKeys) {
            if (decrementHiddenChunk(chunkKey)) {
                removedChunks.add(chunkKey);
            }
        }

        if (!removedChunks.isEmpty() && refreshPlayers) {
            onVisibilitySourceChanged();
        }
        return !removedChunks.isEmpty();
    }

    // endregion

    // region player projection sync

    /**
     * 确保玩家收到最新可视源覆盖后的隐藏区块视图同步包。
     */
    public boolean ensurePlayerSynced(ServerPlayer player) {
        // Only players whose current dimension matches this manager's level are synced.
        if (player == null || player.level() == null || !player.level().dimension().equals(this.level.dimension())) {
            return false;
        }
        if (!GenerationScope.isGenerationLevel(this.level)) {
            return false;
        }

        // A player without a cached projection is forced to receive a packet. The return value
        // tells whether a packet was sent.
        return refreshPlayerProjection(player, !this.playerProjections.containsKey(player.getUUID()));
    }

    /**
     * 判定指定区块是否从该玩家客户端视角可见。
     */
    public boolean isChunkVisibleToPlayer(ServerPlayer player, ChunkPos chunkPos) {
        if (player == null || chunkPos == null) {
            return false;
        }

        // Uses the last projected bounds, not the hidden counts. A player who was never projected
        // sees nothing as visible.
        PlayerProjection projection = this.playerProjections.get(player.getUUID());
        return projection != null && !projection.bounds().isHidden(chunkPos.x, chunkPos.z);
    }

    /**
     * 清理指定玩家的同步缓存。
     */
    public void clearPlayerSync(ServerPlayer player) {
        if (player != null) {
            endWallLifecycle(player.getUUID(), "PLAYER_SYNC_CLEARED");
            this.playerProjections.remove(player.getUUID());
        }
    }

    // endregion

    // region private sync helpers

    private boolean incrementHiddenChunk(long chunkKey) {
        // Returns true only on a flip from visible to hidden. A debug override that forces the
        // chunk visible keeps the result false even though the count grows.
        boolean beforeHidden = isHidden(chunkKey);
        int current = this.hiddenCounts.get(chunkKey);
        this.hiddenCounts.put(chunkKey, current + 1);
        return !beforeHidden && isHidden(chunkKey);
    }

    private boolean decrementHiddenChunk(long chunkKey) {
        boolean beforeHidden = isHidden(chunkKey);
        int current = this.hiddenCounts.get(chunkKey);
        // Guards against going below zero when a source shows a chunk it never hid.
        if (current <= 0) {
            return false;
        }
        // The entry is removed at the last count to keep the rule that a present key means a
        // positive count.
        if (current == 1) {
            this.hiddenCounts.remove(chunkKey);
            return beforeHidden && !isHidden(chunkKey);
        }
        this.hiddenCounts.put(chunkKey, current - 1);
        return beforeHidden && !isHidden(chunkKey);
    }

    /**
     * Returns an immutable empty set for null or empty input; updateRegion then treats the region
     * as removed.
     */
    private Set<Long> toChunkKeySet(Collection<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Long> chunkKeys = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            if (GenerationScope.shouldAffectWorldChunk(this.level, chunkPos)) {
                chunkKeys.add(chunkPos.toLong());
            }
        }
        return chunkKeys;
    }

    /**
     * Only additions are gated on ENABLED here; removals in broadcastRemoved are not.
     */
    private void broadcastAdded(Set<Long> addedChunks) {
        if (!ENABLED || addedChunks == null || addedChunks.isEmpty()) {
            return;
        }

        onVisibilitySourceChanged();
    }

    private void broadcastRemoved(Set<Long> removedChunks) {
        if (removedChunks == null || removedChunks.isEmpty()) {
            return;
        }

        onVisibilitySourceChanged();
    }

    /**
     * Set differences in both directions; the return value is the number of chunks that changed
     * state.
     */
    private int broadcastVisibilityDiff(Set<Long> before, Set<Long> after) {
        Set<Long> removedChunks = new LinkedHashSet<>(before);
        removedChunks.removeAll(after);

        Set<Long> addedChunks = new LinkedHashSet<>(after);
        addedChunks.removeAll(before);

        if (addedChunks.isEmpty() && removedChunks.isEmpty()) {
            return 0;
        }

        onVisibilitySourceChanged();
        return addedChunks.size() + removedChunks.size();
    }

    /**
     * An obstacle change is also a projection change, so both counters move and all players are
     * refreshed.
     */
    private void onVisibilitySourceChanged() {
        this.obstacleVersion++;
        onProjectionStateChanged();
    }

    /**
     * Bumping snapshotVersion makes every cached projection stale, then each player in this level
     * is refreshed right away.
     */
    private void onProjectionStateChanged() {
        this.snapshotVersion++;
        for (ServerPlayer player : this.level.players()) {
            refreshPlayerProjection(player, false);
        }
    }

    /**
     * 非隐藏区块变更也需要重算投影，但不视为障碍集合变更。
     */
    public void markProjectionSourcesChanged() {
        onProjectionStateChanged();
    }

    /**
     * 障碍集合变更，立即重算玩家投影。
     */
    public void markObstacleSourcesChanged() {
        onVisibilitySourceChanged();
    }

    /**
     * Bumps both counters without refreshing; players pick this up on the next
     * tickPlayerProjections or ensurePlayerSynced.
     */
    public void markObstacleSourcesChangedDeferred() {
        this.obstacleVersion++;
        this.snapshotVersion++;
    }

    private boolean isBaseHidden(long chunkKey) {
        return this.hiddenCounts.get(chunkKey) > 0;
    }

    /**
     * 按玩家当前视角重算可视投影，并在包内容变化时补发同步包。
     */
    private boolean refreshPlayerProjection(ServerPlayer player, boolean forceReplace) {
        if (player == null || player.level() == null || !player.level().dimension().equals(this.level.dimension())) {
            return false;
        }

        UUID playerId = player.getUUID();
        // Centre and distance come from FreecamViewTracker, not from the player's position.
        ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
        int viewDistance = FreecamViewTracker.getClientViewDistance(player);
        PlayerProjection previous = this.playerProjections.get(playerId);

        // Cache hit: same version, same centre chunk and same distance means the stored bounds
        // still apply.
        if (!forceReplace
                && previous != null
                && previous.sourceVersion() == this.snapshotVersion
                && previous.centerChunkKey() == center.toLong()
                && previous.viewDistance() == viewDistance) {
            return false;
        }

        // While disabled, players get unbounded views. Otherwise the previous obstacle and
        // certified bounds are passed along as hints.
        ProjectionBounds desiredProjection = ENABLED
                ? calculateProjectedBounds(
                center,
                viewDistance,
                previous == null ? null : previous.obstacleBounds(),
                previous == null ? null : previous.certifiedBounds())
                : ProjectionBounds.UNBOUNDED;
        ChunkVisibilityBounds desiredBounds = desiredProjection.bounds();
        // The cache is updated before the comparison, so its version and centre stay current even
        // when no packet is sent.
        this.playerProjections.put(playerId, new PlayerProjection(
                this.snapshotVersion,
                center.toLong(),
                viewDistance,
                desiredProjection.obstacleBounds(),
                desiredProjection.certifiedBounds(),
                desiredBounds
        ));
        updateWallLifecycle(player, center, desiredBounds, desiredProjection.causes());

        // A packet is sent only when forced, on first projection, or when the bounds differ from
        // the last ones sent.
        if (!forceReplace && previous != null && previous.bounds().equals(desiredBounds)) {
            return false;
        }

        ServerPacketHandler.sendToPlayer(
                new HywHiddenChunkSyncPacket(this.level.dimension(), desiredBounds),
                player
        );
        return true;
    }

    /**
     * 将服务端已确认的生成完成边界与 discrete clip 障碍裁切合成为最终客户端边界。
     */
    private ProjectionBounds calculateProjectedBounds(
            ChunkPos center,
            int viewDistance,
            ChunkVisibilityBounds previousObstacleBounds,
            ChunkVisibilityBounds previousCertifiedBounds
    ) {
        // One chunk beyond the view distance, never negative. A distance of 10 scans 11; a
        // distance of -5 scans 0.
        int scanRadius = Math.max(0, viewDistance + 1);
        ChunkVisibilityBounds certifiedBounds = NearbyStructureGenerationManager.get(this.level)
                .getCertifiedVisibilityBounds(this.level, center, viewDistance);

        // When the generation manager reports a bounded certified area, the previous certified
        // bounds are kept only while the view centre is still inside them. Otherwise the reported
        // bounds are used.
        if (certifiedBounds != null && certifiedBounds.hasAnyBoundary()) {
            if (previousCertifiedBounds != null
                    && previousCertifiedBounds.hasAnyBoundary()
                    && previousCertifiedBounds.containsCenter(center.x, center.z)) {
                certifiedBounds = previousCertifiedBounds;
            }
        }

        List<VisibilityObstacleSource> obstacleSources = visibilityObstacleSnapshot();
        List<ChunkVisibilityObstacle> obstacles = obstacleSources.stream()
                .map(VisibilityObstacleSource::obstacle)
                .toList();
        // The planner also receives the previous obstacle bounds for this player.
        ChunkVisibilityBounds obstacleBounds = PlayerVisibilityClipPlanner.calculate(
                center,
                scanRadius,
                obstacles,
                previousObstacleBounds
        );
        // The final client bounds are only what both the obstacle clip and the certified area
        // allow.
        ChunkVisibilityBounds bounds = obstacleBounds.intersect(certifiedBounds);

        return new ProjectionBounds(
                obstacleBounds,
                certifiedBounds,
                bounds,
                collectWallCauses(center, scanRadius, bounds, certifiedBounds, obstacleSources)
        );
    }

    private List<VisibilityObstacleSource> visibilityObstacleSnapshot() {
        // Reuses the cached list until obstacleVersion moves.
        if (this.obstacleSnapshotVersion == this.obstacleVersion) {
            return this.obstacleSnapshot;
        }

        List<VisibilityObstacleSource> obstacles = new ArrayList<>();

        for (Map.Entry<UUID, Set<Long>> entry : this.hiddenChunksByRegion.entrySet()) {
            // One obstacle per region built from its chunk set; a null result adds nothing.
            ChunkVisibilityObstacle obstacle = ChunkVisibilityObstacle.fromChunks(entry.getValue());
            if (obstacle != null) {
                obstacles.add(new VisibilityObstacleSource(entry.getKey(), obstacle, false));
            }
        }

        // Each debug override that currently hides its chunk becomes a one-chunk obstacle.
        // Overrides that resolve to visible are skipped.
        for (long chunkKey : this.debugOverrides.snapshotOverrideKeys()) {
            if (!isHidden(chunkKey)) {
                continue;
            }
            ChunkPos pos = new ChunkPos(chunkKey);
            obstacles.add(new VisibilityObstacleSource(null, new ChunkVisibilityObstacle(pos.x, pos.x, pos.z, pos.z), true));
        }

        // Stored as an immutable copy, so callers share the cached list without being able to
        // change it.
        this.obstacleSnapshot = List.copyOf(obstacles);
        this.obstacleSnapshotVersion = this.obstacleVersion;
        return this.obstacleSnapshot;
    }

    private List<WallCause> collectWallCauses(
            ChunkPos center,
            int scanRadius,
            ChunkVisibilityBounds bounds,
            ChunkVisibilityBounds certifiedBounds,
            List<VisibilityObstacleSource> sources
    ) {
        return List.of();
    }

    /**
     * True when the obstacle lies directly outside one edge of the bounds. With westInclusive 5,
     * an obstacle whose maxChunkX is 4 matches; with eastExclusive 12, one whose minChunkX is 12
     * matches. A null edge means no boundary on that side.
     */
    private static boolean touchesWall(ChunkVisibilityObstacle obstacle, ChunkVisibilityBounds bounds) {
        return bounds.westInclusive() != null && obstacle.maxChunkX() + 1 == bounds.westInclusive()
                || bounds.eastExclusive() != null && obstacle.minChunkX() == bounds.eastExclusive()
                || bounds.northInclusive() != null && obstacle.maxChunkZ() + 1 == bounds.northInclusive()
                || bounds.southExclusive() != null && obstacle.minChunkZ() == bounds.southExclusive();
    }

    private void updateWallLifecycle(ServerPlayer player, ChunkPos center, ChunkVisibilityBounds bounds, List<WallCause> causes) {
    }

    /**
     * Takes the next session id, records the wall-clock nanos and game tick, and replaces any
     * lifecycle already stored for the player before logging a START line.
     */
    private void startWallLifecycle(ServerPlayer player, ChunkPos center, ChunkVisibilityBounds bounds, List<WallCause> causes) {
        long sessionId = this.nextWallSessionId++;
        long nowNanos = System.nanoTime();
        long nowTick = this.level.getGameTime();
        String playerName = player.getGameProfile().getName();
        this.wallLifecycles.put(player.getUUID(), new WallLifecycle(sessionId, playerName, nowNanos, nowTick, bounds, causes));
        LOGGER.info(
                "Visibility Wall | event=START | wall_session={} | player={} | dimension={} | view_chunk=({}, {}) | bounds={} | causes={}",
                sessionId,
                playerName,
                this.level.dimension().location(),
                center.x,
                center.z,
                formatBounds(bounds),
                formatCauses(causes)
        );
    }

    /**
     * Removes the player's lifecycle record, if one exists.
     */
    private void endWallLifecycle(UUID playerId, String reason) {
        WallLifecycle current = this.wallLifecycles.remove(playerId);
    }

    /**
     * Null or edge-less bounds print as UNBOUNDED; otherwise each edge is printed, with missing
     * ones shown as null.
     */
    private static String formatBounds(ChunkVisibilityBounds bounds) {
        if (bounds == null || !bounds.hasAnyBoundary()) {
            return "UNBOUNDED";
        }
        return String.format(
                "[west=%s,east=%s,north=%s,south=%s]",
                bounds.westInclusive(),
                bounds.eastExclusive(),
                bounds.northInclusive(),
                bounds.southExclusive()
        );
    }

    /**
     * An obstacle from x 3 to 5 and z -2 to 0 prints as [3..5,-2..0].
     */
    private static String formatObstacle(ChunkVisibilityObstacle obstacle) {
        return String.format(
                "[%d..%d,%d..%d]",
                obstacle.minChunkX(),
                obstacle.maxChunkX(),
                obstacle.minChunkZ(),
                obstacle.maxChunkZ()
        );
    }

    /**
     * At most 8 descriptions are listed, then a count of the rest. Eleven causes give 8 entries
     * followed by "...+3".
     */
    private static String formatCauses(List<WallCause> causes) {
        if (causes == null || causes.isEmpty()) {
            return "[]";
        }
        int limit = Math.min(8, causes.size());
        List<String> descriptions = new ArrayList<>(limit + 1);
        for (int i = 0; i < limit; i++) {
            descriptions.add(causes.get(i).description());
        }
        if (causes.size() > limit) {
            descriptions.add("...+" + (causes.size() - limit));
        }
        return descriptions.toString();
    }

    private static String formatMillis(long nanos) {
        // Locale.ROOT keeps a dot as the decimal separator; 1_234_567 nanos prints as 1.235.
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    /**
     * Unlike clearAll, this also tells each player in this level to drop hidden chunks by sending
     * unbounded bounds, and it closes open wall sessions. Versions restart at 0 while
     * obstacleSnapshotVersion is MIN_VALUE, so the next snapshot still rebuilds.
     */
    private void clearRuntimeState() {
        this.hiddenCounts.clear();
        this.hiddenChunksByRegion.clear();
        this.debugOverrides.clear();
        this.obstacleSnapshot = List.of();
        this.obstacleSnapshotVersion = Long.MIN_VALUE;

        // One packet instance is built and sent to every player in this level.
        HywHiddenChunkSyncPacket clearPacket = new HywHiddenChunkSyncPacket(
                this.level.dimension(),
                ChunkVisibilityBounds.UNBOUNDED
        );

        for (ServerPlayer player : this.level.players()) {
            ServerPacketHandler.sendToPlayer(clearPacket, player);
        }
        // Iterates a copy because endWallLifecycle removes entries from the map.
        for (UUID playerId : List.copyOf(this.wallLifecycles.keySet())) {
            endWallLifecycle(playerId, "RUNTIME_CLEARED");
        }
        this.playerProjections.clear();
        this.snapshotVersion = 0L;
        this.obstacleVersion = 0L;
    }

    private static boolean intersectsCenterWindow(ChunkPos center, int scanRadius, VisibilityObstacleSource source) {
        // Whether the obstacle overlaps the square scanned around the view centre.
        return source.obstacle().intersectsWindow(center, scanRadius);
    }

    // endregion

    private record PlayerProjection(
            long sourceVersion,
            long centerChunkKey,
            int viewDistance,
            ChunkVisibilityBounds obstacleBounds,
            ChunkVisibilityBounds certifiedBounds,
            ChunkVisibilityBounds bounds
    ) {
    }

    /**
     * Result of one projection. Obstacle and certified bounds are kept apart so the next refresh
     * can reuse them as hints; bounds is their intersection.
     */
    private record ProjectionBounds(
            ChunkVisibilityBounds obstacleBounds,
            ChunkVisibilityBounds certifiedBounds,
            ChunkVisibilityBounds bounds,
            List<WallCause> causes
    ) {
        /**
         * Used while output is disabled: every layer is unbounded and there are no causes.
         */
        private static final ProjectionBounds UNBOUNDED = new ProjectionBounds(
                ChunkVisibilityBounds.UNBOUNDED,
                ChunkVisibilityBounds.UNBOUNDED,
                ChunkVisibilityBounds.UNBOUNDED,
                List.of()
        );
    }

    /**
     * Region-derived obstacles carry their region id; debug one-chunk obstacles carry null with
     * debugOverride set.
     */
    private record VisibilityObstacleSource(UUID regionId, ChunkVisibilityObstacle obstacle, boolean debugOverride) {
    }

    /**
     * One open wall session per player, holding its id, start time in nanos and game ticks, and
     * the bounds and causes it began with.
     */
    private record WallLifecycle(
            long sessionId,
            String playerName,
            long startedAtNanos,
            long startedAtTick,
            ChunkVisibilityBounds bounds,
            List<WallCause> causes
    ) {
    }

    private record WallCause(String id, String description) {
    }
}
