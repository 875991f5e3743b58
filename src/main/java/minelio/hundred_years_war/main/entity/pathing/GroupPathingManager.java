package minelio.hundred_years_war.main.entity.pathing;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.FenceGatePathingHelper;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

// Manages shared long-distance paths for groups of combat entities on a server level.
public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    private static final boolean DEBUG_LOGS = false;
    private static boolean ENABLED = true;
    private static final Map<ServerLevel, GroupPathingManager> INSTANCES = new IdentityHashMap<>();
    private static final PathType GROUP_PATH_NODE_TYPE = PathType.WALKABLE_DOOR;
    private static final int MAX_CONNECT_PATH_CHECKS = 8;
    private static final int TARGET_REACH_RANGE = 0;
    private static final int RETRY_DELAY_TICKS = 40;
    private static final int MAX_CONNECT_RETRIES = 3;
    private static final int MAX_FOLLOW_RETRIES = 3;
    private static final double DEFAULT_ATTACH_RANGE = 64.0;
    private static final double MAX_ATTACH_RANGE = 128.0;
    private static final int OFF_PATH_REPATH_DELAY_TICKS = 20;
    private static final int REPATH_COOLDOWN_TICKS = 20;
    private static final int MAX_REPATH_ATTEMPTS = 1;
    private static final double OFF_PATH_RANGE = 3.5;
    private static final double CONNECT_COMPLETE_RANGE = 0.75;
    private static final double FOLLOW_PROGRESS_RANGE = 0.75;
    private static final int OFF_PATH_WINDOW = 16;
    private static final double AUTO_ATTACH_RANGE = 8.0;
    private static final int OFF_PATH_VERTICAL_RANGE = 2;
    private static final int OFF_PATH_REPATH_DELAY_MOVING_TICKS = 20;
    private static final int MAX_RECONNECT_ATTEMPTS = 2;
    private static final int STUCK_RECONNECT_DELAY_TICKS = 20;
    private static final int MAX_SUPPORT_SCAN = 8;
    private static final int PATH_REMOVAL_DELAY_TICKS = 20;
    private static final int PARTIAL_PATH_REMOVAL_DELAY_TICKS = 100;
    private static final double MIN_PROGRESS_DISTANCE_SQ = 0.01;
    private static final int GLOBAL_CACHE_MAX_PATHS = 128;
    private static final int GLOBAL_CACHE_MAX_NODES = 24000;
    private static final int GLOBAL_CACHE_MAX_AGE_TICKS = 12000;
    private static final int REUSE_TARGET_RADIUS = 20;
    private static final int REUSE_CONNECT_RANGE = 40;
    private static final int REUSE_CONNECT_MAX_EXPANDED_NODES = 1600;
    private static final int REUSE_SCAN_STEPS_PER_TICK = 1024;
    private static final int INITIAL_PATH_BATCH = 0;
    private static final double PARTIAL_CONTINUATION_TRIGGER_FRACTION = 0.5;
    private static final double MIN_PATH_RECALCULATION_ORIGIN_DISTANCE_SQ = 25.0;
    private static final int MAX_NAVIGATION_REGION_HORIZONTAL_SPAN = 512;
    private static final int MAX_NAVIGATION_REGION_VERTICAL_SPAN = 384;
    private static final long MAX_NAVIGATION_REGION_VOLUME = 100_663_296L;
    private static final int[] REUSE_OFFSETS = buildReuseOffsets(REUSE_TARGET_RADIUS);
    private static final int BASE_PATHING_CLEARANCE_WIDTH = 1;
    private static final int BASE_PATHING_CLEARANCE_HEIGHT = 2;
    private static final long BASE_PATHING_CLEARANCE_VOLUME = 2L;
    private static final int TARGET_ADJUST_MIN_HORIZONTAL_RADIUS = 4;
    private static final int TARGET_ADJUST_MAX_HORIZONTAL_RADIUS = 12;
    private static final int TARGET_ADJUST_MIN_UPWARD_SCAN = 4;
    private static final int TARGET_ADJUST_MAX_UPWARD_SCAN = 16;
    private static final int TARGET_ADJUST_BASE_STEPS_PER_TICK = 12;

    private final ServerLevel level;
    private final Map<UUID, GroupPathGroup> groups = new HashMap<>();
    private final Set<UUID> debugPathViewers = new HashSet<>();
    private boolean debugPathsDirty;
    private final GlobalPathCache globalCache = new GlobalPathCache();

    private GroupPathingManager(ServerLevel level) {
        this.level = level;
    }

    public static GroupPathingManager get(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("level == null");
        }
        // Keyed by identity, so each ServerLevel object gets its own manager even if two levels
        // compare equal; the entry is kept until clearAll.
        return INSTANCES.computeIfAbsent(level, GroupPathingManager::new);
    }

    /**
     * Drops every manager without clearing groups or notifying debug viewers; callers needing that
     * cleanup should disable first.
     */
    public static void clearAll() {
        INSTANCES.clear();
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Re-enabling does not restore anything: disable already emptied every group, cache and viewer
     * list, so groups must register again.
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
     * Levels that never called get have no manager, so nothing ticks there.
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

    public static void handleBlockStateChange(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        // Block changes off the server thread are deferred to it.
        if (!level.getServer().isSameThread()) {
            // The mutable position may be reused by the caller after this returns, so an immutable
            // copy is captured for the deferred task.
            BlockPos immutablePos = pos.immutable();
            // The task is stamped with the current tick count so it runs on the next server task
            // drain, after the off-thread change has been applied.
            level.getServer().tell(new TickTask(level.getServer().getTickCount(),
                    () -> handleBlockStateChangeOnServerThread(level, immutablePos, oldState, newState)));
            return;
        }
        handleBlockStateChangeOnServerThread(level, pos, oldState, newState);
    }

    private static void handleBlockStateChangeOnServerThread(ServerLevel level, BlockPos pos, BlockState oldState,
                                                             BlockState newState) {
        // Runs on the server thread only; a level with no manager yet has no groups, so nothing is
        // created here.
        GroupPathingManager manager = INSTANCES.get(level);
        if (manager == null) {
            return;
        }
        manager.onBlockStateChange(pos, oldState, newState);
    }

    /**
     * Silently ignores nulls, a disabled manager, entities that cannot navigate on their own, and
     * targets the long-distance check rejects; in those cases no group is created.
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
        // A group is created lazily on the first accepted registration for its id.
        if (group == null) {
            group = new GroupPathGroup(groupId);
            groups.put(groupId, group);
            if (debugEnabled()) {
                LOGGER.info("GroupPath | create groupId={}", groupId);
            }
        }
        group.register(entity, targetPos);
    }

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
        // The group is dropped as soon as removing the entity leaves it removable, so a later
        // register with the same id starts a fresh group.
        if (group.isRemovable()) {
            groups.remove(groupId);
        }
    }

    /**
     * Returns null rather than an inactive assignment, so callers only ever see an assignment that
     * is currently active.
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
        // A record can keep a stale assignment object after it stops being active; this check
        // keeps it from leaking out.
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
     * False covers both "reachable" and "unknown": a missing group, record or disabled manager all
     * read as not unreachable.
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

    public void setDebugPathsEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (!ENABLED) {
            return;
        }
        // A newly added viewer gets the current snapshot at once instead of waiting for the next
        // dirty tick.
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
     * Order matters: groups clear their own state first, then viewers are told to hide paths, then
     * the shared cache is emptied.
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

    private void clearDebugViewers() {
        if (debugPathViewers.isEmpty()) {
            return;
        }
        // Viewers that have logged off are skipped but still removed from the set below.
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
     * Each group ticks in isolation; one throwing group is cleared and dropped so the rest keep
     * running this tick.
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
        // Debug paths are sent at most once per tick, after all group changes, no matter how many
        // groups marked them dirty.
        if (debugPathsDirty) {
            broadcastDebugPaths(level);
            debugPathsDirty = false;
        }
        // The cache is pruned by game time each tick, even when no group changed.
        globalCache.prune(level.getGameTime());
    }

    private void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        if (groups.isEmpty()) {
            return;
        }
        // Only a transition from passable to blocking can invalidate paths; blocks that open up
        // leave existing paths alone.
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

    private static boolean didBecomeBlocking(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        if (level == null || pos == null || oldState == null || newState == null) {
            return false;
        }
        boolean wasBlocking = isBlockingState(level, pos, oldState);
        boolean isBlocking = isBlockingState(level, pos, newState);
        return isBlocking && !wasBlocking;
    }

    /**
     * Order of checks matters: climbable blocks pass before the cobweb check, and cobwebs block
     * even though they have no collision shape; usable doors and fence gates pass despite their
     * collision shapes.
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
     * An open door always counts as usable; a closed one only if its type can be opened by hand.
     */
    private static boolean isDoorUsableForNavigation(BlockState state) {
        if (state.getBlock() instanceof DoorBlock doorBlock) {
            return state.getValue(DoorBlock.OPEN) || doorBlock.type().canOpenByHand();
        }
        return false;
    }

    /**
     * Checks a width x width x height box whose minimum corner is the base position. Example:
     * width 2, height 3 at (10, 64, 10) checks x 10..11, z 10..11, y 64..66, and fails if y 66 is
     * above the build limit.
     */
    private static boolean hasClearance(ServerLevel level, int baseX, int baseY, int baseZ,
                                        int clearanceWidth, int clearanceHeight) {
        if (level == null) {
            return false;
        }
        // Widths and heights below 1 are raised to 1, so a zero or negative size still checks one
        // block.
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
     * Keeps the whole clearance column inside the world. Example: max build height 320 and height
     * 2 give a top base of 318; if the world is shorter than the clearance the result falls back
     * to the minimum height.
     */
    private static int clampTargetBaseY(ServerLevel level, int y, int clearanceHeight) {
        if (level == null) {
            return y;
        }
        int worldMin = level.getMinBuildHeight();
        int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
        return Mth.clamp(y, worldMin, Math.max(worldMin, worldMaxBase));
    }

    private static boolean isPathTargetValid(ServerLevel level, BaseCombatEntity entity, BlockPos pos,
                                             int clearanceWidth, int clearanceHeight) {
        return hasClearance(level, pos, clearanceWidth, clearanceHeight)
                && isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight);
    }

    /**
     * A single-block footprint uses the detailed single-node rules; wider footprints accept any
     * climbable or fluid cell, then ground collision or surface support.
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
     * Order matters: climbable blocks, ladder entries and landings win before fluid rules, and
     * fluid in the node itself decides before fluid below is looked at.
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
        // Waterlogged blocks are treated as solid blocks rather than fluid, so they fall through
        // to the ground checks.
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
     * The first fluid cell found in the footprint decides the result, even if other cells have
     * solid ground.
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
     * Water support needs the entity already in water; other fluids need the entity to stand on
     * them or a navigation that can float.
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
     * Uses the clearance target's hitbox when there is one, otherwise the entity's own; sizes
     * below 0.1 are raised to 0.1 so the probe box never collapses.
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
        // The hitbox is centred on the footprint. Example: width 2 at x = 10 gives a centre of
        // 11.0.
        double centerX = pos.getX() + width * 0.5;
        double centerZ = pos.getZ() + width * 0.5;
        AABB aabb = new AABB(
                centerX - bbWidth * 0.5, pos.getY(), centerZ - bbWidth * 0.5,
                centerX + bbWidth * 0.5, pos.getY() + bbHeight, centerZ + bbWidth * 0.5);
        // Probe slightly below the footprint for anything to stand on.
        AABB below = aabb.move(0.0, -0.05, 0.0);
        return !level.noCollision(collisionEntity, below);
    }
}
