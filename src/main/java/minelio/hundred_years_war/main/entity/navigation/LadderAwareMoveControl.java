/*
 * Replaces the standard per-tick movement with direct velocity writes while a mob is on a ladder
 * or about to descend one, and uses the standard controller everywhere else. Each tick first sends
 * strafing inside a SableEntityRotationCompat sub-level to a rotated velocity write. It then picks
 * either ladder handling or the inherited tick. Finally, for spinning or whirlwind mobs, it
 * restores their rotation and may push them toward the wanted point. Ladder handling follows the
 * navigation path's next node, skips vertical nodes it has already reached, rebuilds a missing
 * path, and shares the inherited operation, wanted coordinates and speedModifier with the
 * inherited tick.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class LadderAwareMoveControl extends MoveControl {
    /**
     * Upward velocity per tick, in blocks, while climbing toward a higher node. Ladder handling
     * adds 0.1 when that node is an adjacent platform less than 1.5 blocks up.
     */
    private static final double LADDER_CLIMB_SPEED = 0.2;
    /**
     * Size of the downward velocity per tick for every descending ladder step; ladder handling
     * applies it as a negative y.
     */
    private static final double LADDER_DESCEND_SPEED = 0.3;
    private static final double HORIZONTAL_MOVE_THRESHOLD = 0.3;

    public LadderAwareMoveControl(Mob mob) {
        super(mob);
    }

    /**
     * Ends a strafe only if one is active, so a pending MOVE_TO survives. The zeroed inputs stop
     * any sidestep on the mob's next movement update.
     */
    public void clearStrafeState() {
        if (this.operation == Operation.STRAFE) {
            this.operation = Operation.WAIT;
        }

        this.strafeForwards = 0.0F;
        this.strafeRight = 0.0F;
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);
    }

    /**
     * Points the wanted coordinates at the mob's own position, so later reads of them measure zero
     * distance. Setting speedModifier to 0 also fails the speedModifier > 0 check that the
     * whirlwind push in tick needs.
     */
    public void clearMoveTarget() {
        this.operation = Operation.WAIT;
        this.speedModifier = 0.0;
        this.wantedX = this.mob.getX();
        this.wantedY = this.mob.getY();
        this.wantedZ = this.mob.getZ();
        this.strafeForwards = 0.0F;
        this.strafeRight = 0.0F;
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);
        this.mob.setSpeed(0.0F);
    }

    @Override
    public void tick() {
        // In a sub-level the strafe is fully handled by a direct velocity write. Elsewhere the
        // strafe falls through to the branches below, which end in the inherited tick.
        if (this.operation == Operation.STRAFE && this.handleSableStrafeMovement()) {
            return;
        }

        // Yaw, body and head rotation are saved before movement runs and put back afterwards. This
        // keeps the ladder and inherited logic from turning a spinning mob toward its target.
        boolean keepYaw = this.isWhirlwindMovementActive();
        // Spin movement is only allowed when the mob is spinning and its target is beyond half its
        // attack reach.
        boolean allowSpinMovement = keepYaw && this.shouldApplyWhirlwindMovement();
        boolean shouldDescendFromTop = this.shouldUseLadderTopDescent();
        // The pending target and wanted point are captured now because the branches below can
        // reset operation to WAIT. Ladder handling does this explicitly after every motion write.
        boolean hadMoveTarget = this.operation == Operation.MOVE_TO || this.hasActiveMovementTarget();
        double targetX = this.wantedX;
        double targetY = this.wantedY;
        double targetZ = this.wantedZ;
        float prevYRot = 0.0F;
        float prevBodyRot = 0.0F;
        float prevHeadRot = 0.0F;
        if (keepYaw) {
            prevYRot = this.mob.getYRot();
            prevBodyRot = this.mob.yBodyRot;
            prevHeadRot = this.mob.yHeadRot;
        }

        // 检查是否在梯子上或平台上
        if (shouldDescendFromTop || this.isOnLadder()) {
            // 使用梯子专用的移动逻辑
            this.handleLadderMovement();
        } else if (this.isStandingOnPlatform() || this.isAtLadderTopNearPlatform()) {
            // 在平台上时，使用默认移动控制
            super.tick();
        } else {
            // 默认行为
            super.tick();
        }
        // Restores the saved rotation. It then optionally overrides the horizontal velocity for an
        // out-of-range spinning mob that still had a target, had a positive speed and is not on a
        // ladder.
        if (keepYaw) {
            this.mob.setYRot(prevYRot);
            this.mob.yBodyRot = prevBodyRot;
            this.mob.yHeadRot = prevHeadRot;
            if (allowSpinMovement && hadMoveTarget && this.speedModifier > 0.0 && !this.isOnLadder()) {
                double dx = targetX - this.mob.getX();
                double dz = targetZ - this.mob.getZ();
                double horizontalDist = Math.sqrt(dx * dx + dz * dz);
                // Skips the push when the wanted point is practically underfoot, which avoids
                // dividing by a near-zero distance.
                if (horizontalDist > 1.0E-4) {
                    // Example: speedModifier 1.0 and movement speed 0.3 give 0.15 blocks per tick
                    // toward the wanted point. The current vertical velocity is kept.
                    double speed = this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.5;
                    Vec3 move = new Vec3(dx / horizontalDist * speed, 0.0, dz / horizontalDist * speed);
                    Vec3 current = this.mob.getDeltaMovement();

                    this.mob.setDeltaMovement(move.x, current.y, move.z);
                }
            }
        }
    }

    /**
     * True when either of the two spinning-attack mob types is currently in its spin or whirlwind
     * state.
     */
    private boolean isWhirlwindMovementActive() {
        return this.mob instanceof BanditExecutionerEntity axeman && axeman.isSpinning()
            || this.mob instanceof DesertRaiderBossEntity boss && boss.isWhirlwind();
    }

    /**
     * Requires a combat mob in its spin state with a live, non-removed target farther than half
     * its attack reach. Example: reach 4 gives a half reach of 2 and a squared limit of 4, so a
     * squared distance of 5 returns true.
     */
    private boolean shouldApplyWhirlwindMovement() {
        if (!(this.mob instanceof BaseCombatEntity combat) || !this.isWhirlwindMovementActive()) {
            return false;
        }

        LivingEntity target = this.getCombatTargetForPursuitMovement();
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return false;
        }

        double attackReach = combat.getAttackReach() * 0.5;
        double attackReachSq = attackReach * attackReach;

        return combat.distanceToSqr(target) > attackReachSq;
    }

    /**
     * A BaseCombatEntity prefers its getHywTargetForPursuitMovement result. It falls back to the
     * plain getTarget only when both Hyw lookups are null, so a set getHywTarget with no pursuit
     * target yields null. Other mobs use getTarget directly.
     */
    private LivingEntity getCombatTargetForPursuitMovement() {
        if (this.mob instanceof BaseCombatEntity combatEntity) {
            LivingEntity target = combatEntity.getHywTargetForPursuitMovement();
            if (target == null && combatEntity.getHywTarget() == null) {
                target = combatEntity.getTarget();
            }

            return target;
        }

        return this.mob.getTarget();
    }

    /**
     * Returns false outside a sub-level so tick carries on normally. Inside one, it turns the
     * strafe input into a world-space velocity, zeroes the mob's own inputs so they add no second
     * push, and sets operation to WAIT so each strafe request is applied once.
     */
    private boolean handleSableStrafeMovement() {
        if (!SableEntityRotationCompat.isInSableSubLevel(this.mob)) {
            return false;
        }

        float speed = (float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        float forward = this.strafeForwards;
        float right = this.strafeRight;
        float inputLength = Mth.sqrt(forward * forward + right * right);
        // The input length is clamped to at least 1 so small inputs are not scaled up. Example:
        // forward 1 and right 1 give a length of √2, so each axis gets speed/√2 and the diagonal
        // speed equals speed.
        if (inputLength < 1.0F) {
            inputLength = 1.0F;
        }

        inputLength = speed / inputLength;
        forward *= inputLength;
        right *= inputLength;
        float yaw = this.mob.getYRot() * Mth.DEG_TO_RAD;
        float sin = Mth.sin(yaw);
        float cos = Mth.cos(yaw);
        // Rotates the input by yaw into local x/z. At yaw 0, sin is 0 and cos is 1, so localX =
        // right and localZ = forward.
        double localX = right * cos - forward * sin;
        double localZ = forward * cos + right * sin;
        // The offset is computed in the mob's local frame and projected to world axes, so the
        // velocity stays correct when that frame is rotated.
        Vec3 worldMove = SableEntityRotationCompat.projectLocalOffsetToWorld(this.mob, new Vec3(localX, 0.0, localZ));
        Vec3 currentMotion = this.mob.getDeltaMovement();

        this.mob.setDeltaMovement(worldMove.x, currentMotion.y, worldMove.z);
        this.mob.setSpeed(speed);
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);
        this.operation = Operation.WAIT;
        return true;
    }

    /**
     * Writes the whole velocity for one ladder tick, aimed at the path's next node. It then clears
     * the operation so the inherited tick does not act on the same request.
     */
    private void handleLadderMovement() {
        // 如果以前从未设置过移动目标，并且没有路径，则停止移动。
        // 否则，原版控制会接管。
        if (this.operation != Operation.MOVE_TO) {
            // With no path and no MOVE_TO, the method either hands off to the inherited tick or
            // cancels vertical velocity to hold on the ladder. Note the precedence: the second
            // test is isAtLadderTopNearPlatform() && !shouldUseLadderTopDescent().
            if (!this.hasActiveMovementTarget()) {
                if (this.isStandingOnPlatform() || this.isAtLadderTopNearPlatform() && !this.shouldUseLadderTopDescent()) {
                    // 在平台上或梯顶靠近平台，让原版处理
                    super.tick();
                    return;
                }
                this.mob.setDeltaMovement(this.mob.getDeltaMovement().multiply(1.0, 0.0, 1.0));
                return;
            }
            // A live path exists, so the request is marked as an active move before the path is
            // followed.
            this.operation = Operation.MOVE_TO;
        }

        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation.getPath();

        // A missing or finished path is rebuilt. If that fails, all velocity is zeroed so the mob
        // hangs in place.
        if (path == null || path.isDone()) {
            // 尝试重新创建路径
            if (!this.tryCreateNewPath()) {
                this.stopOnLadder();
                return;
            }
            path = navigation.getPath();
        }

        Node nextNode = this.getNextPathNode(path);
        if (nextNode == null) {
            this.stopOnLadder();
            return;
        }

        // When the mob already stands at a vertical node, the path index moves forward and the
        // next node is read again. Without this, the mob would keep aiming at the cell it already
        // occupies.
        if (this.advanceReachedVerticalTraversalNode(path, nextNode)) {
            nextNode = this.getNextPathNode(path);
            if (nextNode == null) {
                this.stopOnLadder();
                return;
            }
        }

        Vec3 nodePos = new Vec3(nextNode.x + 0.5, nextNode.y, nextNode.z + 0.5);
        // Reaching an adjacent platform ends navigation. The velocity is left untouched this tick.
        if (this.hasReachedPlatformTarget(nodePos)) {
            // 已到达目标平台，停止移动
            navigation.stop();
            return;
        }

        Vec3 targetPos = new Vec3(nextNode.x + 0.5, nextNode.y, nextNode.z + 0.5);
        // Distances and the choice of case use the pathing-frame position. Velocity direction uses
        // world positions, so the motion points correctly when the two frames differ.
        Vec3 currentPos = this.getCurrentPathingPosition();
        Vec3 worldTargetPos = SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), targetPos);
        Vec3 currentWorldPos = this.mob.position();

        // 计算移动方向和距离
        double dx = targetPos.x - currentPos.x;
        double dy = targetPos.y - currentPos.y;
        double dz = targetPos.z - currentPos.z;
        double worldDx = worldTargetPos.x - currentWorldPos.x;
        double worldDz = worldTargetPos.z - currentWorldPos.z;

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        double worldHorizontalDist = Math.sqrt(worldDx * worldDx + worldDz * worldDz);

        // 旋转实体面向目标
        if (horizontalDist > 0.1) {
            // Turns at most 90 degrees per tick. Subtracting 90 converts the atan2 angle into the
            // mob's yaw convention. Below 0.1 blocks of horizontal distance the yaw is kept, which
            // avoids jitter from tiny offsets.
            this.mob.setYRot(this.rotlerp(this.mob.getYRot(), (float)(Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F, 90.0F));
        }

        // 设置移动向量：水平移动逻辑更宽容，仅在下方梯子能安全接住自己时才降速投影。
        Vec3 motion = Vec3.ZERO;
        // More than 0.05 blocks of height difference counts as vertical movement. If neither this
        // nor the horizontal case applies, motion stays zero and the mob is held still this tick.
        if (Math.abs(dy) > 0.05) {
            // 需要垂直移动（梯子或平台）
            BlockPos targetBlockPos = BlockPos.containing(targetPos);
            boolean isPlatformTarget = this.isAdjacentPlatform(targetBlockPos);

            if (dy > 0) {
                // 向上移动 - 标准梯子/平台攀爬，水平移动降速到原来的 0.3 倍
                double verticalSpeed = isPlatformTarget && dy < 1.5 ? LADDER_CLIMB_SPEED + 0.1 : LADDER_CLIMB_SPEED;

                // Example: horizontalDist 0.4 and speedModifier 1.0 give min(0.4, 0.1) × 1.0 × 0.3
                // = 0.03 blocks per tick. At a distance of 0.05 this drops to 0.015.
                double horizontalSpeed = Math.min(horizontalDist, 0.1) * this.speedModifier * 0.3; // 降速到原来的0.3倍
                // Below 0.01 blocks of world distance, the direction normal would be unstable, so
                // only vertical motion is applied.
                if (worldHorizontalDist > 0.01) {
                    motion = new Vec3(
                            (worldDx / worldHorizontalDist) * horizontalSpeed,
                            verticalSpeed,
                            (worldDz / worldHorizontalDist) * horizontalSpeed
                    );
                } else {
                    // 水平距离过小，只垂直移动
                    motion = new Vec3(0, verticalSpeed, 0);
                }
            } else {
                // 向下移动 - 只有下方路径为梯子或梯子入口时才使用更低的水平速度
                double verticalSpeed = -LADDER_DESCEND_SPEED;

                // When descending onto a ladder path, horizontal speed is capped at 0.05 × 0.5 =
                // 0.025 whatever the speedModifier, which keeps the mob over the column below.
                if (this.isTargetOnLadderPath(targetBlockPos)) {
                    double safeHorizontalSpeed = Math.min(horizontalDist, 0.05) * 0.5;
                    if (worldHorizontalDist > 0.002) {
                        motion = new Vec3(
                                (worldDx / worldHorizontalDist) * safeHorizontalSpeed,
                                verticalSpeed,
                                (worldDz / worldHorizontalDist) * safeHorizontalSpeed
                        );
                    } else {
                        // 水平距离过小，只垂直移动
                        motion = new Vec3(0, verticalSpeed, 0);
                    }
                } else {
                    // For other descents the horizontal drift is capped at 0.08 × speedModifier ×
                    // 0.2. At speedModifier 1.0 that is at most 0.016 blocks per tick.
                    double horizontalSpeed = Math.min(horizontalDist, 0.08) * this.speedModifier * 0.2;
                    motion = new Vec3(
                            worldHorizontalDist > 0.002 ? (worldDx / worldHorizontalDist) * horizontalSpeed : 0,
                            verticalSpeed,
                            worldHorizontalDist > 0.002 ? (worldDz / worldHorizontalDist) * horizontalSpeed : 0
                    );
                }
            }
        } else if (horizontalDist > 0.1) {
            // 主要是水平移动（例如，跳上平台）
            BlockPos targetBlockPos = BlockPos.containing(targetPos);
            // A level step onto an adjacent platform gets a small 0.1 upward component to lift the
            // mob over the edge, plus a horizontal speed of 0.2 × speedModifier.
            if (this.isAdjacentPlatform(targetBlockPos)) {
                // 使用跳跃上升到平台
                double moveSpeed = this.speedModifier * 0.2;
                double jumpHeight = 0.1;
                motion = new Vec3(
                    worldHorizontalDist > 0.002 ? (worldDx / worldHorizontalDist) * moveSpeed : 0,
                    jumpHeight,
                    worldHorizontalDist > 0.002 ? (worldDz / worldHorizontalDist) * moveSpeed : 0
                );
            } else {
                // 普通水平移动
                double moveSpeed = this.speedModifier * 0.1;
                // Plain horizontal movement on the ladder uses 0.1 × speedModifier with no
                // vertical component.
                motion = new Vec3(
                    worldHorizontalDist > 0.002 ? (worldDx / worldHorizontalDist) * moveSpeed : 0,
                    0,
                    worldHorizontalDist > 0.002 ? (worldDz / worldHorizontalDist) * moveSpeed : 0
                );
            }
        }

        // 应用移动 - 直接覆盖默认移动逻辑
        this.mob.setDeltaMovement(motion);

        // 禁用默认移动控制输出
        this.mob.setZza(0.0F);
        // The inputs are zeroed so the mob's own movement does not add to the velocity written
        // above.
        this.mob.setXxa(0.0F);
        // Jumping is turned off so no jump impulse is added on top of the written velocity.
        this.mob.setJumping(false);

        // 清除待定移动以防止默认控制干扰
        this.operation = Operation.WAIT;
    }

    /**
     * Zeroes all three axes, including y, so gravity does not pull the mob off the ladder this
     * tick. The operation is left as it is.
     */
    private void stopOnLadder() {
        this.mob.setDeltaMovement(0, 0, 0);
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);
        this.mob.setJumping(false);
    }

    /**
     * Counts as on a ladder only when none of safe ground, platform or ladder-top-with-platform
     * holds, and a climbable block is at or just below the current cell.
     */
    private boolean isOnLadder() {
        // 检查实体是否在梯子块上或与梯子块接触
        if (this.isOnSafeGround()) {
            return false;
        }
        // 检查实体是否在平台上（排除平台）
        if (this.isStandingOnPlatform()) {
            return false;
        }
        // 额外检查：如果在梯顶附近有平台，不要启用卡梯逻辑
        if (this.isAtLadderTopNearPlatform()) {
            return false;
        }
        BlockPos pos = this.getCurrentPathingBlockPos();
        boolean hasClimbableBlock = VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos)) ||
               VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos.below()));
        return hasClimbableBlock;
    }

    /**
     * Needs some vertical traversal at or below the mob. The downward decision then comes from the
     * next path node if there is one, else from the navigation target, else from wantedY, each
     * compared with the current block y.
     */
    private boolean shouldUseLadderTopDescent() {
        BlockPos currentPos = this.getCurrentPathingBlockPos();
        if (!this.hasVerticalTraversalBelow(currentPos)) {
            return false;
        }

        Path path = this.mob.getNavigation().getPath();
        Node nextNode = this.getNextPathNode(path);
        if (nextNode != null) {
            BlockPos targetPos = new BlockPos(nextNode.x, nextNode.y, nextNode.z);
            return targetPos.getY() < currentPos.getY() && this.isTargetOnLadderPath(targetPos);
        }

        BlockPos navigationTarget = this.mob.getNavigation().getTargetPos();
        if (navigationTarget != null && navigationTarget.getY() < currentPos.getY()) {
            return true;
        }

        return this.wantedY < currentPos.getY();
    }

    /**
     * When the index has run off the end, the last node is returned. Example: with 5 nodes, index
     * 5 returns node 4, index 0 returns node 0, and an empty path returns null.
     */
    private Node getNextPathNode(Path path) {
        if (path == null) {
            return null;
        }
        int nextIndex = path.getNextNodeIndex();
        if (nextIndex < path.getNodeCount()) {
            return path.getNode(nextIndex);
        }
        if (nextIndex > 0 && nextIndex - 1 < path.getNodeCount()) {
            return path.getNode(nextIndex - 1);
        }
        return null;
    }

    /**
     * The target must be within 2 blocks vertically and at most one block along a single axis,
     * never diagonal; the mob's own column also counts. It must be passable with center support
     * under it.
     */
    private boolean isAdjacentPlatform(BlockPos targetPos) {
        BlockPos currentPos = this.getCurrentPathingBlockPos();
        if (Math.abs(targetPos.getY() - currentPos.getY()) > 2) {
            return false;
        }

        int dx = Math.abs(targetPos.getX() - currentPos.getX());
        int dz = Math.abs(targetPos.getZ() - currentPos.getZ());

        if ((dx <= 1 && dz == 0) || (dx == 0 && dz <= 1)) {
            return TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(targetPos)) &&
                   PathSurfaceSupport.hasCenterSupport(this.mob.level(), targetPos.below());
        }

        return false;
    }

    /**
     * Needs passable headroom above the current cell and feet within 0.3 of the nearest support
     * floor. A NaN floor means no floor was found, which gives false.
     */
    private boolean isStandingOnPlatform() {
        // 检查实体是否在平台上（固体方块），而不是梯子上
        BlockPos currentPos = this.getCurrentPathingBlockPos();
        boolean hasHeadroom = TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(currentPos.above()));
        Vec3 entityPos = this.getCurrentPathingPosition();
        double floorY = PathSurfaceSupport.getNearestSupportFloorLevel(this.mob.level(), currentPos, entityPos.y);
        boolean isNearGround = !Double.isNaN(floorY) && Math.abs(entityPos.y - floorY) < 0.3;
        return hasHeadroom && isNearGround;
    }

    /**
     * Applies when the ladder ends here, meaning a climbable block at or below but not above. It
     * also needs a standable platform in one of the four horizontal neighbours or one block above
     * one of them.
     */
    private boolean isAtLadderTopNearPlatform() {
        // 检查实体是否在梯顶附近，且附近有平台（排除下方梯子）
        BlockPos currentPos = this.getCurrentPathingBlockPos();
        // 检查当前位置和下方是否有梯子
        boolean hasLadderBelow = VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos)) ||
                                VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos.below()));
        // 检查是否已经接近梯顶（上方没有梯子）
        boolean noLadderAbove = !VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos.above()));
        if (hasLadderBelow && noLadderAbove) {
            // 检查周围是否有平台
            Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
            for (Direction dir : directions) {
                BlockPos adjacentPos = currentPos.relative(dir);
                // 检查相邻位置是否有平台
                if (isPlatformAccessible(adjacentPos)) {
                    return true;
                }
                // 检查相邻位置上方是否有平台
                BlockPos adjacentAbove = adjacentPos.above();
                if (isPlatformAccessible(adjacentAbove)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A platform needs center support plus two passable cells above it for the mob's body.
     */
    private boolean isPlatformAccessible(BlockPos pos) {
        // 检查位置是否是可站立的平台
        boolean isSolidBlock = PathSurfaceSupport.hasCenterSupport(this.mob.level(), pos);
        boolean hasSpace1 = TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(pos.above()));
        boolean hasSpace2 = TrapdoorPathingHelper.isPassableForNavigation(this.mob.level().getBlockState(pos.above(2)));
        return isSolidBlock && hasSpace1 && hasSpace2;
    }

    /**
     * A target below only counts when it is in the same column and canDescendDirectly allows the
     * drop. Other targets count if they are a ladder cell or sit on a climbable block. Failing
     * that, they need an unbroken ladder column up to them.
     */
    private boolean isTargetOnLadderPath(BlockPos targetPos) {
        if (targetPos == null) {
            return false;
        }

        BlockPos currentBlockPos = this.getCurrentPathingBlockPos();
        if (targetPos.getY() < currentBlockPos.getY()) {
            return targetPos.getX() == currentBlockPos.getX()
                && targetPos.getZ() == currentBlockPos.getZ()
                && VerticalTraversalHelper.canDescendDirectly(this.mob.level(), currentBlockPos, targetPos, this.getTraversalHeight(), this.mob.getMaxFallDistance());
        }

        if (VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), targetPos)) {
            return true;
        }

        if (VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(targetPos.below()))) {
            return true;
        }

        Vec3 currentPos = this.getCurrentPathingPosition();
        int currentY = Mth.floor(currentPos.y);
        int targetY = targetPos.getY();

        if (targetPos.getX() != Mth.floor(currentPos.x) || targetPos.getZ() != Mth.floor(currentPos.z)) {
            return false;
        }

        int minY = Math.min(currentY, targetY);
        int maxY = Math.max(currentY, targetY);

        // Example: current y 64 and target y 66 in the same column. Cells 64 and 65 must be ladder
        // cells, and 66 may instead be a passable ladder entry.
        for (int y = minY; y <= maxY; y++) {
            BlockPos checkPos = new BlockPos(targetPos.getX(), y, targetPos.getZ());
            if (!VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), checkPos)) {
                if (y == maxY && VerticalTraversalHelper.isPassableLadderEntry(this.mob.level(), checkPos, this.getTraversalHeight())) {
                    continue;
                }
                return false;
            }
        }

        return true;
    }

    /**
     * True if any of five checks finds a climbable block, a ladder cell, a ladder entry, or a
     * climbable within the mob's maximum fall distance below.
     */
    private boolean hasVerticalTraversalBelow(BlockPos pos) {
        return VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos))
            || VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos.below()))
            || VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), pos)
            || VerticalTraversalHelper.isPassableLadderEntry(this.mob.level(), pos, this.getTraversalHeight())
            || VerticalTraversalHelper.hasClimbableBelow(this.mob.level(), pos, this.mob.getMaxFallDistance());
    }

    private int getTraversalHeight() {
        // Example: a bounding-box height of 1.95 gives floor(2.95) = 2 cells. The result is never
        // below 1.
        return Math.max(1, Mth.floor(this.mob.getBbHeight() + 1.0F));
    }

    /**
     * The target must be an adjacent platform. The mob must be within 0.6 horizontally and 0.5
     * vertically of it, with a support floor found under it.
     */
    private boolean hasReachedPlatformTarget(Vec3 targetPos) {
        Vec3 currentPos = this.getCurrentPathingPosition();
        BlockPos targetBlockPos = BlockPos.containing(targetPos);
        if (!this.isAdjacentPlatform(targetBlockPos)) {
            return false;
        }

        double horizontalDist = Math.sqrt(Math.pow(currentPos.x - targetPos.x, 2) + Math.pow(currentPos.z - targetPos.z, 2));
        double verticalDist = Math.abs(currentPos.y - targetPos.y);

        boolean isWithinRange = horizontalDist < 0.6 && verticalDist < 0.5;
        BlockPos currentBlockPos = this.getCurrentPathingBlockPos();
        boolean isOnSolidGround = !Double.isNaN(PathSurfaceSupport.getNearestSupportFloorLevel(this.mob.level(), currentBlockPos, currentPos.y));
        return isWithinRange && isOnSolidGround;
    }

    /**
     * Advances only for vertical traversal nodes the mob is within 0.45 blocks of horizontally
     * (0.2025 is 0.45 squared). The index is capped at the node count.
     */
    private boolean advanceReachedVerticalTraversalNode(Path path, Node node) {
        if (path == null || node == null || path.isDone()) {
            return false;
        }

        BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
        if (!this.isVerticalTraversalTarget(nodePos)) {
            return false;
        }

        Vec3 currentPos = this.getCurrentPathingPosition();
        double dx = node.x + 0.5 - currentPos.x;
        double dz = node.z + 0.5 - currentPos.z;
        if (dx * dx + dz * dz > 0.2025) {
            return false;
        }

        double dy = node.y - currentPos.y;
        boolean reached;
        // The height test depends on the node's side. Example: a node at y 63 while the mob is at
        // 64.2 counts as reached once y is at most 63.35. A node in the mob's own level needs to
        // be within 0.35.
        if (node.y < Mth.floor(currentPos.y)) {
            reached = currentPos.y <= node.y + 0.35;
        } else if (node.y > Mth.floor(currentPos.y)) {
            reached = currentPos.y >= node.y - 0.35;
        } else {
            reached = Math.abs(dy) <= 0.35;
        }

        if (!reached) {
            return false;
        }

        path.setNextNodeIndex(Math.min(path.getNextNodeIndex() + 1, path.getNodeCount()));
        return true;
    }

    /**
     * Covers ladder cells, ladder entries, and standable landings directly below in the mob's own
     * column.
     */
    private boolean isVerticalTraversalTarget(BlockPos pos) {
        BlockPos currentPos = this.getCurrentPathingBlockPos();
        return VerticalTraversalHelper.isLadderTraversalCell(this.mob.level(), pos)
            || VerticalTraversalHelper.isPassableLadderEntry(this.mob.level(), pos, this.getTraversalHeight())
            || (pos.getX() == currentPos.getX()
                && pos.getZ() == currentPos.getZ()
                && pos.getY() < currentPos.getY()
                && VerticalTraversalHelper.isStandableLanding(this.mob.level(), pos, this.getTraversalHeight()));
    }

    /**
     * A live, unfinished path or a pending MOVE_TO both count as a movement target.
     */
    private boolean hasActiveMovementTarget() {
        Path path = this.mob.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            return true;
        }
        if (this.operation == Operation.MOVE_TO) {
            return true;
        }
        return false;
    }

    /**
     * Tries sources in order: the wanted point when MOVE_TO is pending, then the navigation's
     * target position, then the pursuit target, which is logged first. handleLadderMovement sets
     * MOVE_TO before calling this, so from there the wanted point is used.
     */
    private boolean tryCreateNewPath() {
        PathNavigation navigation = this.mob.getNavigation();

        if (!(navigation instanceof BaseCombatNavigation combatNav)) {
            return this.tryBasicPathRecreation();
        }

        // 根据之前的操作设置尝试创建新路径。
        if (this.operation == Operation.MOVE_TO) {
            return combatNav.moveTo(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
        } else if (navigation.getTargetPos() != null) {
            BlockPos targetPos = navigation.getTargetPos();
            return combatNav.moveTo(targetPos.getX(), targetPos.getY(), targetPos.getZ(), this.speedModifier);
        } else {
            // 尝试跟随目标
            LivingEntity combatTarget = this.getCombatTargetForPursuitMovement();
            if (combatTarget != null) {
                if (this.mob instanceof BaseCombatEntity combatEntity) {
                    combatEntity.logMoveAttackNavigationWrite(
                        "LadderAwareMoveControl.advancedRecreationCombatTarget",
                        combatTarget.blockPosition(),
                        this.speedModifier
                    );
                }

                return combatNav.moveTo(combatTarget, this.speedModifier);
            }
        }

        return false;
    }

    /**
     * Used when the navigation is not a BaseCombatNavigation. It has the same order minus the
     * navigation target position.
     */
    private boolean tryBasicPathRecreation() {
        PathNavigation navigation = this.mob.getNavigation();

        if (this.operation == Operation.MOVE_TO) {
            return navigation.moveTo(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
        } else {
            LivingEntity combatTarget = this.getCombatTargetForPursuitMovement();
            if (combatTarget != null) {
                if (this.mob instanceof BaseCombatEntity combatEntity) {
                    combatEntity.logMoveAttackNavigationWrite(
                        "LadderAwareMoveControl.basicRecreationCombatTarget",
                        combatTarget.blockPosition(),
                        this.speedModifier
                    );
                }

                return navigation.moveTo(combatTarget, this.speedModifier);
            }
        }

        return false;
    }

    /**
     * Clamps the wrapped angle difference to ±maxDelta and keeps the result within 0 to 360.
     * Example: current 350 and target 10 wrap to +20, and 370 becomes 10.
     */
    protected float rotlerp(float current, float target, float maxDelta) {
        float delta = Mth.wrapDegrees(target - current);
        if (delta > maxDelta) {
            delta = maxDelta;
        }
        if (delta < -maxDelta) {
            delta = -maxDelta;
        }

        float result = current + delta;
        if (result < 0.0F) {
            result += 360.0F;
        } else if (result > 360.0F) {
            result -= 360.0F;
        }

        return result;
    }
    
    /**
     * 检查实体是否在非梯子类型的安全地面上
     */
    private boolean isOnSafeGround() {
        // Stricter than isStandingOnPlatform. It needs onGround, a support floor within 0.1, no
        // climbable block at or below the mob, and no climbable block within three blocks in any
        // of the four directions.
        BlockPos currentPos = this.getCurrentPathingBlockPos();
        BlockPos belowPos = currentPos.below();
        
        // 1. 检查实体是否在地面上（onGround状态）
        if (!this.mob.onGround()) {
            return false;
        }
        
        // 2. 检查下方是否有支撑面
        if (Double.isNaN(PathSurfaceSupport.getNearestSupportFloorLevel(this.mob.level(), currentPos, this.getCurrentPathingPosition().y))) {
            return false;
        }
        
        // 3. 检查当前位置和下方都不是可攀爬块（梯子、藤蔓等）
        if (VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(currentPos)) ||
            VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(belowPos))) {
            return false;
        }
        
        // 4. 检查四个方向3格以内是否有梯子（实体可能在梯子旁边）
        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        // Checks 4 directions × 3 distances × 3 heights, which is 36 cells. Any climbable block
        // found makes the mob count as possibly beside a ladder.
        for (Direction dir : directions) {
            for (int i = 1; i <= 3; i++) {
                BlockPos checkPos = currentPos.relative(dir, i);
                if (VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(checkPos)) ||
                    VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(checkPos.below())) ||
                    VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(checkPos.above()))) {
                    return false;
                }
            }
        }
        
        // 5. 检查实体Y坐标是否正常（避免在空气中悬浮）
        Vec3 entityPos = this.getCurrentPathingPosition();
        // Looks up the same floor as step 2 again to measure how far the feet are from it.
        double expectedY = PathSurfaceSupport.getNearestSupportFloorLevel(this.mob.level(), currentPos, entityPos.y);
        if (Double.isNaN(expectedY)) {
            return false;
        }
        
        if (Math.abs(entityPos.y - expectedY) > 0.1) {
            return false;
        }
        
        // 所有条件满足，实体在安全地面上
        return true;
    }

    private Vec3 getCurrentPathingPosition() {
        // Every distance and cell check in this class reads this position rather than the mob's
        // raw position.
        return SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
    }

    private BlockPos getCurrentPathingBlockPos() {
        return BlockPos.containing(this.getCurrentPathingPosition());
    }
}
