/*
 * Connects entities and positions to Sable sub-levels, which are movable coordinate spaces with
 * their own pose. It finds the Sable helper and its pose methods once, by reflection, and then
 * converts positions, offsets, directions and yaws between a sub-level's local frame and world
 * space. Most public methods call ensureInitialized first; when Sable is missing or a reflective
 * call throws, they return a neutral fallback such as the input unchanged, null, false, true or 0.
 * A sub-level object acts as the coordinate-space identity and is compared by reference, with null
 * meaning the plain world. Client rendering keeps per-entity yaw state in a weak map so that a
 * sub-level's rotation adds up across frames.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;

public final class SableEntityRotationCompat {
    /**
     * Margin kept from a block's bottom and top when isNavigableBlockTarget accepts a solid block.
     * A floor lying exactly at y+0 or y+1, give or take 1.0E-4, is rejected.
     */
    private static final double NAVIGATION_FLOOR_EPSILON = 1.0E-4;
    /**
     * initialized records that the one-time reflective lookup has run, whether it succeeded or
     * not, and available holds the outcome. Later calls just return available and never retry the
     * lookup.
     */
    private static boolean initialized;
    private static boolean available;
    /**
     * Receiver for the getTrackingOrVehicleSubLevel and getContaining methods, read from the
     * static HELPER field.
     */
    private static Object helper;
    /**
     * The required methods are resolved in ensureInitialized. The optional ones (containing-entity
     * lookup, local path, fall check, container lookup and tracking setter) stay null when their
     * class or method is missing, and every caller null-checks them before use.
     */
    private static Method getTrackingOrVehicleSubLevelMethod;
    private static Method getContainingEntityMethod;
    private static Method getContainingLevelPositionMethod;
    private static Method getContainingLevelVec3iMethod;
    /**
     * renderPose, logicalPose and getUniqueId are looked up lazily from the runtime class of the
     * first sub-level they are used with. That Method object is then reused for all later
     * sub-levels.
     */
    private static Method renderPoseWithPartialTicksMethod;
    private static Method renderPoseMethod;
    private static Method logicalPoseMethod;
    private static Method transformPositionVec3Method;
    private static Method transformPositionInverseVec3Method;
    private static Method orientationMethod;
    private static Method setLocalPathMethod;
    private static Method canFallAtLeastWithSubLevelsMethod;
    private static Method getSubLevelContainerMethod;
    private static Method getSubLevelByIdMethod;
    private static Method getUniqueIdMethod;
    private static Method setTrackingSubLevelMethod;

    /**
     * Rotation tracking per entity for getRenderYawOffset. Weak keys let an entry go away once
     * nothing else references its entity.
     */
    private static final Map<Entity, RotationState> ROTATION_STATES = new WeakHashMap<>();

    private SableEntityRotationCompat() {
    }

    /**
     * True when the entity has a tracking or vehicle sub-level, or else a containing one. False
     * without Sable and on any reflective failure.
     */
    public static boolean isInSableSubLevel(Entity entity) {
        if (entity == null || !ensureInitialized()) {
            return false;
        }

        try {
            return getSubLevel(entity) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The BlockPos form goes through the helper's getContaining(Level, Vec3i) overload, and the
     * Vec3 form below uses getContaining(Level, Position).
     */
    public static boolean isInSableSubLevel(Level level, BlockPos pos) {
        if (level == null || pos == null || !ensureInitialized()) {
            return false;
        }

        try {
            return getSubLevel(level, pos) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isInSableSubLevel(Level level, Vec3 pos) {
        if (level == null || pos == null || !ensureInitialized()) {
            return false;
        }

        try {
            return getSubLevel(level, pos) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Allowed when the entity and the target resolve to the same sub-level object, which includes
     * both being null (both in the world). It defaults to true when Sable is unavailable or the
     * lookup throws, so plain-world behaviour stays unchanged.
     */
    public static boolean shouldUseLongDistancePathing(Entity entity, BlockPos targetPos) {
        if (entity == null || targetPos == null || !ensureInitialized()) {
            return true;
        }

        try {
            Object entitySubLevel = getSubLevel(entity);
            Object targetSubLevel = getSubLevel(entity.level(), targetPos);
            return entitySubLevel == targetSubLevel;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Same-space checks compare sub-level objects by reference. They default to true, the opposite
     * of isInSableSubLevel, so without Sable everything counts as one world space.
     */
    public static boolean isInSameCoordinateSpace(Entity entity, Entity target) {
        if (entity == null || target == null || !ensureInitialized()) {
            return true;
        }

        try {
            return getSubLevel(entity) == getSubLevel(target);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return true;
        }
    }

    public static boolean isInSameCoordinateSpace(Entity entity, Vec3 targetPos) {
        if (entity == null || targetPos == null || !ensureInitialized()) {
            return true;
        }

        try {
            return getSubLevel(entity) == getSubLevel(entity.level(), targetPos);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Returns the sub-level as an opaque token for later comparison or conversion. Null stands for
     * world space, and also for Sable being missing or a failed lookup.
     */
    public static Object getCoordinateSpace(Entity entity) {
        if (entity == null || !ensureInitialized()) {
            return null;
        }

        try {
            return getSubLevel(entity);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    public static Object getCoordinateSpace(Level level, BlockPos pos) {
        if (level == null || pos == null || !ensureInitialized()) {
            return null;
        }

        try {
            return getSubLevel(level, pos);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    public static Object getCoordinateSpace(Level level, Vec3 pos) {
        if (level == null || pos == null || !ensureInitialized()) {
            return null;
        }

        try {
            return getSubLevel(level, pos);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Converts in two stages: from the source space to world through the source's logical pose,
     * then from world into the entity's sub-level through the inverse pose. With a null source and
     * the entity in sub-level S, only the second stage runs. With source S and the entity in the
     * world, only the first runs. Identical spaces return the input untouched.
     */
    public static Vec3 convertPositionToEntitySpace(Entity entity, Object sourceCoordinateSpace, Vec3 position) {
        if (entity == null || position == null || !ensureInitialized()) {
            return position;
        }

        try {
            Object targetCoordinateSpace = getSubLevel(entity);
            if (sourceCoordinateSpace == targetCoordinateSpace) {
                return position;
            }

            Vec3 worldPosition = sourceCoordinateSpace == null
                    ? position
                    : transformPosition(getLogicalPose(sourceCoordinateSpace), position);
            if (targetCoordinateSpace == null) {
                return worldPosition;
            }

            return transformWorldToLocal(targetCoordinateSpace, worldPosition);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return position;
        }
    }

    /**
     * Uses the logical pose of the given space, never the render pose. A null source means the
     * position is already in world coordinates.
     */
    public static Vec3 projectPositionToWorld(Level level, Object sourceCoordinateSpace, Vec3 position) {
        if (level == null || position == null || !ensureInitialized() || sourceCoordinateSpace == null) {
            return position;
        }

        try {
            return transformPosition(getLogicalPose(sourceCoordinateSpace), position);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return position;
        }
    }

    /**
     * Reverse of projectPositionToWorld for a known target space, using the inverse logical pose.
     */
    public static Vec3 mapWorldPositionToCoordinateSpace(Object targetCoordinateSpace, Vec3 worldPosition) {
        if (worldPosition == null || !ensureInitialized() || targetCoordinateSpace == null) {
            return worldPosition;
        }

        try {
            return transformWorldToLocal(targetCoordinateSpace, worldPosition);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return worldPosition;
        }
    }

    /**
     * When Sable is missing, only a null space (the world) matches, which fits every entity being
     * in world space.
     */
    public static boolean isInCoordinateSpace(Entity entity, Object coordinateSpace) {
        if (entity == null || !ensureInitialized()) {
            return coordinateSpace == null;
        }

        try {
            return getSubLevel(entity) == coordinateSpace;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return coordinateSpace == null;
        }
    }

    /**
     * 返回实体在其所在子级中的局部坐标（不在子级中时为世界坐标）。
     */
    public static Vec3 getEntityLogicalPosition(Entity entity) {
        return getLongDistancePathingPosition(entity);
    }

    /**
     * The first call performs the one-time reflective lookup.
     */
    public static boolean isAvailable() {
        return ensureInitialized();
    }

    /**
     * Records the sub-level's UUID together with the entity's position in that sub-level's local
     * frame, so restoreCoordinateSpaceAnchor can rebuild the placement from the id rather than
     * from an object reference. Returns null in world space or when the sub-level yields no UUID.
     */
    public static CoordinateSpaceAnchor captureCoordinateSpaceAnchor(Entity entity) {
        if (entity == null || !ensureInitialized()) {
            return null;
        }

        try {
            Object subLevel = getSubLevel(entity);
            if (subLevel == null) {
                return null;
            }

            UUID subLevelId = getSubLevelId(subLevel);
            if (subLevelId == null) {
                return null;
            }

            return new CoordinateSpaceAnchor(subLevelId, transformWorldToLocal(subLevel, entity.position()));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Resolves the id through the level's sub-level container. It is also false when the container
     * methods were not found.
     */
    public static boolean isCoordinateSpaceLoaded(Level level, UUID coordinateSpaceId) {
        if (level == null || coordinateSpaceId == null || !ensureInitialized()) {
            return false;
        }

        try {
            return getSubLevel(level, coordinateSpaceId) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Finds the sub-level by id, maps the stored local position through its logical pose into
     * world, moves the entity there and then sets the entity's tracking sub-level. The position is
     * set before the tracking call.
     */
    public static boolean restoreCoordinateSpaceAnchor(Entity entity, UUID coordinateSpaceId, Vec3 localPosition) {
        if (entity == null || coordinateSpaceId == null || localPosition == null
                || !ensureInitialized() || setTrackingSubLevelMethod == null) {
            return false;
        }

        try {
            Object subLevel = getSubLevel(entity.level(), coordinateSpaceId);
            if (subLevel == null) {
                return false;
            }
            Vec3 worldPosition = transformPosition(getLogicalPose(subLevel), localPosition);
            entity.setPos(worldPosition.x, worldPosition.y, worldPosition.z);
            // Invoked on the entity itself, so the entity must implement the movement-extension
            // interface whose method was resolved in ensureInitialized.
            setTrackingSubLevelMethod.invoke(entity, subLevel);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Takes the entity's local position and projects it back to world through the sub-level
     * containing that local point. Client levels use the render pose at partial tick 1.0, and
     * server levels use the logical pose.
     */
    public static Vec3 getEntityWorldPosition(Entity entity) {
        if (entity == null) {
            return Vec3.ZERO;
        }

        return projectCommandPositionToWorld(entity.level(), getEntityLogicalPosition(entity));
    }

    /**
     * The target's source space is whichever sub-level contains its coordinates. The result is
     * expressed in the entity's own space, ready for its navigation.
     */
    public static Vec3 resolveNavigationTarget(Entity entity, Vec3 targetPos) {
        if (entity == null || targetPos == null) {
            return targetPos;
        }
        return convertPositionToEntitySpace(entity, getCoordinateSpace(entity.level(), targetPos), targetPos);
    }

    /**
     * With a null entity or target the source space is null, and the conversion below handles the
     * nulls.
     */
    public static BlockPos resolveNavigationTarget(Entity entity, BlockPos targetPos) {
        Object sourceCoordinateSpace = entity != null && targetPos != null
                ? getCoordinateSpace(entity.level(), targetPos)
                : null;
        return convertBlockPositionToEntityNavigationTarget(entity, sourceCoordinateSpace, targetPos);
    }

    /**
     * Converts through the block center and floors the result back to a block. Block (10,64,3)
     * becomes (10.5,64.5,3.5); if that maps to (2.3,1.9,-0.2), the target is (2,1,-1). A one-block
     * upward adjustment follows only when a sub-level is involved.
     */
    public static BlockPos convertBlockPositionToEntityNavigationTarget(Entity entity, Object sourceCoordinateSpace, BlockPos targetPos) {
        if (targetPos == null) {
            return null;
        }

        Vec3 resolved = convertPositionToEntitySpace(entity, sourceCoordinateSpace, Vec3.atCenterOf(targetPos));
        BlockPos resolvedTarget = BlockPos.containing(resolved);
        if (!shouldNormalizeNavigationBlockTarget(entity, sourceCoordinateSpace, resolvedTarget)) {
            return resolvedTarget;
        }

        return normalizeNavigationBlockTarget(entity.level(), resolvedTarget);
    }

    /**
     * A conversion from plain world to plain world is left untouched. A sub-level on the source
     * side, the entity side or the resolved target side turns the adjustment on.
     */
    private static boolean shouldNormalizeNavigationBlockTarget(Entity entity, Object sourceCoordinateSpace, BlockPos resolvedTarget) {
        if (entity == null || resolvedTarget == null || !ensureInitialized()) {
            return false;
        }

        try {
            Object entityCoordinateSpace = getSubLevel(entity);
            return sourceCoordinateSpace != null
                    || entityCoordinateSpace != null
                    || getSubLevel(entity.level(), resolvedTarget) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Tries the resolved block first, then the block directly above. If neither is navigable, the
     * resolved block is returned anyway, so the result moves by at most one block.
     */
    private static BlockPos normalizeNavigationBlockTarget(Level level, BlockPos targetPos) {
        if (level == null || targetPos == null || isNavigableBlockTarget(level, targetPos)) {
            return targetPos;
        }

        BlockPos above = targetPos.above();
        if (isNavigableBlockTarget(level, above)) {
            return above;
        }

        return targetPos;
    }

    /**
     * A block is navigable when PathSurfaceSupport reports a floor (a NaN floor fails) and either
     * the block has no collision shape or its floor lies strictly inside it. At y=64, a floor of
     * 64.5 gives localFloorY 0.5 and is accepted. A floor of 65.0 gives 1.0 and is rejected, so
     * the caller then tries the block above.
     */
    private static boolean isNavigableBlockTarget(Level level, BlockPos targetPos) {
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(level, targetPos);
        if (Double.isNaN(floorY)) {
            return false;
        }

        if (level.getBlockState(targetPos).getCollisionShape(level, targetPos).isEmpty()) {
            return true;
        }

        double localFloorY = floorY - targetPos.getY();
        return localFloorY > NAVIGATION_FLOOR_EPSILON && localFloorY < 1.0 - NAVIGATION_FLOOR_EPSILON;
    }

    /**
     * Returns the entity's position in its sub-level's local frame through the inverse logical
     * pose. It returns the world position when the entity is not in a sub-level, when Sable is
     * missing or on failure.
     */
    public static Vec3 getLongDistancePathingPosition(Entity entity) {
        if (entity == null) {
            return Vec3.ZERO;
        }

        Vec3 position = entity.position();
        if (!ensureInitialized()) {
            return position;
        }

        try {
            Object subLevel = getSubLevel(entity);
            if (subLevel == null) {
                return position;
            }

            return transformWorldToLocal(subLevel, position);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return position;
        }
    }

    /**
     * The input may be world or sub-level-local coordinates. It is first projected to world
     * through whichever sub-level contains it, then mapped into the entity's sub-level. Without an
     * entity sub-level, that world projection is the result.
     */
    public static Vec3 getPositionInEntitySubLevel(Entity entity, Vec3 position) {
        if (entity == null) {
            return Vec3.ZERO;
        }

        if (position == null || !ensureInitialized()) {
            return position;
        }

        try {
            Object entitySubLevel = getSubLevel(entity);
            if (entitySubLevel == null) {
                return projectCommandPositionToWorld(entity.level(), position);
            }

            Vec3 worldPosition = projectCommandPositionToWorld(entity.level(), position);
            return transformWorldToLocal(entitySubLevel, worldPosition);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return position;
        }
    }

    /**
     * Floors the local pathing position, so a local (2.7,1.0,-0.3) becomes block (2,1,-1).
     */
    public static BlockPos getLongDistancePathingBlockPos(Entity entity) {
        return BlockPos.containing(getLongDistancePathingPosition(entity));
    }

    /**
     * The block form measures against the block center.
     */
    public static Vec3 getEntityPositionInTargetSpace(Entity entity, BlockPos targetPos) {
        if (entity == null) {
            return Vec3.ZERO;
        }

        if (targetPos == null) {
            return entity.position();
        }

        return getEntityPositionInTargetSpace(entity, Vec3.atCenterOf(targetPos));
    }

    /**
     * Returns the entity's local position only when the entity and the target share the same
     * non-null sub-level. In every other case it returns the raw world position.
     */
    public static Vec3 getEntityPositionInTargetSpace(Entity entity, Vec3 targetPos) {
        if (entity == null) {
            return Vec3.ZERO;
        }

        Vec3 position = entity.position();
        if (targetPos == null || !ensureInitialized()) {
            return position;
        }

        try {
            Object entitySubLevel = getSubLevel(entity);
            Object targetSubLevel = getSubLevel(entity.level(), targetPos);
            if (entitySubLevel == null || entitySubLevel != targetSubLevel) {
                return position;
            }

            return transformWorldToLocal(entitySubLevel, position);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return position;
        }
    }

    /**
     * 把可能位于 Sable 子级中的坐标投影到世界坐标（partialTick 固定为 1.0）。
     */
    public static Vec3 projectCommandPositionToWorld(Level level, Vec3 pos) {
        return projectToWorld(level, pos, 1.0F);
    }

    /**
     * 把实体所在子级中的局部偏移换算成世界空间中的偏移。
     */
    public static Vec3 projectLocalOffsetToWorld(Entity entity, Vec3 localOffset) {
        // Projects the start and the end of the offset through projectToWorld and subtracts them,
        // so the result picks up the sub-level's rotation but not its translation. A zero-length
        // offset is returned as it is.
        if (entity == null || localOffset == null || localOffset.lengthSqr() == 0.0 || !ensureInitialized()) {
            return localOffset;
        }

        try {
            Object entitySubLevel = getSubLevel(entity);
            if (entitySubLevel == null) {
                return localOffset;
            }

            // The entity's local point is recovered with the logical pose and projected back out
            // with projectToWorld, which on the client uses the render pose at tick 1.0.
            Vec3 localPosition = transformWorldToLocal(entitySubLevel, entity.position());
            Vec3 worldStart = projectToWorld(entity.level(), localPosition, 1.0F);
            Vec3 worldEnd = projectToWorld(entity.level(), localPosition.add(localOffset), 1.0F);
            return worldEnd.subtract(worldStart);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return localOffset;
        }
    }

    /**
     * 把某一个方块坐标系里的局部偏移换算到另一个方块坐标系中。
     * 这里传入的是局部偏移，不是绝对世界偏移。
     */
    public static Vec3 projectOffsetBetweenCoordinateSpaces(
            Level level,
            BlockPos sourceCenter,
            Vec3 sourceOffset,
            BlockPos targetCenter
    ) {
        // Anchors the offset at the source block center, moves that endpoint to world and then
        // into the target space, and subtracts the target block center. With both centers in world
        // space, source (0,64,0) and offset (1,0,0), the spaces match and (1,0,0) comes back
        // unchanged.
        if (level == null || sourceCenter == null || sourceOffset == null || targetCenter == null || !ensureInitialized()) {
            return sourceOffset;
        }

        try {
            Object sourceSubLevel = getSubLevel(level, sourceCenter);
            Object targetSubLevel = getSubLevel(level, targetCenter);
            if (sourceSubLevel == targetSubLevel) {
                return sourceOffset;
            }

            Vec3 sourceEnd = Vec3.atCenterOf(sourceCenter).add(sourceOffset);
            Vec3 sourceEndWorld;
            if (sourceSubLevel == null) {
                sourceEndWorld = sourceEnd;
            } else {
                Object sourcePose = getLogicalPose(sourceSubLevel);
                sourceEndWorld = transformPosition(sourcePose, sourceEnd);
            }

            Vec3 targetCenterVec = Vec3.atCenterOf(targetCenter);
            if (targetSubLevel == null) {
                // For a world-space target, the center is projected to world as well before
                // subtracting.
                Vec3 targetWorld = projectCommandPositionToWorld(level, targetCenterVec);
                return sourceEndWorld.subtract(targetWorld);
            }

            Vec3 targetEndLocal = transformWorldToLocal(targetSubLevel, sourceEndWorld);
            return targetEndLocal.subtract(targetCenterVec);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return sourceOffset;
        }
    }

    /**
     * Turns the yaw into a unit horizontal step, maps the anchor and anchor+step into the
     * sub-level with the inverse pose, and reads the yaw back from their difference. Any tilt of
     * the sub-level is dropped because horizontalDirectionToYaw ignores y.
     */
    public static float projectWorldYawToLocal(Level level, Vec3 anchor, float worldYaw) {
        if (level == null || anchor == null || !ensureInitialized()) {
            return worldYaw;
        }

        try {
            Object subLevel = getSubLevel(level, anchor);
            if (subLevel == null) {
                return worldYaw;
            }

            // The anchor was located by sub-level lookup, so it is projected to world before the
            // inverse transform is applied.
            Vec3 worldAnchor = projectCommandPositionToWorld(level, anchor);
            Vec3 worldDirection = yawToHorizontalDirection(worldYaw);
            Vec3 localAnchor = transformWorldToLocal(subLevel, worldAnchor);
            Vec3 localEnd = transformWorldToLocal(subLevel, worldAnchor.add(worldDirection));
            return horizontalDirectionToYaw(localEnd.subtract(localAnchor));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return worldYaw;
        }
    }

    /**
     * Works like projectWorldYawToLocal, but anchored at the entity's world position and using its
     * own sub-level.
     */
    public static float projectWorldYawToEntityLocal(Entity entity, float worldYaw) {
        if (entity == null || !ensureInitialized()) {
            return worldYaw;
        }

        try {
            Object subLevel = getSubLevel(entity);
            if (subLevel == null) {
                return worldYaw;
            }

            Vec3 worldAnchor = entity.position();
            Vec3 worldDirection = yawToHorizontalDirection(worldYaw);
            Vec3 localAnchor = transformWorldToLocal(subLevel, worldAnchor);
            Vec3 localEnd = transformWorldToLocal(subLevel, worldAnchor.add(worldDirection));
            return horizontalDirectionToYaw(localEnd.subtract(localAnchor));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return worldYaw;
        }
    }

    /**
     * 把“实体自己局部坐标系上的相对方向”投影到世界空间里的方向。
     */
    public static Vec3 projectLocalDirectionToWorld(Entity entity, Vec3 localDirection) {
        // Uses the same start/end difference as projectLocalOffsetToWorld, so on the client the
        // render pose at tick 1.0 applies.
        if (entity == null || localDirection == null || localDirection.lengthSqr() == 0.0 || !ensureInitialized()) {
            return localDirection;
        }

        try {
            Object subLevel = getSubLevel(entity);
            if (subLevel == null) {
                return localDirection;
            }

            Vec3 localPosition = transformWorldToLocal(subLevel, entity.position());
            Vec3 worldStart = projectToWorld(entity.level(), localPosition, 1.0F);
            Vec3 worldEnd = projectToWorld(entity.level(), localPosition.add(localDirection), 1.0F);
            return worldEnd.subtract(worldStart);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return localDirection;
        }
    }

    /**
     * 以 anchor 所在子级的姿态，把 anchor 处的局部方向投影到世界空间里的方向。
     */
    public static Vec3 projectLocalDirectionToWorld(Level level, Vec3 anchor, Vec3 localDirection) {
        // Here the anchor is treated as local coordinates, and both ends go straight through the
        // logical pose, even on the client.
        if (level == null || anchor == null || localDirection == null || localDirection.lengthSqr() == 0.0 || !ensureInitialized()) {
            return localDirection;
        }

        try {
            Object subLevel = getSubLevel(level, anchor);
            if (subLevel == null) {
                return localDirection;
            }

            Object pose = getLogicalPose(subLevel);
            Vec3 worldStart = transformPosition(pose, anchor);
            Vec3 worldEnd = transformPosition(pose, anchor.add(localDirection));
            return worldEnd.subtract(worldStart);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return localDirection;
        }
    }

    /**
     * 把“世界方向”投影成“实体本地坐标系下的水平偏航角”。
     */
    public static float projectWorldDirectionToEntityLocalYaw(Entity entity, Vec3 worldDirection) {
        // Falls back to the direction's plain world-space yaw. A null direction reaches
        // horizontalDirectionToYaw and yields 0.
        if (entity == null || worldDirection == null || worldDirection.lengthSqr() == 0.0 || !ensureInitialized()) {
            return horizontalDirectionToYaw(worldDirection);
        }

        try {
            Object subLevel = getSubLevel(entity);
            if (subLevel == null) {
                return horizontalDirectionToYaw(worldDirection);
            }

            Vec3 worldAnchor = entity.position();
            Vec3 localAnchor = transformWorldToLocal(subLevel, worldAnchor);
            Vec3 localEnd = transformWorldToLocal(subLevel, worldAnchor.add(worldDirection));
            return horizontalDirectionToYaw(localEnd.subtract(localAnchor));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return horizontalDirectionToYaw(worldDirection);
        }
    }

    /**
     * Projects the target to world and measures from the entity's world position, so a target
     * given in sub-level-local coordinates still gives a world heading. Null inputs give 0.
     */
    public static float getYawFromEntityToPosition(Entity entity, Vec3 targetPosition) {
        if (entity == null || targetPosition == null) {
            return 0.0F;
        }

        Vec3 targetWorldPosition = projectCommandPositionToWorld(entity.level(), targetPosition);
        return horizontalDirectionToYaw(targetWorldPosition.subtract(entity.position()));
    }

    /**
     * Pitch 0 yields a horizontal unit vector, and y is forced to 0 as well.
     */
    private static Vec3 yawToHorizontalDirection(float yaw) {
        Vec3 direction = Vec3.directionFromRotation(0.0F, yaw);
        return new Vec3(direction.x, 0.0, direction.z);
    }

    /**
     * Reverses the yaw convention with yaw = degrees(atan2(z, x)) - 90. Direction (0,0,1) gives
     * 90-90 = 0, and (-1,0,0) gives 180-90 = 90. The result lies in (-270, 90] and is not wrapped.
     * Horizontal lengths under 0.001 return 0.
     */
    public static float horizontalDirectionToYaw(Vec3 direction) {
        if (direction == null || direction.x * direction.x + direction.z * direction.z < 1.0E-6) {
            return 0.0F;
        }

        return (float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90.0);
    }

    /**
     * Unlike isInSameCoordinateSpace, two world positions do not count as a match: the position
     * must lie in a sub-level, and that sub-level must be the entity's.
     */
    public static boolean isInSameSableSubLevel(Level level, Vec3 pos, Entity entity) {
        if (level == null || pos == null || entity == null || !ensureInitialized()) {
            return false;
        }

        try {
            Object posSubLevel = getSubLevel(level, pos);
            if (posSubLevel == null) {
                return false;
            }

            return posSubLevel == getSubLevel(entity);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Any non-null return from the static fall helper counts as support, and the value itself is
     * not inspected.
     */
    public static boolean hasSubLevelFallSupport(Level level, AABB box) {
        if (level == null || box == null || !ensureInitialized() || canFallAtLeastWithSubLevelsMethod == null) {
            return false;
        }

        try {
            return canFallAtLeastWithSubLevelsMethod.invoke(null, level, box) != null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * If the entity is in a sub-level and the home block is not, the home is read as a world
     * position and mapped into the sub-level. The mapped block is kept only if it resolves to the
     * entity's sub-level; otherwise the original home is returned.
     */
    public static BlockPos normalizeHomePosition(Entity entity, BlockPos homePosition) {
        if (entity == null || homePosition == null || !ensureInitialized()) {
            return homePosition;
        }

        try {
            Object entitySubLevel = getSubLevel(entity);
            if (entitySubLevel == null) {
                return homePosition;
            }

            Object targetSubLevel = getSubLevel(entity.level(), homePosition);
            if (targetSubLevel == entitySubLevel) {
                return homePosition;
            }

            Vec3 localCenter = transformWorldToLocal(entitySubLevel, Vec3.atCenterOf(homePosition));
            BlockPos localHomePosition = BlockPos.containing(localCenter);
            Object localSubLevel = getSubLevel(entity.level(), localHomePosition);
            return localSubLevel == entitySubLevel ? localHomePosition : homePosition;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return homePosition;
        }
    }

    /**
     * Marks the path as local through the path's extension method, but only for entities in a
     * sub-level. Failures are swallowed and leave the path unmarked.
     */
    public static void markLongDistancePath(Entity entity, Path path) {
        if (entity == null || path == null || !ensureInitialized()) {
            return;
        }

        try {
            if (getSubLevel(entity) == null) {
                return;
            }

            if (setLocalPathMethod != null) {
                setLocalPathMethod.invoke(path, entity.level(), true);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Finds the sub-level containing pos, so pos is taken as local to it. Client levels use the
     * render pose for the given partial tick, and server levels use the logical pose.
     */
    public static Vec3 projectToWorld(Level level, Vec3 pos, float partialTick) {
        if (level == null || pos == null || !ensureInitialized()) {
            return pos;
        }

        try {
            Object subLevel = getSubLevel(level, pos);
            if (subLevel == null) {
                return pos;
            }

            Object pose = level.isClientSide ? getRenderPose(subLevel, partialTick) : getLogicalPose(subLevel);
            if (pose == null || transformPositionVec3Method == null) {
                return pos;
            }

            Object projected = transformPositionVec3Method.invoke(pose, pos);
            return projected instanceof Vec3 projectedPos ? projectedPos : pos;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return pos;
        }
    }

    /**
     * Performs the same lookup as getCoordinateSpace(Level, Vec3).
     */
    public static Object getSableCoordinateSpace(Level level, Vec3 pos) {
        if (level == null || pos == null || !ensureInitialized()) {
            return null;
        }

        try {
            return getSubLevel(level, pos);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Transforms the origin and unit steps along local x, y and z, then subtracts the world origin
     * to get the world-space images of the local axes. For a pose that only translates by (5,0,0),
     * origin (0,0,0) maps to (5,0,0), x+1 maps to (6,0,0), and xAxis becomes (1,0,0).
     */
    public static CoordinateSpaceProjection getCoordinateSpaceProjection(Level level, Object coordinateSpace, Vec3 localOrigin, float partialTick) {
        if (level == null || coordinateSpace == null || localOrigin == null || !ensureInitialized()) {
            return null;
        }

        try {
            Object pose = level.isClientSide ? getRenderPose(coordinateSpace, partialTick) : getLogicalPose(coordinateSpace);
            if (pose == null || transformPositionVec3Method == null) {
                return null;
            }

            Vec3 worldOrigin = transformPosition(pose, localOrigin);
            Vec3 worldX = transformPosition(pose, localOrigin.add(1.0, 0.0, 0.0));
            Vec3 worldY = transformPosition(pose, localOrigin.add(0.0, 1.0, 0.0));
            Vec3 worldZ = transformPosition(pose, localOrigin.add(0.0, 0.0, 1.0));
            if (worldOrigin == null || worldX == null || worldY == null || worldZ == null) {
                return null;
            }

            return new CoordinateSpaceProjection(
                    worldOrigin,
                    worldX.subtract(worldOrigin),
                    worldY.subtract(worldOrigin),
                    worldZ.subtract(worldOrigin)
            );
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reaches the client through reflection; on a server without that class the lookup throws and
     * 1.0 is returned. It tries getFrameTime first and, if that method is absent, the timer's
     * getGameTimeDeltaPartialTick(false). A result that is not a Number also gives 1.0.
     */
    public static float getClientPartialTick() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);

            try {
                Object frameTime = minecraftClass.getMethod("getFrameTime").invoke(minecraft);
                return frameTime instanceof Number number ? number.floatValue() : 1.0F;
            } catch (NoSuchMethodException ignored) {
            }

            Object timer = minecraftClass.getMethod("getTimer").invoke(minecraft);
            Object partialTick = timer.getClass().getMethod("getGameTimeDeltaPartialTick", boolean.class).invoke(timer, false);
            return partialTick instanceof Number number ? number.floatValue() : 1.0F;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return 1.0F;
        }
    }

    /**
     * Returns how far the sub-level has turned about the vertical axis since this entity was first
     * seen in it, in degrees within [-180, 180). The first call in a sub-level, or after a switch
     * of sub-level, stores the heading and returns 0. Later calls add the wrapped change: last 170
     * and now -175 give wrap(-345) = 15.
     */
    public static float getRenderYawOffset(Entity entity, float partialTick) {
        if (entity == null || !entity.level().isClientSide || !ensureInitialized()) {
            return 0.0F;
        }

        try {
            Object subLevel = getSubLevel(entity);
            if (subLevel == null) {
                // Leaving the sub-level clears the stored state, so re-entering starts again from
                // 0.
                reset(entity);
                return 0.0F;
            }

            Object pose = getRenderPose(subLevel, partialTick);
            if (pose == null) {
                return 0.0F;
            }

            Object orientation = orientationMethod.invoke(pose);
            if (!(orientation instanceof Quaterniondc quaternion)) {
                return 0.0F;
            }

            // Rotates local +Z and reads its heading. A nearly vertical forward vector has no
            // stable heading, so 0 is returned for it.
            Vector3d forward = quaternion.transform(new Vector3d(0.0, 0.0, 1.0));
            double horizontalLengthSqr = forward.x * forward.x + forward.z * forward.z;
            if (horizontalLengthSqr < 1.0E-8) {
                return 0.0F;
            }

            // Only differences of this heading are used, so the direction it treats as zero does
            // not affect the result.
            float currentYaw = (float) Math.toDegrees(Math.atan2(forward.x, forward.z));
            RotationState state = ROTATION_STATES.computeIfAbsent(entity, ignored -> new RotationState());
            if (state.subLevel != subLevel || !state.initialized) {
                state.subLevel = subLevel;
                state.lastYaw = currentYaw;
                state.accumulatedYaw = 0.0F;
                state.initialized = true;
                return 0.0F;
            }

            float deltaYaw = wrapDegrees(currentYaw - state.lastYaw);
            state.lastYaw = currentYaw;
            state.accumulatedYaw = wrapDegrees(state.accumulatedYaw + deltaYaw);
            return state.accumulatedYaw;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return 0.0F;
        }
    }

    /**
     * Drops the entity's rotation state, so its next getRenderYawOffset call starts from 0.
     */
    public static void reset(Entity entity) {
        if (entity != null) {
            ROTATION_STATES.remove(entity);
        }
    }

    /**
     * Java % keeps the dividend's sign, so after it the value lies in (-360, 360), and the two
     * corrections bring it into [-180, 180). 190 becomes -170, -190 becomes 170, and 180 becomes
     * -180.
     */
    private static float wrapDegrees(float degrees) {
        degrees %= 360.0F;
        if (degrees >= 180.0F) {
            degrees -= 360.0F;
        }
        if (degrees < -180.0F) {
            degrees += 360.0F;
        }
        return degrees;
    }

    /**
     * Prefers the tracking or vehicle sub-level and falls back to the containing sub-level when
     * the helper offers that overload.
     */
    private static Object getSubLevel(Entity entity) throws ReflectiveOperationException {
        Object subLevel = getTrackingOrVehicleSubLevelMethod.invoke(helper, entity);
        if (subLevel == null && getContainingEntityMethod != null) {
            subLevel = getContainingEntityMethod.invoke(helper, entity);
        }
        return subLevel;
    }

    private static Object getSubLevel(Level level, BlockPos pos) throws ReflectiveOperationException {
        return getContainingLevelVec3iMethod.invoke(helper, level, pos);
    }

    private static Object getSubLevel(Level level, Vec3 pos) throws ReflectiveOperationException {
        return getContainingLevelPositionMethod.invoke(helper, level, pos);
    }

    /**
     * getContainer is called statically with a null receiver, and the container it returns then
     * looks the sub-level up by UUID.
     */
    private static Object getSubLevel(Level level, UUID subLevelId) throws ReflectiveOperationException {
        if (getSubLevelContainerMethod == null || getSubLevelByIdMethod == null) {
            return null;
        }

        Object container = getSubLevelContainerMethod.invoke(null, level);
        return container == null ? null : getSubLevelByIdMethod.invoke(container, subLevelId);
    }

    /**
     * Non-UUID results become null, which makes captureCoordinateSpaceAnchor return null.
     */
    private static UUID getSubLevelId(Object subLevel) throws ReflectiveOperationException {
        if (getUniqueIdMethod == null) {
            getUniqueIdMethod = subLevel.getClass().getMethod("getUniqueId");
        }

        Object subLevelId = getUniqueIdMethod.invoke(subLevel);
        return subLevelId instanceof UUID uuid ? uuid : null;
    }

    /**
     * Applies the inverse logical pose. The input comes back unchanged if the pose or the inverse
     * method is missing, or if the result is not a Vec3.
     */
    private static Vec3 transformWorldToLocal(Object subLevel, Vec3 position) throws ReflectiveOperationException {
        Object pose = getLogicalPose(subLevel);
        if (pose == null || transformPositionInverseVec3Method == null) {
            return position;
        }

        Object local = transformPositionInverseVec3Method.invoke(pose, position);
        return local instanceof Vec3 localPos ? localPos : position;
    }

    /**
     * Forward transform through an already fetched pose, with the same pass-through rules as
     * transformWorldToLocal.
     */
    private static Vec3 transformPosition(Object pose, Vec3 position) throws ReflectiveOperationException {
        if (pose == null || position == null || transformPositionVec3Method == null) {
            return position;
        }

        Object projected = transformPositionVec3Method.invoke(pose, position);
        return projected instanceof Vec3 projectedPos ? projectedPos : position;
    }

    private static Object getLogicalPose(Object subLevel) throws ReflectiveOperationException {
        if (logicalPoseMethod == null) {
            logicalPoseMethod = subLevel.getClass().getMethod("logicalPose");
        }

        return logicalPoseMethod.invoke(subLevel);
    }

    /**
     * Prefers renderPose(float) and falls back to the no-argument renderPose, which ignores
     * partialTick. Whichever is found first is kept for every later call. If neither exists,
     * NoSuchMethodException reaches the caller's catch.
     */
    private static Object getRenderPose(Object subLevel, float partialTick) throws ReflectiveOperationException {
        if (renderPoseWithPartialTicksMethod == null && renderPoseMethod == null) {
            try {
                renderPoseWithPartialTicksMethod = subLevel.getClass().getMethod("renderPose", float.class);
            } catch (NoSuchMethodException ignored) {
                renderPoseMethod = subLevel.getClass().getMethod("renderPose");
            }
        }

        if (renderPoseWithPartialTicksMethod != null) {
            return renderPoseWithPartialTicksMethod.invoke(subLevel, partialTick);
        }

        return renderPoseMethod.invoke(subLevel);
    }

    /**
     * Sets initialized before any lookup, so a failed or partial attempt is never repeated. The
     * helper, its three sub-level lookups and the pose methods are required, and any failure among
     * them leaves available false. The path, fall and container groups are optional and each falls
     * back to null on its own.
     */
    private static boolean ensureInitialized() {
        if (initialized) {
            return available;
        }

        initialized = true;

        try {
            Class<?> sableClass = Class.forName("dev.ryanhcode.sable.Sable");
            Field helperField = sableClass.getField("HELPER");
            helper = helperField.get(null);
            if (helper == null) {
                return false;
            }

            getTrackingOrVehicleSubLevelMethod = helper.getClass().getMethod("getTrackingOrVehicleSubLevel", Entity.class);
            getContainingLevelPositionMethod = helper.getClass().getMethod("getContaining", Level.class, Position.class);
            getContainingLevelVec3iMethod = helper.getClass().getMethod("getContaining", Level.class, Vec3i.class);

            try {
                getContainingEntityMethod = helper.getClass().getMethod("getContaining", Entity.class);
            } catch (NoSuchMethodException ignored) {
                getContainingEntityMethod = null;
            }

            Class<?> poseClass = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
            orientationMethod = poseClass.getMethod("orientation");
            transformPositionVec3Method = poseClass.getMethod("transformPosition", Vec3.class);
            transformPositionInverseVec3Method = poseClass.getMethod("transformPositionInverse", Vec3.class);

            try {
                Class<?> pathExtensionClass = Class.forName("dev.ryanhcode.sable.mixinterface.entity.pathfinding.PathExtension");
                setLocalPathMethod = pathExtensionClass.getMethod("sable$setLocalPath", Level.class, boolean.class);
            } catch (ReflectiveOperationException ignored) {
                setLocalPathMethod = null;
            }

            try {
                Class<?> canFallHelperClass = Class.forName("dev.ryanhcode.sable.mixinhelpers.CanFallAtleastHelper");
                canFallAtLeastWithSubLevelsMethod = canFallHelperClass.getMethod(
                        "canFallAtleastWithSubLevels",
                        Level.class,
                        AABB.class
                );
            } catch (ReflectiveOperationException ignored) {
                canFallAtLeastWithSubLevelsMethod = null;
            }

            // These three lookups share one try block, so a single missing class disables id
            // lookup and anchor restore together.
            try {
                Class<?> subLevelClass = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
                Class<?> subLevelContainerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
                Class<?> movementExtensionClass = Class.forName("dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension");
                getSubLevelContainerMethod = subLevelContainerClass.getMethod("getContainer", Level.class);
                getSubLevelByIdMethod = subLevelContainerClass.getMethod("getSubLevel", UUID.class);
                setTrackingSubLevelMethod = movementExtensionClass.getMethod("sable$setTrackingSubLevel", subLevelClass);
            } catch (ReflectiveOperationException ignored) {
                getSubLevelContainerMethod = null;
                getSubLevelByIdMethod = null;
                setTrackingSubLevelMethod = null;
            }

            available = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            available = false;
            return false;
        }
    }

    /**
     * Holds, for one entity, the sub-level its yaw belongs to, the last orientation heading, and
     * the wrapped running sum of heading changes.
     */
    private static final class RotationState {
        private Object subLevel;
        private boolean initialized;
        private float lastYaw;
        private float accumulatedYaw;
    }

    /**
     * Sub-level id plus a position in that sub-level's local frame, as produced by
     * captureCoordinateSpaceAnchor and consumed by restoreCoordinateSpaceAnchor.
     */
    public record CoordinateSpaceAnchor(UUID coordinateSpaceId, Vec3 localPosition) {
    }

    /**
     * Output of getCoordinateSpaceProjection: the mapped local origin and the world displacements
     * produced by unit steps along local x, y and z.
     */
    public record CoordinateSpaceProjection(Vec3 worldOrigin, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
    }
}
