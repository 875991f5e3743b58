/*
 * Moves combat entities toward block targets by queuing path requests on the owner's
 * PathingTaskManager and acting on the results when they arrive. For ordinary moves, a per-entity
 * MovementState remembers the requested and resolved targets, the range, a pending flag, whether
 * the first path has arrived, and when the last fallback move ran. Repeated moveToWithRange calls
 * first request a path, then keep the entity moving: they add direct movement when the path cannot
 * reach and re-issue a plain navigation move at most every 20 ticks. The strict variant drops that
 * state, queues one task that demands a reachable path, and runs its callback in every branch.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 寻路辅助工具类
 * 简化实体的移动逻辑
 */
public class PathfindingUtil {
    private static final int VANILLA_REPATH_INTERVAL_TICKS = 20;
    /**
     * Keyed weakly by entity, so an entry can vanish once the entity is no longer otherwise
     * referenced; clearMovement removes entries explicitly.
     */
    private static final Map<BaseCombatEntity, MovementState> MOVEMENT_STATES = new WeakHashMap<>();

    /**
     * 移动实体到目标位置
     * @param entity 实体
     * @param targetPos 目标位置
     * @param speed 移动速度
     * @param callback 初始寻路完成后的回调（可选）
     */
    public static void moveTo(BaseCombatEntity entity, BlockPos targetPos, double speed, Runnable callback) {
        moveToWithRange(entity, targetPos, speed, 16, callback);
    }

    public static void moveToWithRange(BaseCombatEntity entity, BlockPos targetPos, double speed, int followRange, Runnable callback) {
        if (entity == null || targetPos == null || entity.isRemoved()) {
            return;
        }
        // An entity that cannot steer itself has its state dropped and its current navigation
        // stopped.
        if (!entity.canUseIndependentNavigation()) {
            clearMovement(entity);
            entity.getNavigation().stop();
            return;
        }
        // The requested block may map to a different navigation block; a null result ends the call
        // and leaves any existing state untouched.
        BlockPos navigationTarget = entity.resolveNavigationTarget(targetPos);
        if (navigationTarget == null) {
            return;
        }

        // A changed target, resolved target or range replaces the state, which also makes any
        // request still in flight for the old state stale.
        MovementState state = getOrCreateState(entity, targetPos, navigationTarget, followRange);
        // Until the first path is delivered, each call goes to requestInitialPath, which does
        // nothing while a request is pending.
        if (!state.initialPathReady) {
            requestInitialPath(entity, state, speed, callback);
            return;
        }
        continueMovement(entity, state, speed);
    }

    private static void requestInitialPath(BaseCombatEntity entity, MovementState state, double speed, Runnable callback) {
        if (state.pathRequestPending) {
            return;
        }
        state.pathRequestPending = true;
        // Each request gets a new id, and a result is applied only if the entity's state is still
        // this object and no newer request was issued.
        int requestId = ++state.requestId;
        BlockPos taskTarget = state.navigationTarget;
        Consumer<Path> pathConsumer = path -> {
            MovementState currentState = MOVEMENT_STATES.get(entity);
            // Stale results are dropped and their callback never runs. The pending flag is cleared
            // only when state and id still match, meaning the entity was removed or lost
            // independent navigation, so a later call can request again.
            if (currentState != state || state.requestId != requestId || entity.isRemoved() || !entity.canUseIndependentNavigation()) {
                if (currentState == state && state.requestId == requestId) {
                    state.pathRequestPending = false;
                }
                return;
            }
            state.pathRequestPending = false;
            state.initialPathReady = true;
            if (path != null) {
                setEntityPath(entity, path);
                entity.getNavigation().moveTo(path, speed);
            }
            // With no path, or one that cannot reach, the entity also gets direct movement toward
            // the original target and a forced plain navigation move toward the resolved one.
            startDirectMovementIfPathCannotReach(entity, state.targetPos, speed, path);
            if (path == null || !path.canReach()) {
                continueVanillaMovement(entity, state, speed, true);
            }
            if (callback != null) {
                callback.run();
            }
        };
        // followRange becomes the task's reach range, with search range 0. The task is queued
        // under the owner's UUID and runs later, not during this call.
        PathingTask task = new PathingTask(entity, taskTarget, state.followRange, pathConsumer);
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(entity.getOwnerUUID());
        manager.addTask(task);
    }
    
    public static void moveToWithRangeStrict(BaseCombatEntity entity, BlockPos targetPos, double speed, int searchRange, Runnable callback) {
        // Clearing first makes any pending ordinary request stale, because its result no longer
        // finds its state. Strict moves keep no state, so isMovePending and hasInitialPath report
        // false for them.
        clearMovement(entity);
        if (entity == null || targetPos == null || entity.isRemoved() || !entity.canUseIndependentNavigation()) {
            if (entity != null && !entity.isRemoved()) {
                entity.getNavigation().stop();
            }
            if (callback != null) {
                callback.run();
            }
            return;
        }
        BlockPos navigationTarget = entity.resolveNavigationTarget(targetPos);
        
        Consumer<Path> pathConsumer = path -> {
            // Apart from running the callback, the result is ignored if the entity lost
            // independent navigation or the target now resolves to a different block.
            if (!entity.canUseIndependentNavigation() || !isCurrentNavigationTarget(entity, targetPos, navigationTarget)) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            if (path != null && !entity.isRemoved()) {
                setEntityPath(entity, path);
                entity.getNavigation().moveTo(path, speed);
            }
            // The task turns unreachable paths into null, so in that case the entity falls back to
            // direct movement toward targetPos.
            startDirectMovementIfPathCannotReach(entity, targetPos, speed, path);
            if (callback != null) {
                callback.run();
            }
        };
        
        PathingTask task = new PathingTask(entity, navigationTarget, searchRange, 0, true, pathConsumer);
        
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(entity.getOwnerUUID());
        manager.addTask(task);
    }

    public static void clearMovement(BaseCombatEntity entity) {
        if (entity == null) {
            return;
        }
        MOVEMENT_STATES.remove(entity);
    }

    public static boolean isMovePending(BaseCombatEntity entity) {
        MovementState state = MOVEMENT_STATES.get(entity);
        return state != null && state.pathRequestPending;
    }

    public static boolean hasInitialPath(BaseCombatEntity entity) {
        MovementState state = MOVEMENT_STATES.get(entity);
        return state != null && state.initialPathReady;
    }

    /**
     * 移动实体到目标实体
     * @param entity 实体
     * @param target 目标实体
     * @param speed 移动速度
     * @param callback 初始寻路完成后的回调（可选）
     */
    public static void moveTo(BaseCombatEntity entity, LivingEntity target, double speed, Runnable callback) {
        // Targets the block containing the entity's logical position.
        moveTo(entity, BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target)), speed, callback);
    }

    private static boolean isCurrentNavigationTarget(BaseCombatEntity entity, BlockPos targetPos, BlockPos expectedNavigationTarget) {
        return entity != null
                && !entity.isRemoved()
                && expectedNavigationTarget != null
                && expectedNavigationTarget.equals(entity.resolveNavigationTarget(targetPos));
    }

    private static MovementState getOrCreateState(BaseCombatEntity entity, BlockPos targetPos, BlockPos navigationTarget, int followRange) {
        MovementState state = MOVEMENT_STATES.get(entity);
        int normalizedFollowRange = Math.max(1, followRange);
        // Ranges below 1 are stored as 1, so followRange 0 and followRange 1 share one state.
        if (state == null || !targetPos.equals(state.targetPos) || !navigationTarget.equals(state.navigationTarget) || normalizedFollowRange != state.followRange) {
            state = new MovementState(targetPos, navigationTarget, normalizedFollowRange);
            MOVEMENT_STATES.put(entity, state);
        }
        return state;
    }

    private static void continueMovement(BaseCombatEntity entity, MovementState state, double speed) {
        if (entity == null || entity.isRemoved() || state == null || state.targetPos == null) {
            return;
        }

        PathNavigation navigation = entity.getNavigation();
        if (navigation == null) {
            return;
        }

        Path path = navigation.getPath();
        boolean pathCanReach = path != null && path.canReach();
        // While the current path cannot reach, direct movement toward the centre of the requested
        // block is renewed on every call if the entity allows it.
        if (!pathCanReach && entity.canUseDirectResolvedMovement(Vec3.atCenterOf(state.targetPos))) {
            entity.updateDirectResolvedMovement(Vec3.atCenterOf(state.targetPos), speed);
        }

        // A refresh is due when navigation is done, stuck, has no path, or its path leads
        // elsewhere; continueVanillaMovement throttles the refresh itself.
        boolean navigationNeedsRefresh = navigation.isDone()
                || navigation.isStuck()
                || path == null
                || isPathForDifferentTarget(path, state.navigationTarget, navigation.getTargetPos());

        if (navigationNeedsRefresh) {
            continueVanillaMovement(entity, state, speed, false);
        }
    }

    /**
     * Returns false when no target is expected, or when the expected block equals the navigation's
     * target, the path's target or the path's end node; only when all three differ does it report
     * a different target.
     */
    private static boolean isPathForDifferentTarget(Path path, BlockPos expectedTarget, BlockPos navigationTarget) {
        if (expectedTarget == null) {
            return false;
        }
        if (expectedTarget.equals(navigationTarget)) {
            return false;
        }

        BlockPos pathTarget = path == null ? null : path.getTarget();
        if (expectedTarget.equals(pathTarget)) {
            return false;
        }

        BlockPos pathEnd = path != null && path.getEndNode() != null
                ? path.getEndNode().asBlockPos()
                : null;
        return !expectedTarget.equals(pathEnd);
    }

    private static void continueVanillaMovement(BaseCombatEntity entity, MovementState state, double speed, boolean force) {
        long gameTime = entity.level().getGameTime();
        // Unforced calls within 20 ticks of the last move are skipped. lastVanillaMoveTick starts
        // at -20, so a first call at game time 0 gives 0 - (-20) = 20 and goes ahead.
        if (!force && gameTime - state.lastVanillaMoveTick < VANILLA_REPATH_INTERVAL_TICKS) {
            return;
        }

        state.lastVanillaMoveTick = gameTime;
        // Aims at the horizontal centre of the resolved block and keeps its Y.
        entity.getNavigation().moveTo(
                state.navigationTarget.getX() + 0.5D,
                state.navigationTarget.getY(),
                state.navigationTarget.getZ() + 0.5D,
                speed
        );
    }

    private static void startDirectMovementIfPathCannotReach(BaseCombatEntity entity, BlockPos targetPos, double speed, Path path) {
        if (entity == null || targetPos == null || entity.isRemoved()) {
            return;
        }
        if (path != null && path.canReach()) {
            return;
        }
        entity.updateDirectResolvedMovement(Vec3.atCenterOf(targetPos), speed);
    }
    
    /**
     * Installs the path through PathNavigationAccessor; the cast throws ClassCastException if the
     * entity's navigation does not implement it.
     */
    private static void setEntityPath(BaseCombatEntity entity, Path path) {
        ((PathNavigationAccessor) entity.getNavigation()).setPath(path);
    }

    private static class MovementState {
        private final BlockPos targetPos;
        private final BlockPos navigationTarget;
        private final int followRange;
        private boolean initialPathReady;
        private boolean pathRequestPending;
        private int requestId;
        private long lastVanillaMoveTick = -VANILLA_REPATH_INTERVAL_TICKS;

        private MovementState(BlockPos targetPos, BlockPos navigationTarget, int followRange) {
            this.targetPos = targetPos;
            this.navigationTarget = navigationTarget;
            this.followRange = followRange;
        }
    }
}
