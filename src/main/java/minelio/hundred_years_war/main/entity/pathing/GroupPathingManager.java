/*
 * Keeps one manager per server level that plans long-distance routes for groups of combat entities
 * and gives each entity a PathAssignment to follow. Entities register under a group id with a
 * target. Each tick a group drops dead entities, removes paths whose delayed removal has expired
 * and updates every entity's connect, follow and off-path state. It also runs at most one
 * incremental search task, anchored on the queued entity closest to its target. A task may first
 * move an unusable target, then searches step by step and merges into any indexed or cached path
 * that already leads to the same target with the same batch and clearance. Finished routes become
 * immutable shared paths indexed by block, both per group and in a level-wide cache; block changes
 * that newly obstruct a path split it, keeping the tail for entities already past the obstruction
 * and queuing the rest for new searches.
 */
package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.FenceGatePathingHelper;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

// Manages shared long-distance paths for groups of combat entities on a server level.
public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    private static final boolean DEBUG_LOGS = false;
    /**
     * Global switch shared by every level. setEnabled flips it and, when it is turned off, wipes
     * each manager's state. While it is false, the public entry points return early or report
     * nothing.
     */
    private static boolean ENABLED = true;
    /**
     * One manager per level, keyed by object identity rather than equals. Entries are only added
     * by get and only removed all at once by clearAll. The map is not synchronized, so block
     * changes arriving off the server thread are handed to that thread before they reach it.
     */
    private static final Map<ServerLevel, GroupPathingManager> INSTANCES = new IdentityHashMap<>();
    /**
     * Every node built by buildNavigationPath is stamped with this type before it is wrapped in a
     * GroupPath.
     */
    private static final PathType GROUP_PATH_NODE_TYPE = PathType.WALKABLE_DOOR;
    /**
     * Upper bound on vanilla createPath calls made while choosing a node to attach or reconnect
     * to, since each call runs a full navigation search.
     */
    private static final int MAX_CONNECT_PATH_CHECKS = 8;
    private static final int TARGET_REACH_RANGE = 0;
    /**
     * PathAssignment waits this many ticks after issuing a connect or follow path before
     * shouldRetryConnect or shouldRetryFollow report true.
     */
    private static final int RETRY_DELAY_TICKS = 40;
    /**
     * The third resetConnectIssued call marks the assignment abandoned; MAX_FOLLOW_RETRIES does
     * the same for follow paths through resetFollowIssued.
     */
    private static final int MAX_CONNECT_RETRIES = 3;
    private static final int MAX_FOLLOW_RETRIES = 3;
    /**
     * resolveAttachRange clamps the entity's follow range into [64, 128]: a follow range of 32
     * gives 64, and one of 200 gives 128.
     */
    private static final double DEFAULT_ATTACH_RANGE = 64.0;
    private static final double MAX_ATTACH_RANGE = 128.0;
    private static final int OFF_PATH_REPATH_DELAY_TICKS = 20;
    /**
     * Cooldown written to nextRetryTick by scheduleRepath; chooseAnchor and the idle requeue both
     * wait for it through canRetry.
     */
    private static final int REPATH_COOLDOWN_TICKS = 20;
    /**
     * scheduleRepath marks an entity unreachable once repathAttempts has reached this value. After
     * one scheduled repath, the next failure therefore gives up, unless an assignment succeeded in
     * between.
     */
    private static final int MAX_REPATH_ATTEMPTS = 1;
    /**
     * Horizontal radius used by isNearAssignedPath. Its square, 12.25, is also written there as a
     * literal, and Mth.ceil of it gives that method's 4-block probe radius.
     */
    private static final double OFF_PATH_RANGE = 3.5;
    private static final double CONNECT_COMPLETE_RANGE = 0.75;
    private static final double FOLLOW_PROGRESS_RANGE = 0.75;
    /**
     * Number of nodes ahead of the current index in which isNearAssignedPath looks for a node the
     * entity is already standing near.
     */
    private static final int OFF_PATH_WINDOW = 16;
    /**
     * Range used when a freshly built path is attached to the entity whose search produced it. If
     * no reachable node lies within it, the anchor gets an access path instead.
     */
    private static final double AUTO_ATTACH_RANGE = 8.0;
    /**
     * Vertical extent, in blocks above and below the entity's anchor, of the index probe in
     * isNearAssignedPath.
     */
    private static final int OFF_PATH_VERTICAL_RANGE = 2;
    /**
     * Off-path delay while navigation is still running. It equals the idle delay, so both cases
     * wait 20 ticks before reconnecting or repathing.
     */
    private static final int OFF_PATH_REPATH_DELAY_MOVING_TICKS = 20;
    /**
     * reconnectAttempts is incremented before it is compared with this, so only the first stuck or
     * off-path event in a streak tries tryReconnectToOwnPath. Example: 0 becomes 1 and 1 < 2
     * reconnects; next time 1 becomes 2, 2 < 2 fails and scheduleRepath runs.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 2;
    private static final int STUCK_RECONNECT_DELAY_TICKS = 20;
    /**
     * How many nodes past an unsupported start index adjustStartIndexForSupport checks for one the
     * entity can stand on.
     */
    private static final int MAX_SUPPORT_SCAN = 8;
    /**
     * Delay before a superseded or unassigned path is dropped, which gives an entity assigned in
     * the meantime the chance to cancel the removal.
     */
    private static final int PATH_REMOVAL_DELAY_TICKS = 20;
    /**
     * Longer delay for tails cut from blocked paths that no entity took over, so later searches
     * can still merge into them.
     */
    private static final int PARTIAL_PATH_REMOVAL_DELAY_TICKS = 100;
    private static final double MIN_PROGRESS_DISTANCE_SQ = 0.01;
    private static final int GLOBAL_CACHE_MAX_PATHS = 128;
    private static final int GLOBAL_CACHE_MAX_NODES = 24000;
    private static final int GLOBAL_CACHE_MAX_AGE_TICKS = 12000;
    /**
     * Radius of the sphere of offsets around the target scanned by ReuseProbe. With 20, each axis
     * offset plus 20 lies in 0..40 and fits the 6-bit fields of the packed table.
     */
    private static final int REUSE_TARGET_RADIUS = 20;
    /**
     * Padding around the connect node and the target for the bounding box of a reuse connector
     * search.
     */
    private static final int REUSE_CONNECT_RANGE = 40;
    /**
     * Expansion limit of a connector search, which runs alongside the main search on the same
     * ticks.
     */
    private static final int REUSE_CONNECT_MAX_EXPANDED_NODES = 1600;
    /**
     * Offsets ReuseProbe examines per tick, so a probe over the whole sphere can spread across
     * several ticks.
     */
    private static final int REUSE_SCAN_STEPS_PER_TICK = 1024;
    private static final int INITIAL_PATH_BATCH = 0;
    private static final double PARTIAL_CONTINUATION_TRIGGER_FRACTION = 0.5;
    /**
     * Squared block distance (5 blocks) an entity must have moved since its last search started
     * before a repath or continuation is allowed; otherwise it is marked unreachable.
     */
    private static final double MIN_PATH_RECALCULATION_ORIGIN_DISTANCE_SQ = 25.0;
    /**
     * Limits on the search box passed to PathNavigationRegion; the volume cap equals 512 × 512 ×
     * 384.
     */
    private static final int MAX_NAVIGATION_REGION_HORIZONTAL_SPAN = 512;
    private static final int MAX_NAVIGATION_REGION_VERTICAL_SPAN = 384;
    private static final long MAX_NAVIGATION_REGION_VOLUME = 100_663_296L;
    /**
     * Built once at class load and shared read-only by every ReuseProbe.
     */
    private static final int[] REUSE_OFFSETS = buildReuseOffsets(REUSE_TARGET_RADIUS);
    private static final int BASE_PATHING_CLEARANCE_WIDTH = 1;
    private static final int BASE_PATHING_CLEARANCE_HEIGHT = 2;
    private static final long BASE_PATHING_CLEARANCE_VOLUME = 2L;
    /**
     * The TARGET_ADJUST_* values bound the ring search that moves an unusable target: horizontal
     * radius 4..12, upward scan 4..16 blocks, and a per-tick base of at least 12 offsets before
     * footprint scaling.
     */
    private static final int TARGET_ADJUST_MIN_HORIZONTAL_RADIUS = 4;
    private static final int TARGET_ADJUST_MAX_HORIZONTAL_RADIUS = 12;
    private static final int TARGET_ADJUST_MIN_UPWARD_SCAN = 4;
    private static final int TARGET_ADJUST_MAX_UPWARD_SCAN = 16;
    private static final int TARGET_ADJUST_BASE_STEPS_PER_TICK = 12;

    /**
     * The level this manager serves; block reads, game time and player lookups all go through it.
     */
    private final ServerLevel level;
    /**
     * Groups keyed by the caller's id. A group is dropped once it has no entities, no paths and no
     * scheduled removals.
     */
    private final Map<UUID, GroupPathGroup> groups = new HashMap<>();
    /**
     * Players who asked for debug paths; a broadcast removes players it can no longer find online.
     */
    private final Set<UUID> debugPathViewers = new HashSet<>();
    /**
     * Set when a path set changes while someone is watching; tick then sends one snapshot and
     * clears it.
     */
    private boolean debugPathsDirty;
    /**
     * Level-wide index of the groups' shared paths, queried before a group's own index when a
     * search looks for a path to merge into.
     */
    private final GlobalPathCache globalCache = new GlobalPathCache();

    private GroupPathingManager(ServerLevel level) {
        this.level = level;
    }

    /**
     * Lazily creates the manager for a level. Repeated calls with the same level object return the
     * same instance, and a null level throws.
     */
    public static GroupPathingManager get(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level == null");
        }
        return INSTANCES.computeIfAbsent(level, GroupPathingManager::new);
    }

    /**
     * Forgets every manager without calling disable, so no packets are sent to debug viewers and
     * group state is simply discarded.
     */
    public static void clearAll() {
        INSTANCES.clear();
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Disabling clears the state of every existing manager. Re-enabling only sets the flag, and
     * managers start again from empty groups.
     */
    public static void setEnabled(boolean enabled) {
        if (ENABLED == enabled) {
            return;
        }
        ENABLED = enabled;
        if (!enabled) {
            for (GroupPathingManager manager : INSTANCES.values()) {
                manager.disable();
            }
        }
    }

    /**
     * Ticks only a manager already created by get; a level that get was never called for gets no
     * manager here.
     */
    public static void tickWorld(ServerLevel level) {
        if (!ENABLED) {
            return;
        }
        GroupPathingManager manager = INSTANCES.get(level);
        if (manager != null) {
            manager.tick();
        }
    }

    /**
     * Entry point for block updates. It ignores null arguments and a disabled manager, and
     * otherwise makes sure the change is processed on the server thread.
     */
    public static void handleBlockStateChange(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        // Block changes off the server thread are deferred to it.
        if (!level.getServer().isSameThread()) {
            // Copied because the caller's position may be a mutable instance that changes before
            // the queued task runs.
            BlockPos immutablePos = pos.immutable();
            // The task is stamped with the current tick count, so the server runs it the next time
            // it processes queued tasks.
            level.getServer().tell(new TickTask(level.getServer().getTickCount(),
                    () -> handleBlockStateChangeOnServerThread(level, immutablePos, oldState, newState)));
            return;
        }
        handleBlockStateChangeOnServerThread(level, pos, oldState, newState);
    }

    /**
     * Looks the manager up at processing time; a level without a manager has no paths to
     * invalidate.
     */
    private static void handleBlockStateChangeOnServerThread(ServerLevel level, BlockPos pos, BlockState oldState,
                                                             BlockState newState) {
        GroupPathingManager manager = INSTANCES.get(level);
        if (manager == null) {
            return;
        }
        manager.onBlockStateChange(pos, oldState, newState);
    }

    /**
     * Tracks only entities that can navigate on their own and whose target calls for long-distance
     * pathing; everything else stays with ordinary navigation. The group is created on first use
     * and the record is handed to it.
     */
    public void registerEntity(UUID groupId, BlockPos targetPos, BaseCombatEntity entity) {
        if (groupId == null || targetPos == null || entity == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        if (!entity.canUseIndependentNavigation()) {
            return;
        }
        if (!SableEntityRotationCompat.shouldUseLongDistancePathing(entity, targetPos)) {
            return;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            group = new GroupPathGroup(groupId);
            groups.put(groupId, group);
            if (debugEnabled()) {
                LOGGER.info("GroupPath | create groupId={}", groupId);
            }
        }
        group.register(entity, targetPos);
    }

    /**
     * The group itself stays while it still holds paths or scheduled removals; tick removes it
     * later once isRemovable turns true.
     */
    public void unregisterEntity(UUID groupId, UUID entityId) {
        if (groupId == null || entityId == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            return;
        }
        group.remove(entityId);
        if (group.isRemovable()) {
            groups.remove(groupId);
        }
    }

    /**
     * Returns null whenever the group, the record or an active assignment is missing, so callers
     * can treat null as having no shared path to follow.
     */
    public PathAssignment getAssignment(UUID groupId, UUID entityId) {
        if (groupId == null || entityId == null) {
            return null;
        }
        if (!ENABLED) {
            return null;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER,
                        "GroupPathDiag | assignment missing_group groupId={} entity={}", groupId, entityId);
            }
            return null;
        }
        EntityRecord record = group.entities.get(entityId);
        if (record == null || record.assignment == null) {
            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER,
                        "GroupPathDiag | assignment missing_record_or_assignment groupId={} entity={} hasRecord={}",
                        groupId, entityId, record != null);
            }
            return null;
        }
        if (!record.assignment.isActive()) {
            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER, "GroupPathDiag | assignment inactive groupId={} entity={}",
                        groupId, entityId);
            }
            return null;
        }
        return record.assignment;
    }

    /**
     * True only after markUnreachable has given up on this entity; a missing group or record
     * reports false.
     */
    public boolean isPathingUnreachable(UUID groupId, UUID entityId) {
        if (groupId == null || entityId == null || !ENABLED) {
            return false;
        }
        GroupPathGroup group = groups.get(groupId);
        if (group == null) {
            return false;
        }
        EntityRecord record = group.entities.get(entityId);
        return record != null && record.unreachable;
    }

    /**
     * Enabling sends the current node snapshot right away, and later updates come from tick when
     * debugPathsDirty is set. Disabling sends an empty list to clear the player's display.
     */
    public void setDebugPathsEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        if (enabled) {
            debugPathViewers.add(player.getUUID());
            ServerPacketHandler.sendGroupPathDebugNodes(player, true, getDebugPathPositionsSnapshot());
        } else {
            debugPathViewers.remove(player.getUUID());
            ServerPacketHandler.sendGroupPathDebugNodes(player, false, Collections.emptyList());
        }
    }

    public boolean isDebugPathsEnabled(ServerPlayer player) {
        return ENABLED && player != null && debugPathViewers.contains(player.getUUID());
    }

    /**
     * Tears down every group, which cancels tasks and abandons assignments, then tells viewers to
     * clear their displays and empties the global cache.
     */
    private void disable() {
        for (GroupPathGroup group : groups.values()) {
            group.clearAll();
        }
        groups.clear();
        clearDebugViewers();
        globalCache.clear();
        debugPathsDirty = false;
    }

    /**
     * Players no longer online are skipped, and the viewer set is cleared either way.
     */
    private void clearDebugViewers() {
        if (debugPathViewers.isEmpty()) {
            return;
        }
        if (level != null) {
            for (Iterator<UUID> iterator = debugPathViewers.iterator(); iterator.hasNext(); ) {
                UUID playerId = iterator.next();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    ServerPacketHandler.sendGroupPathDebugNodes(player, false, Collections.emptyList());
                }
            }
        }
        debugPathViewers.clear();
    }

    /**
     * Each group ticks inside its own try block: a group that throws is cleared and removed, and
     * the loop goes on with the others. Debug nodes are broadcast at most once per tick, after all
     * groups have run, and the cache is pruned last.
     */
    private void tick() {
        if (groups.isEmpty()) {
            return;
        }
        for (Iterator<Map.Entry<UUID, GroupPathGroup>> iterator = groups.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<UUID, GroupPathGroup> entry = iterator.next();
            GroupPathGroup group = entry.getValue();
            try {
                group.tick(level);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("GroupPath | removing group after pathing failure groupId={}", entry.getKey(), e);
                group.clearAll();
                markDebugPathsDirty();
                iterator.remove();
                continue;
            }
            if (group.isRemovable()) {
                if (debugEnabled()) {
                    LOGGER.info("GroupPath | remove groupId={}", entry.getKey());
                }
                markDebugPathsDirty();
                iterator.remove();
            }
        }
        if (debugPathsDirty) {
            broadcastDebugPaths(level);
            debugPathsDirty = false;
        }
        // prune removes cached copies whose shared path has been removed.
        globalCache.prune(level.getGameTime());
    }

    /**
     * Only a change that turns a passable block into a blocking one can cut a path; blocks that
     * open up never trigger a split. A group whose path state throws is logged and skipped, so the
     * other groups still update.
     */
    private void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        if (groups.isEmpty()) {
            return;
        }
        if (!didBecomeBlocking(level, pos, oldState, newState)) {
            return;
        }
        long now = level.getGameTime();
        boolean removedAny = false;
        for (GroupPathGroup group : groups.values()) {
            try {
                if (group.handleBlockStateChange(pos, now)) {
                    removedAny = true;
                }
            } catch (RuntimeException e) {
                LOGGER.warn("GroupPath | ignored block-change path update at {} after incompatible or stale path state",
                        pos, e);
            }
        }
        if (removedAny) {
            markDebugPathsDirty();
        }
    }

    /**
     * Example: air replaced by stone returns true, while stone replaced by air, or an open door
     * replaced by a closed wooden door, returns false.
     */
    private static boolean didBecomeBlocking(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) {
            return false;
        }
        boolean wasBlocking = isBlockingState(level, pos, oldState);
        boolean isBlocking = isBlockingState(level, pos, newState);
        return isBlocking && !wasBlocking;
    }

    /**
     * The checks run in a fixed order. Air and climbable blocks never block, and cobweb always
     * blocks even though it has no collision shape. Doors and fence gates the entity can use don't
     * block; everything else blocks when its collision shape at pos is non-empty.
     */
    private static boolean isBlockingState(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null || level == null || pos == null) {
            return false;
        }
        if (state.isAir()) {
            return false;
        }
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return false;
        }
        if (state.is(Blocks.COBWEB)) {
            return true;
        }
        if (isDoorUsableForNavigation(state) || FenceGatePathingHelper.isUsableFenceGate(state)) {
            return false;
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A door counts as usable when it is open or its block set type allows opening by hand, so a
     * closed door that can't be opened by hand blocks.
     */
    private static boolean isDoorUsableForNavigation(BlockState state) {
        if (state.getBlock() instanceof DoorBlock doorBlock) {
            return state.getValue(DoorBlock.OPEN) || doorBlock.type().canOpenByHand();
        }
        return false;
    }

    /**
     * Checks a width × width × height box whose minimum corner is the base, with columns extending
     * toward +x and +z. Example: width 2 and height 3 at (10, 64, 10) check x 10..11, z 10..11 and
     * y 64..66, twelve blocks in all. A box that leaves the build height fails.
     */
    private static boolean hasClearance(ServerLevel level, int baseX, int baseY, int baseZ,
                                        int clearanceWidth, int clearanceHeight) {
        if (level == null) {
            return false;
        }
        int width = Math.max(1, clearanceWidth);
        int height = Math.max(1, clearanceHeight);
        int worldMin = level.getMinBuildHeight();
        int worldMax = level.getMaxBuildHeight() - 1;
        if (baseY < worldMin || baseY > worldMax) {
            return false;
        }
        int topY = baseY + height - 1;
        if (topY > worldMax) {
            return false;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            int y = baseY + dy;
            for (int dx = 0; dx < width; dx++) {
                int x = baseX + dx;
                for (int dz = 0; dz < width; dz++) {
                    int z = baseZ + dz;
                    mutable.set(x, y, z);
                    BlockState state = level.getBlockState(mutable);
                    // Partial floor blocks on the bottom layer can be stood on, so they don't block.
                    if (dy == 0 && isPartialFloorSupport(level, mutable)) {
                        continue;
                    }
                    if (isBlockingState(level, mutable, state)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean hasClearance(ServerLevel level, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        if (pos == null) {
            return false;
        }
        return hasClearance(level, pos.getX(), pos.getY(), pos.getZ(), clearanceWidth, clearanceHeight);
    }

    private static boolean isPartialFloorSupport(ServerLevel level, BlockPos pos) {
        return PathSurfaceSupport.hasPartialCenterSupport(level, pos);
    }

    /**
     * Clamps a base y so the whole clearance column fits under the build limit. Example: build
     * heights -64 to 320 with height 3 give a range of -64..317; the outer max keeps the range
     * valid when the height exceeds the world.
     */
    private static int clampTargetBaseY(ServerLevel level, int y, int clearanceHeight) {
        if (level == null) {
            return y;
        }
        int worldMin = level.getMinBuildHeight();
        int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
        return Mth.clamp(y, worldMin, Math.max(worldMin, worldMaxBase));
    }

    /**
     * A target is usable only when the entity's box fits there and something holds it up.
     */
    private static boolean isPathTargetValid(ServerLevel level, BaseCombatEntity entity, BlockPos pos,
                                             int clearanceWidth, int clearanceHeight) {
        return hasClearance(level, pos, clearanceWidth, clearanceHeight)
                && isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight);
    }

    /**
     * Width-1 entities get the detailed single-node test. Wider footprints accept any climbable
     * block or usable fluid column first, then an entity-sized collision probe below the footprint
     * or a partial surface under it.
     */
    private static boolean isPathTargetSupported(ServerLevel level, BaseCombatEntity entity, BlockPos pos,
                                                 int clearanceWidth, int clearanceHeight) {
        if (entity == null || pos == null || level == null) {
            return false;
        }
        int width = Math.max(1, clearanceWidth);
        if (width == 1) {
            return isSingleNodeSupported(level, entity, pos, clearanceHeight);
        }
        if (hasFootprintClimbableSupport(level, pos, width)
                || hasFootprintFluidSupport(level, entity, pos, width)) {
            return true;
        }
        return hasFootprintGroundSupport(level, entity, pos, width)
                || PathSurfaceSupport.hasFootprintSupport(level, pos, width);
    }

    /**
     * Checks in order: a climbable block at the node, a ladder entry or standable landing, then
     * usable fluid in the node or just below it, then a sturdy top face below, a partial surface
     * or a collision probe. Waterlogged blocks don't count as fluid, and once fluid is found its
     * answer is final.
     */
    private static boolean isSingleNodeSupported(ServerLevel level, BaseCombatEntity entity, BlockPos pos,
                                                 int clearanceHeight) {
        BlockState state = level.getBlockState(pos);
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return true;
        }
        int height = Math.max(1, clearanceHeight);
        if (VerticalTraversalHelper.isPassableLadderEntry(level, pos, height)
                || VerticalTraversalHelper.isStandableLanding(level, pos, height)) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        if (!fluidState.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(state)) {
            return canUseFluidSupport(entity, fluidState);
        }
        BlockPos belowPos = pos.below();
        BlockState belowState = level.getBlockState(belowPos);
        FluidState belowFluid = belowState.getFluidState();
        if (!belowFluid.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(belowState)) {
            return canUseFluidSupport(entity, belowFluid);
        }
        return belowState.isFaceSturdy(level, belowPos, Direction.UP)
                || PathSurfaceSupport.hasFootprintSupport(level, pos, 1)
                || hasFootprintGroundSupport(level, entity, pos, 1);
    }

    /**
     * Scans every column of the footprint at the node's own y.
     */
    private static boolean hasFootprintClimbableSupport(ServerLevel level, BlockPos pos, int width) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            int x = pos.getX() + dx;
            for (int dz = 0; dz < width; dz++) {
                int z = pos.getZ() + dz;
                mutable.set(x, pos.getY(), z);
                if (VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(mutable))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the verdict of the first column, in x-then-z order, whose node or below-node block
     * holds a non-waterlogged fluid. It returns false when no column holds one, which lets the
     * caller fall back to ground checks.
     */
    private static boolean hasFootprintFluidSupport(ServerLevel level, BaseCombatEntity entity,
                                                    BlockPos pos, int width) {
        if (entity == null) {
            return false;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            int x = pos.getX() + dx;
            for (int dz = 0; dz < width; dz++) {
                int z = pos.getZ() + dz;
                mutable.set(x, pos.getY(), z);
                BlockState state = level.getBlockState(mutable);
                FluidState fluidState = state.getFluidState();
                if (!fluidState.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(state)) {
                    return canUseFluidSupport(entity, fluidState);
                }
                BlockPos below = mutable.below();
                BlockState belowState = level.getBlockState(below);
                FluidState belowFluid = belowState.getFluidState();
                if (!belowFluid.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(belowState)) {
                    return canUseFluidSupport(entity, belowFluid);
                }
            }
        }
        return false;
    }

    /**
     * Fluid supports the entity when it can stand on that fluid or its navigation floats. Failing
     * both, water alone supports it when the clearance target is already in water.
     */
    private static boolean canUseFluidSupport(BaseCombatEntity entity, FluidState fluidState) {
        if (entity == null || fluidState.isEmpty()) {
            return false;
        }
        if (entity.canStandOnFluid(fluidState)) {
            return true;
        }
        if (entity.getNavigation() != null && entity.getNavigation().canFloat()) {
            return true;
        }
        if (!fluidState.is(FluidTags.WATER)) {
            return false;
        }
        Entity sizeTarget = resolveClearanceTarget(entity);
        return sizeTarget != null && sizeTarget.isInWater();
    }

    /**
     * Builds a box of the collision entity's size centred on the footprint and lowered by 0.05;
     * any collision there means something to stand on. Example: width 2 at (10, 64, 10) with a
     * 1.4-wide entity gives x and z 10.3..11.7 and y from 63.95. Sizes below 0.1 are raised to
     * 0.1.
     */
    private static boolean hasFootprintGroundSupport(ServerLevel level, BaseCombatEntity entity,
                                                     BlockPos pos, int width) {
        Entity sizeTarget = resolveClearanceTarget(entity);
        Entity collisionEntity = sizeTarget == null ? entity : sizeTarget;
        if (collisionEntity == null) {
            return false;
        }
        double bbWidth = Math.max(0.1, collisionEntity.getBbWidth());
        double bbHeight = Math.max(0.1, collisionEntity.getBbHeight());
        double centerX = pos.getX() + width * 0.5;
        double centerZ = pos.getZ() + width * 0.5;
        AABB aabb = new AABB(
                centerX - bbWidth * 0.5, pos.getY(), centerZ - bbWidth * 0.5,
                centerX + bbWidth * 0.5, pos.getY() + bbHeight, centerZ + bbWidth * 0.5);
        // Probe slightly below the footprint for anything to stand on.
        AABB below = aabb.move(0.0, -0.05, 0.0);
        return !level.noCollision(collisionEntity, below);
    }

    /**
     * One entry per node in a group's pathIndex: the shared path that passes through the block and
     * the position of that node in its node list.
     */
    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Looks strictly above the clamped start, up to maxRaise blocks and never past the highest
     * valid base; Integer.MIN_VALUE means no clear spot. Example: start 64 and maxRaise 6 test
     * 65..70.
     */
    private static int findFirstClearYAtOrAbove(ServerLevel level, BlockPos origin, int clearanceWidth,
            int clearanceHeight, int maxRaise) {
        if (level != null && origin != null) {
            int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
            int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
            int limit = Math.min(worldMaxBase, startY + Math.max(0, maxRaise));
            for (int y = startY + 1; y <= limit; y++) {
                if (hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                    return y;
                }
            }
            return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Walks down from the clamped origin to the world bottom and returns the first spot that is
     * both clear and supported, or null.
     */
    private static BlockPos findSupportedTargetAtOrBelow(ServerLevel level, BaseCombatEntity entity, BlockPos origin,
            int clearanceWidth, int clearanceHeight) {
        if (level != null && entity != null && origin != null) {
            int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
            int worldMin = level.getMinBuildHeight();
            for (int y = startY; y >= worldMin; y--) {
                if (hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                    BlockPos candidate = new BlockPos(origin.getX(), y, origin.getZ());
                    if (isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
                        return candidate;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Handles one column. A clear origin is kept; otherwise it is lifted to the first clear y, but
     * only when allowLift is set. The spot is accepted if supported, otherwise the method drops to
     * the first supported clear spot beneath it, giving null when lifting finds nothing or nothing
     * below is supported.
     */
    private static BlockPos resolveAdjustedTargetForColumn(ServerLevel level, BaseCombatEntity entity, BlockPos origin,
            int clearanceWidth, int clearanceHeight, boolean allowLift, int maxRaise) {
        if (level != null && entity != null && origin != null) {
            BlockPos candidate = origin;
            if (!hasClearance(level, candidate, clearanceWidth, clearanceHeight)) {
                if (!allowLift) {
                    return null;
                }
                int liftedY = findFirstClearYAtOrAbove(level, candidate, clearanceWidth, clearanceHeight, maxRaise);
                if (liftedY == Integer.MIN_VALUE) {
                    return null;
                }
                candidate = candidate.atY(liftedY);
            }
            if (isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
                return candidate;
            }
            return findSupportedTargetAtOrBelow(level, entity, candidate, clearanceWidth, clearanceHeight);
        }
        return null;
    }

    /**
     * Example: padding 8 and width 1 give 8, padding 32 gives 12, and a width of 14 lifts the
     * radius to 14 so the footprint itself is covered.
     */
    private static int resolveTargetAdjustHorizontalRadius(int searchPadding, int clearanceWidth) {
        int radius = Math.max(TARGET_ADJUST_MIN_HORIZONTAL_RADIUS, searchPadding);
        radius = Math.min(TARGET_ADJUST_MAX_HORIZONTAL_RADIUS, radius);
        return Math.max(radius, clearanceWidth);
    }

    /**
     * Example: height 2 gives max(4, 6) = 6, then max(6, padding 8) = 8, capped at 16.
     */
    private static int resolveTargetAdjustUpwardLimit(int searchPadding, int clearanceHeight) {
        int desired = Math.max(TARGET_ADJUST_MIN_UPWARD_SCAN, clearanceHeight + 4);
        return Math.min(TARGET_ADJUST_MAX_UPWARD_SCAN, Math.max(desired, searchPadding));
    }

    /**
     * The budget starts from max(12, twice the configured steps) and is then scaled down for large
     * footprints by resolveStepsPerTick.
     */
    private static int resolveTargetAdjustStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth,
            int clearanceHeight) {
        int adjustedBase = Math.max(TARGET_ADJUST_BASE_STEPS_PER_TICK, baseSteps * 2);
        return resolveStepsPerTick(adjustedBase, entity, clearanceWidth, clearanceHeight);
    }

    /**
     * Moves a commanded target to a spot the entity can stand in. Targets that don't use
     * long-distance pathing, and any failure, give back the original target.
     */
    public static BlockPos resolveAdjustedCommandTarget(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos) {
        if (!SableEntityRotationCompat.shouldUseLongDistancePathing(entity, targetPos)) {
            return targetPos;
        }
        try {
            return resolveAdjustedCommandTargetUnsafe(level, entity, targetPos);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("GroupPath | failed to adjust command target entity={} target={}",
                    new Object[]{entity == null ? null : entity.getUUID(), targetPos, e});
            return targetPos;
        }
    }

    /**
     * Tries the clamped target, then the block above it, before running the ring search in
     * TargetAdjustmentSearch; a search that finds nothing yields the original target.
     */
    private static BlockPos resolveAdjustedCommandTargetUnsafe(ServerLevel level, BaseCombatEntity entity,
            BlockPos targetPos) {
        if (level != null && entity != null && targetPos != null) {
            int clearanceWidth = resolveClearanceWidth(entity);
            int clearanceHeight = resolveClearanceHeight(entity);
            int targetY = clampTargetBaseY(level, targetPos.getY(), clearanceHeight);
            BlockPos clampedTarget = new BlockPos(targetPos.getX(), targetY, targetPos.getZ());
            if (isPathTargetValid(level, entity, clampedTarget, clearanceWidth, clearanceHeight)) {
                return clampedTarget;
            }
            BlockPos standingAboveTarget = new BlockPos(targetPos.getX(),
                    clampTargetBaseY(level, targetPos.getY() + 1, clearanceHeight), targetPos.getZ());
            if (isPathTargetValid(level, entity, standingAboveTarget, clearanceWidth, clearanceHeight)) {
                return standingAboveTarget;
            }
            // Padding comes from the config and is never below 8.
            int searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
            TargetAdjustmentSearch targetAdjustment = new TargetAdjustmentSearch(level, entity, targetPos,
                    clearanceWidth, clearanceHeight, resolveTargetAdjustHorizontalRadius(searchPadding, clearanceWidth),
                    resolveTargetAdjustUpwardLimit(searchPadding, clearanceHeight));
            // Run the search to completion in one go.
            while (!targetAdjustment.advance(Integer.MAX_VALUE)) {}
            BlockPos resolvedTarget = targetAdjustment.getResolvedTarget();
            return resolvedTarget == null ? targetPos : resolvedTarget;
        }
        return targetPos;
    }

    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex) {
        return buildNavigationPath(nodes, startIndex, true);
    }

    /**
     * Copies the nodes from startIndex to the end into pathfinder Nodes, and the path's target is
     * always the last node of the full list. Returns null for a null or empty list or a start at
     * or past the end; startIndex must not be negative.
     */
    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex, boolean reachesTarget) {
        if (nodes != null && !nodes.isEmpty() && startIndex < nodes.size()) {
            int count = nodes.size() - startIndex;
            List<Node> pathNodes = new ArrayList<>(count);
            for (int i = startIndex; i < nodes.size(); i++) {
                BlockPos pos = nodes.get(i);
                Node node = new Node(pos.getX(), pos.getY(), pos.getZ());
                node.type = GROUP_PATH_NODE_TYPE;
                pathNodes.add(node);
            }
            return new GroupPath(pathNodes, nodes.get(nodes.size() - 1), reachesTarget);
        }
        return null;
    }

    /**
     * Sizes and positions come from the entity's pathing position target when it has one, and from
     * the entity itself otherwise.
     */
    private static Entity resolveClearanceTarget(BaseCombatEntity entity) {
        if (entity == null) {
            return null;
        }
        Entity target = entity.getPathingPositionTarget();
        return target == null ? entity : target;
    }

    private static Vec3 getEntityPathingPosition(BaseCombatEntity entity) {
        return SableEntityRotationCompat.getLongDistancePathingPosition(resolveClearanceTarget(entity));
    }

    private static BlockPos getEntityPathingBlockPos(BaseCombatEntity entity) {
        return BlockPos.containing(getEntityPathingPosition(entity));
    }

    /**
     * Ranking for merge candidates. A path that reaches the target beats one that doesn't, and
     * between two that don't, the one ending closer to the target wins. Otherwise the path with
     * fewer nodes after the junction wins, and the caller keeps the earlier candidate on a full
     * tie.
     */
    private static boolean isBetterIntersectionCandidate(boolean reachesTarget, int remaining, double endDistanceSq,
            boolean bestReachesTarget, int bestRemaining, double bestEndDistanceSq) {
        if (reachesTarget != bestReachesTarget) {
            return reachesTarget;
        }
        if (!reachesTarget) {
            int distanceCompare = Double.compare(endDistanceSq, bestEndDistanceSq);
            if (distanceCompare != 0) {
                return distanceCompare < 0;
            }
        }
        return remaining < bestRemaining;
    }

    /**
     * Whole blocks needed across, computed as floor(bbWidth + 1). Example: 0.6 gives 1, 1.4 gives
     * 2 and 2.0 gives 3.
     */
    private static int resolveClearanceWidth(BaseCombatEntity entity) {
        Entity target = resolveClearanceTarget(entity);
        if (target == null) {
            return 1;
        }
        return Math.max(1, Mth.floor(target.getBbWidth() + 1.0F));
    }

    /**
     * Same rule for height: 1.95 gives 2 and 2.9 gives 3.
     */
    private static int resolveClearanceHeight(BaseCombatEntity entity) {
        Entity target = resolveClearanceTarget(entity);
        if (target == null) {
            return 1;
        }
        return Math.max(1, Mth.floor(target.getBbHeight() + 1.0F));
    }

    /**
     * Recomputes the footprint from the entity when possible, overriding the passed sizes.
     * Example: a base of 200 with a 2 × 2 × 3 footprint has volume 12 and factor 6, so 200 / 6
     * floors to 33 steps; volumes up to 2 keep the base.
     */
    private static int resolveStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth,
            int clearanceHeight) {
        int width = Math.max(1, clearanceWidth);
        int height = Math.max(1, clearanceHeight);
        if (entity != null) {
            Entity target = resolveClearanceTarget(entity);
            if (target != null) {
                width = Math.max(1, Mth.floor(target.getBbWidth() + 1.0F));
                height = Math.max(1, Mth.floor(target.getBbHeight() + 1.0F));
            }
        }
        // Larger footprints cost more per node, so fewer steps are run per tick.
        long volume = (long) width * width * height;
        if (volume <= 2L) {
            return Math.max(1, baseSteps);
        }
        double factor = volume / 2.0;
        int scaled = (int) Math.floor(baseSteps / factor);
        return Math.max(1, scaled);
    }

    private static double resolveAttachRange(BaseCombatEntity entity) {
        double range = Math.max(entity.getAttributeValue(Attributes.FOLLOW_RANGE), DEFAULT_ATTACH_RANGE);
        return Math.min(range, MAX_ATTACH_RANGE);
    }

    /**
     * Converts the pathing position to the footprint's minimum corner, matching how node positions
     * are stored. Example: x 10.5 with width 2 gives floor(9.5) = 9, so the footprint spans x
     * 9..10.
     */
    private static BlockPos resolveEntityAnchor(BaseCombatEntity entity, int clearanceWidth) {
        if (entity == null) {
            return null;
        }
        Entity target = resolveClearanceTarget(entity);
        if (target == null) {
            return null;
        }
        int width = Math.max(1, clearanceWidth);
        Vec3 pathingPosition = SableEntityRotationCompat.getLongDistancePathingPosition(target);
        int anchorX = Mth.floor(pathingPosition.x - width * 0.5);
        int anchorY = Mth.floor(pathingPosition.y);
        int anchorZ = Mth.floor(pathingPosition.z - width * 0.5);
        return new BlockPos(anchorX, anchorY, anchorZ);
    }

    /**
     * Distance is measured to the centre of the node's footprint, not its corner, so a width-1
     * node at (5, y, 5) is centred at (5.5, 5.5). A null node gives Double.MAX_VALUE.
     */
    private static double getHorizontalDistanceSq(double x, double z, BlockPos node, int clearanceWidth) {
        if (node == null) {
            return Double.MAX_VALUE;
        }
        int width = Math.max(1, clearanceWidth);
        double centerX = node.getX() + width * 0.5;
        double centerZ = node.getZ() + width * 0.5;
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Horizontal test only; callers pair it with isEntityNearNodeVertical for a full proximity
     * check.
     */
    private static boolean isEntityNearNode(BaseCombatEntity entity, BlockPos node, int clearanceWidth, double range) {
        if (entity != null && node != null) {
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double distSq = getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, clearanceWidth);
            return distSq <= range * range;
        }
        return false;
    }

    /**
     * Allows 1.5 blocks of height difference, tightened to 1.0 on climbable nodes, where
     * consecutive nodes are stacked vertically.
     */
    private static boolean isEntityNearNodeVertical(BaseCombatEntity entity, BlockPos node) {
        if (entity != null && node != null) {
            Entity verticalTarget = resolveClearanceTarget(entity);
            double referenceY = SableEntityRotationCompat.getLongDistancePathingPosition(verticalTarget == null ? entity
                    : verticalTarget).y;
            boolean climbable = VerticalTraversalHelper.isPathfindingClimbable(entity.level().getBlockState(node));
            double verticalRange = climbable ? 1.0 : 1.5;
            return Math.abs(referenceY - node.getY()) <= verticalRange;
        }
        return false;
    }

    /**
     * Builds a one-line summary of a position for diagnostic logs, or "null" when the level or
     * position is missing.
     */
    private static String describePathPoint(ServerLevel level, BaseCombatEntity entity, BlockPos pos,
            int clearanceWidth, int clearanceHeight) {
        if (level != null && pos != null) {
            BlockState state = level.getBlockState(pos);
            BlockPos belowPos = pos.below();
            BlockState belowState = level.getBlockState(belowPos);
            double floorY = PathSurfaceSupport.getSupportedFloorLevel(level, pos);
            return "pos=" + pos + " block=" + String.valueOf(state.getBlock()) + " below="
                    + String.valueOf(belowState.getBlock()) + " clearance="
                    + hasClearance(level, pos, clearanceWidth, clearanceHeight) + " supported="
                    + isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight) + " partialCenter="
                    + PathSurfaceSupport.hasPartialCenterSupport(level, pos) + " footprint="
                    + PathSurfaceSupport.hasFootprintSupport(level, pos, Math.max(1, clearanceWidth)) + " floorY="
                    + floorY;
        }
        return "null";
    }

    /**
     * Spans are computed in long so extreme coordinates can't overflow, and the volume test
     * divides instead of multiplying for the same reason. Example: 512 × 384 × 512 equals the cap
     * and passes, while a 513-wide box fails the span check.
     */
    private static boolean isNavigationRegionReasonable(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        long spanX = (long) maxX - minX + 1L;
        long spanY = (long) maxY - minY + 1L;
        long spanZ = (long) maxZ - minZ + 1L;
        if (spanX > 0L && spanY > 0L && spanZ > 0L) {
            if (spanX <= MAX_NAVIGATION_REGION_HORIZONTAL_SPAN && spanZ <= MAX_NAVIGATION_REGION_HORIZONTAL_SPAN) {
                if (spanY > MAX_NAVIGATION_REGION_VERTICAL_SPAN) {
                    return false;
                }
                return spanX <= MAX_NAVIGATION_REGION_VOLUME / spanY / spanZ;
            }
            return false;
        }
        return false;
    }

    /**
     * Copies the door, float and fence flags from the entity's own evaluator, so group searches
     * match what it can traverse. Without a navigation or evaluator, only door passing is turned
     * on.
     */
    private static void applyNavigationSettings(BaseCombatEntity entity, NodeEvaluator evaluator) {
        if (entity != null && evaluator != null) {
            if (entity.getNavigation() == null) {
                evaluator.setCanPassDoors(true);
                return;
            }
            NodeEvaluator source = entity.getNavigation().getNodeEvaluator();
            if (source == null) {
                evaluator.setCanPassDoors(true);
                return;
            }
            evaluator.setCanPassDoors(source.canPassDoors());
            evaluator.setCanOpenDoors(source.canOpenDoors());
            evaluator.setCanFloat(source.canFloat());
            evaluator.setCanWalkOverFences(source.canWalkOverFences());
            return;
        }
    }

    /**
     * Wraps vanilla createPath so that a throwing navigation only logs and counts as no path.
     */
    private static Path safeCreatePath(BaseCombatEntity entity, BlockPos targetPos, int searchRange, int reachRange,
            String phase) {
        if (entity != null && targetPos != null && entity.getNavigation() != null) {
            try {
                return entity.getNavigation().createPath(targetPos, searchRange, reachRange);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("GroupPath | failed to create vanilla connect path phase={} entity={} target={}",
                        new Object[]{phase, entity.getUUID(), targetPos, e});
                return null;
            }
        }
        return null;
    }

    /**
     * Returns false, so every log block guarded by it is skipped.
     */
    private static boolean debugEnabled() {
        return false;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled();
    }

    /**
     * Packs every offset within the sphere into one int: squared distance from bit 18 up, then the
     * x, y and z offsets biased by radius in 6-bit fields. Sorting the packed values orders them
     * nearest first, which lets ReuseProbe stop once the distance exceeds its best.
     */
    private static int[] buildReuseOffsets(int radius) {
        int radiusSq = radius * radius;
        int size = radius * 2 + 1;
        int total = size * size * size;
        int[] packed = new int[total];
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            int dxSq = dx * dx;
            for (int dy = -radius; dy <= radius; dy++) {
                int dySq = dy * dy;
                for (int dz = -radius; dz <= radius; dz++) {
                    int distSq = dxSq + dySq + dz * dz;
                    if (distSq <= radiusSq) {
                        int dxOff = dx + radius;
                        int dyOff = dy + radius;
                        int dzOff = dz + radius;
                        // Distance in the high bits so sorting orders offsets nearest first.
                        int value = distSq << 18 | dxOff << 12 | dyOff << 6 | dzOff;
                        packed[count++] = value;
                    }
                }
            }
        }
        Arrays.sort(packed, 0, count);
        return Arrays.copyOf(packed, count);
    }

    /**
     * Nothing is marked without viewers, so no snapshot is built then.
     */
    private void markDebugPathsDirty() {
        if (!debugPathViewers.isEmpty()) {
            debugPathsDirty = true;
        }
    }

    /**
     * Builds one snapshot for all viewers and drops viewers who are no longer online.
     */
    private void broadcastDebugPaths(ServerLevel level) {
        if (level != null && !debugPathViewers.isEmpty()) {
            List<BlockPos> nodes = getDebugPathPositionsSnapshot();
            Iterator<UUID> iterator = debugPathViewers.iterator();
            while (iterator.hasNext()) {
                UUID playerId = iterator.next();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player == null) {
                    iterator.remove();
                    continue;
                }
                ServerPacketHandler.sendGroupPathDebugNodes(player, true, nodes);
            }
            return;
        }
    }

    /**
     * Collects the nodes of every group's paths, with each block appearing at most once.
     */
    private List<BlockPos> getDebugPathPositionsSnapshot() {
        if (groups.isEmpty()) {
            return Collections.emptyList();
        }
        LongOpenHashSet seen = new LongOpenHashSet();
        List<BlockPos> positions = new ArrayList<>();
        for (GroupPathGroup group : groups.values()) {
            for (SharedPath path : group.paths) {
                appendDebugPositions(path, seen, positions);
            }
        }
        return positions;
    }

    /**
     * Wider paths are expanded to every column of the footprint at the node's y, so the display
     * shows the whole corridor.
     */
    private void appendDebugPositions(SharedPath path, LongOpenHashSet seen, List<BlockPos> out) {
        if (path != null && !path.nodes.isEmpty()) {
            int width = Math.max(1, path.clearanceWidth);
            for (BlockPos node : path.nodes) {
                if (width == 1) {
                    long key = node.asLong();
                    if (seen.add(key)) {
                        out.add(node);
                    }
                    continue;
                }
                for (int dx = 0; dx < width; dx++) {
                    for (int dz = 0; dz < width; dz++) {
                        BlockPos pos = node.offset(dx, 0, dz);
                        long key = pos.asLong();
                        if (seen.add(key)) {
                            out.add(pos);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Per-group state: entity records, the queue of entities waiting for a search, shared paths
     * with their block index, delayed removals, and the single running search task.
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        /**
         * Insertion-ordered, so entities are updated in registration order.
         */
        private final Map<UUID, EntityRecord> entities = new LinkedHashMap<>();
        /**
         * Entities waiting for a search; record.pending mirrors membership and is set or cleared
         * wherever entries are added or removed.
         */
        private final Deque<EntityRecord> pending = new ArrayDeque<>();
        /**
         * Every shared path of this group that is indexed in pathIndex.
         */
        private final List<SharedPath> paths = new ArrayList<>();
        /**
         * The path most recently produced for each owning entity; a replaced path is scheduled for
         * removal.
         */
        private final Map<UUID, SharedPath> latestPaths = new HashMap<>();
        /**
         * Maps a block position (BlockPos.asLong) to every path node at that block; used for
         * merging, off-path checks and block-change splits.
         */
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();
        /**
         * Tick at which each path is dropped, keyed by identity.
         */
        private final Map<SharedPath, Long> pendingRemoval = new IdentityHashMap<>();
        /**
         * At most one search runs per group; its anchor is the entity whose position starts it.
         */
        private GroupPathTask currentTask;

        private GroupPathGroup(UUID groupId) {
            this.groupId = groupId;
        }

        /**
         * Re-registering updates the entity instance. On a new target it also resets all path
         * state, requeues the entity and cancels a search it anchors, while an abandoned
         * assignment triggers a repath. An entity left without an assignment first tries its own
         * latest path and is queued if retries allow; new entities are queued unless they can
         * attach.
         */
        private void register(BaseCombatEntity entity, BlockPos targetPos) {
            UUID entityId = entity.getUUID();
            // Falls back to tick 0 when the entity's level isn't a server level.
            long now = entity.level() instanceof ServerLevel serverLevel ? serverLevel.getGameTime() : 0L;
            EntityRecord record = entities.get(entityId);
            if (record != null) {
                record.entity = entity;
                if (targetPos != null && !targetPos.equals(record.targetPos)) {
                    // New target: drop the old assignment and reset all path state.
                    record.targetPos = targetPos;
                    if (record.assignment != null) {
                        record.assignment.abandon();
                        record.assignment = null;
                    }
                    removeLatestPath(entityId);
                    record.offPathSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = 0L;
                    record.unreachable = false;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.lastPathCalculationStartPos = null;
                    if (!record.pending) {
                        record.pending = true;
                        pending.add(record);
                    }
                    if (currentTask != null && currentTask.anchor == record) {
                        currentTask.cancel();
                        currentTask = null;
                    }
                }
                if (record.assignment != null && !record.assignment.isActive()) {
                    record.assignment = null;
                    removeLatestPath(entityId);
                    scheduleRepath(record, now, "register_assignment_abandoned");
                }
                if (record.assignment == null && !record.pending && !tryAttachNearExistingPaths(record, now, "register")
                        && canRetry(record, now)) {
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.pending = true;
                    pending.add(record);
                }
                return;
            }
            record = new EntityRecord(entity, targetPos);
            entities.put(entityId, record);
            if (!tryAttachNearExistingPaths(record, now, "register_new")) {
                record.pendingPathBatch = 0;
                record.pendingContinuation = false;
                record.pending = true;
                pending.add(record);
            }
        }

        /**
         * A removed entity's latest path is scheduled for removal rather than dropped, and any
         * search it anchors is cancelled.
         */
        private void remove(UUID entityId) {
            EntityRecord record = entities.remove(entityId);
            if (record == null) {
                return;
            }
            if (record.pending) {
                pending.remove(record);
            }
            removeLatestPath(entityId);
            if (currentTask != null && currentTask.anchor == record) {
                currentTask.cancel();
                currentTask = null;
            }
        }

        /**
         * Removal is delayed by PATH_REMOVAL_DELAY_TICKS, and an entity assigned to the path in
         * the meantime cancels it.
         */
        private void removeLatestPath(UUID entityId) {
            if (entityId == null) {
                return;
            }
            SharedPath ownedPath = latestPaths.remove(entityId);
            if (ownedPath == null) {
                return;
            }
            schedulePathRemoval(ownedPath, GroupPathingManager.this.level.getGameTime());
        }

        /**
         * Abandons every assignment so callers stop following, then removes each path through
         * removeSharedPathInternal so the global cache forgets it too.
         */
        private void clearAll() {
            if (currentTask != null) {
                currentTask.cancel();
                currentTask = null;
            }
            for (EntityRecord record : entities.values()) {
                if (record.assignment != null) {
                    record.assignment.abandon();
                    record.assignment = null;
                }
            }
            if (!paths.isEmpty()) {
                // Copied because removeSharedPathInternal edits paths.
                List<SharedPath> existing = new ArrayList<>(paths);
                for (SharedPath path : existing) {
                    removeSharedPathInternal(path);
                }
            }
            entities.clear();
            pending.clear();
            latestPaths.clear();
            pathIndex.clear();
            pendingRemoval.clear();
        }

        private void schedulePathRemoval(SharedPath path, long now) {
            schedulePathRemoval(path, now, PATH_REMOVAL_DELAY_TICKS);
        }

        /**
         * Keeps the earliest removal tick when called again: an existing tick of 120 and a new
         * request for 140 leave 120. Delays below 1 become 1.
         */
        private void schedulePathRemoval(SharedPath path, long now, int delayTicks) {
            if (path == null) {
                return;
            }
            int delay = Math.max(1, delayTicks);
            long removeAt = now + delay;
            Long existing = pendingRemoval.get(path);
            if (existing == null || existing > removeAt) {
                pendingRemoval.put(path, removeAt);
            }
        }

        private void cancelPathRemoval(SharedPath path) {
            if (path == null) {
                return;
            }
            pendingRemoval.remove(path);
        }

        /**
         * Expired paths are collected first and removed afterwards, because
         * removeSharedPathInternal edits pendingRemoval and also removes a paired path.
         */
        private void processPendingRemovals(long now) {
            if (pendingRemoval.isEmpty()) {
                return;
            }
            List<SharedPath> expired = new ArrayList<>();
            Iterator<Map.Entry<SharedPath, Long>> iterator = pendingRemoval.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<SharedPath, Long> entry = iterator.next();
                if (now < entry.getValue()) {
                    continue;
                }
                SharedPath path = entry.getKey();
                iterator.remove();
                expired.add(path);
            }
            for (SharedPath path : expired) {
                removeSharedPathInternal(path);
            }
        }

        /**
         * A group whose entities are gone may still hold paths waiting for delayed removal, and it
         * stays until those expire.
         */
        private boolean isRemovable() {
            return entities.isEmpty() && pendingRemoval.isEmpty() && paths.isEmpty();
        }

        /**
         * Dead entities are pruned before removals and state updates, so no record points at a
         * removed entity. A new task starts only when none is running, and the running task
         * advances once per tick. A finished task is turned into a shared path and assigned, or
         * its failure schedules a repath.
         */
        private void tick(ServerLevel level) {
            pruneInvalidEntities();
            long now = level.getGameTime();
            processPendingRemovals(now);
            if (entities.isEmpty()) {
                return;
            }
            updateEntityStates(level, now);
            if (currentTask == null && !pending.isEmpty()) {
                EntityRecord anchor = chooseAnchor(now);
                if (anchor != null) {
                    int pathBatch = anchor.pendingPathBatch;
                    // Remembered so a later repath or continuation from almost the same spot is
                    // refused.
                    anchor.lastPathCalculationStartPos = getEntityPathingBlockPos(anchor.entity);
                    // The intersection checker closes over this anchor's target, clearance and
                    // batch, so the search only merges into paths that match all three.
                    currentTask = new GroupPathTask(
                        level,
                        anchor,
                        anchor.targetPos,
                        pathBatch,
                        anchor.pendingContinuation,
                        node -> findIntersection(node.asBlockPos(), anchor.targetPos, anchor.clearanceWidth, anchor.clearanceHeight, pathBatch)
                    );
                    if (debugEnabled()) {
                        LOGGER.info(
                            "GroupPath | start groupId={} anchor={} target={} clearance={}x{} batch={} continuation={} pending={}",
                            groupId,
                            anchor.entity.blockPosition(),
                            anchor.targetPos,
                            currentTask.clearanceWidth,
                            currentTask.clearanceHeight,
                            currentTask.pathBatch,
                            currentTask.continuationRequest,
                            pending.size()
                        );
                    }
                }
            }
            if (currentTask == null) {
                return;
            }
            // Held locally because handling the result can cancel and clear currentTask through
            // scheduleRepath.
            GroupPathTask task = currentTask;
            GroupPathTask.Result result = task.tick();
            if (result == GroupPathTask.Result.IN_PROGRESS) {
                return;
            }
            EntityRecord anchor = task.anchor;
            boolean continuationTask = task.continuationRequest;
            // The anchor leaves the queue whatever the result.
            if (anchor != null) {
                anchor.pending = false;
                anchor.pendingContinuation = false;
                pending.remove(anchor);
            }
            if (result == GroupPathTask.Result.FOUND
                || result == GroupPathTask.Result.MERGED
                || result == GroupPathTask.Result.PARTIAL) {
                // A merged search yields its own prefix joined to the tail of the path it met.
                List<BlockPos> nodes = result == GroupPathTask.Result.MERGED ? buildMergedNodes(task) : task.getPathNodes();
                if (nodes == null || nodes.isEmpty()) {
                    // Continuation searches don't trigger a repath on failure; the entity keeps
                    // following its current path.
                    if (anchor != null && !continuationTask) {
                        scheduleRepath(anchor, now, "empty_path");
                    }
                    if (debugEnabled()) {
                        LOGGER.info(
                            "GroupPath | failed groupId={} entity={} reason=empty_path batch={} continuation={} pending={}",
                            groupId,
                            anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                            task.pathBatch,
                            continuationTask,
                            pending.size()
                        );
                    }
                } else {
                    UUID ownerId = anchor != null && anchor.entity != null ? anchor.entity.getUUID() : null;
                    if (ownerId == null) {
                        if (anchor != null && !continuationTask) {
                            scheduleRepath(anchor, now, "missing_owner");
                        }
                        currentTask = null;
                        return;
                    }

                    SharedPath path = new SharedPath(
                        ownerId,
                        task.targetPos,
                        task.pathBatch,
                        nodes,
                        task.clearanceWidth,
                        task.clearanceHeight,
                        task.reachesTarget()
                    );

                    // Try attaching the anchor directly; otherwise keep the path and lead the anchor to it via an access path.
                    boolean assigned = assignPathToEntity(anchor, path, true, AUTO_ATTACH_RANGE);
                    if (assigned) {
                        // replaceLatestPath also adds and indexes the path.
                        replaceLatestPath(ownerId, path);
                        globalCache.addPath(path, now);
                    } else {
                        // The unassigned path is still stored and indexed, so the access search
                        // below and later searches can merge into it.
                        paths.add(path);
                        indexPath(path);
                        globalCache.addPath(path, now);

                        // Synchronous search from the anchor's current position to the same target
                        // and batch; its checker can join the path just indexed.
                        SharedPath accessPath = createInstantAccessPath(anchor, task.targetPos, task.pathBatch);
                        assigned = accessPath != null && assignAccessPathToAnchor(anchor, accessPath);
                        if (assigned) {
                            // Pairing makes removing either path also remove the other.
                            accessPath.pairedPath = path;
                            replaceLatestPath(ownerId, accessPath);
                            globalCache.addPath(accessPath, now);
                        } else {
                            // Nobody follows the main path, so it is dropped after the usual
                            // delay.
                            schedulePathRemoval(path, now);
                        }
                    }

                    // A continuation result that can't be attached leaves the current assignment
                    // alone.
                    if (!assigned && anchor != null && !continuationTask) {
                        scheduleRepath(anchor, now, "attach_failed");
                    }

                    if (assigned) {
                        markDebugPathsDirty();
                    }
                    if (debugEnabled()) {
                        if (result == GroupPathTask.Result.MERGED) {
                            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
                            int prefix = task.getPathNodes() == null ? 0 : task.getPathNodes().size();
                            int index = intersection == null ? -1 : intersection.getIndex();
                            String event = task.reachesTarget() ? "merged" : "partial merged";
                            LOGGER.info(
                                "GroupPath | {} groupId={} entity={} nodes={} prefix={} tailIndex={} batch={} assigned={} pending={}",
                                event,
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                nodes.size(),
                                prefix,
                                index,
                                task.pathBatch,
                                assigned,
                                pending.size()
                            );
                        } else if (!task.reachesTarget()) {
                            LOGGER.info(
                                "GroupPath | partial groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                nodes.size(),
                                task.clearanceWidth,
                                task.clearanceHeight,
                                task.pathBatch,
                                assigned,
                                pending.size()
                            );
                        } else {
                            LOGGER.info(
                                "GroupPath | found groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                nodes.size(),
                                task.clearanceWidth,
                                task.clearanceHeight,
                                task.pathBatch,
                                assigned,
                                pending.size()
                            );
                        }
                    }
                }
            } else {
                String failureReason = task.getFailureReason();
                if (anchor != null && !continuationTask) {
                    scheduleRepath(anchor, now, failureReason);
                }
                if (debugEnabled()) {
                    LOGGER.info(
                        "GroupPath | failed groupId={} entity={} reason={} batch={} continuation={} pending={}",
                        groupId,
                        anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                        failureReason,
                        task.pathBatch,
                        continuationTask,
                        pending.size()
                    );
                }
            }
            // currentTask may already have been cleared by a cancellation during result handling,
            // so it is only cleared if it is still this task.
            if (currentTask == task) {
                currentTask = null;
            }
        }

        /**
         * Drops records whose entity is gone, dead or can no longer navigate on its own, together
         * with their queue entry, their latest path and any search they anchor.
         */
        private void pruneInvalidEntities() {
            Iterator<EntityRecord> iterator = entities.values().iterator();
            while (iterator.hasNext()) {
                EntityRecord record = iterator.next();
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved() || !entity.isAlive() || !entity.canUseIndependentNavigation()) {
                    UUID ownerId = entity == null ? null : entity.getUUID();
                    iterator.remove();
                    pending.remove(record);
                    if (ownerId != null) {
                        removeLatestPath(ownerId);
                    }
                    if (currentTask != null && currentTask.anchor == record) {
                        currentTask.cancel();
                        currentTask = null;
                    }
                }
            }
        }

        /**
         * For each entity, first drops abandoned or wrong-target assignments and syncs progress.
         * Then exactly one branch handles the entity: idle, connecting, arrived, on path or off
         * path.
         */
        private void updateEntityStates(ServerLevel level, long now) {
            for (EntityRecord record : entities.values()) {
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                PathAssignment assignment = record.assignment;
                // A retry limit or an outside abandon ended the assignment. A queued continuation
                // built on it is withdrawn before a repath is scheduled.
                if (assignment != null && !assignment.isActive()) {
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    scheduleRepath(record, now, "assignment_abandoned");
                    assignment = null;
                }
                // The target changed under an active assignment. The old path is abandoned without
                // a repath, and the idle branch below reattaches or queues the entity in this same
                // tick.
                if (assignment != null && !assignment.getSharedPath().matchesTarget(record.targetPos)) {
                    assignment.abandon();
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    assignment = null;
                }
                if (assignment != null && assignment.isFollowing()) {
                    // Pulls in the progress the navigator made along the last issued follow path
                    // before the position checks.
                    assignment.synchronizeIssuedPathProgress();
                }
                // Without an assignment, the trackers reset and the entity first tries its own
                // latest path, then joins the queue if canRetry allows.
                if (assignment == null) {
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    if (!record.pending && !tryAttachNearExistingPaths(record, now, "idle_attach")) {
                        if (canRetry(record, now)) {
                            record.pendingPathBatch = 0;
                            record.pendingContinuation = false;
                            record.pending = true;
                            pending.add(record);
                        }
                    }
                    continue;
                }

                // While connecting, a finished navigation that left the entity away from the
                // connect node counts as stuck. After 20 ticks the entity reconnects once, then
                // repaths.
                if (assignment.isConnecting()) {
                    boolean nearConnect = assignment.isNearConnectNode(entity);
                    logAssignmentDiagnostics(record, now, "connecting", nearConnect);
                    if (!nearConnect && entity.getNavigation().isDone()) {
                        if (record.offPathSinceTick < 0L) {
                            record.offPathSinceTick = now;
                        }
                        if (now - record.offPathSinceTick >= STUCK_RECONNECT_DELAY_TICKS) {
                            record.reconnectAttempts++;
                            if (record.reconnectAttempts < MAX_RECONNECT_ATTEMPTS && tryReconnectToOwnPath(record, now, "connect_stuck")) {
                                continue;
                            }
                            scheduleRepath(record, now, "connect_stuck");
                        }
                    } else {
                        record.offPathSinceTick = -1L;
                        record.reconnectAttempts = 0;
                        record.stuckSinceTick = -1L;
                    }
                    continue;
                }

                // Arrival counts either near the target itself or near the end of a following path
                // that reaches it.
                boolean nearTarget = isNearTarget(entity, record.targetPos);
                if (!nearTarget
                    && assignment.isFollowing()
                    && assignment.reachesTarget()
                    && isNearPathEnd(entity, assignment)) {
                    nearTarget = true;
                }
                if (nearTarget) {
                    record.offPathSinceTick = -1L;
                    record.stuckSinceTick = -1L;
                    continue;
                }
                Vec3 entityPos = getEntityPathingPosition(entity);
                // isNearAssignedPath can also advance the assignment's current index.
                boolean nearPath = isNearAssignedPath(record, entity);
                logAssignmentDiagnostics(record, now, "following", nearPath);
                if (nearPath) {
                    record.offPathSinceTick = -1L;
                    // A new assignment starts fresh progress tracking.
                    if (assignment != record.trackedAssignment) {
                        record.trackedAssignment = assignment;
                        record.lastProgressIndex = assignment.getCurrentIndex();
                        record.lastProgressTick = now;
                        record.lastMovePos = entityPos;
                        record.lastMoveTick = now;
                        record.stuckSinceTick = -1L;
                    } else {
                        // Movement under 0.1 blocks (0.01 squared) doesn't refresh lastMovePos.
                        if (record.lastMovePos == null || record.lastMovePos.distanceToSqr(entityPos) > 1.0E-2) {
                            record.lastMovePos = entityPos;
                            record.lastMoveTick = now;
                        }
                        int currentIndex = assignment.getCurrentIndex();
                        if (currentIndex != record.lastProgressIndex) {
                            record.lastProgressIndex = currentIndex;
                            record.lastProgressTick = now;
                            record.stuckSinceTick = -1L;
                        }
                    }
                    boolean handledStuck = false;
                    // Stuck handling applies only after a follow path has been issued. Example: if
                    // the index stops changing at tick 100, progress counts as stalled at 120 and
                    // the stuck timer starts. At 140 the entity skips a node it stands on, the
                    // issued path is invalidated and navigation stops so a fresh follow path can
                    // be issued. A finished or stuck navigator starts the timer at once.
                    if (assignment.isFollowing() && assignment.isFollowIssued()) {
                        boolean navStuck = entity.getNavigation().isStuck();
                        boolean navDone = entity.getNavigation().isDone();
                        long sinceProgress = now - record.lastProgressTick;
                        boolean progressStalled = sinceProgress >= 20L;
                        if (navStuck || navDone || progressStalled) {
                            handledStuck = true;
                            if (record.stuckSinceTick < 0L) {
                                record.stuckSinceTick = now;
                            }
                            if (now - record.stuckSinceTick >= 20L) {
                                assignment.advanceIfNearCurrentNode(entity);
                                record.lastProgressIndex = assignment.getCurrentIndex();
                                assignment.invalidateFollowIssued();
                                record.stuckSinceTick = now;
                                record.lastProgressTick = now;
                                record.reconnectAttempts = 0;
                                if (entity.getNavigation() != null) {
                                    entity.getNavigation().stop();
                                }
                            }
                        } else {
                            record.stuckSinceTick = -1L;
                        }
                    }
                    // Counters reset only while the entity is moving normally along the path.
                    if (!handledStuck) {
                        record.repathAttempts = 0;
                        record.reconnectAttempts = 0;
                    }
                    // Partial paths queue a continuation search once the entity is halfway along.
                    maybeRequestPartialContinuation(record, assignment, now);
                    continue;
                }

                // Off the path, the timer starts on the first such tick.
                if (record.offPathSinceTick < 0L) {
                    record.offPathSinceTick = now;
                }
                boolean navDone = entity.getNavigation().isDone();
                // An idle navigator backdates the timer by the full delay, so the reconnect or
                // repath below fires on this tick.
                if (navDone) {
                    record.offPathSinceTick = Math.min(record.offPathSinceTick, now - OFF_PATH_REPATH_DELAY_TICKS);
                }
                int repathDelay = navDone ? OFF_PATH_REPATH_DELAY_TICKS : OFF_PATH_REPATH_DELAY_MOVING_TICKS;
                // A moving entity waits OFF_PATH_REPATH_DELAY_MOVING_TICKS before acting.
                if (now - record.offPathSinceTick >= repathDelay) {
                    record.reconnectAttempts++;
                    if (record.reconnectAttempts < MAX_RECONNECT_ATTEMPTS && tryReconnectToOwnPath(record, now, "off_path")) {
                        continue;
                    }
                    scheduleRepath(record, now, "off_path");
                }
            }
        }

        /**
         * Logs at most once every 20 ticks per record, and only when debugEnabled is true.
         */
        private void logAssignmentDiagnostics(EntityRecord record, long now, String phase, boolean nearExpectedNode) {
            if (!debugEnabled() || record == null || record.entity == null || record.assignment == null) {
                return;
            }
            if (now - record.lastDiagnosticTick < 20L) {
                return;
            }
            record.lastDiagnosticTick = now;

            BaseCombatEntity entity = record.entity;
            PathAssignment assignment = record.assignment;
            Path navigationPath = entity.getNavigation().getPath();
            BlockPos pathEnd = navigationPath != null && navigationPath.getEndNode() != null
                ? navigationPath.getEndNode().asBlockPos()
                : null;
            BlockPos targetNode = null;
            SharedPath sharedPath = assignment.getSharedPath();
            if (sharedPath != null && !sharedPath.nodes.isEmpty()) {
                int index = Mth.clamp(assignment.getCurrentIndex(), 0, sharedPath.nodes.size() - 1);
                targetNode = sharedPath.nodes.get(index);
            }
            boolean lastIssuedSame = navigationPath != null && navigationPath == assignment.getLastIssuedPath();
            HywLogger.groupPathInfo(
                LOGGER,
                "GroupPathDiag | follow_state groupId={} entity={} phase={} target={} pathNode={} currentIndex={}/{} nearExpected={} navDone={} navInProgress={} navStuck={} navTarget={} navPath={} navPathEnd={} connectIssued={} followIssued={} lastIssuedSame={} reachesTarget={} entityPos={}",
                groupId,
                entity.getUUID(),
                phase,
                record.targetPos,
                targetNode,
                assignment.getCurrentIndex(),
                assignment.getNodeCount(),
                nearExpectedNode,
                entity.getNavigation().isDone(),
                entity.getNavigation().isInProgress(),
                entity.getNavigation().isStuck(),
                entity.getNavigation().getTargetPos(),
                navigationPath == null ? "null" : navigationPath.getClass().getSimpleName(),
                pathEnd,
                assignment.isConnectIssued(),
                assignment.isFollowIssued(),
                lastIssuedSame,
                assignment.reachesTarget(),
                getEntityPathingPosition(entity)
            );
        }

        /**
         * Finds every indexed node whose clearance box could contain pos. Such nodes sit at most
         * width - 1 blocks away horizontally and height - 1 blocks below; the probe covers both
         * sides, and isBlockInsidePathClearance keeps only real hits. Example: a largest footprint
         * 2 wide and 3 high gives a 3 × 3 × 3 probe. The lowest blocked index of each path is
         * passed on for splitting.
         */
        private boolean handleBlockStateChange(BlockPos pos, long now) {
            if (pos == null || paths.isEmpty() || pathIndex.isEmpty()) {
                return false;
            }
            int maxWidth = 1;
            // Height starts at 2, so nodes one block below the changed block are always checked.
            int maxHeight = 2;
            for (SharedPath path : paths) {
                maxWidth = Math.max(maxWidth, path.clearanceWidth);
                maxHeight = Math.max(maxHeight, path.clearanceHeight);
            }
            int horizontalRadius = Math.max(0, maxWidth - 1);
            int verticalDepth = Math.max(0, maxHeight - 1);

            IdentityHashMap<SharedPath, Integer> blockedIndexByPath = new IdentityHashMap<>();
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            for (int dy = 0; dy <= verticalDepth; dy++) {
                int nodeY = pos.getY() - dy;
                for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                    int nodeX = pos.getX() + dx;
                    for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                        int nodeZ = pos.getZ() + dz;
                        mutable.set(nodeX, nodeY, nodeZ);
                        List<PathIntersectionRef> refs = pathIndex.get(mutable.asLong());
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (PathIntersectionRef ref : refs) {
                            if (ref == null || ref.path == null) {
                                continue;
                            }
                            if (!isBlockInsidePathClearance(pos, ref.path, ref.index)) {
                                continue;
                            }
                            Integer existing = blockedIndexByPath.get(ref.path);
                            // Only the earliest blocked index matters, since everything up to it
                            // is invalidated.
                            if (existing != null && ref.index >= existing) {
                                continue;
                            }
                            blockedIndexByPath.put(ref.path, ref.index);
                        }
                    }
                }
            }

            if (blockedIndexByPath.isEmpty()) {
                return false;
            }
            return splitPathsForBlockedNodes(blockedIndexByPath, now, pos);
        }

        /**
         * A node's clearance spans x and z from the node to node + width - 1, and y from the node
         * to node + height - 1. Example: node (10, 64, 10) with width 2 and height 2 contains (11,
         * 65, 10) but not (9, 64, 10).
         */
        private boolean isBlockInsidePathClearance(BlockPos blockPos, SharedPath path, int nodeIndex) {
            if (blockPos == null || path == null) {
                return false;
            }
            if (nodeIndex < 0 || nodeIndex >= path.nodes.size()) {
                return false;
            }
            BlockPos node = path.nodes.get(nodeIndex);
            int width = Math.max(1, path.clearanceWidth);
            int dx = blockPos.getX() - node.getX();
            int dz = blockPos.getZ() - node.getZ();
            if (dx < 0 || dx >= width || dz < 0 || dz >= width) {
                return false;
            }
            int dy = blockPos.getY() - node.getY();
            return dy >= 0 && dy < path.clearanceHeight;
        }

        // Cuts every path that shares a node with a blocked prefix; entities already past the cut keep the tail,
        // the others are queued for a new path.
        private boolean splitPathsForBlockedNodes(Map<SharedPath, Integer> blockedIndexByPath, long now, BlockPos blockedPos) {
            if (blockedIndexByPath == null || blockedIndexByPath.isEmpty()) {
                return false;
            }

            // Every node from the start of a blocked path up to its blocked index is invalidated.
            // Any path through one of those blocks, including paths other than the blocked one, is
            // split after the highest index where it touches them. Example: path A blocked at
            // index 5 invalidates A's nodes 0..5, and path B, which crosses A's node 3 at its own
            // index 10, is cut at 11 and keeps nodes 11 onward.
            LongOpenHashSet invalidNodes = new LongOpenHashSet();
            IdentityHashMap<SharedPath, Integer> splitIndexByPath = new IdentityHashMap<>();
            for (Map.Entry<SharedPath, Integer> entry : blockedIndexByPath.entrySet()) {
                SharedPath path = entry.getKey();
                // Clamped so a stale index can't read past the node list.
                int limit = Math.min(entry.getValue(), path.nodes.size() - 1);
                for (int i = 0; i <= limit; i++) {
                    long key = path.nodes.get(i).asLong();
                    // A block shared by several paths is looked up only once.
                    if (!invalidNodes.add(key)) {
                        continue;
                    }
                    List<PathIntersectionRef> refs = this.pathIndex.get(key);
                    if (refs == null || refs.isEmpty()) {
                        continue;
                    }
                    for (PathIntersectionRef ref : refs) {
                        Integer existing = splitIndexByPath.get(ref.path);
                        if (existing == null || ref.index > existing) {
                            splitIndexByPath.put(ref.path, ref.index);
                        }
                    }
                }
            }
            if (splitIndexByPath.isEmpty()) {
                return false;
            }

            IdentityHashMap<SharedPath, Integer> cutIndexByPath = new IdentityHashMap<>();
            IdentityHashMap<SharedPath, SharedPath> tailByOld = new IdentityHashMap<>();
            Set<SharedPath> latestOldPaths = Collections.newSetFromMap(new IdentityHashMap<>());

            List<SharedPath> oldPaths = new ArrayList<>(splitIndexByPath.keySet());
            for (SharedPath oldPath : oldPaths) {
                Integer splitIndex = splitIndexByPath.get(oldPath);
                if (splitIndex == null) {
                    continue;
                }
                if (oldPath.ownerId != null && this.latestPaths.get(oldPath.ownerId) == oldPath) {
                    latestOldPaths.add(oldPath);
                }
                // The tail begins right after the split node, and nothing is kept when the split
                // node is the last.
                int cutIndex = splitIndex + 1;
                cutIndexByPath.put(oldPath, cutIndex);
                if (cutIndex < oldPath.nodes.size()) {
                    List<BlockPos> tailNodes = oldPath.nodes.subList(cutIndex, oldPath.nodes.size());
                    if (!tailNodes.isEmpty()) {
                        SharedPath tail = new SharedPath(oldPath.ownerId, oldPath.targetPos, oldPath.pathBatch,
                                tailNodes, oldPath.clearanceWidth, oldPath.clearanceHeight, oldPath.reachesTarget);
                        tailByOld.put(oldPath, tail);
                    }
                }
            }

            // Old paths are removed first. That removal clears latestPaths entries and cache
            // links, which the tails then replace.
            for (SharedPath oldPath : oldPaths) {
                removeSharedPathInternal(oldPath);
            }

            for (SharedPath tail : tailByOld.values()) {
                this.paths.add(tail);
                indexPath(tail);
                GroupPathingManager.this.globalCache.addPath(tail, now);
            }

            // Owners whose latest path was split get its tail as their latest path.
            if (!latestOldPaths.isEmpty()) {
                for (Map.Entry<SharedPath, SharedPath> entry : tailByOld.entrySet()) {
                    SharedPath oldPath = entry.getKey();
                    if (!latestOldPaths.contains(oldPath)) {
                        continue;
                    }
                    SharedPath tail = entry.getValue();
                    if (tail == null || tail.ownerId == null) {
                        continue;
                    }
                    this.latestPaths.put(tail.ownerId, tail);
                }
            }

            IdentityHashMap<SharedPath, Integer> tailUsage = new IdentityHashMap<>();
            for (EntityRecord record : this.entities.values()) {
                if (record.assignment == null) {
                    continue;
                }
                SharedPath oldPath = record.assignment.getSharedPath();
                Integer cutIndex = cutIndexByPath.get(oldPath);
                if (cutIndex == null) {
                    continue;
                }
                SharedPath tail = tailByOld.get(oldPath);
                // An entity whose current index has reached the cut keeps going on the tail, with
                // rebased indices and a stopped navigator. Any other entity on a split path loses
                // its assignment and is queued for a new search.
                if (tail != null && record.assignment.getCurrentIndex() >= cutIndex) {
                    PathAssignment newAssignment = createTailAssignment(record.assignment, tail, cutIndex);
                    record.assignment = newAssignment;
                    record.trackedAssignment = null;
                    record.lastProgressIndex = -1;
                    record.lastProgressTick = now;
                    record.lastMovePos = record.entity != null
                            ? GroupPathingManager.getEntityPathingPosition(record.entity) : null;
                    record.lastMoveTick = now;
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                    record.pending = false;
                    record.pendingContinuation = false;
                    record.pendingPathBatch = tail.pathBatch;
                    this.pending.remove(record);
                    if (record.entity != null) {
                        record.entity.getNavigation().stop();
                    }
                    tailUsage.put(tail, tailUsage.getOrDefault(tail, 0) + 1);
                    if (GroupPathingManager.debugEnabled()) {
                        LOGGER.info("GroupPath | blocked keep tail groupId={} entity={} pos={}",
                                this.groupId, record.entity == null ? "unknown" : record.entity.getUUID(), blockedPos);
                    }
                } else {
                    record.assignment.abandon();
                    record.assignment = null;
                    record.trackedAssignment = null;
                    record.lastProgressIndex = -1;
                    record.lastProgressTick = now;
                    record.lastMovePos = record.entity != null
                            ? GroupPathingManager.getEntityPathingPosition(record.entity) : null;
                    record.lastMoveTick = now;
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                    if (record.entity != null) {
                        record.entity.getNavigation().stop();
                    }
                    if (!record.pending) {
                        record.pendingPathBatch = 0;
                        record.pendingContinuation = false;
                        record.pending = true;
                        this.pending.add(record);
                    }
                    if (GroupPathingManager.debugEnabled()) {
                        LOGGER.info("GroupPath | blocked repath groupId={} entity={} pos={}",
                                this.groupId, record.entity == null ? "unknown" : record.entity.getUUID(), blockedPos);
                    }
                }
            }

            // Tails no entity took over stay searchable for PARTIAL_PATH_REMOVAL_DELAY_TICKS
            // before removal.
            for (SharedPath tail : tailByOld.values()) {
                Integer used = tailUsage.get(tail);
                if (used == null || used == 0) {
                    schedulePathRemoval(tail, now, PARTIAL_PATH_REMOVAL_DELAY_TICKS);
                } else {
                    cancelPathRemoval(tail);
                }
            }

            GroupPathingManager.this.markDebugPathsDirty();
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | blocked split groupId={} pos={} paths={} tails={}",
                        this.groupId, blockedPos, oldPaths.size(), tailByOld.size());
            }
            return true;
        }

        /**
         * The pairing is cleared on both sides before recursing into the paired path, so the
         * recursion stops after one step.
         */
        private void removeSharedPathInternal(SharedPath path) {
            if (path == null) {
                return;
            }
            this.pendingRemoval.remove(path);
            SharedPath pairedPath = path.pairedPath;
            path.pairedPath = null;
            if (pairedPath != null) {
                pairedPath.pairedPath = null;
            }
            unindexPath(path);
            this.paths.remove(path);
            GroupPathingManager.this.globalCache.removeSharedPath(path);
            if (path.ownerId != null && this.latestPaths.get(path.ownerId) == path) {
                this.latestPaths.remove(path.ownerId);
            }
            GroupPathingManager.this.markDebugPathsDirty();
            if (pairedPath != null) {
                removeSharedPathInternal(pairedPath);
            }
        }

        /**
         * Rebases the old indices onto the tail. Example: start 3, current 14 and cut 11 give
         * start 0 and current 3, and any start before the cut becomes 0. The following state
         * carries over if the old assignment was following or had advanced; bumpCurrentIndex never
         * moves the index backwards.
         */
        private PathAssignment createTailAssignment(PathAssignment previous, SharedPath tail, int cutIndex) {
            int newStart = Math.max(previous.startIndex, cutIndex) - cutIndex;
            int newCurrent = Math.max(previous.currentIndex, cutIndex) - cutIndex;
            PathAssignment assignment = new PathAssignment(tail, newStart, previous.connectRange);
            boolean shouldFollow = previous.isFollowing()
                    || previous.currentIndex > previous.startIndex;
            if (shouldFollow) {
                assignment.markFollowing();
                assignment.bumpCurrentIndex(newCurrent);
            } else if (newCurrent > newStart) {
                assignment.bumpCurrentIndex(newCurrent);
            }
            return assignment;
        }

        /**
         * Arrival distance is the entity's default, at least 2 blocks, measured between block
         * positions.
         */
        private boolean isNearTarget(BaseCombatEntity entity, BlockPos targetPos) {
            double arrival = Math.max(2.0, entity.getDefaultArrivalDistance());
            return GroupPathingManager.getEntityPathingBlockPos(entity).closerThan(targetPos, arrival);
        }

        /**
         * Wide footprints get extra room: width 3 adds 1.0, and width 1 adds nothing.
         */
        private boolean isNearPathEnd(BaseCombatEntity entity, PathAssignment assignment) {
            if (entity == null || assignment == null) {
                return false;
            }
            SharedPath path = assignment.getSharedPath();
            if (path == null || path.nodes.isEmpty()) {
                return false;
            }
            BlockPos endNode = path.nodes.get(path.nodes.size() - 1);
            int width = Math.max(1, path.clearanceWidth);
            double arrival = Math.max(2.0, entity.getDefaultArrivalDistance());
            double extra = Math.max(0.0, (double) width * 0.5 - 0.5);
            return GroupPathingManager.isEntityNearNode(entity, endNode, width, arrival + extra)
                    && GroupPathingManager.isEntityNearNodeVertical(entity, endNode);
        }

        /**
         * For a following path that stops short of the target, queues a next-batch search from the
         * entity's position once it passes the midpoint. A batch of Integer.MAX_VALUE is skipped
         * so the +1 can't overflow.
         */
        private void maybeRequestPartialContinuation(EntityRecord record, PathAssignment assignment, long now) {
            if (record == null || assignment == null || record.pending || !assignment.isFollowing()) {
                return;
            }

            SharedPath path = assignment.getSharedPath();
            if (path == null || path.reachesTarget || path.nodes.size() < 2 || path.pathBatch == Integer.MAX_VALUE) {
                return;
            }

            int triggerIndex = resolvePartialContinuationTriggerIndex(path);
            if (assignment.getCurrentIndex() < triggerIndex) {
                return;
            }

            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return;
            }

            BlockPos requestPos = GroupPathingManager.getEntityPathingBlockPos(entity);
            if (!canRequestPartialContinuation(record, requestPos)) {
                // When the last search start is known and lies within 5 blocks, the entity is
                // marked unreachable instead of searching again from the same spot.
                if (record.lastPathCalculationStartPos != null) {
                    markUnreachable(record, now, "continuation_origin_too_close");
                }
                return;
            }

            record.pending = true;
            record.pendingContinuation = true;
            record.pendingPathBatch = path.pathBatch + 1;
            record.nextRetryTick = now;
            this.pending.add(record);
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | partial continuation queued groupId={} entity={} sourceBatch={} nextBatch={} currentIndex={}/{} pos={} pending={}",
                        this.groupId,
                        entity.getUUID(),
                        path.pathBatch,
                        record.pendingPathBatch,
                        assignment.getCurrentIndex(),
                        path.nodes.size(),
                        requestPos,
                        this.pending.size());
            }
        }

        /**
         * Midpoint index, rounded up and at least 1. Example: 11 nodes give index 5, and 2 nodes
         * give index 1.
         */
        private int resolvePartialContinuationTriggerIndex(SharedPath path) {
            int maxIndex = path.nodes.size() - 1;
            int midpoint = (int) Math.ceil((double) maxIndex * 0.5D);
            return Mth.clamp(Math.max(1, midpoint), 1, maxIndex);
        }

        private boolean canRequestPartialContinuation(EntityRecord record, BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            return hasMovedSinceLastPathCalculation(record, requestPos);
        }

        /**
         * True when no search start is recorded or the entity has moved at least 5 blocks (25
         * squared) from it. Example: start (0, 64, 0) and position (3, 64, 4) are exactly 25 apart
         * and pass.
         */
        private boolean hasMovedSinceLastPathCalculation(EntityRecord record, BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            BlockPos previous = record.lastPathCalculationStartPos;
            return previous == null || previous.distSqr(requestPos) >= MIN_PATH_RECALCULATION_ORIGIN_DISTANCE_SQ;
        }

        /**
         * Applies only to a path this entity owns with the same target and clearance. It picks a
         * node at or after the current index through findReconnectNodeIndex, checks that the node
         * can be stood on, and puts the assignment back into the connecting state there.
         */
        private boolean tryReconnectToOwnPath(EntityRecord record, long now, String reason) {
            if (record == null || record.assignment == null) {
                return false;
            }
            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            SharedPath path = record.assignment.getSharedPath();
            if (path == null || !path.belongsTo(entity.getUUID())) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)
                    || !path.matchesClearance(record.clearanceWidth, record.clearanceHeight)) {
                return false;
            }

            int requestedIndex = record.assignment.getCurrentIndex();
            // With reason "stuck", an entity already within 0.75 of the current node aims at the
            // next one.
            if ("stuck".equals(reason)
                    && requestedIndex < path.nodes.size() - 1
                    && GroupPathingManager.isEntityNearNode(entity, path.nodes.get(requestedIndex), path.clearanceWidth, 0.75)
                    && GroupPathingManager.isEntityNearNodeVertical(entity, path.nodes.get(requestedIndex))) {
                requestedIndex++;
            }

            AttachmentResult result = findReconnectNodeIndex(entity, path, requestedIndex);
            if (result == null) {
                return false;
            }
            int reconnectIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            if (!isNodeSupported(entity, path.nodes.get(reconnectIndex), path.clearanceWidth, path.clearanceHeight)) {
                return false;
            }

            record.assignment.requestReconnect(reconnectIndex, result.connectRange);
            record.offPathSinceTick = now;
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | reconnect groupId={} entity={} reason={} requestedIndex={} selectedIndex={} range={}",
                        this.groupId,
                        entity.getUUID(),
                        reason,
                        requestedIndex,
                        reconnectIndex,
                        result.connectRange);
            }
            return true;
        }

        /**
         * First advances the current index to the furthest node, within 16 ahead, that the entity
         * stands near. It then looks in pathIndex around the entity's footprint corner, 4 blocks
         * each way horizontally and 2 vertically, for that exact node of this path. Failing that,
         * it accepts a horizontal distance of 3.5 blocks to the node's centre.
         */
        private boolean isNearAssignedPath(EntityRecord record, BaseCombatEntity entity) {
            if (record.assignment == null || entity == null) {
                return false;
            }
            SharedPath path = record.assignment.getSharedPath();
            List<BlockPos> nodes = path.nodes;
            if (nodes.isEmpty()) {
                return false;
            }
            int width = Math.max(1, path.clearanceWidth);
            int currentIndex = Mth.clamp(record.assignment.getCurrentIndex(), 0, nodes.size() - 1);
            int forwardIndex = findFurthestNearbyForwardNodeIndex(entity, path, currentIndex, OFF_PATH_WINDOW, OFF_PATH_RANGE);
            if (forwardIndex > currentIndex) {
                record.assignment.bumpCurrentIndex(forwardIndex);
                currentIndex = forwardIndex;
            }
            BlockPos anchorPos = GroupPathingManager.resolveEntityAnchor(entity, width);
            if (anchorPos == null) {
                return false;
            }
            int radius = Mth.ceil(OFF_PATH_RANGE);
            for (int dy = -OFF_PATH_VERTICAL_RANGE; dy <= OFF_PATH_VERTICAL_RANGE; dy++) {
                int probeY = anchorPos.getY() + dy;
                for (int dx = -radius; dx <= radius; dx++) {
                    int probeX = anchorPos.getX() + dx;
                    for (int dz = -radius; dz <= radius; dz++) {
                        int probeZ = anchorPos.getZ() + dz;
                        List<PathIntersectionRef> refs = this.pathIndex.get(BlockPos.asLong(probeX, probeY, probeZ));
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (PathIntersectionRef ref : refs) {
                            // Only the ref of the current node counts; being near other nodes of
                            // the same path isn't enough.
                            if (ref.path == path && ref.index == currentIndex) {
                                return true;
                            }
                        }
                    }
                }
            }
            double rangeSq = 12.25D;
            Vec3 pathingPosition = GroupPathingManager.getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            if (GroupPathingManager.getHorizontalDistanceSq(entityX, entityZ, nodes.get(currentIndex), width) <= rangeSq) {
                return true;
            }

            return false;
        }

        /**
         * repathAttempts may equal MAX_REPATH_ATTEMPTS here, so one scheduled repath still leaves
         * room for its queued search.
         */
        private boolean canRetry(EntityRecord record, long now) {
            return !record.unreachable && record.repathAttempts <= MAX_REPATH_ATTEMPTS && now >= record.nextRetryTick;
        }

        /**
         * Checks in order: a search start too close marks the entity unreachable, too many
         * attempts mark it unreachable, and an active cooldown ignores the request. Otherwise the
         * assignment is dropped and the entity leaves the queue; updateEntityStates requeues it
         * once the 20-tick cooldown passes. Example: a first failure sets attempts to 1, and a
         * second one, with no successful assignment between, finds 1 ≥ 1 and marks the entity
         * unreachable. A null entity counts as not having moved.
         */
        private void scheduleRepath(EntityRecord record, long now, String reason) {
            if (record == null) {
                return;
            }
            BlockPos requestPos = record.entity == null ? null : GroupPathingManager.getEntityPathingBlockPos(record.entity);
            if (!hasMovedSinceLastPathCalculation(record, requestPos)) {
                markUnreachable(record, now, "repath_origin_too_close:" + reason);
                return;
            }
            if (record.repathAttempts >= MAX_REPATH_ATTEMPTS) {
                markUnreachable(record, now, reason);
                return;
            }
            if (now < record.nextRetryTick) {
                return;
            }
            record.repathAttempts++;
            record.nextRetryTick = now + REPATH_COOLDOWN_TICKS;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            if (record.assignment != null) {
                record.assignment.abandon();
                record.assignment = null;
                if (record.entity != null) {
                    removeLatestPath(record.entity.getUUID());
                }
            }
            this.pending.remove(record);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = 0;
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | repath groupId={} entity={} reason={} attempts={}/{} cooldown={} pending={}",
                        this.groupId,
                        record.entity == null ? "unknown" : record.entity.getUUID(),
                        reason,
                        record.repathAttempts,
                        1,
                        20,
                        this.pending.size());
            }
        }

        /**
         * Gives up on an entity. A nextRetryTick of Long.MAX_VALUE keeps canRetry false until
         * register with a new target, or a successful assignment, clears the flag.
         */
        private void markUnreachable(EntityRecord record, long now, String reason) {
            if (record == null || record.unreachable) {
                return;
            }
            record.unreachable = true;
            this.pending.remove(record);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = 0;
            record.offPathSinceTick = now;
            record.nextRetryTick = Long.MAX_VALUE;
            record.reconnectAttempts = 0;
            if (record.assignment != null) {
                record.assignment.abandon();
                record.assignment = null;
            }
            if (record.entity != null) {
                removeLatestPath(record.entity.getUUID());
                record.entity.getNavigation().stop();
            }
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | unreachable groupId={} entity={} reason={} attempts={} pending={}",
                        this.groupId,
                        record.entity == null ? "unknown" : record.entity.getUUID(),
                        reason,
                        record.repathAttempts,
                        this.pending.size());
            }
        }

        /**
         * Reattaches an entity only to the path it last produced itself, when that path matches
         * its target and fits it. The range is min(attach range, 8), which is always 8 because the
         * attach range is at least 64.
         */
        private boolean tryAttachNearExistingPaths(EntityRecord record, long now, String reason) {
            if (record == null || record.entity == null || record.entity.isRemoved()) {
                return false;
            }
            if (latestPaths.isEmpty()) {
                return false;
            }

            BaseCombatEntity entity = record.entity;
            SharedPath path = this.latestPaths.get(entity.getUUID());
            if (path == null) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)) {
                return false;
            }
            double attachRange = Math.min(GroupPathingManager.resolveAttachRange(entity), 8.0D);
            AttachmentResult result = findBestNodeIndex(entity, path, attachRange);
            if (result == null) {
                return false;
            }

            boolean assigned = assignPathToEntity(record, path, result);
            if (!assigned) {
                return false;
            }
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPath | attach near groupId={} entity={} reason={} nodeIndex={} range={}",
                        this.groupId,
                        entity.getUUID(),
                        reason,
                        result.index,
                        result.connectRange);
            }
            return true;
        }

        /**
         * Picks the queued entity closest (by squared block distance) to its target among those
         * allowed to retry. When none qualifies, entries that can't retry now or have lost their
         * entity are removed from the queue.
         */
        private EntityRecord chooseAnchor(long now) {
            double bestDistance = Double.MAX_VALUE;
            EntityRecord best = null;
            for (EntityRecord record : pending) {
                if (!canRetry(record, now)) {
                    continue;
                }
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                double distance = getEntityPathingBlockPos(entity).distSqr(record.targetPos);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = record;
                }
            }
            if (best != null) {
                return best;
            }
            // No usable anchor: drop records that cannot retry now or whose entity is gone.
            pending.removeIf(entry -> !canRetry(entry, now) || entry.entity == null || entry.entity.isRemoved());
            return null;
        }

        /**
         * With requireReachable, the node comes from findBestNodeIndex and must be reachable by
         * vanilla navigation. Otherwise the horizontally closest node is taken, with the override
         * or the attach range as connect range.
         */
        private boolean assignPathToEntity(EntityRecord record, SharedPath path, boolean requireReachable, double attachRangeOverride) {
            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)) {
                return false;
            }
            AttachmentResult result;
            if (requireReachable) {
                result = findBestNodeIndex(entity, path, attachRangeOverride);
            } else {
                int index = findClosestNodeIndex(entity, path);
                if (index < 0) {
                    return false;
                }
                int connectRange = (int) Math.ceil(attachRangeOverride > 0.0 ? attachRangeOverride : resolveAttachRange(entity));
                result = new AttachmentResult(index, connectRange);
            }
            if (result == null) {
                return false;
            }
            return assignPathToEntity(record, path, result);
        }

        /**
         * Moves the start forward to a node the entity can stand on and cancels any scheduled
         * removal of the path. It then starts a connecting assignment and clears queue and retry
         * state.
         */
        private boolean assignPathToEntity(EntityRecord record, SharedPath path, AttachmentResult result) {
            if (record == null || path == null || result == null) {
                return false;
            }
            int supportedIndex = adjustStartIndexForSupport(record.entity, path, result.index);
            if (supportedIndex < 0) {
                if (GroupPathingManager.debugEnabled()) {
                    BlockPos node = path.nodes.isEmpty() ? null : path.nodes.get(Mth.clamp(result.index, 0, path.nodes.size() - 1));
                    LOGGER.info("GroupPathDiag | assign_failed reason=unsupported_start groupId={} entity={} requestedIndex={} node={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        result.index,
                        node,
                        describePathPoint(GroupPathingManager.this.level, record.entity, node, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, supportedIndex, result.connectRange);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.unreachable = false;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /**
         * Runs a full search within this tick through runToCompletion; PARTIAL results are marked
         * as not reaching the target.
         */
        private SharedPath createInstantAccessPath(EntityRecord record, BlockPos targetPos, int pathBatch) {
            if (record == null || record.entity == null || targetPos == null) {
                return null;
            }
            GroupPathTask accessTask = new GroupPathTask(level, record, targetPos, pathBatch, false,
                node -> findIntersection(node.asBlockPos(), targetPos, record.clearanceWidth, record.clearanceHeight, pathBatch));
            GroupPathTask.Result result = accessTask.runToCompletion();
            if (result != GroupPathTask.Result.FOUND
                && result != GroupPathTask.Result.MERGED
                && result != GroupPathTask.Result.PARTIAL) {
                if (GroupPathingManager.debugEnabled()) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason={}",
                        groupId,
                        record.entity.getUUID(),
                        targetPos,
                        accessTask.getFailureReason());
                }
                return null;
            }
            List<BlockPos> nodes = result == GroupPathTask.Result.MERGED ? buildMergedNodes(accessTask) : accessTask.getPathNodes();
            if (nodes == null || nodes.isEmpty()) {
                if (GroupPathingManager.debugEnabled()) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason=empty_path",
                        groupId,
                        record.entity.getUUID(),
                        targetPos);
                }
                return null;
            }
            boolean reachesTarget = result != GroupPathTask.Result.PARTIAL && accessTask.reachesTarget();
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPathDiag | access_found groupId={} entity={} target={} nodes={} result={} reachesTarget={}",
                    groupId,
                    record.entity.getUUID(),
                    targetPos,
                    nodes.size(),
                    result,
                    reachesTarget);
            }
            return new SharedPath(record.entity.getUUID(), targetPos, pathBatch, nodes,
                accessTask.clearanceWidth, accessTask.clearanceHeight, reachesTarget);
        }

        /**
         * An access path starts at the anchor's own position, so the assignment skips connecting
         * and follows from index 0, provided the first node is supported.
         */
        private boolean assignAccessPathToAnchor(EntityRecord record, SharedPath path) {
            if (record == null || path == null || path.nodes.isEmpty()) {
                return false;
            }
            int startIndex = 0;
            BlockPos startNode = path.nodes.get(startIndex);
            if (!isNodeSupported(record.entity, startNode, path.clearanceWidth, path.clearanceHeight)) {
                if (GroupPathingManager.debugEnabled()) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} reason=unsupported_start startNode={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        startNode,
                        describePathPoint(GroupPathingManager.this.level, record.entity, startNode, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            PathAssignment assignment = new PathAssignment(path, startIndex, (int) Math.ceil(resolveAttachRange(record.entity)));
            assignment.markFollowing();
            record.assignment = assignment;
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.unreachable = false;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            record.stuckSinceTick = -1L;
            record.trackedAssignment = null;
            record.lastProgressIndex = -1;
            if (GroupPathingManager.debugEnabled()) {
                LOGGER.info("GroupPathDiag | access_assign groupId={} entity={} startIndex={} startNode={} nodes={} mode=follow",
                    groupId,
                    record.entity == null ? null : record.entity.getUUID(),
                    startIndex,
                    startNode,
                    path.nodes.size());
            }
            return true;
        }

        /**
         * Like assignPathToEntity but without the support check: the start index is only clamped
         * into range.
         */
        private boolean assignPathToEntityStrict(EntityRecord record, SharedPath path, AttachmentResult result) {
            if (record == null || path == null || result == null || path.nodes.isEmpty()) {
                return false;
            }
            int startIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, startIndex, result.connectRange);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.unreachable = false;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /**
         * Example: an unsupported start of 5 makes it check nodes 6..13 and return the first
         * supported one. It returns -1 when none is supported, and for an empty path.
         */
        private int adjustStartIndexForSupport(BaseCombatEntity entity, SharedPath path, int startIndex) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            int maxIndex = path.nodes.size() - 1;
            int index = Mth.clamp(startIndex, 0, maxIndex);
            if (isNodeSupported(entity, path.nodes.get(index), path.clearanceWidth, path.clearanceHeight)) {
                return index;
            }
            // Look a few nodes ahead for one the entity can stand on.
            int limit = Math.min(maxIndex, index + MAX_SUPPORT_SCAN);
            for (int i = index + 1; i <= limit; i++) {
                if (isNodeSupported(entity, path.nodes.get(i), path.clearanceWidth, path.clearanceHeight)) {
                    return i;
                }
            }
            return -1;
        }

        private boolean isNodeSupported(BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
            return GroupPathingManager.isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight);
        }

        /**
         * Ties go to the later index, so the entity joins further along.
         */
        private int findClosestNodeIndex(BaseCombatEntity entity, SharedPath path) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, path.clearanceWidth);
            int bestIndex = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                double distSq = getHorizontalDistanceSq(entityX, entityZ, node, width);
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestIndex = i;
                } else if (distSq == bestDistSq && i > bestIndex) {
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        /**
         * Joins the search prefix, which ends on the intersection node, to the nodes of the met
         * path after that node. Example: intersection index 7 on a 20-node path appends nodes
         * 8..19. Returns null on missing data or an out-of-range index.
         */
        private List<BlockPos> buildMergedNodes(GroupPathTask task) {
            List<BlockPos> prefix = task.getPathNodes();
            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
            if (prefix == null || prefix.isEmpty() || intersection == null) {
                return null;
            }
            List<BlockPos> tail = intersection.getNodes();
            int index = intersection.getIndex();
            if (index < 0 || index >= tail.size()) {
                return null;
            }
            // The intersection node is already the last node of the prefix.
            int tailStart = Math.min(index + 1, tail.size());
            List<BlockPos> merged = new ArrayList<>(prefix.size() + (tail.size() - tailStart));
            merged.addAll(prefix);
            for (int i = tailStart; i < tail.size(); i++) {
                merged.add(tail.get(i));
            }
            return merged;
        }

        /**
         * The global cache is asked first, and the group's own index is used only when the cache
         * finds nothing. Both require the same target, batch and exact clearance.
         */
        private GroupPathfinder.IntersectionResult findIntersection(BlockPos pos, BlockPos targetPos, int clearanceWidth, int clearanceHeight, int pathBatch) {
            GroupPathfinder.IntersectionResult cached = globalCache.findIntersection(pos, targetPos, clearanceWidth, clearanceHeight, pathBatch, GroupPathingManager.this.level.getGameTime());
            if (cached != null) {
                return cached;
            }
            List<PathIntersectionRef> refs = pathIndex.get(pos.asLong());
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            PathIntersectionRef best = null;
            int bestRemaining = Integer.MAX_VALUE;
            double bestEndDistanceSq = Double.MAX_VALUE;
            boolean bestReachesTarget = false;
            for (PathIntersectionRef ref : refs) {
                if (!ref.path.matchesTarget(targetPos) || !ref.path.matchesBatch(pathBatch) || !ref.path.matchesClearance(clearanceWidth, clearanceHeight)) {
                    continue;
                }
                // Example: a ref at index 4 on a 10-node path leaves 5 nodes after the junction.
                int remaining = ref.path.nodes.size() - 1 - ref.index;
                double endDistanceSq = ref.path.getEndDistanceSqToTarget();
                if (best == null || isBetterIntersectionCandidate(ref.path.reachesTarget, remaining, endDistanceSq, bestReachesTarget, bestRemaining, bestEndDistanceSq)) {
                    bestRemaining = remaining;
                    bestEndDistanceSq = endDistanceSq;
                    bestReachesTarget = ref.path.reachesTarget;
                    best = ref;
                }
            }
            if (best == null) {
                return null;
            }
            return new GroupPathfinder.IntersectionResult(best.path.nodes, best.index, best.path.reachesTarget);
        }

        /**
         * The owner's previous latest path is scheduled for removal after the usual delay rather
         * than removed at once.
         */
        private void replaceLatestPath(UUID ownerId, SharedPath path) {
            if (ownerId == null || path == null) {
                return;
            }
            SharedPath previous = latestPaths.put(ownerId, path);
            if (previous != null) {
                schedulePathRemoval(previous, GroupPathingManager.this.level.getGameTime());
            }
            paths.add(path);
            indexPath(path);
        }

        /**
         * One ref per node, so a path visiting a block twice has two refs there.
         */
        private void indexPath(SharedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    pathIndex.put(key, refs);
                }
                refs.add(new PathIntersectionRef(path, i));
            }
        }

        /**
         * Lists left empty are removed, so pathIndex.isEmpty shows whether any path is indexed.
         */
        private void unindexPath(SharedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    pathIndex.remove(key);
                }
            }
        }

        /**
         * First accepts the furthest node among the next 16 that the entity already stands near.
         * Otherwise it sorts that window by distance and tries up to 8 vanilla paths, with the
         * search range widened to the Manhattan distance plus 4 and capped at 128. Example: an
         * attach range of 64 and a node 70 blocks away give a range of 74.
         */
        private AttachmentResult findReconnectNodeIndex(BaseCombatEntity entity, SharedPath path, int requestedIndex) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return null;
            }
            int startIndex = Mth.clamp(requestedIndex, 0, path.nodes.size() - 1);
            int endIndex = Math.min(path.nodes.size() - 1, startIndex + 16);
            double attachRange = resolveAttachRange(entity);
            int baseSearchRange = (int) Math.ceil(attachRange);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            int width = Math.max(1, path.clearanceWidth);
            double reachedRange = Math.max(0.75, width * 0.5);
            int nearbyIndex = findFurthestNearbyForwardNodeIndex(entity, path, startIndex, 16, reachedRange);
            if (nearbyIndex >= startIndex) {
                return new AttachmentResult(nearbyIndex, baseSearchRange);
            }
            List<NodeCandidate> candidates = new ArrayList<>(endIndex - startIndex + 1);
            for (int index = startIndex; index <= endIndex; index++) {
                BlockPos node = path.nodes.get(index);
                double distSq = getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width);
                candidates.add(new NodeCandidate(index, distSq));
            }
            // Nearest first; on ties prefer the node further along the path.
            candidates.sort((a, b) -> {
                int distanceCompare = Double.compare(a.distSq, b.distSq);
                if (distanceCompare != 0) {
                    return distanceCompare;
                }
                return Integer.compare(b.index, a.index);
            });
            int checks = 0;
            for (NodeCandidate candidate : candidates) {
                if (checks >= MAX_CONNECT_PATH_CHECKS) {
                    break;
                }
                BlockPos node = path.nodes.get(candidate.index);
                int manhattan = Mth.abs(node.getX() - Mth.floor(pathingPosition.x))
                    + Mth.abs(node.getY() - Mth.floor(pathingPosition.y))
                    + Mth.abs(node.getZ() - Mth.floor(pathingPosition.z));
                int searchRange = Math.min(Math.max(baseSearchRange, manhattan + 4), 128);
                Path pathToNode = GroupPathingManager.safeCreatePath(entity, node, searchRange, 0, "reconnect-forward");
                checks++;
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(candidate.index, searchRange);
                }
            }
            return null;
        }

        /**
         * Scans from the far end backwards, so the first hit is the furthest qualifying node;
         * returns -1 when none qualifies.
         */
        private int findFurthestNearbyForwardNodeIndex(BaseCombatEntity entity, SharedPath path, int startIndex, int window, double range) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            int start = Mth.clamp(startIndex, 0, path.nodes.size() - 1);
            int end = Math.min(path.nodes.size() - 1, start + Math.max(0, window));
            int width = Math.max(1, path.clearanceWidth);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double rangeSq = range * range;
            for (int index = end; index >= start; index--) {
                BlockPos node = path.nodes.get(index);
                if (getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width) <= rangeSq
                        && isEntityNearNodeVertical(entity, node)) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Candidates within the attach range are tried furthest along first. One within 0.5 blocks
         * horizontally is taken without a path check, and the rest need a reachable vanilla path.
         * If fewer than 8 checks were spent, the horizontally nearest node is tried with a range
         * widened to its Manhattan distance plus 4, capped at 128.
         */
        private AttachmentResult findBestNodeIndex(BaseCombatEntity entity, SharedPath path, double attachRangeOverride) {
            double attachRange = attachRangeOverride > 0.0 ? attachRangeOverride : resolveAttachRange(entity);
            double attachRangeSq = attachRange * attachRange;
            int maxRange = (int) Math.ceil(attachRange);
            List<BlockPos> nodes = path.nodes;
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityY = pathingPosition.y;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, path.clearanceWidth);
            List<NodeCandidate> candidates = new ArrayList<>();
            int bestIndex = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < nodes.size(); i++) {
                BlockPos node = nodes.get(i);
                double distSq = getHorizontalDistanceSq(entityX, entityZ, node, width);
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestIndex = i;
                }
                if (distSq <= attachRangeSq) {
                    candidates.add(new NodeCandidate(i, distSq));
                }
            }
            if (bestIndex < 0) {
                return null;
            }
            // Furthest along the path first, then nearest.
            candidates.sort((a, b) -> {
                int cmp = Integer.compare(b.index, a.index);
                if (cmp != 0) {
                    return cmp;
                }
                return Double.compare(a.distSq, b.distSq);
            });
            int checks = 0;
            int maxChecks = Math.max(1, MAX_CONNECT_PATH_CHECKS);
            for (NodeCandidate candidate : candidates) {
                if (checks >= maxChecks) {
                    break;
                }
                BlockPos node = nodes.get(candidate.index);
                if (getHorizontalDistanceSq(entityX, entityZ, node, width) <= 0.25) {
                    return new AttachmentResult(candidate.index, maxRange);
                }
                Path pathToNode = GroupPathingManager.safeCreatePath(entity, node, maxRange, 0, "attach-candidate");
                checks++;
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(candidate.index, maxRange);
                }
            }
            int searchRange = maxRange;
            if (bestIndex >= 0 && checks < maxChecks) {
                BlockPos node = nodes.get(bestIndex);
                int bestManhattan = Mth.abs(node.getX() - Mth.floor(entityX))
                    + Mth.abs(node.getY() - Mth.floor(entityY))
                    + Mth.abs(node.getZ() - Mth.floor(entityZ));
                searchRange = Math.min(Math.max(maxRange, bestManhattan + 4), 128);
                Path pathToNode = GroupPathingManager.safeCreatePath(entity, node, searchRange, 0, "attach-best");
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(bestIndex, searchRange);
                }
            }
            return null;
        }
    }

    /**
     * The chosen node index and the search range used to reach it, which becomes the assignment's
     * connect range.
     */
    private static final class AttachmentResult {
        private final int index;
        private final int connectRange;

        private AttachmentResult(int index, int connectRange) {
            this.index = index;
            this.connectRange = connectRange;
        }
    }

    private static final class NodeCandidate {
        private final int index;
        private final double distSq;

        private NodeCandidate(int index, double distSq) {
            this.index = index;
            this.distSq = distSq;
        }
    }

    /**
     * Holds copies of the groups' shared paths, indexed by block, so searches anywhere in the
     * level can merge into them. It also remembers which cached paths failed to connect for a
     * given target.
     */
    private final class GlobalPathCache {
        private final List<CachedPath> paths = new ArrayList<>();
        /**
         * Maps each block position to every cached node there.
         */
        private final Long2ObjectOpenHashMap<List<GlobalPathNodeRef>> nodeIndex = new Long2ObjectOpenHashMap<>();
        /**
         * Running count of indexed nodes, adjusted on add and remove.
         */
        private int totalNodes = 0;
        private long nextPathId = 0L;
        /**
         * Maps a target position to (cached path id → tick marked), consulted before probing a
         * cached path for that target.
         */
        private final Long2ObjectOpenHashMap<Long2LongOpenHashMap> failedReuseByTarget = new Long2ObjectOpenHashMap<>();
        /**
         * Paired maps linking each shared path and its copy in both directions; prune drops any
         * cached path without a shared path.
         */
        private final Map<SharedPath, CachedPath> sharedToCached = new IdentityHashMap<>();
        private final Map<CachedPath, SharedPath> cachedToShared = new IdentityHashMap<>();

        private void clear() {
            this.paths.clear();
            this.nodeIndex.clear();
            this.failedReuseByTarget.clear();
            this.sharedToCached.clear();
            this.cachedToShared.clear();
            this.totalNodes = 0;
            this.nextPathId = 0L;
        }

        /**
         * Adds a copy of the path with a fresh id, then prunes. The new entry is linked before
         * pruning, so it survives.
         */
        private void addPath(SharedPath sharedPath, long now) {
            if (sharedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            CachedPath path = new CachedPath(
                    this.nextPathId++,
                    sharedPath.nodes,
                    sharedPath.targetPos,
                    sharedPath.pathBatch,
                    sharedPath.clearanceWidth,
                    sharedPath.clearanceHeight,
                    sharedPath.reachesTarget,
                    now
            );
            this.sharedToCached.put(sharedPath, path);
            this.cachedToShared.put(path, sharedPath);
            this.paths.add(path);
            this.totalNodes += path.nodes.size();
            indexPath(path);
            prune(now);
        }

        private void removeSharedPath(SharedPath sharedPath) {
            if (sharedPath == null) {
                return;
            }
            CachedPath cached = this.sharedToCached.remove(sharedPath);
            if (cached == null) {
                return;
            }
            this.cachedToShared.remove(cached);
            // Passing no iterator makes removePath edit the list directly.
            removePath(cached, null);
        }

        /**
         * Same ranking as the group index lookup; the chosen path's lastUsedTick is refreshed.
         */
        private GroupPathfinder.IntersectionResult findIntersection(
                BlockPos pos,
                BlockPos targetPos,
                int clearanceWidth,
                int clearanceHeight,
                int pathBatch,
                long now
        ) {
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(pos.asLong());
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            CachedPath best = null;
            int bestIndex = -1;
            int bestRemaining = Integer.MAX_VALUE;
            double bestEndDistanceSq = Double.MAX_VALUE;
            boolean bestReachesTarget = false;
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                if (!path.matchesTarget(targetPos)
                        || !path.matchesBatch(pathBatch)
                        || !path.matchesClearance(clearanceWidth, clearanceHeight)) {
                    continue;
                }
                int remaining = path.nodes.size() - 1 - ref.index;
                double endDistanceSq = path.getEndDistanceSqToTarget();
                if (best == null || isBetterIntersectionCandidate(
                        path.reachesTarget,
                        remaining,
                        endDistanceSq,
                        bestReachesTarget,
                        bestRemaining,
                        bestEndDistanceSq
                )) {
                    best = path;
                    bestIndex = ref.index;
                    bestRemaining = remaining;
                    bestEndDistanceSq = endDistanceSq;
                    bestReachesTarget = path.reachesTarget;
                }
            }
            if (best == null) {
                return null;
            }
            best.lastUsedTick = now;
            return new GroupPathfinder.IntersectionResult(best.nodes, bestIndex, best.reachesTarget);
        }

        /**
         * Called with a node the search has just expanded. It collects cached paths through that
         * block that fit the clearance (wider paths allowed), share the batch, haven't failed for
         * this target and have a bounding box within 20 blocks of it. Each path's lowest index at
         * that block is kept, and null means none qualified.
         */
        private ReuseProbe startReuseProbe(
                BlockPos currentPos,
                BlockPos targetPos,
                int clearanceWidth,
                int clearanceHeight,
                int pathBatch
        ) {
            if (currentPos == null || targetPos == null) {
                return null;
            }
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(currentPos.asLong());
            if (refs == null || refs.isEmpty()) {
                return null;
            }
            Map<CachedPath, Integer> minIndexByPath = new IdentityHashMap<>();
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                if (path == null
                        || !path.canFit(clearanceWidth, clearanceHeight)
                        || !path.matchesBatch(pathBatch)
                        || isReuseFailed(targetPos, path)
                        || !path.isNearTarget(targetPos, 20)) {
                    continue;
                }
                Integer existing = minIndexByPath.get(path);
                if (existing == null || ref.index < existing) {
                    minIndexByPath.put(path, ref.index);
                }
            }
            if (minIndexByPath.isEmpty()) {
                return null;
            }
            return new ReuseProbe(targetPos, minIndexByPath);
        }

        /**
         * A null probe counts as done, and the winning path's lastUsedTick is refreshed when the
         * scan ends.
         */
        private boolean advanceReuseProbe(ReuseProbe probe, int maxSteps, long now) {
            if (probe == null) {
                return true;
            }
            boolean done = probe.advance(maxSteps);
            if (done && probe.bestCandidate != null) {
                probe.bestCandidate.path.lastUsedTick = now;
            }
            return done;
        }

        private boolean isReuseFailed(BlockPos targetPos, CachedPath path) {
            if (targetPos == null || path == null) {
                return false;
            }
            long targetKey = targetPos.asLong();
            Long2LongOpenHashMap failed = this.failedReuseByTarget.get(targetKey);
            return failed != null && failed.containsKey(path.id);
        }

        /**
         * Entries are removed only together with their cached path, in removePath.
         */
        private void markReuseFailed(BlockPos targetPos, CachedPath path, long now) {
            if (targetPos == null || path == null) {
                return;
            }
            long targetKey = targetPos.asLong();
            Long2LongOpenHashMap failed = this.failedReuseByTarget.get(targetKey);
            if (failed == null) {
                failed = new Long2LongOpenHashMap();
                this.failedReuseByTarget.put(targetKey, failed);
            }
            failed.put(path.id, now);
        }

        /**
         * Scans REUSE_OFFSETS around the target, nearest first, for a node on one of the probe's
         * paths at or after the point where that path meets the search. Ties on distance go to the
         * node with the fewest extra nodes.
         */
        private final class ReuseProbe {
            private final BlockPos targetPos;
            private final int[] offsets;
            private final int total;
            private final Map<CachedPath, Integer> minIndexByPath;
            private int scanIndex;
            private ReuseCandidate bestCandidate;
            private int bestDistSq = Integer.MAX_VALUE;
            private int bestExtra = Integer.MAX_VALUE;

            private ReuseProbe(BlockPos targetPos, Map<CachedPath, Integer> minIndexByPath) {
                this.targetPos = targetPos;
                this.offsets = REUSE_OFFSETS;
                this.total = offsets.length;
                this.minIndexByPath = minIndexByPath;
            }

            /**
             * Stops early once an offset lies farther than the best found, since later offsets are
             * no nearer. Returns true when the scan is complete.
             */
            private boolean advance(int maxSteps) {
                int steps = 0;
                while (this.scanIndex < this.total && steps < maxSteps) {
                    // Packed offset: squared distance in the high bits, then three 6-bit axis offsets biased by 20
                    int packed = this.offsets[this.scanIndex];
                    int distSq = packed >>> 18;
                    if (this.bestCandidate != null && distSq > this.bestDistSq) {
                        this.scanIndex = this.total;
                        return true;
                    }
                    this.scanIndex++;
                    steps++;
                    int dx = ((packed >>> 12) & 0x3F) - 20;
                    int dy = ((packed >>> 6) & 0x3F) - 20;
                    int dz = (packed & 0x3F) - 20;
                    BlockPos pos = this.targetPos.offset(dx, dy, dz);
                    List<GlobalPathNodeRef> refs = GlobalPathCache.this.nodeIndex.get(pos.asLong());
                    if (refs == null || refs.isEmpty()) {
                        continue;
                    }
                    for (GlobalPathNodeRef ref : refs) {
                        Integer minIndex = this.minIndexByPath.get(ref.path);
                        if (minIndex == null || ref.index < minIndex) {
                            continue;
                        }
                        // extra counts the nodes between the meeting point and this node along the
                        // cached path.
                        int extra = ref.index - minIndex;
                        if (distSq < this.bestDistSq
                                || (distSq == this.bestDistSq && extra < this.bestExtra)) {
                            this.bestDistSq = distSq;
                            this.bestExtra = extra;
                            // minIndex becomes the intersection index, and this node's index
                            // becomes the connect index.
                            this.bestCandidate = new ReuseCandidate(ref.path, minIndex, ref.index, distSq);
                        }
                    }
                }
                return this.scanIndex >= this.total;
            }

            private ReuseCandidate getBestCandidate() {
                return this.bestCandidate;
            }
        }

        /**
         * Removes every cached path that has lost its shared path; age and counts play no part
         * here.
         */
        private void prune(long now) {
            if (this.paths.isEmpty()) {
                return;
            }
            Iterator<CachedPath> iterator = this.paths.iterator();
            while (iterator.hasNext()) {
                CachedPath path = iterator.next();
                if (this.cachedToShared.containsKey(path)) {
                    continue;
                }
                removePath(path, iterator);
            }
        }

        private void indexPath(CachedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    this.nodeIndex.put(key, refs);
                }
                refs.add(new GlobalPathNodeRef(path, i));
            }
        }

        private void unindexPath(CachedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    this.nodeIndex.remove(key);
                }
            }
        }

        /**
         * Uses the caller's iterator when pruning, so the list can be edited during iteration. It
         * also drops the path's id from every failure map and removes maps left empty.
         */
        private void removePath(CachedPath path, Iterator<CachedPath> iterator) {
            if (path == null) {
                return;
            }
            unindexPath(path);
            this.totalNodes -= path.nodes.size();
            if (iterator != null) {
                iterator.remove();
            } else {
                this.paths.remove(path);
            }
            SharedPath shared = this.cachedToShared.remove(path);
            if (shared != null) {
                this.sharedToCached.remove(shared);
            }
            if (!this.failedReuseByTarget.isEmpty()) {
                long pathId = path.id;
                Iterator<Long2ObjectMap.Entry<Long2LongOpenHashMap>> it = this.failedReuseByTarget.long2ObjectEntrySet().iterator();
                while (it.hasNext()) {
                    Long2ObjectMap.Entry<Long2LongOpenHashMap> entry = it.next();
                    Long2LongOpenHashMap failed = entry.getValue();
                    failed.remove(pathId);
                    if (failed.isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * 全局缓存节点索引：记录所属缓存路径及节点下标
     */
    private static final class GlobalPathNodeRef {
        private final CachedPath path;
        private final int index;

        private GlobalPathNodeRef(CachedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * A finished route owned by one entity: an unmodifiable copy of the nodes plus target, batch,
     * footprint and whether it reaches the target. Only pairedPath changes after construction.
     */
    private static final class SharedPath {
        private final UUID ownerId;
        private final BlockPos targetPos;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final boolean reachesTarget;
        /**
         * Links a main path and the access path that leads its anchor onto it; removing one
         * removes the other.
         */
        private SharedPath pairedPath;

        private SharedPath(
                UUID ownerId,
                BlockPos targetPos,
                int pathBatch,
                List<BlockPos> nodes,
                int clearanceWidth,
                int clearanceHeight,
                boolean reachesTarget
        ) {
            this.ownerId = ownerId;
            this.targetPos = targetPos;
            this.pathBatch = Math.max(0, pathBatch);
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.clearanceWidth = clearanceWidth;
            this.clearanceHeight = clearanceHeight;
            this.reachesTarget = reachesTarget;
        }

        private boolean belongsTo(UUID entityId) {
            return this.ownerId != null && this.ownerId.equals(entityId);
        }

        private boolean matchesTarget(BlockPos target) {
            return this.targetPos != null && this.targetPos.equals(target);
        }

        private boolean matchesBatch(int otherBatch) {
            return this.pathBatch == otherBatch;
        }

        private boolean matchesClearance(int otherWidth, int otherHeight) {
            return this.clearanceWidth == otherWidth && this.clearanceHeight == otherHeight;
        }

        /**
         * Unlike matchesClearance, accepts any path at least as wide and as tall as the entity
         * needs.
         */
        private boolean canFit(int clearanceWidth, int clearanceHeight) {
            return clearanceWidth <= this.clearanceWidth
                    && clearanceHeight <= this.clearanceHeight;
        }

        private double getEndDistanceSqToTarget() {
            if (this.targetPos == null || this.nodes.isEmpty()) {
                return Double.MAX_VALUE;
            }
            return this.nodes.get(this.nodes.size() - 1).distSqr(this.targetPos);
        }
    }

    /** 复用候选：保存缓存路径、交汇索引与接缝点索引 */
    private static final class ReuseCandidate {
        private final CachedPath path;
        private final int intersectionIndex;
        private final int connectIndex;
        private final double connectDistSq;

        private ReuseCandidate(CachedPath path, int intersectionIndex, int connectIndex, double connectDistSq) {
            this.path = path;
            this.intersectionIndex = intersectionIndex;
            this.connectIndex = connectIndex;
            this.connectDistSq = connectDistSq;
        }

        /**
         * Clamps the connect index into the node list, returning null for an empty path.
         */
        private BlockPos getConnectPos() {
            if (this.path == null || this.path.nodes.isEmpty()) {
                return null;
            }
            int index = Mth.clamp(this.connectIndex, 0, this.path.nodes.size() - 1);
            return this.path.nodes.get(index);
        }
    }

    /**
     * Tracking state for one entity in a group; tick fields use -1 to mean not started.
     */
    private static final class EntityRecord {
        private BaseCombatEntity entity;
        /**
         * The footprint is fixed when the record is created and is not recomputed on
         * re-registration.
         */
        private final int clearanceWidth;
        private final int clearanceHeight;
        private BlockPos targetPos;
        private PathAssignment assignment;
        /**
         * Mirrors membership in the group's pending queue.
         */
        private boolean pending;
        /**
         * Batch the next search will use; continuation searches set it one past the followed
         * path's batch.
         */
        private int pendingPathBatch = 0;
        /**
         * Marks a queued search that extends a partial path rather than replacing it.
         */
        private boolean pendingContinuation;
        private int repathAttempts;
        private long nextRetryTick;
        private boolean unreachable;
        /**
         * Tick at which the entity was first seen off its path, or stuck before reaching the
         * connect node; -1 while on track.
         */
        private long offPathSinceTick = -1L;
        private int reconnectAttempts;
        /**
         * Tick at which the stuck timer started while following; -1 when not stuck.
         */
        private long stuckSinceTick = -1L;
        /**
         * The assignment the progress fields below refer to; a different assignment resets them.
         */
        private PathAssignment trackedAssignment;
        private int lastProgressIndex = -1;
        private long lastProgressTick;
        private Vec3 lastMovePos;
        private long lastMoveTick;
        /**
         * Long.MIN_VALUE lets the first diagnostic log pass the 20-tick limit.
         */
        private long lastDiagnosticTick = Long.MIN_VALUE;
        /**
         * Block position where the entity's last search started; it stops a new search from nearly
         * the same spot.
         */
        private BlockPos lastPathCalculationStartPos;

        private EntityRecord(BaseCombatEntity entity, BlockPos targetPos) {
            this.entity = entity;
            this.clearanceWidth = resolveClearanceWidth(entity);
            this.clearanceHeight = resolveClearanceHeight(entity);
            this.targetPos = targetPos;
            if (entity != null) {
                this.lastMovePos = getEntityPathingPosition(entity);
            }
        }
    }

    /**
     * A horizontal offset with its Chebyshev ring, squared distance and Manhattan distance, used
     * to order the target search.
     */
    private static final class HorizontalOffset {
        private final int dx;
        private final int dz;
        private final int ring;
        private final int distSq;
        private final int manhattan;

        private HorizontalOffset(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
            this.ring = Math.max(Math.abs(dx), Math.abs(dz));
            this.distSq = dx * dx + dz * dz;
            this.manhattan = Math.abs(dx) + Math.abs(dz);
        }
    }

    /**
     * A usable spot found in one column, scored against the original base y.
     */
    private static final class AdjustedTargetCandidate {
        private final BlockPos pos;
        private final int verticalDelta;
        private final int horizontalDistSq;
        private final boolean raisedAboveStart;

        private AdjustedTargetCandidate(BlockPos pos, int startY, HorizontalOffset offset) {
            this.pos = pos;
            this.verticalDelta = Math.abs(pos.getY() - startY);
            this.horizontalDistSq = offset == null ? 0 : offset.distSq;
            this.raisedAboveStart = pos.getY() > startY;
        }

        /**
         * Prefers the smaller vertical change, then the nearer column, then a spot not raised
         * above the start, then the lower y.
         */
        private boolean isBetterThan(AdjustedTargetCandidate other) {
            if (other == null) {
                return true;
            }
            if (this.verticalDelta != other.verticalDelta) {
                return this.verticalDelta < other.verticalDelta;
            }
            if (this.horizontalDistSq != other.horizontalDistSq) {
                return this.horizontalDistSq < other.horizontalDistSq;
            }
            if (this.raisedAboveStart != other.raisedAboveStart) {
                return !this.raisedAboveStart;
            }
            return this.pos.getY() < other.pos.getY();
        }
    }

    /**
     * Resumable search for a usable target near the commanded one, column by column in rings
     * moving outward. The first ring with any usable spot supplies the answer. When the target's
     * own column is blocked, its lifted position wins before any neighbour is considered.
     */
    private static final class TargetAdjustmentSearch {
        private final ServerLevel level;
        private final BaseCombatEntity entity;
        private final BlockPos targetPos;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int startY;
        private final int maxRaise;
        private final List<HorizontalOffset> offsets;
        private final boolean targetColumnBlocked;

        private int scanIndex;
        private int currentRing;
        private AdjustedTargetCandidate bestInCurrentRing;
        private BlockPos selfLiftFallback;
        private BlockPos resolvedTarget;
        private boolean finished;

        private TargetAdjustmentSearch(
                ServerLevel level,
                BaseCombatEntity entity,
                BlockPos targetPos,
                int clearanceWidth,
                int clearanceHeight,
                int horizontalRadius,
                int maxRaise
        ) {
            this.level = level;
            this.entity = entity;
            this.targetPos = targetPos;
            this.clearanceWidth = Math.max(1, clearanceWidth);
            this.clearanceHeight = Math.max(1, clearanceHeight);
            this.startY = clampTargetBaseY(level, targetPos.getY(), this.clearanceHeight);
            this.maxRaise = Math.max(0, maxRaise);
            this.offsets = buildOffsets(horizontalRadius);
            // The first offset is the centre column, ring 0.
            this.currentRing = this.offsets.isEmpty() ? 0 : this.offsets.get(0).ring;
            BlockPos clampedTarget = new BlockPos(targetPos.getX(), this.startY, targetPos.getZ());
            // Decides whether the centre column is handled as a lift fallback rather than as an
            // ordinary candidate.
            this.targetColumnBlocked = !hasClearance(level, clampedTarget, this.clearanceWidth, this.clearanceHeight);
        }

        /**
         * Evaluates up to maxSteps offsets. A ring change is checked before the next offset is
         * evaluated, so a ring is always finished before its best spot is returned. Returns true
         * when finished, and the result may be null.
         */
        private boolean advance(int maxSteps) {
            if (this.finished) {
                return true;
            }
            if (this.offsets.isEmpty()) {
                this.finished = true;
                return true;
            }
            int steps = 0;
            // At least one offset is evaluated per call, even with a zero budget.
            while (this.scanIndex < this.offsets.size() && steps < Math.max(1, maxSteps)) {
                HorizontalOffset offset = this.offsets.get(this.scanIndex);
                if (offset.ring != this.currentRing) {
                    if (this.bestInCurrentRing != null) {
                        this.resolvedTarget = this.bestInCurrentRing.pos;
                        this.finished = true;
                        return true;
                    }
                    // Ring 0 holds only the centre column, so its lift fallback is used before
                    // moving on to ring 1.
                    if (this.currentRing == 0 && this.selfLiftFallback != null) {
                        this.resolvedTarget = this.selfLiftFallback;
                        this.finished = true;
                        return true;
                    }
                    this.currentRing = offset.ring;
                    this.bestInCurrentRing = null;
                }
                this.scanIndex++;
                steps++;
                evaluateOffset(offset);
            }
            if (this.scanIndex >= this.offsets.size()) {
                if (this.bestInCurrentRing != null) {
                    this.resolvedTarget = this.bestInCurrentRing.pos;
                } else {
                    // With nothing usable in the last ring, the result is the lift fallback, which
                    // may be null.
                    this.resolvedTarget = this.selfLiftFallback;
                }
                this.finished = true;
                return true;
            }
            return false;
        }

        private BlockPos getResolvedTarget() {
            return this.resolvedTarget;
        }

        /**
         * Columns start from the base y; resolveAdjustedTargetForColumn lifts or lowers from
         * there.
         */
        private void evaluateOffset(HorizontalOffset offset) {
            BlockPos origin = new BlockPos(this.targetPos.getX() + offset.dx, this.startY, this.targetPos.getZ() + offset.dz);
            boolean selfColumn = offset.dx == 0 && offset.dz == 0;
            // A blocked centre column is only lifted; ordinary candidates come from the other
            // columns.
            if (selfColumn && this.targetColumnBlocked) {
                if (this.selfLiftFallback == null) {
                    this.selfLiftFallback = resolveAdjustedTargetForColumn(
                            this.level,
                            this.entity,
                            origin,
                            this.clearanceWidth,
                            this.clearanceHeight,
                            true,
                            this.maxRaise
                    );
                }
                return;
            }
            BlockPos adjusted = resolveAdjustedTargetForColumn(
                    this.level,
                    this.entity,
                    origin,
                    this.clearanceWidth,
                    this.clearanceHeight,
                    true,
                    this.maxRaise
            );
            if (adjusted == null) {
                return;
            }
            AdjustedTargetCandidate candidate = new AdjustedTargetCandidate(adjusted, this.startY, offset);
            if (candidate.isBetterThan(this.bestInCurrentRing)) {
                this.bestInCurrentRing = candidate;
            }
        }

        /**
         * Orders all (2r + 1)² offsets by ring, then squared distance, Manhattan distance, |dx|
         * and |dz|. Example: radius 1 gives the centre, then the four edge neighbours, then the
         * four corners.
         */
        private static List<HorizontalOffset> buildOffsets(int radius) {
            int maxRadius = Math.max(0, radius);
            List<HorizontalOffset> offsets = new ArrayList<>((maxRadius * 2 + 1) * (maxRadius * 2 + 1));
            for (int dx = -maxRadius; dx <= maxRadius; dx++) {
                for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                    offsets.add(new HorizontalOffset(dx, dz));
                }
            }
            offsets.sort((a, b) -> {
                int cmp = Integer.compare(a.ring, b.ring);
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Integer.compare(a.distSq, b.distSq);
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Integer.compare(a.manhattan, b.manhattan);
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Integer.compare(Math.abs(a.dx), Math.abs(b.dx));
                if (cmp != 0) {
                    return cmp;
                }
                return Integer.compare(Math.abs(a.dz), Math.abs(b.dz));
            });
            return offsets;
        }
    }

    /** 单次群体寻路任务：分 tick 推进搜索，并尝试复用全局缓存路径 */
    private final class GroupPathTask {

        private enum Phase {
            SEARCHING,
            CONNECTING
        }

        /**
         * IN_PROGRESS keeps the task running, and every other value ends it.
         */
        private enum Result {
            IN_PROGRESS,
            FOUND,
            MERGED,
            PARTIAL,
            FAILED
        }

        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        private final int stepsPerTick;
        private final int targetAdjustStepsPerTick;
        private final int maxExpandedNodes;
        private final int searchPadding;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int pathBatch;
        private final boolean continuationRequest;
        /**
         * Lets the main search stop at a node that already lies on an indexed path.
         */
        private final GroupPathfinder.IntersectionChecker intersectionChecker;

        /**
         * Target the search aims at. It starts as the clamped commanded target and is replaced by
         * the adjustment result when one runs.
         */
        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        /**
         * The path met on a merge and the index where the prefix joins it.
         */
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private boolean initialized;
        private String failureReason;
        /**
         * Block position of the anchor when the pathfinder was set up, kept for diagnostics.
         */
        private BlockPos startPos;

        private Phase phase = Phase.SEARCHING;
        /**
         * Reuse state, which moves from probe to connector search to merge. Only one reuse attempt
         * runs at a time, and resetReuseState clears it.
         */
        private ReuseCandidate reuseCandidate;
        private Node reuseAnchorNode;
        private GlobalPathCache.ReuseProbe reuseProbe;
        private GroupPathfinder connectorPathfinder;
        private TargetAdjustmentSearch targetAdjustment;

        /**
         * Reads the footprint and step budgets from the anchor and the config. When the clamped
         * target isn't usable, a target adjustment search is set up and runs before any
         * pathfinding.
         */
        private GroupPathTask(ServerLevel level, EntityRecord anchor, BlockPos targetPos, int pathBatch,
                              boolean continuationRequest, GroupPathfinder.IntersectionChecker intersectionChecker) {
            this.level = level;
            this.anchor = anchor;
            this.targetPos = targetPos;
            this.pathBatch = Math.max(0, pathBatch);
            this.continuationRequest = continuationRequest;
            this.searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
            this.clearanceWidth = anchor.clearanceWidth;
            this.clearanceHeight = anchor.clearanceHeight;
            this.pathTargetPos = new BlockPos(
                    targetPos.getX(),
                    clampTargetBaseY(level, targetPos.getY(), clearanceHeight),
                    targetPos.getZ()
            );
            this.stepsPerTick = resolveStepsPerTick(
                    Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick()),
                    anchor.entity,
                    anchor.clearanceWidth,
                    anchor.clearanceHeight
            );
            this.targetAdjustStepsPerTick = resolveTargetAdjustStepsPerTick(
                    Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick()),
                    anchor.entity,
                    anchor.clearanceWidth,
                    anchor.clearanceHeight
            );
            // Expansion limit from the config, never below 1000.
            this.maxExpandedNodes = Math.max(1000, ServerModConfig.INSTANCE.getGroupPathfindingMaxExpandedNodes());
            this.intersectionChecker = intersectionChecker;
            if (!isPathTargetValid(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight)) {
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | target_adjust_start entity={} target={} detail={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            pathTargetPos,
                            describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight));
                }
                this.targetAdjustment = new TargetAdjustmentSearch(
                        level,
                        anchor.entity,
                        targetPos,
                        clearanceWidth,
                        clearanceHeight,
                        resolveTargetAdjustHorizontalRadius(searchPadding, clearanceWidth),
                        resolveTargetAdjustUpwardLimit(searchPadding, clearanceHeight)
                );
            }
        }

        /**
         * Each tick finishes target adjustment, sets up the pathfinder once, advances a running
         * connector, and advances a reuse probe when no connector runs. It then steps the main
         * search one node at a time, so each expanded node can start a reuse probe.
         */
        private Result tick() {
            Result adjustResult = tickTargetAdjustment();
            if (adjustResult != Result.IN_PROGRESS) {
                return adjustResult;
            }
            if (!initialized && !initPathfinder()) {
                if (failureReason == null) {
                    failureReason = "invalid_endpoints";
                }
                return Result.FAILED;
            }
            Result connectorResult = tickConnector();
            if (connectorResult != Result.IN_PROGRESS) {
                return connectorResult;
            }
            if (reuseProbe != null && connectorPathfinder == null) {
                tickReuseProbe();
            }

            GroupPathfinder pathfinderRef = pathfinder;
            if (pathfinderRef == null) {
                failureReason = "missing_pathfinder";
                return Result.FAILED;
            }

            int iterations = Math.max(1, stepsPerTick);
            for (int i = 0; i < iterations; i++) {
                GroupPathfinder.Status status = pathfinderRef.step(1);
                if (status == GroupPathfinder.Status.IN_PROGRESS) {
                    Node current = pathfinderRef.getLastPopped();
                    if (current != null) {
                        tryStartReuseProbe(current);
                    }
                    continue;
                }

                if (status == GroupPathfinder.Status.FOUND
                        || status == GroupPathfinder.Status.MERGED
                        || status == GroupPathfinder.Status.PARTIAL) {
                    // buildPath is read before closePathfinder releases the search.
                    List<BlockPos> nodes = pathfinderRef.buildPath();
                    closePathfinder();
                    if (nodes == null || nodes.isEmpty()) {
                        failureReason = "empty_path";
                        return Result.FAILED;
                    }
                    pathNodes = new ArrayList<>(nodes);
                    // On a merge, whether the route reaches the target depends on the path it met.
                    if (status == GroupPathfinder.Status.MERGED) {
                        intersection = pathfinderRef.getIntersection();
                        reachesTarget = intersection != null && intersection.reachesTarget();
                        closeConnectorPathfinder();
                        resetReuseState();
                        return Result.MERGED;
                    }
                    reachesTarget = status == GroupPathfinder.Status.FOUND;
                    closeConnectorPathfinder();
                    resetReuseState();
                    return status == GroupPathfinder.Status.PARTIAL ? Result.PARTIAL : Result.FOUND;
                }

                // Any other status means the search ran out of expansions or room inside its
                // bounds.
                closePathfinder();
                failureReason = "search_exhausted";
                if (debugEnabled()) {
                    Node last = pathfinderRef.getLastPopped();
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | search_failed entity={} reason={} start={} target={} lastNode={} lastDetail={} targetDetail={} expandedLimit={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            failureReason,
                            startPos,
                            pathTargetPos,
                            last == null ? null : last.asBlockPos(),
                            last == null ? "null"
                                    : describePathPoint(level, anchor.entity, last.asBlockPos(), clearanceWidth, clearanceHeight),
                            describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight),
                            maxExpandedNodes
                    );
                }
                return Result.FAILED;
            }
            return Result.IN_PROGRESS;
        }

        /** 立即模式：循环推进直至结束，由循环上限防止无限占用主线程 */
        private Result runToCompletion() {
            // Calls tick repeatedly on the calling thread. The guard of max(1000, four calls per
            // allowed expansion) stops a search that never ends. Example: 2000 expansions allow
            // 8000 calls.
            int guard = Math.max(1000, maxExpandedNodes * 4);
            while (guard-- > 0) {
                Result result = tick();
                if (result != Result.IN_PROGRESS) {
                    return result;
                }
            }
            failureReason = "instant_access_guard_exhausted";
            cancel();
            return Result.FAILED;
        }

        /**
         * Returns IN_PROGRESS both while still searching and once a target is set, so tick falls
         * through to pathfinding in the same call.
         */
        private Result tickTargetAdjustment() {
            if (targetAdjustment == null) {
                return Result.IN_PROGRESS;
            }
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                failureReason = "missing_anchor";
                return Result.FAILED;
            }
            if (!targetAdjustment.advance(targetAdjustStepsPerTick)) {
                return Result.IN_PROGRESS;
            }
            pathTargetPos = targetAdjustment.getResolvedTarget();
            targetAdjustment = null;
            if (pathTargetPos == null) {
                failureReason = "target_adjust_exhausted";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | target_adjust_failed entity={} originalTarget={} clearance={}x{}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            targetPos,
                            clearanceWidth,
                            clearanceHeight);
                }
                return Result.FAILED;
            }
            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER,
                        "GroupPathDiag | target_adjust_done entity={} adjustedTarget={} detail={}",
                        anchor.entity == null ? null : anchor.entity.getUUID(),
                        pathTargetPos,
                        describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight));
            }
            return Result.IN_PROGRESS;
        }

        /**
         * Builds a box around anchor and target padded by searchPadding, clamps its y into the
         * world and rejects boxes that are too large. Example: start (0, 64, 0), target (100, 70,
         * 50) and padding 8 give x -8..108, y 56..78 and z -8..58. The evaluator's start must lie
         * inside the y bounds, and on failure the evaluator is released with done.
         */
        private boolean initPathfinder() {
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                failureReason = "missing_anchor";
                return false;
            }
            BlockPos startPos = getEntityPathingBlockPos(anchor.entity);
            this.startPos = startPos;
            BlockPos target = pathTargetPos;
            if (target == null) {
                failureReason = "missing_target";
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                failureReason = "target_out_of_world";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | init_failed reason={} entity={} start={} target={} worldY={}..{}",
                            failureReason,
                            anchor.entity.getUUID(),
                            startPos,
                            target,
                            worldMin,
                            worldMax);
                }
                return false;
            }

            int minX = Math.min(startPos.getX(), target.getX()) - searchPadding;
            int maxX = Math.max(startPos.getX(), target.getX()) + searchPadding;
            int minZ = Math.min(startPos.getZ(), target.getZ()) - searchPadding;
            int maxZ = Math.max(startPos.getZ(), target.getZ()) + searchPadding;
            int minY = Mth.clamp(Math.min(startPos.getY(), target.getY()) - searchPadding, worldMin, worldMax);
            int maxY = Mth.clamp(Math.max(startPos.getY(), target.getY()) + searchPadding, worldMin, worldMax);
            // Clamping both ends into the world can cross them, so they are swapped back.
            if (minY > maxY) {
                int tmp = minY;
                minY = maxY;
                maxY = tmp;
            }

            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                failureReason = "navigation_region_too_large";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | init_failed reason={} entity={} start={} target={} bounds=({}, {}, {})..({}, {}, {})",
                            failureReason,
                            anchor.entity.getUUID(),
                            startPos,
                            target,
                            minX,
                            minY,
                            minZ,
                            maxX,
                            maxY,
                            maxZ);
                }
                return false;
            }

            PathNavigationRegion region = new PathNavigationRegion(
                    level,
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ)
            );

            this.evaluator = new LadderAwareNodeEvaluator();
            applyNavigationSettings(anchor.entity, this.evaluator);
            this.evaluator.prepare(region, anchor.entity);
            Node start = this.evaluator.getStart();
            if (start == null || start.y < minY || start.y > maxY) {
                failureReason = start == null ? "missing_start_node" : "start_node_out_of_bounds";
                if (debugEnabled()) {
                    HywLogger.groupPathInfo(LOGGER,
                            "GroupPathDiag | init_failed reason={} entity={} logicalStart={} evaluatorStart={} target={} startDetail={} targetDetail={} boundsY={}..{}",
                            failureReason,
                            anchor.entity.getUUID(),
                            startPos,
                            start == null ? null : start.asBlockPos(),
                            target,
                            describePathPoint(level, anchor.entity, startPos, clearanceWidth, clearanceHeight),
                            describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                            minY,
                            maxY);
                }
                this.evaluator.done();
                this.evaluator = null;
                return false;
            }

            if (debugEnabled()) {
                HywLogger.groupPathInfo(LOGGER,
                        "GroupPathDiag | init_ok entity={} logicalStart={} evaluatorStart={} target={} clearance={}x{} startDetail={} targetDetail={} bounds=({}, {}, {})..({}, {}, {})",
                        anchor.entity.getUUID(),
                        startPos,
                        start.asBlockPos(),
                        target,
                        clearanceWidth,
                        clearanceHeight,
                        describePathPoint(level, anchor.entity, start.asBlockPos(), clearanceWidth, clearanceHeight),
                        describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                        minX,
                        minY,
                        minZ,
                        maxX,
                        maxY,
                        maxZ);
            }

            this.pathfinder = new GroupPathfinder(
                    this.evaluator,
                    start,
                    target,
                    maxExpandedNodes,
                    minX,
                    maxX,
                    minZ,
                    maxZ,
                    minY,
                    maxY,
                    0,
                    this.intersectionChecker
            );
            this.initialized = true;
            return true;
        }

        /**
         * Advances a connector search from a cached path's connect node to the target. On FOUND or
         * PARTIAL it builds a merge: the main search's route to the probe node becomes the prefix,
         * and the cached path up to the connect node followed by the connector becomes the tail.
         * Any failure marks the cached path failed for this target and lets the main search
         * continue.
         */
        private Result tickConnector() {
            if (connectorPathfinder == null) {
                return Result.IN_PROGRESS;
            }
            // A connector without its candidate or probe node can't be merged, so it is discarded.
            if (reuseCandidate == null || reuseAnchorNode == null) {
                closeConnectorPathfinder();
                resetReuseState();
                return Result.IN_PROGRESS;
            }

            int iterations = Math.max(1, stepsPerTick);
            for (int i = 0; i < iterations; i++) {
                GroupPathfinder.Status status = connectorPathfinder.step(1);
                if (status == GroupPathfinder.Status.IN_PROGRESS) {
                    continue;
                }
                // Any status other than FOUND or PARTIAL ends the reuse attempt.
                if (status != GroupPathfinder.Status.FOUND && status != GroupPathfinder.Status.PARTIAL) {
                    closeConnectorPathfinder();
                    markReuseFailed();
                    resetReuseState();
                    return Result.IN_PROGRESS;
                }

                List<BlockPos> connectorNodes = connectorPathfinder.buildPath();
                closeConnectorPathfinder();
                if (connectorNodes == null || connectorNodes.isEmpty()) {
                    markReuseFailed();
                    resetReuseState();
                    return Result.IN_PROGRESS;
                }

                List<BlockPos> prefix = buildPathToNode(reuseAnchorNode);
                List<BlockPos> tail = buildReuseTail(reuseCandidate, connectorNodes);
                if (prefix == null || prefix.isEmpty() || tail == null || tail.isEmpty()) {
                    markReuseFailed();
                    resetReuseState();
                    return Result.IN_PROGRESS;
                }

                pathNodes = prefix;
                // The merged route reaches the target only if the connector does.
                reachesTarget = status == GroupPathfinder.Status.FOUND;
                // intersectionIndex is where the cached path meets the probe node, so
                // buildMergedNodes later appends the cached nodes after it through the connect
                // node, then the connector.
                intersection = new GroupPathfinder.IntersectionResult(
                        tail,
                        reuseCandidate.intersectionIndex,
                        reachesTarget
                );
                // The main search is closed because the merge already holds the route.
                closePathfinder();
                resetReuseState();
                return Result.MERGED;
            }
            return Result.IN_PROGRESS;
        }

        /**
         * When the probe ends, its best candidate starts a connector search and the phase becomes
         * CONNECTING. No candidate, a connect node before the meeting point, or a failed connector
         * setup end the attempt; the last two mark the path failed for this target.
         */
        private Result tickReuseProbe() {
            if (reuseProbe == null || reuseAnchorNode == null) {
                resetReuseState();
                return Result.IN_PROGRESS;
            }

            boolean done = globalCache.advanceReuseProbe(
                    reuseProbe,
                    REUSE_SCAN_STEPS_PER_TICK,
                    level.getGameTime()
            );
            if (!done) {
                return Result.IN_PROGRESS;
            }

            ReuseCandidate candidate = reuseProbe.getBestCandidate();
            reuseProbe = null;
            if (candidate == null) {
                reuseAnchorNode = null;
                return Result.IN_PROGRESS;
            }

            if (candidate.connectIndex < candidate.intersectionIndex) {
                globalCache.markReuseFailed(targetPos, candidate.path, level.getGameTime());
                reuseAnchorNode = null;
                return Result.IN_PROGRESS;
            }

            if (!initConnectorPathfinder(candidate.getConnectPos())) {
                globalCache.markReuseFailed(targetPos, candidate.path, level.getGameTime());
                reuseAnchorNode = null;
                return Result.IN_PROGRESS;
            }

            reuseCandidate = candidate;
            phase = Phase.CONNECTING;
            return Result.IN_PROGRESS;
        }

        /**
         * Starts a probe at the block of the node just expanded, but only when no reuse attempt is
         * running.
         */
        private boolean tryStartReuseProbe(Node current) {
            if (current == null || reuseProbe != null || reuseCandidate != null || connectorPathfinder != null) {
                return false;
            }
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                return false;
            }
            GlobalPathCache.ReuseProbe probe = globalCache.startReuseProbe(current.asBlockPos(), targetPos, clearanceWidth, clearanceHeight, pathBatch);
            if (probe == null) {
                return false;
            }

            reuseProbe = probe;
            reuseAnchorNode = current;
            return true;
        }

        /**
         * The connector box is padded by 40 around the connect node and the target, expands at
         * most 1600 nodes and has no intersection checker. Its start node is built directly from
         * the connect position.
         */
        private boolean initConnectorPathfinder(BlockPos startPos) {
            if (startPos == null || anchor.entity == null || anchor.entity.isRemoved()) {
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            BlockPos target = pathTargetPos;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                return false;
            }
            if (startPos.getY() < worldMin || startPos.getY() > worldMax) {
                return false;
            }
            int minX = Math.min(startPos.getX(), target.getX()) - REUSE_CONNECT_RANGE;
            int maxX = Math.max(startPos.getX(), target.getX()) + REUSE_CONNECT_RANGE;
            int minZ = Math.min(startPos.getZ(), target.getZ()) - REUSE_CONNECT_RANGE;
            int maxZ = Math.max(startPos.getZ(), target.getZ()) + REUSE_CONNECT_RANGE;
            int minY = Mth.clamp(Math.min(startPos.getY(), target.getY()) - REUSE_CONNECT_RANGE, worldMin, worldMax);
            int maxY = Mth.clamp(Math.max(startPos.getY(), target.getY()) + REUSE_CONNECT_RANGE, worldMin, worldMax);
            if (minY > maxY) {
                int tmp = minY;
                minY = maxY;
                maxY = tmp;
            }

            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                return false;
            }
            PathNavigationRegion region = new PathNavigationRegion(level,
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ));
            NodeEvaluator connectEvaluator = new LadderAwareNodeEvaluator();
            applyNavigationSettings(anchor.entity, connectEvaluator);
            connectEvaluator.prepare(region, anchor.entity);
            Node start = new Node(startPos.getX(), startPos.getY(), startPos.getZ());
            if (start.y < minY || start.y > maxY) {
                connectEvaluator.done();
                return false;
            }
            connectorPathfinder = new GroupPathfinder(
                    connectEvaluator,
                    start,
                    target,
                    REUSE_CONNECT_MAX_EXPANDED_NODES,
                    minX, maxX, minZ, maxZ, minY, maxY, 0, null);
            return true;
        }

        /**
         * Follows the cameFrom links from the probe node back to the search start and reverses
         * them into start-to-node order. Consecutive nodes on the same block are dropped.
         */
        private List<BlockPos> buildPathToNode(Node node) {
            if (node == null) {
                return null;
            }
            List<Node> chain = new ArrayList<>();
            Set<Node> seen = new HashSet<>();
            // Walk back through the cameFrom links, giving up if they form a cycle.
            Node current = node;
            while (current != null) {
                if (!seen.add(current)) {
                    return null;
                }
                chain.add(current);
                current = current.cameFrom;
            }
            Collections.reverse(chain);
            if (chain.isEmpty()) {
                return null;
            }
            List<BlockPos> nodes = new ArrayList<>(chain.size());
            for (Node step : chain) {
                BlockPos pos = step.asBlockPos();
                if (!nodes.isEmpty() && nodes.get(nodes.size() - 1).equals(pos)) {
                    continue;
                }
                nodes.add(pos);
            }
            return nodes;
        }

        /**
         * Copies cached nodes 0..connectIndex and appends the connector, skipping the connector's
         * first node when it repeats the connect node. Returns null when an index is out of range.
         */
        private List<BlockPos> buildReuseTail(ReuseCandidate candidate, List<BlockPos> connectorNodes) {
            if (candidate == null || candidate.path == null || connectorNodes == null) {
                return null;
            }
            List<BlockPos> cachedNodes = candidate.path.nodes;
            if (cachedNodes.isEmpty()) {
                return null;
            }
            int connectIndex = candidate.connectIndex;
            if (connectIndex < 0 || connectIndex >= cachedNodes.size()) {
                return null;
            }
            List<BlockPos> tail = new ArrayList<>(connectIndex + 1 + connectorNodes.size());
            for (int i = 0; i <= connectIndex; i++) {
                tail.add(cachedNodes.get(i));
            }

            if (candidate.intersectionIndex < 0 || candidate.intersectionIndex >= tail.size()) {
                return null;
            }

            int startIndex = 0;
            if (!connectorNodes.isEmpty() && connectorNodes.get(0).equals(tail.get(tail.size() - 1))) {
                startIndex = 1;
            }
            for (int i = startIndex; i < connectorNodes.size(); i++) {
                tail.add(connectorNodes.get(i));
            }
            return tail;
        }

        private void markReuseFailed() {
            if (reuseCandidate == null) {
                return;
            }
            globalCache.markReuseFailed(targetPos, reuseCandidate.path, level.getGameTime());
        }

        private void resetReuseState() {
            reuseCandidate = null;
            reuseAnchorNode = null;
            reuseProbe = null;
            phase = Phase.SEARCHING;
        }

        private List<BlockPos> getPathNodes() {
            return pathNodes;
        }

        private GroupPathfinder.IntersectionResult getIntersection() {
            return intersection;
        }

        private boolean reachesTarget() {
            return reachesTarget;
        }

        private BlockPos getStartPos() {
            return startPos;
        }

        private String getFailureReason() {
            return failureReason == null ? "unknown" : failureReason;
        }

        /**
         * Releases the pathfinder, or just the evaluator when no pathfinder was built, together
         * with the connector; the task can't be resumed afterwards.
         */
        private void cancel() {
            targetAdjustment = null;
            if (pathfinder != null) {
                closePathfinder();
            } else if (evaluator != null) {
                evaluator.done();
                evaluator = null;
            }
            closeConnectorPathfinder();
            resetReuseState();
            reachesTarget = false;
        }

        private void closePathfinder() {
            if (pathfinder == null) {
                return;
            }
            pathfinder.close();
            pathfinder = null;
            evaluator = null;
        }

        private void closeConnectorPathfinder() {
            if (connectorPathfinder == null) {
                return;
            }
            connectorPathfinder.close();
            connectorPathfinder = null;
        }
    }

    /** 缓存路径元数据：包含目标、包围盒与最后使用 tick */
    private static final class CachedPath {
        private final long id;
        private final BlockPos targetPos;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final boolean reachesTarget;
        private final int minX;
        private final int maxX;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;

        private long lastUsedTick;

        /**
         * Copies the node list and records its bounding box for isNearTarget.
         */
        private CachedPath(long id, List<BlockPos> nodes, BlockPos targetPos, int pathBatch,
                           int clearanceWidth, int clearanceHeight, boolean reachesTarget, long now) {
            this.id = id;
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.targetPos = targetPos;
            this.pathBatch = Math.max(0, pathBatch);
            this.clearanceWidth = clearanceWidth;
            this.clearanceHeight = clearanceHeight;
            this.reachesTarget = reachesTarget;
            this.lastUsedTick = now;

            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : nodes) {
                minX = Math.min(minX, pos.getX());
                maxX = Math.max(maxX, pos.getX());
                minY = Math.min(minY, pos.getY());
                maxY = Math.max(maxY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        private boolean matchesTarget(BlockPos target) {
            return targetPos != null && targetPos.equals(target);
        }

        private boolean matchesBatch(int batch) {
            return pathBatch == batch;
        }

        private boolean matchesClearance(int width, int height) {
            return clearanceWidth == width && clearanceHeight == height;
        }

        private boolean canFit(int width, int height) {
            return width <= clearanceWidth && height <= clearanceHeight;
        }

        private double getEndDistanceSqToTarget() {
            if (targetPos == null || nodes.isEmpty()) {
                return Double.MAX_VALUE;
            }
            return nodes.get(nodes.size() - 1).distSqr(targetPos);
        }

        /**
         * Measures the distance from the target to the path's bounding box, counting zero on each
         * axis where the target lies inside. Example: a box with x 0..10 and max z 0, and a target
         * at x 25, z 5 with y inside, give 15² + 5² = 250, which is within 400 for radius 20.
         */
        private boolean isNearTarget(BlockPos target, int radius) {
            if (target == null || radius <= 0) {
                return false;
            }
            int dx = 0;
            int dy = 0;
            int dz = 0;
            if (target.getX() < minX) {
                dx = minX - target.getX();
            } else if (target.getX() > maxX) {
                dx = target.getX() - maxX;
            }
            if (target.getY() < minY) {
                dy = minY - target.getY();
            } else if (target.getY() > maxY) {
                dy = target.getY() - maxY;
            }
            if (target.getZ() < minZ) {
                dz = minZ - target.getZ();
            } else if (target.getZ() > maxZ) {
                dz = target.getZ() - maxZ;
            }
            int radiusSq = radius * radius;
            return (dx * dx + dy * dy + dz * dz) <= radiusSq;
        }
    }

    /**
     * An entity's claim on a shared path: it is first CONNECTING to the node at startIndex, then
     * FOLLOWING from currentIndex. Callers issue navigation paths with createPath and report them
     * with markConnectIssued or markFollowIssued. The retry counters abandon the assignment on the
     * third failed retry, and the manager can also call abandon.
     */
    public static final class PathAssignment {
        private final SharedPath sharedPath;
        /**
         * The node the entity connects to; only requestReconnect moves it.
         */
        private int startIndex;
        /**
         * Search range used for the connecting navigation path.
         */
        private int connectRange;
        /**
         * Only moves forward, except that markFollowing resets it to startIndex.
         */
        private int currentIndex;

        private State state = State.CONNECTING;
        private boolean connectIssued;
        private long connectIssuedTick;
        private int connectRetries;
        private boolean followIssued;
        private long followIssuedTick;
        private int followRetries;
        private boolean abandoned;
        /**
         * The path last handed to the navigator, plus the shared-path index that its first node
         * stands for, used to carry its progress back.
         */
        private Path lastIssuedPath;
        private int lastIssuedPathStartIndex;

        private PathAssignment(SharedPath sharedPath, int startIndex, int connectRange) {
            this.sharedPath = sharedPath;
            this.startIndex = startIndex;
            this.connectRange = connectRange;
            this.currentIndex = startIndex;
        }

        public boolean isActive() {
            return !abandoned;
        }

        public boolean isConnecting() {
            return state == State.CONNECTING && !abandoned;
        }

        public boolean isFollowing() {
            return state == State.FOLLOWING && !abandoned;
        }

        SharedPath getSharedPath() {
            return sharedPath;
        }

        public BlockPos getConnectNode() {
            return sharedPath.nodes.get(startIndex);
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        /**
         * Clamps into the node list and never lowers the index.
         */
        void bumpCurrentIndex(int index) {
            int maxIndex = sharedPath.nodes.size() - 1;
            int clamped = Mth.clamp(index, 0, maxIndex);
            currentIndex = Math.max(currentIndex, clamped);
        }

        public int getNodeCount() {
            return sharedPath.nodes.size();
        }

        /**
         * Moves on one node when the entity stands near the current node, within max(0.75, width /
         * 2) horizontally; does nothing at the last node.
         */
        public void advanceIfNearCurrentNode(BaseCombatEntity entity) {
            if (entity == null)
                return;
            if (sharedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            int maxIndex = sharedPath.nodes.size() - 1;
            int index = Mth.clamp(currentIndex, 0, maxIndex);
            if (index >= maxIndex) {
                return;
            }
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75D, width * 0.5D);
            BlockPos node = sharedPath.nodes.get(index);
            if (isEntityNearNode(entity, node, width, range) && isEntityNearNodeVertical(entity, node)) {
                currentIndex = index + 1;
            }
        }

        public int getConnectRange() {
            return connectRange;
        }

        public boolean reachesTarget() {
            return sharedPath.reachesTarget;
        }

        /**
         * The range is raised to at least max(1, width / 2).
         */
        public boolean isNearEndNode(BaseCombatEntity entity, double range) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = sharedPath.nodes.get(sharedPath.nodes.size() - 1);
            int width = Math.max(1, sharedPath.clearanceWidth);
            double adjustedRange = Math.max(range, Math.max(1.0D, width * 0.5D));
            if (!isEntityNearNode(entity, node, width, adjustedRange)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        public boolean isNearConnectNode(BaseCombatEntity entity) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = getConnectNode();
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75D, width * 0.5D);
            if (!isEntityNearNode(entity, node, width, range)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        public boolean isConnectIssued() {
            return connectIssued;
        }

        public void markConnectIssued(long tick) {
            connectIssued = true;
            connectIssuedTick = tick;
        }

        /**
         * True once a connect path has been issued for 40 ticks and fewer than 3 retries have been
         * used.
         */
        public boolean shouldRetryConnect(long tick) {
            return connectIssued && connectRetries < MAX_CONNECT_RETRIES
                    && tick - connectIssuedTick >= RETRY_DELAY_TICKS;
        }

        /**
         * Counts a retry, and the third one abandons the assignment. Example: retries go 0, 1, 2,
         * 3, and at 3 abandoned is set.
         */
        public void resetConnectIssued() {
            connectIssued = false;
            connectRetries++;
            if (connectRetries >= MAX_CONNECT_RETRIES) {
                abandoned = true;
            }
        }

        /**
         * Switches to following from startIndex and discards any issued path.
         */
        public void markFollowing() {
            state = State.FOLLOWING;
            followIssued = false;
            followRetries = 0;
            currentIndex = startIndex;
            lastIssuedPath = null;
            lastIssuedPathStartIndex = currentIndex;
        }

        /**
         * Moves the connect node to the requested index but never behind the current index, resets
         * the retries and revives an abandoned assignment.
         */
        public void requestReconnect(int newStartIndex, int newConnectRange) {
            int maxIndex = sharedPath.nodes.size() - 1;
            startIndex = Math.max(currentIndex, Mth.clamp(newStartIndex, 0, maxIndex));
            connectRange = Math.max(1, newConnectRange);
            currentIndex = startIndex;
            state = State.CONNECTING;
            connectIssued = false;
            followIssued = false;
            connectRetries = 0;
            followRetries = 0;
            abandoned = false;
            lastIssuedPath = null;
        }

        public boolean isFollowIssued() {
            return followIssued;
        }

        /**
         * Records where the issued path starts, so its progress maps back onto the shared path.
         */
        public void markFollowIssued(long tick, Path path) {
            followIssued = true;
            followIssuedTick = tick;
            lastIssuedPath = path;
            lastIssuedPathStartIndex = currentIndex;
        }

        public boolean shouldRetryFollow(long tick) {
            return followIssued && followRetries < MAX_FOLLOW_RETRIES
                    && tick - followIssuedTick >= RETRY_DELAY_TICKS;
        }

        /**
         * Keeps the progress made so far before clearing the issued path; the third reset abandons
         * the assignment.
         */
        public void resetFollowIssued() {
            synchronizeIssuedPathProgress();
            followIssued = false;
            followRetries++;
            if (followRetries >= MAX_FOLLOW_RETRIES) {
                abandoned = true;
            }
            lastIssuedPath = null;
        }

        /**
         * Clears the issued path without counting a retry.
         */
        public void invalidateFollowIssued() {
            synchronizeIssuedPathProgress();
            followIssued = false;
            lastIssuedPath = null;
        }

        public Path getLastIssuedPath() {
            return lastIssuedPath;
        }

        /**
         * Advances at most one node per call, using the tighter of range and max(0.75, width / 2).
         * Example: width 2 and range 3 use 1.0.
         */
        public void updateProgress(BaseCombatEntity entity, double range) {
            if (!followIssued || entity == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            synchronizeIssuedPathProgress();
            int maxIndex = sharedPath.nodes.size() - 1;
            int start = Math.min(currentIndex, maxIndex);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, sharedPath.clearanceWidth);
            double strictRange = Math.min(range, Math.max(0.75D, width * 0.5D));
            double rangeSq = strictRange * strictRange;
            int next = start + 1;
            if (next > maxIndex) {
                return;
            }
            BlockPos node = sharedPath.nodes.get(next);
            if (getHorizontalDistanceSq(entityX, entityZ, node, width) <= rangeSq
                    && isEntityNearNodeVertical(entity, node)) {
                currentIndex = next;
            }
        }

        // Carries over the progress the navigator made along the last issued path.
        private void synchronizeIssuedPathProgress() {
            if (!followIssued || lastIssuedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            // Example: a path issued at index 10 whose navigator is on its node 4 moves the index
            // to 14.
            bumpCurrentIndex(lastIssuedPathStartIndex + lastIssuedPath.getNextNodeIndex());
        }

        /**
         * Builds a navigation path from the current index to the end; returns null when the
         * current index is not before the end of the node list.
         */
        public Path createPath(BaseCombatEntity entity) {
            Path path = buildNavigationPath(sharedPath.nodes, currentIndex, sharedPath.reachesTarget);
            SableEntityRotationCompat.markLongDistancePath(entity, path);
            return path;
        }

        public Path createPath() {
            return createPath(null);
        }

        public void abandon() {
            abandoned = true;
            lastIssuedPath = null;
        }

        private enum State {
            CONNECTING,
            FOLLOWING
        }
    }
}
