/*
 * Keeps, on the server, the set of chunks a freecam player's client should hold, with one
 * ViewState per player in a static map keyed by UUID. enable creates the state and update moves
 * it: each move re-centers the client cache, builds nearest-first target sets for view and
 * simulation distance, forgets chunks that left the target, adds region tickets and queues chunks
 * not yet sent. tick drains queued chunks once they are loaded, under a per-level budget. disable
 * forgets chunks outside the real view and queues a RestoreState that re-sends the player's own
 * view. The relay methods forward world updates only to freecam players whose sent set holds the
 * chunk.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.mixins.interfaces.ChunkMapAccessor;

/**
 * Tracks the client-visible chunk view while a player is in freecam mode.
 *
 * <p>The view is centered on the freecam position and maintained through two primitives:</p>
 * <ul>
 *   <li>chunk send/forget packets that keep the client cache in the freecam camera area</li>
 *   <li>temporary per-player region tickets that keep the chunks around the camera loaded,
 *       plus entity-ticking tickets within the simulation distance</li>
 * </ul>
 */
public final class FreecamViewTracker {

    /**
     * Ticket key identifying a freecam ticket by player and chunk.
     */
    private record FreecamTicketKey(UUID playerId, long chunkKey) {
    }

    /**
     * Keyed by player and chunk so that removeTicket can rebuild an equal record and release
     * exactly this player's ticket on this chunk, even when another player holds a ticket on the
     * same chunk.
     */
    private static final TicketType<FreecamTicketKey> FREECAM_CHUNK_TICKET = TicketType.create(
            "hyw_freecam_chunk",
            Comparator.comparing(FreecamTicketKey::playerId).thenComparingLong(FreecamTicketKey::chunkKey)
    );
    /**
     * A separate type from the view tickets, so entity-ticking tickets can be added and removed
     * over the simulation range without touching view tickets on the same chunks.
     */
    private static final TicketType<FreecamTicketKey> FREECAM_ENTITY_TICKING_TICKET = TicketType.create(
            "hyw_freecam_entity_ticking",
            Comparator.comparing(FreecamTicketKey::playerId).thenComparingLong(FreecamTicketKey::chunkKey)
    );
    /**
     * Shared by all freecam players in one level during one tick. With three players, the first
     * one iterated may use all 8 sends and leave none for the others.
     */
    private static final int CHUNK_SEND_BUDGET_PER_WORLD_TICK = 8;
    /**
     * A separate budget, so restores don't use up freecam sends. One level can therefore send up
     * to 16 chunk packets per tick.
     */
    private static final int RESTORE_CHUNK_SEND_BUDGET_PER_WORLD_TICK = 8;
    /**
     * Each chunk of the view gets its own ticket, so these tickets use the smallest region radius.
     */
    private static final int FULL_REGION_DISTANCE = 0;
    /**
     * Entity-ticking tickets are placed with a radius of 2 around each chunk in simulation range.
     */
    private static final int ENTITY_TICKING_REGION_DISTANCE = 2;

    /**
     * Presence of an entry means freecam view management is active for that player.
     */
    private static final Map<UUID, ViewState> STATES = new HashMap<>();
    /**
     * Holds a pending restore after disable. It is dropped when its queue empties, when the player
     * disconnects or leaves its level, or when enable takes it over.
     */
    private static final Map<UUID, RestoreState> RESTORES = new HashMap<>();

    private FreecamViewTracker() {
    }

    /**
     * Activates freecam chunk management for a server player.
     *
     * <p>An interrupted restore is taken over: its still-pending chunks are treated as possibly
     * missing on the client.</p>
     */
    public static void enable(ServerPlayer player, Vec3 position) {
        if ((player == null) || (position == null) || player.level().isClientSide) {
            return;
        }

        // Runs before any chunk packet is produced here; sendChunk and restorePlayerViewCenter
        // make the same call.
        ChunkVisibilityManager.get(player.serverLevel()).ensurePlayerSynced(player);

        // The chunks an interrupted restore had not yet sent may be missing on the client. Passing
        // them on stops ViewState from counting them as already sent. For example, if a restore
        // still held chunk (3,4) when freecam was re-enabled, (3,4) is queued again rather than
        // assumed present.
        RestoreState interruptedRestore = RESTORES.remove(player.getUUID());
        Set<Long> missingPlayerChunks = interruptedRestore == null ? Set.of() : interruptedRestore.pendingChunkSnapshot();
        // If a state already exists, it is kept and the snapshot is not applied to it.
        ViewState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new ViewState(player, missingPlayerChunks));
        // Forcing the center packet matters because the client's cache is still centered on the
        // player even when the freecam starts in the same chunk.
        state.update(player, position, true);
        // Entity visibility is re-evaluated once the view has moved to the camera.
        refreshEntityTracking(player);
    }

    /**
     * Moves the freecam chunk view around the current freecam position.
     */
    public static void update(ServerPlayer player, Vec3 position) {
        if ((player == null) || (position == null) || player.level().isClientSide) {
            return;
        }

        ViewState state = STATES.get(player.getUUID());
        if (state == null) {
            // Calls made before enable, or after disable, do nothing.
            return;
        }
        // With no force flag, ViewState.update returns early when the camera stays inside one
        // chunk and both distances are unchanged.
        state.update(player, position, false);
    }

    /**
     * Restores the chunk view back to the player origin and removes temporary chunk tickets.
     */
    public static void disable(ServerPlayer player) {
        if ((player == null) || player.level().isClientSide) {
            return;
        }

        ViewState state = STATES.remove(player.getUUID());
        if (state == null) {
            // With no freecam state, the center is still reset and the whole real view is queued
            // for re-sending.
            restorePlayerViewCenter(player);
            RestoreState restoreState = createPlayerRestoreState(player);
            // A restore is stored only while it has chunks left to send.
            if (!restoreState.isComplete()) {
                RESTORES.put(player.getUUID(), restoreState);
            }
            return;
        }

        // ViewState.disable forgets freecam-only chunks and releases tickets before it builds the
        // restore.
        RestoreState restoreState = state.disable(player);
        if (!restoreState.isComplete()) {
            RESTORES.put(player.getUUID(), restoreState);
        }
    }

    /**
     * Re-evaluates every tracked entity of the player's level for this player.
     */
    public static void refreshEntityTracking(ServerPlayer player) {
        if ((player == null) || player.level().isClientSide) {
            return;
        }

        ChunkMap chunkMap = player.serverLevel().getChunkSource().chunkMap;
        // Each tracked entity of the level is asked, through the mixin bridge, to re-decide
        // whether this player should see it.
        for (var trackedEntity : ((ChunkMapAccessor) chunkMap).hyw$getEntityMap().values()) {
            ((FreecamTrackedEntityBridge) trackedEntity).hyw$updatePlayer(player);
        }
    }

    /**
     * Removes all freecam view state associated with a disconnecting player.
     */
    public static void removePlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }

        ViewState state = STATES.remove(player.getUUID());
        if (state != null) {
            // Tickets are released so the chunks they held can unload. Restores hold no tickets,
            // so they only need removing.
            state.releaseTickets();
        }
        RESTORES.remove(player.getUUID());
    }

    /**
     * Clears all active freecam view state.
     */
    public static void clearAll() {
        // Tickets are released before the maps are cleared, because afterwards nothing would refer
        // to them.
        for (ViewState state : STATES.values()) {
            state.releaseTickets();
        }
        STATES.clear();
        RESTORES.clear();
    }

    /**
     * Sends pending restore and freecam chunks that have finished loading.
     *
     * <p>Both kinds of sends are bounded by a per-tick budget for this level.</p>
     */
    public static void tick(ServerLevel level) {
        // This is a cheap exit for the common case where no player is in freecam or restoring.
        if ((level == null) || (STATES.isEmpty() && RESTORES.isEmpty())) {
            return;
        }

        MinecraftServer server = level.getServer();
        int restoreBudget = RESTORE_CHUNK_SEND_BUDGET_PER_WORLD_TICK;
        // Restores go first, and only those of this level are touched.
        Iterator<RestoreState> restoreIterator = RESTORES.values().iterator();
        while (restoreIterator.hasNext()) {
            RestoreState restoreState = restoreIterator.next();
            if (restoreState.level != level) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(restoreState.playerId);
            // A restore whose player disconnected or changed level is dropped without sending
            // anything.
            if ((player == null) || (player.level() != level)) {
                restoreIterator.remove();
                continue;
            }

            // The budget is shared: if the first restore sends 5 of 8, the next gets 3. Once the
            // budget is spent, later restores still get their completion check.
            if (restoreBudget > 0) {
                restoreBudget -= restoreState.sendReadyChunks(player, restoreBudget);
            }
            if (restoreState.isComplete()) {
                restoreIterator.remove();
            }
        }

        int budget = CHUNK_SEND_BUDGET_PER_WORLD_TICK;
        for (ViewState state : STATES.values()) {
            // Iteration follows HashMap order, so which player gets the budget first is not
            // specified.
            if (budget <= 0) {
                break;
            }
            if (state.level != level) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            // Players that FreecamStateManager does not report as in freecam are skipped, but
            // their ViewState stays.
            if ((player == null) || (player.level() != level) || !FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }

            int sent = state.sendReadyChunks(player, budget);
            budget -= sent;
            if (sent > 0) {
                // Entity tracking is refreshed only when new chunks reached the client this tick.
                refreshEntityTracking(player);
            }
        }
    }

    /**
     * Returns whether the chunk belongs to the freecam client-visible chunk view.
     */
    public static boolean isChunkInClientView(ServerPlayer player, long chunkKey) {
        if ((player == null) || player.level().isClientSide) {
            return false;
        }

        ViewState state = STATES.get(player.getUUID());
        // With no freecam state in the player's current level, the answer is a tracking-view check
        // around the real player position.
        if ((state == null) || (state.level != player.serverLevel())) {
            return isInPlayerView(player, chunkKey, getViewDistance(player));
        }
        // After update, ticketedChunks equals the whole target view, including chunks still queued
        // for sending.
        return state.ticketedChunks.contains(chunkKey);
    }

    /**
     * Returns the chunk position that freecam entity tracking should treat as the client view
     * center. Falls back to the real player chunk when freecam is not active.
     */
    public static ChunkPos getClientViewCenter(ServerPlayer player) {
        if ((player == null) || player.level().isClientSide) {
            return new ChunkPos(0, 0);
        }

        ViewState state = STATES.get(player.getUUID());
        // A state from another level, or one not yet centered, falls back to the chunk at the
        // player's real position.
        if ((state == null) || (state.level != player.serverLevel()) || (state.center == null)) {
            return chunkPos(player.position());
        }
        return state.center;
    }

    /**
     * Returns the server view distance currently used by freecam client visibility.
     */
    public static int getClientViewDistance(ServerPlayer player) {
        if ((player == null) || player.level().isClientSide) {
            return 0;
        }

        ViewState state = STATES.get(player.getUUID());
        // -1 marks a state whose distance has not been computed yet.
        if ((state == null) || (state.level != player.serverLevel()) || (state.viewDistance < 0)) {
            return getViewDistance(player);
        }
        return state.viewDistance;
    }

    /**
     * Sends a block update to freecam players whose client view contains the chunk.
     */
    public static void onBlockStateChange(ServerLevel level, BlockPos pos, BlockState newState) {
        if ((level == null) || (pos == null) || STATES.isEmpty()) {
            return;
        }

        ChunkPos chunkPos = new ChunkPos(pos);
        long chunkKey = chunkPos.toLong();
        MinecraftServer server = level.getServer();

        for (ViewState state : STATES.values()) {
            // Only chunks already sent are relayed. Queued chunks carry the current block state
            // when they are sent later.
            if (state.level != level || !state.sentChunks.contains(chunkKey)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if ((player == null) || (player.level() != level) || !FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }

            // The block packet goes first, then the block entity's own update packet for the same
            // position, if the block entity has one.
            player.connection.send(new ClientboundBlockUpdatePacket(pos, newState));

            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                Packet<?> packet = blockEntity.getUpdatePacket();
                if (packet != null) {
                    player.connection.send(packet);
                }
            }
        }
    }

    /**
     * Sends a section block update to freecam players whose client view contains the chunk.
     */
    public static void sendSectionBlockUpdates(ServerLevel level, ChunkPos chunkPos, ClientboundSectionBlocksUpdatePacket packet) {
        // The same filter as for block changes applies: the level must match, the chunk must be in
        // sentChunks, and the player must be online and in freecam.
        if ((level == null) || (chunkPos == null) || (packet == null) || STATES.isEmpty()) {
            return;
        }

        long chunkKey = chunkPos.toLong();
        MinecraftServer server = level.getServer();

        for (ViewState state : STATES.values()) {
            if (state.level != level || !state.sentChunks.contains(chunkKey)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if ((player == null) || (player.level() != level) || !FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }
            player.connection.send(packet);
        }
    }

    /**
     * Sends a full chunk update through the freecam client view.
     */
    public static void sendFullChunkUpdate(ServerLevel level, ChunkPos chunkPos, ClientboundLevelChunkWithLightPacket packet) {
        // A full chunk goes only to clients that already received this chunk; unsent ones get it
        // through sendReadyChunks.
        if ((level == null) || (chunkPos == null) || (packet == null) || STATES.isEmpty()) {
            return;
        }

        long chunkKey = chunkPos.toLong();
        MinecraftServer server = level.getServer();

        for (ViewState state : STATES.values()) {
            if (state.level != level || !state.sentChunks.contains(chunkKey)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if ((player == null) || (player.level() != level) || !FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }
            player.connection.send(packet);
        }
    }

    /**
     * Sends a light update through the freecam client view.
     */
    public static void sendLightUpdate(ServerLevel level, ChunkPos chunkPos, ClientboundLightUpdatePacket packet) {
        // Light updates follow the same sent-chunk filter, so the client never gets light for a
        // chunk it does not hold.
        if ((level == null) || (chunkPos == null) || (packet == null) || STATES.isEmpty()) {
            return;
        }

        long chunkKey = chunkPos.toLong();
        MinecraftServer server = level.getServer();

        for (ViewState state : STATES.values()) {
            if (state.level != level || !state.sentChunks.contains(chunkKey)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if ((player == null) || (player.level() != level) || !FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }
            player.connection.send(packet);
        }
    }

    /**
     * Sends a block entity update packet through the freecam client view.
     */
    public static void sendBlockEntityUpdate(ServerLevel level, BlockPos pos, Packet<?> packet) {
        // The chunk is derived from the block position, then filtered exactly like
        // onBlockStateChange, without the block state packet.
        if ((level == null) || (pos == null) || (packet == null) || STATES.isEmpty()) {
            return;
        }

        ChunkPos chunkPos = new ChunkPos(pos);
        long chunkKey = chunkPos.toLong();
        MinecraftServer server = level.getServer();

        for (ViewState state : STATES.values()) {
            if (state.level != level || !state.sentChunks.contains(chunkKey)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if ((player == null) || (player.level() != level) || !FreecamStateManager.isPlayerInFreecam(player)) {
                continue;
            }
            player.connection.send(packet);
        }
    }

    /**
     * Re-centers the client cache on the real player chunk, which undoes the freecam center.
     */
    private static void restorePlayerViewCenter(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ChunkVisibilityManager.get(level).ensurePlayerSynced(player);
        ChunkPos playerCenter = chunkPos(player.position());
        player.connection.send(new ClientboundSetChunkCacheCenterPacket(playerCenter.x, playerCenter.z));
    }

    /**
     * The whole real view is queued, including chunks the client may still hold, so every chunk of
     * the player's view is re-sent.
     */
    private static RestoreState createPlayerRestoreState(ServerPlayer player) {
        int viewDistance = getViewDistance(player);
        Set<Long> playerChunks = collectChunksInRange(chunkPos(player.position()), viewDistance);
        return new RestoreState(player, playerChunks);
    }

    private static void sendChunk(ServerPlayer player, ServerLevel level, LevelChunk chunk) {
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        visibilityManager.ensurePlayerSynced(player);
        player.connection.send(new ClientboundLevelChunkWithLightPacket(
                chunk,
                level.getChunkSource().getLightEngine(),
                null,
                null
        ));
        // The chunk is marked observed for structure generation only when the visibility manager
        // reports it visible to the player.
        if (visibilityManager.isChunkVisibleToPlayer(player, chunk.getPos())) {
            NearbyStructureGenerationManager.get(level).markChunkObserved(chunk.getPos());
        }
    }

    private static int getViewDistance(ServerPlayer player) {
        var server = player.getServer();
        // 10 is used when the player has no server reference.
        return server != null ? server.getPlayerList().getViewDistance() : 10;
    }

    // Server simulation distance, clamped to [0, viewDistance].
    private static int getSimulationDistance(ServerPlayer player, int viewDistance) {
        var server = player.getServer();
        // 4 is used when there is no server. Clamping example: simulation 12 with view 10 gives
        // 10; a negative value gives 0.
        int simulationDistance = server != null ? server.getPlayerList().getSimulationDistance() : 4;
        return Math.max(0, Math.min(simulationDistance, viewDistance));
    }

    /**
     * blockToSectionCoord floors before shifting, so x = -0.5 falls in chunk -1, not 0.
     */
    private static ChunkPos chunkPos(Vec3 position) {
        return new ChunkPos(
                SectionPos.blockToSectionCoord(position.x),
                SectionPos.blockToSectionCoord(position.z)
        );
    }

    // Collects the chunks of the tracking view, ordered nearest-first around the center.
    private static Set<Long> collectChunksInRange(ChunkPos center, int viewDistance) {
        ArrayList<Long> chunks = new ArrayList<>();
        // The stable sort keeps the tracking view's order among equal distances, and LinkedHashSet
        // preserves the sorted order. Around (0,0), (0,0) comes first, then its four neighbours at
        // distance 1.
        ChunkTrackingView.of(center, viewDistance).forEach(chunk -> chunks.add(chunk.toLong()));
        chunks.sort(Comparator.comparingLong(chunkKey -> distanceSquared(chunkKey, center)));
        return new LinkedHashSet<>(chunks);
    }

    /**
     * long arithmetic keeps the squares from overflowing for distant chunk coordinates.
     */
    private static long distanceSquared(long chunkKey, ChunkPos center) {
        ChunkPos pos = new ChunkPos(chunkKey);
        long dx = pos.x - center.x;
        long dz = pos.z - center.z;
        return dx * dx + dz * dz;
    }

    /**
     * Uses the player's real position and not the freecam center. The checks in disable and
     * restore depend on this.
     */
    private static boolean isInPlayerView(ServerPlayer player, long chunkKey, int viewDistance) {
        ChunkPos chunk = new ChunkPos(chunkKey);
        ChunkPos playerCenter = chunkPos(player.position());
        return ChunkTrackingView.of(playerCenter, viewDistance).contains(chunk);
    }

    /**
     * Holds the per-player freecam view: what is ticketed, what is queued and what the client is
     * believed to hold, all in one level.
     */
    private static final class ViewState {
        private final UUID playerId;
        private ServerLevel level;
        /**
         * Null until the first update, and again after a level change.
         */
        private ChunkPos center;
        private int viewDistance = -1;
        private int simulationDistance = -1;
        /**
         * Chunks holding a view ticket; after each update this equals the target view.
         */
        private final Set<Long> ticketedChunks = new HashSet<>();
        private final Set<Long> entityTickingChunks = new HashSet<>();
        /**
         * The send queue, ordered nearest-first around the current center.
         */
        private final Set<Long> pendingChunks = new LinkedHashSet<>();
        /**
         * Chunks believed to be on the client. Relays and the forget logic depend on this set.
         */
        private final Set<Long> sentChunks = new HashSet<>();
        /**
         * Chunks of the real view that the client may lack, seeded from an interrupted restore.
         */
        private final Set<Long> possiblyMissingPlayerChunks;
        private boolean initialClientViewRecorded;

        private ViewState(ServerPlayer player, Set<Long> initiallyMissingPlayerChunks) {
            this.level = player.serverLevel();
            this.playerId = player.getUUID();
            this.possiblyMissingPlayerChunks = new HashSet<>(initiallyMissingPlayerChunks);
        }

        private void update(ServerPlayer player, Vec3 position, boolean forceCenterPacket) {
            // The level's tickets are released before the level field is reassigned, because
            // removeTicket uses that field. Reversing the order would leave tickets stuck in the
            // old level.
            if (level != player.serverLevel()) {
                releaseTickets();
                level = player.serverLevel();
                center = null;
                viewDistance = -1;
                simulationDistance = -1;
                pendingChunks.clear();
                sentChunks.clear();
                possiblyMissingPlayerChunks.clear();
                initialClientViewRecorded = false;
                forceCenterPacket = true;
            }

            ChunkPos newCenter = chunkPos(position);
            int newViewDistance = getViewDistance(player);
            int newSimulationDistance = getSimulationDistance(player, newViewDistance);
            boolean centerChanged = !newCenter.equals(center);
            boolean viewDistanceChanged = newViewDistance != viewDistance;
            boolean simulationDistanceChanged = newSimulationDistance != simulationDistance;
            // Nothing to do when the center and both distances are unchanged and no center packet
            // is forced.
            if (!centerChanged && !viewDistanceChanged && !simulationDistanceChanged && !forceCenterPacket) {
                return;
            }

            if (centerChanged || forceCenterPacket) {
                player.connection.send(new ClientboundSetChunkCacheCenterPacket(newCenter.x, newCenter.z));
            }

            Set<Long> targetChunks = collectChunksInRange(newCenter, newViewDistance);
            Set<Long> targetEntityTickingChunks = collectChunksInRange(newCenter, newSimulationDistance);
            // Runs once per level. Loaded chunks of the real view count as already sent, so they
            // are not re-sent. With (2,2) possibly missing and loaded, it is left out and gets
            // queued.
            if (!initialClientViewRecorded) {
                Set<Long> playerChunks = collectChunksInRange(chunkPos(player.position()), newViewDistance);
                playerChunks.removeAll(possiblyMissingPlayerChunks);
                // Loaded chunks of the player's own view are assumed to be on the client already,
                // except those an interrupted restore had not sent yet.
                for (long chunkKey : playerChunks) {
                    ChunkPos chunk = new ChunkPos(chunkKey);
                    if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null) {
                        sentChunks.add(chunkKey);
                    }
                }
                initialClientViewRecorded = true;
            }
            // Pruning runs first, so forget packets precede new sends and sentChunks is current
            // when addTargetChunks decides what is missing.
            removeChunksOutsideTarget(player, targetChunks, targetEntityTickingChunks, newViewDistance);
            addTargetChunks(targetChunks, newCenter);
            updateEntityTickingChunks(targetEntityTickingChunks);
            // The new values are stored last; the next call compares against them.
            center = newCenter;
            viewDistance = newViewDistance;
            simulationDistance = newSimulationDistance;
        }

        private RestoreState disable(ServerPlayer player) {
            int currentViewDistance = getViewDistance(player);
            // The loop runs over a copy because sentChunks is cleared afterwards. Chunks still in
            // the real view are not forgotten, since the restore re-sends them anyway.
            for (long chunkKey : new HashSet<>(sentChunks)) {
                if (!isInPlayerView(player, chunkKey, currentViewDistance)) {
                    ChunkPos chunkPos = new ChunkPos(chunkKey);
                    player.connection.send(new ClientboundForgetLevelChunkPacket(chunkPos));
                }
            }
            releaseTickets();
            pendingChunks.clear();
            sentChunks.clear();
            restorePlayerViewCenter(player);
            return createPlayerRestoreState(player);
        }

        /**
         * A sent chunk that leaves the target is forgotten on the client only when it lies outside
         * the real player view. Either way it leaves sentChunks, so the relays stop sending it
         * updates.
         */
        private void removeChunksOutsideTarget(ServerPlayer player, Set<Long> targetChunks, Set<Long> targetEntityTickingChunks, int currentViewDistance) {
            Iterator<Long> sentIterator = sentChunks.iterator();
            while (sentIterator.hasNext()) {
                long chunkKey = sentIterator.next();
                if (targetChunks.contains(chunkKey)) {
                    continue;
                }
                if (!isInPlayerView(player, chunkKey, currentViewDistance)) {
                    ChunkPos chunkPos = new ChunkPos(chunkKey);
                    player.connection.send(new ClientboundForgetLevelChunkPacket(chunkPos));
                }
                sentIterator.remove();
            }

            // Queued chunks that left the target are dropped, so they are never sent after leaving
            // the view.
            pendingChunks.removeIf(chunkKey -> !targetChunks.contains(chunkKey));

            // View tickets outside the new target are released, so those chunks may unload.
            Iterator<Long> ticketIterator = ticketedChunks.iterator();
            while (ticketIterator.hasNext()) {
                long chunkKey = ticketIterator.next();
                if (targetChunks.contains(chunkKey)) {
                    continue;
                }
                removeTicket(chunkKey);
                ticketIterator.remove();
            }

            // Entity-ticking tickets are trimmed against the smaller simulation-range set.
            Iterator<Long> entityTicketIterator = entityTickingChunks.iterator();
            while (entityTicketIterator.hasNext()) {
                long chunkKey = entityTicketIterator.next();
                if (targetEntityTickingChunks.contains(chunkKey)) {
                    continue;
                }
                removeEntityTickingTicket(chunkKey);
                entityTicketIterator.remove();
            }
        }

        private void addTargetChunks(Set<Long> targetChunks, ChunkPos targetCenter) {
            ArrayList<Long> missingChunks = new ArrayList<>();
            for (long chunkKey : targetChunks) {
                // Set.add returns true only for a new key, so each chunk gets exactly one ticket
                // however often update runs.
                if (ticketedChunks.add(chunkKey)) {
                    addTicket(chunkKey);
                }
                if (!sentChunks.contains(chunkKey)) {
                    missingChunks.add(chunkKey);
                }
            }
            // The queue is rebuilt from scratch on each update, nearest to the new center first.
            missingChunks.sort(Comparator.comparingLong(chunkKey -> distanceSquared(chunkKey, targetCenter)));
            pendingChunks.clear();
            pendingChunks.addAll(missingChunks);
        }

        /**
         * This step only adds tickets; removal happens earlier in removeChunksOutsideTarget.
         */
        private void updateEntityTickingChunks(Set<Long> targetEntityTickingChunks) {
            for (long chunkKey : targetEntityTickingChunks) {
                if (entityTickingChunks.add(chunkKey)) {
                    addEntityTickingTicket(chunkKey);
                }
            }
        }

        /**
         * Chunks that are not loaded yet are skipped and stay queued while the scan goes on. With
         * budget 8 and the first three unloaded, the next eight loaded ones are sent. Only actual
         * sends count against the budget.
         */
        private int sendReadyChunks(ServerPlayer player, int budget) {
            int sent = 0;
            Iterator<Long> iterator = pendingChunks.iterator();
            while (iterator.hasNext() && sent < budget) {
                long chunkKey = iterator.next();
                ChunkPos chunkPos = new ChunkPos(chunkKey);
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
                if (chunk == null) {
                    continue;
                }
                sendChunk(player, level, chunk);
                sentChunks.add(chunkKey);
                // The chunk is now known to be on the client.
                possiblyMissingPlayerChunks.remove(chunkKey);
                iterator.remove();
                sent++;
            }
            return sent;
        }

        /**
         * Iterates copies, then clears. Entity-ticking tickets are released before view tickets.
         */
        private void releaseTickets() {
            for (long chunkKey : new HashSet<>(entityTickingChunks)) {
                removeEntityTickingTicket(chunkKey);
            }
            entityTickingChunks.clear();
            for (long chunkKey : new HashSet<>(ticketedChunks)) {
                removeTicket(chunkKey);
            }
            ticketedChunks.clear();
        }

        private void addTicket(long chunkKey) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            level.getChunkSource().addRegionTicket(
                    FREECAM_CHUNK_TICKET,
                    chunkPos,
                    FULL_REGION_DISTANCE,
                    new FreecamTicketKey(playerId, chunkKey)
            );
        }

        /**
         * Removal must repeat the type, position, distance and key used in addTicket, or the
         * ticket is not matched.
         */
        private void removeTicket(long chunkKey) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            level.getChunkSource().removeRegionTicket(
                    FREECAM_CHUNK_TICKET,
                    chunkPos,
                    FULL_REGION_DISTANCE,
                    new FreecamTicketKey(playerId, chunkKey)
            );
        }

        private void addEntityTickingTicket(long chunkKey) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            level.getChunkSource().addRegionTicket(
                    FREECAM_ENTITY_TICKING_TICKET,
                    chunkPos,
                    ENTITY_TICKING_REGION_DISTANCE,
                    new FreecamTicketKey(playerId, chunkKey)
            );
        }

        /**
         * This must mirror addEntityTickingTicket with the same radius of 2, or the ticket stays
         * in place.
         */
        private void removeEntityTickingTicket(long chunkKey) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            level.getChunkSource().removeRegionTicket(
                    FREECAM_ENTITY_TICKING_TICKET,
                    chunkPos,
                    ENTITY_TICKING_REGION_DISTANCE,
                    new FreecamTicketKey(playerId, chunkKey)
            );
        }
    }

    /**
     * Re-sends the source player's ordinary chunk view after freecam disables.
     *
     * <p>Chunks are delivered nearest-first around the player; chunks that have left the
     * player's view are dropped, and chunks not yet loaded are retried on later ticks.</p>
     */
    private static final class RestoreState {
        private final UUID playerId;
        private final ServerLevel level;
        private final Set<Long> pendingChunks;

        /**
         * Sorted by distance from the player's position when the restore is built. Later moves do
         * not re-sort the queue.
         */
        private RestoreState(ServerPlayer player, Set<Long> chunks) {
            this.playerId = player.getUUID();
            this.level = player.serverLevel();
            ArrayList<Long> sortedChunks = new ArrayList<>(chunks);
            ChunkPos playerCenter = chunkPos(player.position());
            sortedChunks.sort(Comparator.comparingLong(chunkKey -> distanceSquared(chunkKey, playerCenter)));
            this.pendingChunks = new LinkedHashSet<>(sortedChunks);
        }

        private int sendReadyChunks(ServerPlayer player, int budget) {
            int sent = 0;
            Iterator<Long> iterator = pendingChunks.iterator();
            while (iterator.hasNext() && sent < budget) {
                long chunkKey = iterator.next();
                // The view distance is re-read for each chunk. Chunks that have left the real view
                // are dropped without using budget.
                if (!isInPlayerView(player, chunkKey, getViewDistance(player))) {
                    iterator.remove();
                    continue;
                }

                ChunkPos chunkPos = new ChunkPos(chunkKey);
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
                // Unloaded chunks stay queued for a later tick.
                if (chunk == null) {
                    continue;
                }

                sendChunk(player, level, chunk);
                iterator.remove();
                sent++;
            }
            return sent;
        }

        private Set<Long> pendingChunkSnapshot() {
            // An immutable copy is returned, so the restore enable discards no longer shares state
            // with the new ViewState.
            return Set.copyOf(pendingChunks);
        }

        private boolean isComplete() {
            return pendingChunks.isEmpty();
        }
    }
}
