/*
 * Drives a combat mob toward its active follow target, mounts that target when it is a rideable
 * horse, multi-seat vehicle or passenger-accepting non-living entity, and teleports the mob next
 * to a controlling player who has left it far behind. canUse and canContinueToUse re-read the
 * target every call and recompute tryRiding, which tick then reads; start submits an asynchronous
 * path request through the owner's pathing task manager. While the mob must move, tick registers
 * it with a GroupPathingManager group keyed by owner and target, and it falls back to plain
 * navigation or direct movement when no group assignment is driving it. shouldRemove, the group id
 * and target block, and currentPath are shared between the lifecycle methods and are reset
 * together by unregisterGroupPath.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import minelio.hundred_years_war.main.entity.utils.HorseRider;
import minelio.hundred_years_war.main.entity.utils.Mountable;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTask;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class FollowEntityGoal extends Goal implements MoveGoal {
    /**
     * Block distance the target must drift from the registered group target before re-registering;
     * it is compared squared (36) against BlockPos.distSqr.
     */
    private static final int GROUP_PATH_TARGET_REFRESH_DISTANCE = 6;

    private final BaseCombatEntity mob;
    private final double speed;

    private Entity targetEntity;
    private final double followRange;
    private final double triggerRange;
    private final double teleportRange;
    private final double maxTeleportRange;

    /**
     * True at construction and again once the mob is within followRange or has teleported; start
     * sets it false, and while false canUse and canContinueToUse stay true even inside
     * triggerRange, so a started follow runs until the mob actually closes in.
     */
    private boolean shouldRemove;
    /**
     * Recomputed by canUse and canContinueToUse on every check; tick only reads it to decide
     * whether to attempt mounting and whether mount range, not just followRange, must be reached.
     */
    private boolean tryRiding;

    private Path currentPath;
    /**
     * Set only by the path callback in createPathingTask; until then updatePath submits an
     * asynchronous task, afterwards it builds paths synchronously.
     */
    private boolean pathGenerated = false;
    /**
     * Non-null, together with groupPathTargetPos, only while the mob is registered with
     * GroupPathingManager; unregisterGroupPath clears both.
     */
    private UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;

    /**
     * All ranges are in blocks and are compared as squares against distanceToSqr; only the MOVE
     * flag is claimed, so look and other goals can still run alongside.
     */
    public FollowEntityGoal(BaseCombatEntity mob, double speed, double followRange, double triggerRange, double teleportRange, double maxTeleportRange) {
        this.mob = mob;
        this.speed = speed;
        this.followRange = followRange;
        this.triggerRange = triggerRange;
        this.setFlags(EnumSet.of(Flag.MOVE));
        this.shouldRemove = true;
        this.teleportRange = teleportRange;
        this.maxTeleportRange = maxTeleportRange;
    }

    @Override
    public boolean canUse() {
        // Crew-dependent mobs cannot start following; the target is re-fetched here so later
        // methods see the current one.
        if (!mob.canExecuteCrewDependentLogic()) {
            return false;
        }
        targetEntity = mob.getActiveFollowTargetEntity();

        if (targetEntity == null || !targetEntity.isAlive()) {
            return false;
        }

        // 目标队列非空时不执行跟随
        if (!mob.getGoalQueue().isEmpty()) {
            return false;
        }

        // When starting, a vanilla horse only counts as a mount if it is tamed and saddled,
        // whereas canContinueToUse accepts any AbstractHorse.
        tryRiding = false;
        if (mob instanceof HorseRider && targetEntity instanceof AbstractHorse horse) {
            if (horse.isTamed() && horse.isSaddled()) {
                tryRiding = true;
            }
        }
        if ((mob instanceof Mountable && targetEntity instanceof MultiSeatVehicle)
                || canTryVanillaSeatVehicle(targetEntity)) {
            tryRiding = true;
        }

        // Example: triggerRange 5 gives 25; a mob 6 blocks away (36) starts following, while one 4
        // blocks away (16) starts only if a follow is still unfinished or a mount attempt is
        // pending.
        double distanceToTarget = mob.distanceToSqr(targetEntity);

        return distanceToTarget > triggerRange * triggerRange || !shouldRemove || tryRiding;
    }

    @Override
    public boolean canContinueToUse() {
        if (!mob.canExecuteCrewDependentLogic()) {
            return false;
        }
        targetEntity = mob.getActiveFollowTargetEntity();

        if (targetEntity == null || !targetEntity.isAlive()) {
            return false;
        }

        tryRiding = false;
        // Unlike canUse there is no goal-queue check, so queuing a goal does not end a follow
        // already under way here; archers may also keep riding toward a HywHorseEntity.
        if ((mob instanceof ArcherEntity && targetEntity instanceof HywHorseEntity)
                || (mob instanceof HorseRider && targetEntity instanceof AbstractHorse)
                || (mob instanceof Mountable && targetEntity instanceof MultiSeatVehicle)
                || canTryVanillaSeatVehicle(targetEntity)) {
            tryRiding = true;
        }

        double distanceToTarget = mob.distanceToSqr(targetEntity);
        return distanceToTarget > triggerRange * triggerRange || !shouldRemove || tryRiding;
    }

    @Override
    public void start() {
        // Idle facing and home position are cleared so the mob does not turn or return elsewhere
        // while following.
        mob.clearIdleFacingDirection();
        mob.setHomePosition(null);
        targetEntity = mob.getActiveFollowTargetEntity();
        if (mob.commandHold()) {
        } else {
            mob.setCommandHold(false);
        }
        // Marks the follow as unfinished so the goal stays active until tick sees the mob inside
        // followRange.
        shouldRemove = false;
        updatePath();
    }

    @Override
    public void stop() {
        // Leaves the group so the manager stops holding an assignment for a mob that is no longer
        // following.
        mob.getNavigation().stop();
        mob.stopCrossDomainMovement();
        unregisterGroupPath();
    }

    /**
     * Accepts the rider within max(3 × vehicle width, 2) blocks horizontally and between −0.5 and
     * +1.0 vehicle heights vertically; for a vehicle 1.4 wide and 1.6 tall that is 4.2 blocks and
     * −0.8 to +1.6, and for one 0.5 wide the horizontal limit is 2.
     */
    private boolean isInRidingRange(LivingEntity rider, Entity vehicle) {
        double deltaX = rider.getX() - vehicle.getX();
        double deltaZ = rider.getZ() - vehicle.getZ();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double heightDiff = rider.getY() - vehicle.getY();
        double vehicleHeight = vehicle.getBbHeight();
        double minHeightDiff = -0.5 * vehicleHeight;
        double maxHeightDiff = 1.0 * vehicleHeight;
        double maxHorizontalDistance = Math.max(vehicle.getBbWidth() * 3.0, 2.0);
        return horizontalDistance <= maxHorizontalDistance && heightDiff >= minHeightDiff && heightDiff <= maxHeightDiff;
    }

    /**
     * Covers non-living, non-multi-seat, non-projectile entities by calling Entity's protected
     * passenger checks through EntityAccessor; siege units, mobs already riding and cavalry with
     * the horse toggle enabled are excluded.
     */
    private boolean canTryVanillaSeatVehicle(Entity target) {
        if (target == null
                || target == mob
                || mob.isPassenger()
                || mob instanceof SiegeUnit) {
            return false;
        }
        if (target instanceof LivingEntity
                || target instanceof MultiSeatVehicle
                || target instanceof Projectile) {
            return false;
        }
        if (mob instanceof CavalryMountToggleable toggleable && toggleable.isHorseEnabled()) {
            return false;
        }

        return ((EntityAccessor) target).invokeCouldAcceptPassenger()
                && ((EntityAccessor) target).invokeCanAddPassenger(mob);
    }

    @Override
    public void tick() {
        // Fetches the target fresh because it can change or die between ticks; losing it drops the
        // group registration but leaves the goal to canContinueToUse to end.
        targetEntity = mob.getActiveFollowTargetEntity();

        if (targetEntity == null || !targetEntity.isAlive()) {
            unregisterGroupPath();
            return;
        }

        // Measured once before any movement, so the teleport check below uses the distance from
        // the start of this tick.
        double distanceToTarget = mob.distanceToSqr(targetEntity);

        // 尝试上马
        if (tryRiding) {
            // 骑乘原版马匹
            if (mob instanceof HorseRider && targetEntity instanceof AbstractHorse horse) {
                // Camel 按座位容量判定能否上座，其他马匹要求无乘客
                boolean canMount = horse instanceof Camel
                        ? ((EntityAccessor) targetEntity).invokeCanAddPassenger(mob)
                        : targetEntity.getPassengers().isEmpty();
                // Horses and multi-seat vehicles are mounted with force=true, while the generic
                // vehicle case uses the unforced startRiding, which still applies the vehicle's
                // own rules.
                if (!mob.isPassenger() && canMount) {
                    // 检查范围
                    if (isInRidingRange(mob, targetEntity)) {
                        // 强制骑乘
                        if (mob.startRiding(targetEntity, true)) {
                            // 上马成功，取消跟随状态
                            completeCommandedMount();
                            return;
                        }
                    }
                }
            }
            if (mob instanceof Mountable && targetEntity instanceof MultiSeatVehicle multiSeatVehicle) {
                if (!mob.isPassenger() && multiSeatVehicle.canEntityMount(mob)) {
                    if (isInRidingRange(mob, targetEntity)) {
                        if (mob.startRiding(targetEntity, true)) {
                            completeCommandedMount();
                            return;
                        }
                    }
                }
            }
            // Rechecks eligibility at mount time because the mob may have become a passenger or
            // the vehicle filled up since canContinueToUse.
            if (canTryVanillaSeatVehicle(targetEntity) && isInRidingRange(mob, targetEntity)) {
                if (mob.startRiding(targetEntity)) {
                    completeCommandedMount();
                    return;
                }
            }
        }

        // 骑乘失败或不需要骑乘，正常跟随
        boolean shouldMoveToTarget = distanceToTarget > followRange * followRange
                || (tryRiding && !isInRidingRange(mob, targetEntity));

        // Moving is needed beyond followRange, or when a mount is pending and the mob is not yet
        // in riding range; registration is refreshed first so updateGroupPath can find an
        // assignment this same tick.
        refreshGroupPathRegistration(shouldMoveToTarget);

        if (shouldMoveToTarget) {
            // False means no group assignment is steering the mob, so plain navigation toward the
            // target's logical position takes over.
            boolean groupPathActive = updateGroupPath();
            if (!groupPathActive) {
                Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(targetEntity);
                Vec3 navigationTarget = mob.resolveNavigationTarget(logicalTarget);
                // Sampled before moveTo replaces the path; direct movement starts if navigation
                // was already idle or stuck, if moveTo failed, or if it is idle or stuck right
                // after.
                boolean shouldEnterDirect = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
                boolean started = mob.getNavigation().moveTo(
                        navigationTarget.x,
                        navigationTarget.y,
                        navigationTarget.z,
                        this.speed);
                if (shouldEnterDirect || !started || mob.getNavigation().isDone() || mob.getNavigation().isStuck()) {
                    startDirectMovementIfUseful(logicalTarget);
                }
            }
        } else {
            // Within range: the follow counts as finished, which lets canContinueToUse return
            // false once the mob is also inside triggerRange.
            shouldRemove = true;
            mob.stopCrossDomainMovement();
            unregisterGroupPath();
        }

        // 检测是否在指定范围内，进行传送
        if (distanceToTarget > teleportRange * teleportRange && distanceToTarget < maxTeleportRange * maxTeleportRange) {
            // Only player targets that control the mob trigger a teleport, and siege units never
            // do; when riding a HywHorseEntity the horse is moved with its rider. shouldRemove is
            // set even when no spot is found.
            if (targetEntity instanceof Player player
                    && !(mob instanceof SiegeUnit)
                    && ServerRelationHelper.hasControlOver(player, mob)) {
                Vec3 teleportPos = findSafeTeleportPosition();
                if (teleportPos != null) {
                    LivingEntity actualEntity = getActualEntity();
                    actualEntity.teleportTo(teleportPos.x, teleportPos.y, teleportPos.z);
                    currentPath = null;
                }
                shouldRemove = true;
                unregisterGroupPath();
            }
        }
    }

    /**
     * Clears the follow targets on the server and broadcasts the clear so clients drop the follow
     * state; it also leaves the group path.
     */
    private void completeCommandedMount() {
        if (mob.getActiveFollowTargetEntity() != null) {
            mob.clearFollowTargets();
            ServerPacketHandler.sendClearFollowTargetToAll(mob.getUUID());
        }
        tryRiding = false;
        unregisterGroupPath();
    }

    /**
     * Example: registered at (0,64,0) and target now at (4,64,4) gives distSqr 32 < 36, so no
     * refresh; at (5,64,4) it is 41 and the mob re-registers. A one-block move also triggers it
     * once the mob is within arrival distance + 1 of the old target.
     */
    private void refreshGroupPathRegistration(boolean shouldMoveToTarget) {
        if (!shouldMoveToTarget) {
            unregisterGroupPath();
            return;
        }

        if (!(mob.level() instanceof ServerLevel serverLevel) || targetEntity == null) {
            unregisterGroupPath();
            return;
        }

        BlockPos nextTargetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(targetEntity));
        UUID nextGroupId = createFollowGroupId(targetEntity);
        boolean shouldRefresh = groupPathGroupId == null
                || groupPathTargetPos == null
                || !nextGroupId.equals(groupPathGroupId)
                || groupPathTargetPos.distSqr(nextTargetPos) >= GROUP_PATH_TARGET_REFRESH_DISTANCE * GROUP_PATH_TARGET_REFRESH_DISTANCE
                || isNearGroupPathTarget(Math.max(2.0, mob.getDefaultArrivalDistance()) + 1.0) && !groupPathTargetPos.equals(nextTargetPos);
        if (!shouldRefresh) {
            return;
        }

        unregisterGroupPath();
        groupPathGroupId = nextGroupId;
        groupPathTargetPos = nextTargetPos;
        GroupPathingManager.get(serverLevel).registerEntity(groupPathGroupId, groupPathTargetPos, mob);
    }

    /**
     * Derives a deterministic name-based UUID from "follow:owner:target", so every mob with the
     * same owner following the same entity lands in one group; a null owner becomes "none".
     */
    private UUID createFollowGroupId(Entity target) {
        UUID ownerUUID = mob.getOwnerUUID();
        String ownerKey = ownerUUID == null ? "none" : ownerUUID.toString();
        String targetKey = target == null ? "none" : target.getUUID().toString();
        String groupKey = "follow:" + ownerKey + ":" + targetKey;
        return UUID.nameUUIDFromBytes(groupKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Compares the mob's pathing position, converted into the target's space, with the centre of
     * the registered block; the result is false when not registered.
     */
    private boolean isNearGroupPathTarget(double distance) {
        if (groupPathTargetPos == null) {
            return false;
        }

        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(mob.getPathingPositionTarget(), groupPathTargetPos);
        double dx = currentPos.x - (groupPathTargetPos.getX() + 0.5);
        double dy = currentPos.y - (groupPathTargetPos.getY() + 0.5);
        double dz = currentPos.z - (groupPathTargetPos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /**
     * Can be called when nothing is registered; it always clears the local path fields, including
     * currentPath.
     */
    private void unregisterGroupPath() {
        if (groupPathGroupId != null && mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(groupPathGroupId, mob.getUUID());
        }
        groupPathGroupId = null;
        groupPathTargetPos = null;
        currentPath = null;
    }

    /**
     * Returns true while a group assignment is steering the mob this tick, either by walking to
     * its connect node or by following the shared path; false tells tick to navigate on its own.
     */
    private boolean updateGroupPath() {
        if (groupPathGroupId == null || groupPathTargetPos == null) {
            return false;
        }

        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel)
                .getAssignment(groupPathGroupId, mob.getUUID());
        if (assignment == null) {
            return false;
        }

        // Connecting phase: the mob first walks to the assignment's connect node, and on reaching
        // it switches to following and drops its own queued pathing tasks.
        if (assignment.isConnecting()) {
            BlockPos connectPos = assignment.getConnectNode();
            if (mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(mob)) {
                assignment.markFollowing();
                clearOwnedPathingTasks();
                return true;
            }

            // A connect order is reissued if none was issued yet, or if navigation no longer ends
            // at the connect node, for example after another path replaced it.
            boolean shouldIssueConnect = !assignment.isConnectIssued();
            if (!shouldIssueConnect) {
                Path navigationPath = mob.getNavigation().getPath();
                BlockPos endPos = navigationPath == null || navigationPath.getEndNode() == null
                        ? null
                        : navigationPath.getEndNode().asBlockPos();
                if (endPos == null || !connectPos.equals(endPos)) {
                    shouldIssueConnect = true;
                }
            }

            if (shouldIssueConnect) {
                mob.getNavigation().stop();
                clearOwnedPathingTasks();
                currentPath = null;
                PathfindingUtil.moveToWithRangeStrict(mob, connectPos, speed, assignment.getConnectRange(), null);
                assignment.markConnectIssued(serverLevel.getGameTime());
            } else if (assignment.shouldRetryConnect(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
                assignment.resetConnectIssued();
            }
            return true;
        }

        if (!assignment.isFollowing()) {
            return false;
        }

        // Clamps the progress radius to 2–4 blocks: a connect range of 1 gives 2, 3 gives 3, and
        // 10 gives 4.
        double progressRange = Math.max(2.0, Math.min(assignment.getConnectRange(), 4.0));
        assignment.updateProgress(mob, progressRange);

        // Paths are compared by identity; if navigation now holds a different Path than the one
        // issued and the mob is not near the target, the follow order is invalidated and reissued
        // below.
        if (assignment.isFollowIssued()) {
            Path navigationPath = mob.getNavigation().getPath();
            Path lastIssued = assignment.getLastIssuedPath();
            boolean nearTarget = isNearGroupPathTarget(Math.max(2.0, mob.getDefaultArrivalDistance()));
            if (!nearTarget && (lastIssued == null || navigationPath == null || navigationPath != lastIssued)) {
                assignment.invalidateFollowIssued();
            }
        }

        if (!assignment.isFollowIssued()) {
            mob.getNavigation().stop();
            clearOwnedPathingTasks();
            // A null shared path abandons the assignment and returns false, so tick falls back to
            // its own navigation this tick.
            Path path = assignment.createPath(mob);
            if (path == null) {
                assignment.abandon();
                return false;
            }
            mob.getNavigation().moveTo(path, this.speed);
            Path issuedPath = mob.getNavigation().getPath();
            // Records whatever path object navigation actually holds after moveTo, using the
            // created path only if navigation holds none, so the identity check above compares
            // like with like.
            currentPath = issuedPath == null ? path : issuedPath;
            assignment.markFollowIssued(serverLevel.getGameTime(), currentPath);
        } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
            assignment.resetFollowIssued();
        }
        return true;
    }

    /**
     * Drops this mob's queued tasks from its owner's pathing task manager before group navigation
     * takes over the mob.
     */
    private void clearOwnedPathingTasks() {
        PathingTaskManagerRegistry.getInstance().getTaskManager(mob.getOwnerUUID()).clearTasksForEntity(mob);
    }

    /**
     * Only start calls this; the first call queues an asynchronous task, and later calls build a
     * path synchronously only when the stored one is missing, done or navigation is idle. The
     * result is stored but not handed to navigation here.
     */
    private void updatePath() {
        if (pathGenerated) {
            if (currentPath == null || currentPath.isDone() || !mob.getNavigation().isInProgress()) {
                // 生成新的路径
                currentPath = mob.getNavigation().createPath(
                        mob.resolveNavigationTarget(BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(targetEntity))),
                        0,
                        16
                );
            }
        } else {
            createPathingTask(mob, targetEntity);
        }
    }

    /**
     * The callback marks pathGenerated even for a null path, and on null starts direct movement
     * toward the target's position at the time the callback runs, not when the task was queued.
     */
    private void createPathingTask(BaseCombatEntity mob, Entity target) {
        // 路径生成完成后记录路径；无路径时改用直接移动
        Consumer<Path> pathConsumer = (path) -> {
            this.currentPath = path;
            this.pathGenerated = true;
            if (path == null) {
                startDirectMovementIfUseful(SableEntityRotationCompat.getEntityLogicalPosition(target));
            }
        };

        BlockPos targetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target));

        // 创建任务并提交到所属者的任务管理器
        PathingTask task = new PathingTask(mob, mob.resolveNavigationTarget(targetPos), pathConsumer
        );
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(mob.getOwnerUUID());
        manager.addTask(task);
    }

    /**
     * Null targets are ignored so the mob keeps whatever movement it already has.
     */
    private void startDirectMovementIfUseful(Vec3 logicalTarget) {
        if (logicalTarget == null) {
            return;
        }
        mob.updateDirectResolvedMovement(logicalTarget, this.speed);
    }

    /**
     * A mob riding a HywHorseEntity is represented by the horse, so teleport moves and collision
     * checks use the horse's bounding box.
     */
    private LivingEntity getActualEntity() {
        if (mob.getVehicle() instanceof HywHorseEntity horse) {
            return horse;
        }
        return mob;
    }

    /**
     * Tries Y offsets 0, ±1 and ±2 at radius 10, then ±3 to ±5 at radius max(3, 10/2) = 5,
     * stopping at the first level that yields any candidate; null means nothing qualified.
     */
    private Vec3 findSafeTeleportPosition() {
        BlockPos targetPos = targetEntity.blockPosition();
        LivingEntity actualEntity = getActualEntity();
        BlockPos mobPos = actualEntity.blockPosition();
        double distanceToTarget = Math.sqrt(actualEntity.distanceToSqr(targetEntity));

        // 默认搜索半径：10格，Y轴容差：±5格
        final int range = 10;
        final int heightLimit = 5;

        // 用于收集可用的传送目标位置
        List<TeleportCandidate> candidates = new ArrayList<>();

        // 按优先级搜索：Y轴容差0 -> +1/-1 -> +2/-2 -> 缩小半径重复
        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 0, candidates)) {
            return selectBestCandidate(candidates);
        }

        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 1, candidates)) {
            return selectBestCandidate(candidates);
        }

        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 2, candidates)) {
            return selectBestCandidate(candidates);
        }

        // 缩小半径重复搜索
        int reducedRange = Math.max(3, range / 2);
        for (int heightDiff = 3; heightDiff <= heightLimit; heightDiff++) {
            if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, reducedRange, heightDiff, candidates)) {
                return selectBestCandidate(candidates);
            }
        }

        return null;
    }

    private boolean searchAtHeightDiff(BlockPos targetPos, BlockPos mobPos, double distanceToTarget,
                                       int range, int heightDiff, List<TeleportCandidate> candidates) {
        // Each level starts with an empty list, so only candidates from this height offset compete
        // in selectBestCandidate.
        candidates.clear();

        int maxCandidates = 50; // 最多收集的候选数量

        // 从目标位置开始向外螺旋搜索
        List<int[]> searchOrder = generateSpiralSearchOrder(range);

        for (int[] offset : searchOrder) {
            // The limit is checked once per column before its Y offsets are tried.
            if (candidates.size() >= maxCandidates) {
                break; // 收集够了，按优先级处理
            }
            int newX = targetPos.getX() + offset[0];
            int newZ = targetPos.getZ() + offset[1];

            // Columns farther from the mob than the target is are skipped, so candidates lie on
            // the mob's side of the target; the distance uses the target's Y level.
            double distanceToNewPos = Math.sqrt(mobPos.distSqr(new BlockPos(newX, targetPos.getY(), newZ)));
            if (distanceToNewPos > distanceToTarget) {
                continue; // 跳过超出主体到目标距离的位置
            }

            // 检查目标Y值的位置
            // 根据heightDiff确定搜索的Y值：0表示只检查原位置，>0构成对称容差(+n/-n)
            int[] yOffsets = (heightDiff == 0) ? new int[]{0} : new int[]{heightDiff, -heightDiff};
            for (int yOffset : yOffsets) {
                BlockPos pos = new BlockPos(newX, targetPos.getY() + yOffset, newZ);
                // The candidate stands at the column's X/Z centre with its feet on the bottom face
                // of the block.
                Vec3 candidatePos = new Vec3(newX + 0.5, pos.getY(), newZ + 0.5);
                // Land is tried first; a water-floored spot counts only when the same spot fails
                // without water.
                if (isSafeTeleportLocation(pos, candidatePos, false)) {
                    candidates.add(new TeleportCandidate(candidatePos, heightDiff, false));
                } else if (isSafeTeleportLocation(pos, candidatePos, true)) {
                    candidates.add(new TeleportCandidate(candidatePos, heightDiff, true));
                }
            }
        }

        return !candidates.isEmpty();
    }

    /**
     * Lists offsets ring by ring from the centre: top row, bottom row, then left and right
     * columns, 8 × layer offsets per ring. Range 10 gives 1 + 8 × 55 = 441 offsets.
     */
    private List<int[]> generateSpiralSearchOrder(int range) {
        List<int[]> order = new ArrayList<>();
        order.add(new int[]{0, 0});
        for (int layer = 1; layer <= range; layer++) {
            for (int x = -layer; x <= layer; x++) {
                order.add(new int[]{x, layer});
            }
            for (int x = layer - 1; x >= -layer; x--) {
                order.add(new int[]{x, -layer});
            }
            for (int z = -layer + 1; z <= layer - 1; z++) {
                order.add(new int[]{-layer, z});
            }
            for (int z = layer - 1; z >= -layer + 1; z--) {
                order.add(new int[]{layer, z});
            }
        }
        return order;
    }

    /**
     * List.sort is stable and false sorts before true, so land candidates come first in ring
     * order; the pick is random among land candidates if any exist, otherwise among water ones.
     * heightDiff plays no part in the choice.
     */
    private Vec3 selectBestCandidate(List<TeleportCandidate> candidates) {
        if (candidates.isEmpty()) return null;

        // 优先选择陆地，其次水面
        candidates.sort(Comparator.comparing(TeleportCandidate::isWater));

        // 取第一个（优先级最高的候选）
        boolean bestIsWater = candidates.get(0).isWater;

        // 找到所有同优先级的候选
        var bestCandidates = new ArrayList<TeleportCandidate>();
        for (var candidate : candidates) {
            if (candidate.isWater == bestIsWater) {
                bestCandidates.add(candidate);
            } else {
                break;
            }
        }

        // 在同优先级中随机选取
        TeleportCandidate chosen = bestCandidates.get(mob.getRandom().nextInt(bestCandidates.size()));
        return chosen.position;
    }

    /**
     * Candidate spot with the height offset it was found at and whether it only qualified with
     * water allowed.
     */
    private static class TeleportCandidate {
        final Vec3 position;
        final int heightDiff;
        final boolean isWater;

        TeleportCandidate(Vec3 position, int heightDiff, boolean isWater) {
            this.position = position;
            this.heightDiff = heightDiff;
            this.isWater = isWater;
        }

        public int heightDiff() {
            return heightDiff;
        }

        public boolean isWater() {
            return isWater;
        }
    }

    /**
     * Requires solid ground, or water when allowed, under the spot; then moves the entity's own
     * box to the spot and rejects it if any overlapped block has a collision shape, holds any
     * fluid other than water, holds water while water is not allowed, or if another living
     * non-spectator entity overlaps the box.
     */
    private boolean isSafeTeleportLocation(BlockPos blockPos, Vec3 targetCenter, boolean allowWater) {
        LivingEntity actualEntity = getActualEntity();
        Level level = actualEntity.level();

        BlockPos below = blockPos.below();
        BlockState blockStateBelow = level.getBlockState(below);
        FluidState fluidStateBelow = level.getFluidState(below);

        boolean solidBase = blockStateBelow.isSolid();
        boolean waterBase = fluidStateBelow.is(FluidTags.WATER) || blockStateBelow.is(Blocks.WATER);

        if (!solidBase && !(allowWater && waterBase)) {
            return false;
        }

        Vec3 offset = targetCenter.subtract(actualEntity.position());
        AABB targetBox = actualEntity.getBoundingBox().move(offset);

        if (!level.noCollision(actualEntity, targetBox)) {
            return false;
        }

        // The 0.0001 subtraction keeps a box edge lying exactly on a block boundary from counting
        // the next block: maxX 11.0 floors to 10, not 11.
        int minX = Mth.floor(targetBox.minX);
        int maxX = Mth.floor(targetBox.maxX - 0.0001D);
        int minY = Mth.floor(targetBox.minY);
        int maxY = Mth.floor(targetBox.maxY - 0.0001D);
        int minZ = Mth.floor(targetBox.minZ);
        int maxZ = Mth.floor(targetBox.maxZ - 0.0001D);

        for (BlockPos checkPos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(checkPos);
            FluidState fluidState = level.getFluidState(checkPos);

            if (!state.getCollisionShape(level, checkPos).isEmpty()) {
                return false;
            }

            if (fluidState.isEmpty()) {
                continue;
            }

            if (fluidState.is(FluidTags.WATER)) {
                if (!allowWater) {
                    return false;
                }
                continue;
            }

            return false;
        }

        if (!level.getEntities(actualEntity, targetBox,
                entity -> entity.isAlive() && entity != actualEntity && !entity.isSpectator()).isEmpty()) {
            return false;
        }

        return true;
    }
}
