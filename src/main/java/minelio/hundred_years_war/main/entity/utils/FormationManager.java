package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1496;
import net.minecraft.class_1603;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5134;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {
    private static Map<UUID, FormationStatus> formations = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> setFacingSlotLogCounts = new ConcurrentHashMap<>();

    private static class_2338 lastPos;
    private static class_243 lastSetFacingWorldCenter;
    private static final int FIRST_STAGE_TIMEOUT_BASE_TICKS = 100;
    private static final int FIRST_STAGE_TIMEOUT_PER_ENTITY_TICKS = 4;
    private static final int FIRST_STAGE_TIMEOUT_MAX_TICKS = 400;
    private static final double FIRST_STAGE_TIMEOUT_TELEPORT_MAX_DISTANCE = 48.0;
    private static final int FIRST_STAGE_TIMEOUT_SAFE_HORIZONTAL_RADIUS = 3;
    private static final int FIRST_STAGE_TIMEOUT_SAFE_VERTICAL_RADIUS = 2;
    private static final int FIRST_STAGE_TELEPORT_READY_NUMERATOR = 3;
    private static final int FIRST_STAGE_TELEPORT_READY_DENOMINATOR = 4;
    private static final double FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS = 4.0;



    public static UUID createNewFormation(List<BaseCombatEntity> entities) {
        return createNewFormation(entities, false);
    }

    public static UUID createNewFormation(List<BaseCombatEntity> entities, boolean ignoreCombatEntitiesInStageOne){
        UUID formationId = UUID.randomUUID();
        FormationStatus status = new FormationStatus(entities, ignoreCombatEntitiesInStageOne);
        status.setFormationSize(entities.size());
        formations.put(formationId, status);
        // Drops any log counter left from a previous formation that used the same id.
        setFacingSlotLogCounts.remove(formationId);
        return formationId;
    }


    public static FormationStatus getFormationStatus(UUID formationId) {
        if (formationId == null) {
            return null;
        }
        return formations.get(formationId);
    }

    public static boolean isMoveAttackPursuitUnlocked(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        return status == null || status.isMoveAttackPursuitUnlocked();
    }

    public static void unlockMoveAttackPursuit(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.unlockMoveAttackPursuit();
        }
    }

    public static void clearFormation(UUID formationId) {
        formations.remove(formationId);
        setFacingSlotLogCounts.remove(formationId);
    }

    public static boolean targetReachAll(UUID formationId) {
        // Throws on an unknown or cleared formation id; the null-safe wrappers are the ones that
        // check status.
        return getFormationStatus(formationId).isTargetReached();
    }

    public static void clearTargetReached(UUID formationId) {
        getFormationStatus(formationId).clearTargetReached();
    }

    public static void setFormationSize(UUID formationId, int size) {
        getFormationStatus(formationId).setFormationSize(size);
    }

    public static void markEntityReady(UUID formationId, BaseCombatEntity entity) {
        getFormationStatus(formationId).markEntityReady(entity);
    }

    public static boolean markEntityStuckInFirstStage(UUID formationId, BaseCombatEntity entity) {
        FormationStatus status = getFormationStatus(formationId);
        return status != null && status.markEntityStuckInFirstStage(entity);
    }

    public static void clearEntityStuckInFirstStage(UUID formationId, BaseCombatEntity entity) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.clearEntityStuckInFirstStage(entity);
        }
    }

    public static boolean FormationReadyAll(UUID formationId) {
        return getFormationStatus(formationId).isFormationCompleted();
    }

    public static void tryFinishFirstStageOnTimeout(UUID formationId, long gameTime) {
        FormationStatus status = getFormationStatus(formationId);
        if (status == null) {
            return;
        }
        status.tryFinishFirstStageOnTimeout(gameTime);
    }

    public static double getActiveFormationMinSpeed(UUID formationId, double fallbackSpeed, long gameTime, boolean ignoreCombatEntities) {
        FormationStatus status = getFormationStatus(formationId);
        if (status == null) {
            return Math.max(fallbackSpeed, 0.01);
        }
        return status.getOrComputeActiveMinSpeed(gameTime, fallbackSpeed, ignoreCombatEntities);
    }

    public static boolean shouldIgnoreCombatEntitiesForPriority(int priority) {
        // Only priority 3 lets units in combat be skipped in stage one.
        return priority == 3;
    }

    public static boolean isEntityInCombat(BaseCombatEntity entity) {
        if (entity == null || !entity.method_5805()) {
            return false;
        }
        if (entity.getHasTarget()) {
            return true;
        }
        return entity.getHywTarget() != null && entity.getHywTarget().method_5805();
    }

    public static double getEntityFormationSpeed(BaseCombatEntity entity) {
        if (entity == null || !entity.method_5805()) {
            return 0.01;
        }

        // HorseRider 骑乘时，阵型速度按坐骑速度计算。
        if (entity instanceof HorseRider horseRider && entity.method_5854() instanceof class_1496) {
            return horseRider.getHorseSpeed();
        }

        // Other mounted units use the mount's movement attribute; a missing attribute gives the
        // 0.01 floor.
        if (entity.method_5854() instanceof class_1496 horse) {
            if (horse.method_5996(class_5134.field_23719) != null) {
                return horse.method_5996(class_5134.field_23719).method_6201();
            }
            return 0.01;
        }

        if (entity.method_5996(class_5134.field_23719) != null) {
            return entity.method_5996(class_5134.field_23719).method_6201();
        }
        return 0.01;
    }

    public static boolean shouldTeleport(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        return status != null && isFirstStageTeleportThresholdMet(status.formationReadyEntities.size(), status.formationSize);
    }

    /**
     * A size below 1 is treated as 1, so the minimum timeout is 104 ticks.
     */
    private static int computeFirstStageTimeoutTicks(int formationSize) {
        int safeSize = Math.max(1, formationSize);
        int timeoutTicks = FIRST_STAGE_TIMEOUT_BASE_TICKS + safeSize * FIRST_STAGE_TIMEOUT_PER_ENTITY_TICKS;
        return Math.min(FIRST_STAGE_TIMEOUT_MAX_TICKS, timeoutTicks);
    }

    /**
     * Integer form of "at least three quarters ready", avoiding division. Example: 8 units need 6
     * ready, since 6*4 = 24 >= 8*3 = 24; 5 ready gives 20 < 24. A size of zero never meets the
     * threshold.
     */
    private static boolean isFirstStageTeleportThresholdMet(int readyCount, int formationSize) {
        return formationSize > 0
                && readyCount * FIRST_STAGE_TELEPORT_READY_DENOMINATOR >= formationSize * FIRST_STAGE_TELEPORT_READY_NUMERATOR;
    }

    /**
     * The anchor comes first, then shells of radius 1 to 3 at each height from -2 to +2. The outer
     * loop runs over height, so all shells at dy=-2 are tried before the anchor's own level.
     */
    private static class_2338 findSafeTeleportPosition(BaseCombatEntity entity, class_2338 anchor) {
        if (entity == null || anchor == null) {
            return null;
        }

        class_1937 level = entity.method_37908();
        if (isTeleportPositionSafe(level, entity, anchor)) {
            return anchor;
        }

        for (int dy = -FIRST_STAGE_TIMEOUT_SAFE_VERTICAL_RADIUS; dy <= FIRST_STAGE_TIMEOUT_SAFE_VERTICAL_RADIUS; dy++) {
            for (int radius = 1; radius <= FIRST_STAGE_TIMEOUT_SAFE_HORIZONTAL_RADIUS; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue; // 只检查当前搜索半径的外圈。
                        }
                        class_2338 candidate = anchor.method_10069(dx, dy, dz);
                        if (isTeleportPositionSafe(level, entity, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isTeleportPositionSafe(class_1937 level, BaseCombatEntity entity, class_2338 position) {
        if (level == null || entity == null || position == null) {
            return false;
        }
        class_2338 below = position.method_10074();
        // The block below must have a full top face.
        if (!level.method_8320(below).method_26206(level, below, class_2350.field_11036)) {
            return false; // 传送后需要能站立。
        }
        double width = entity.method_17681();
        double height = entity.method_17682();
        // Box of the entity's width and height, centred on the block's horizontal middle.
        double minX = position.method_10263() + 0.5 - width / 2.0;
        double minY = position.method_10264();
        double minZ = position.method_10260() + 0.5 - width / 2.0;
        class_238 targetBox = new class_238(minX, minY, minZ, minX + width, minY + height, minZ + width);
        // Inside a sub-level the box is rebuilt around the projected world position, since
        // collision is checked in world space.
        if (SableEntityRotationCompat.isInSableSubLevel(level, position)) {
            class_243 worldCenter = SableEntityRotationCompat.projectCommandPositionToWorld(level,
                    new class_243(position.method_10263() + 0.5, position.method_10264(), position.method_10260() + 0.5));
            double worldMinX = worldCenter.field_1352 - width / 2.0;
            double worldMinZ = worldCenter.field_1350 - width / 2.0;
            targetBox = new class_238(worldMinX, worldCenter.field_1351, worldMinZ, worldMinX + width, worldCenter.field_1351 + height, worldMinZ + width);
        }
        // True when the box does not collide.
        return level.method_8587(entity, targetBox);
    }


    public static void move(List<BaseCombatEntity> entities, class_2338 targetPos,
                            int priority, boolean queueMode){
        if (entities == null || entities.isEmpty()) {
            return;
        }
        if (queueMode){
            for(int i = 0; i < entities.size(); i++){
                entities.get(i).setQueueMode(true);
            }
        }
        // Queue mode must be set before moveEntitiesTo, which reads it to decide whether existing
        // commands are cleared.
        UUID formationId = createNewFormation(entities);

        moveEntitiesTo(priority, entities, targetPos, formationId);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            // Total area and radius are recomputed on every pass but do not depend on i. Example:
            // a total area of 50 gives a radius of sqrt(50/pi) ≈ 3.99, used unless the unit's
            // default distance is larger.
            double totalArea = entities.stream()
                    .mapToDouble(BaseCombatEntity::getUnitOccupiedArea)
                    .sum();
            double arrivalDistance = Math.max(Math.sqrt(totalArea / Math.PI), entities.get(i).getDefaultArrivalDistance());
            entities.get(i).setArrivalDistance(arrivalDistance);
        }
        lastPos = targetPos;
    }

    public static void moveByFormationGroups(List<BaseCombatEntity> entities, class_2338 targetPos,
                                             int priority, boolean queueMode) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        Map<UUID, List<BaseCombatEntity>> formationGroups = new java.util.LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new java.util.ArrayList<>();

        // Units are grouped by formation group only when their type is active; others go to a
        // plain move.
        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new java.util.ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            // A group of one has no formation to hold and joins the ungrouped move.
            if (group.size() <= 1) {
                ungrouped.addAll(group);
                continue;
            }
            String formationType = group.get(0).getFormationType();
            formMove(group, targetPos, priority, queueMode, formationType);
        }

        if (!ungrouped.isEmpty()) {
            move(ungrouped, targetPos, priority, queueMode);
        }
    }

    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, class_2338 targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }

        Map<UUID, List<BaseCombatEntity>> formationGroups = new java.util.LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new java.util.ArrayList<>();

        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new java.util.ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            if (group.size() <= 1) {
                ungrouped.addAll(group);
                continue;
            }
            String formationType = group.get(0).getFormationType();
            formAtTargetCenter(group, formationType, targetPos);
        }

        if (!ungrouped.isEmpty()) {
            move(ungrouped, targetPos, 1, false);
        }
    }

    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, class_2338 targetPos, float facingYaw) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }

        Map<UUID, List<BaseCombatEntity>> formationGroups = new java.util.LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new java.util.ArrayList<>();

        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new java.util.ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            if (group.size() <= 1) {
                ungrouped.addAll(group);
                continue;
            }
            String formationType = group.get(0).getFormationType();
            formAtTargetCenter(group, formationType, targetPos, facingYaw);
        }

        if (!ungrouped.isEmpty()) {
            move(ungrouped, targetPos, 1, false);
        }

    }

    public static void hold(List<BaseCombatEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setCommandHold(true);
            // home 位置使用长距离 pathing 的坐标空间。
            entities.get(i).setHomePosition(SableEntityRotationCompat.getLongDistancePathingBlockPos(entities.get(i)));
        }
    }

    public static void formMove(List<BaseCombatEntity> entities, class_2338 targetPos, int priority,
                                boolean queueMode, String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities);
        class_2338 startPos = calculateFormationCenter(entities, ignoreCombatEntities); //起点：队伍中心

        // The first queued formMove uses the current centre as its queue start.
        if (lastPos == null) {
            lastPos = startPos;
        }

        if (queueMode) {
            for (int i = 0; i < entities.size(); i++) {
                entities.get(i).setQueueMode(true);
            }
            // In queue mode the plan starts from where the previous command ended, not from where
            // the units stand.
            startPos = lastPos;
        }

        class_1937 level = entities.get(0).method_37908();
        class_243 facingReferenceWorld = queueMode
                ? SableEntityRotationCompat.projectCommandPositionToWorld(level, class_243.method_24953(startPos))
                : calculateFormationWorldCenter(entities, ignoreCombatEntities);
        class_243 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, class_243.method_24953(targetPos));
        // Stage one forms 4 blocks toward the target, or at the target itself when it is 4 or
        // fewer blocks away.
        class_243 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld);
        Object stageOneCoordinateSpace = null;
        // The block-space start is rebuilt from the adjusted world centre; the earlier averaged
        // centre is discarded.
        startPos = class_2338.method_49638(stageOneWorldCenter);
        class_2338 firstStageTargetPos = class_2338.method_49638(firstStageTargetWorld);
        class_2338 facingReferencePos = class_2338.method_49638(facingReferenceWorld);
        class_243 formDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        float yaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);

        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setFormDirection(formDirection);
        // The stage-two centre is the raw command target, not the projected world point.
        formationStatus.setStageCenters(startPos, targetPos);
        logFormMovePlan("formMove", formationId, entities, targetPos, startPos, firstStageTargetPos,
                facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("formMove", formationId, entities, facingReferenceWorld,
                firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);

        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);

        // Every slot is flattened to the stage-one centre's Y, overriding the per-slot surface
        // heights.
        List<class_2338> positions = flattenFormationPositionsToCenterHeight(
                getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw),
                startPos.method_10264());

        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
        // Records the end point for the next queued command.
        lastPos = targetPos;
    }

    public static void commandStaffFormMove(class_2338 targetPos, int priority, List<BaseCombatEntity> entities, String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities);
        class_2338 startPos = calculateFormationCenter(entities, ignoreCombatEntities); //起点：队伍中心
        class_1937 level = entities.get(0).method_37908();
        class_243 facingReferenceWorld = calculateFormationWorldCenter(entities, ignoreCombatEntities);
        class_243 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, class_243.method_24953(targetPos));
        class_243 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld);
        Object stageOneCoordinateSpace = null;
        startPos = class_2338.method_49638(stageOneWorldCenter);
        class_2338 firstStageTargetPos = class_2338.method_49638(firstStageTargetWorld);
        class_2338 facingReferencePos = class_2338.method_49638(facingReferenceWorld);
        class_243 formDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        float yaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);

        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setFormDirection(formDirection);
        formationStatus.setStageCenters(startPos, targetPos);
        logFormMovePlan("commandStaffFormMove", formationId, entities, targetPos, startPos, firstStageTargetPos,
                facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("commandStaffFormMove", formationId, entities, facingReferenceWorld,
                firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);

        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);

        List<class_2338> positions = flattenFormationPositionsToCenterHeight(
                getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw),
                startPos.method_10264());

        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
    }

    public static void formAtCurrentCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        class_243 worldCenter = calculateFormationWorldCenter(entities, false);
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, null, false, "formAtCurrentCenter");
    }

    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, class_2338 targetCenterPos) {
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }
        class_2338 currentCenter = calculateFormationCenter(entities, false);
        class_243 currentWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).method_37908(), class_243.method_24953(currentCenter));
        class_243 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).method_37908(), class_243.method_24953(targetCenterPos));
        class_243 worldDirection = new class_243(targetWorld.field_1352 - currentWorld.field_1352, 0.0, targetWorld.field_1350 - currentWorld.field_1350);
        // Returns without forming when the target is within about 0.001 blocks horizontally, since
        // no facing can be derived.
        if (worldDirection.method_1027() < 1.0E-6) {
            return;
        }
        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, null, false, "formAtTargetCenter");
    }

    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, class_2338 targetCenterPos, float facingYaw) {
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }
        class_243 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).method_37908(), class_243.method_24953(targetCenterPos));
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, null, false, "formAtTargetCenterYaw");
    }

    public static void faceFormationByTarget(List<BaseCombatEntity> entities, class_2338 facingTargetPos,
                                             boolean queueMode, String formationType) {
        if (entities == null || entities.isEmpty() || facingTargetPos == null) {
            return;
        }
        class_243 centerWorld = calculateFormationWorldCenter(entities, false);
        if (queueMode) {
            // Within a queued batch, every facing command reuses the first centre so the units do
            // not drift.
            if (lastSetFacingWorldCenter == null) {
                lastSetFacingWorldCenter = centerWorld;
            }
            centerWorld = lastSetFacingWorldCenter;
        }
        class_1937 level = entities.get(0).method_37908();
        class_243 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, class_243.method_24953(facingTargetPos));
        class_243 worldDirection = new class_243(targetWorld.field_1352 - centerWorld.field_1352, 0.0, targetWorld.field_1350 - centerWorld.field_1350);

        if (worldDirection.method_1027() < 1.0E-6) {
            return;
        }

        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);

        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingTarget");
    }

    public static void faceFormationByYaw(List<BaseCombatEntity> entities, float facingYaw, boolean queueMode, String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        class_243 centerWorld = calculateFormationWorldCenter(entities, false);
        if (queueMode) {
            if (lastSetFacingWorldCenter == null) {
                lastSetFacingWorldCenter = centerWorld;
            }
            centerWorld = lastSetFacingWorldCenter;
        }
        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingYaw");
    }

    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw,
                                    class_2338 centerPos, boolean queueMode) {
        formAtCenter(entities, formationType, facingYaw, centerPos, queueMode, "formAtCenter");
    }

    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw,
                                    class_2338 centerPos, boolean queueMode, String debugSource) {
        // A missing centre falls back to the world origin; entities must still be non-empty, as
        // entities.get(0) follows.
        class_243 worldCenter = entities == null || entities.isEmpty() || centerPos == null
                ? class_243.field_1353
                : SableEntityRotationCompat.projectCommandPositionToWorld(
                entities.get(0).method_37908(), class_243.method_24953(centerPos));
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, centerPos, queueMode, debugSource);
    }

    private static void formAtWorldCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw,
                                    class_243 worldCenter, class_2338 logicalCenterPos, boolean queueMode,
                                    String debugSource) {
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        UUID formationId = createNewFormation(entities, false);
        boolean setFacingWorldAnchored = isSetFacingDebugSource(debugSource);
        boolean worldAnchoredFormation = isWorldAnchoredFormationDebugSource(debugSource);
        class_1937 level = entities.get(0).method_37908();
        Object stageOneCoordinateSpace = null;
        class_2338 centerPos = logicalCenterPos == null ? class_2338.method_49638(worldCenter) : logicalCenterPos;
        class_243 facingDirection = class_243.method_1030(0.0F, facingYaw);
        class_243 horizontalFacing = new class_243(facingDirection.field_1352, 0.0, facingDirection.field_1350);
        if (horizontalFacing.method_1027() < 1.0E-6) {
            horizontalFacing = new class_243(0.0, 0.0, 1.0);
        } else {
            horizontalFacing = horizontalFacing.method_1029();
        }
        class_243 worldFacing;
        if (worldAnchoredFormation) {
            // 世界锚定阵型的输入朝向已是世界朝向，不再按局部朝向投影。
            worldFacing = horizontalFacing;
        } else {
            worldFacing = SableEntityRotationCompat.projectLocalDirectionToWorld(
                    entities.get(0).method_37908(), class_243.method_24953(centerPos), horizontalFacing);
            // A degenerate projection falls back to the local facing.
            if (worldFacing.method_1027() < 1.0E-6) {
                worldFacing = horizontalFacing;
            } else {
                worldFacing = worldFacing.method_1029();
            }
        }

        // Works on a copy so the caller's list order is not changed.
        List<BaseCombatEntity> moveEntities = new ArrayList<>(entities);
        if (worldAnchoredFormation) {
            // Sorted before slots are built so slot order and unit order line up again in
            // moveEntitiesToFormation.
            sortEntitiesForFormationAssignment(moveEntities, sanitizedFormationType);
        }

        List<class_2338> positions;
        if (worldAnchoredFormation) {
            positions = flattenFormationPositionsToCenterHeight(
                    getFormationPositionsAnchoredInWorld(worldCenter, stageOneCoordinateSpace, formationId,
                            moveEntities, level, sanitizedFormationType, facingYaw),
                    centerPos.method_10264());
        } else {
            positions = getFormationPositions(centerPos, moveEntities, level, sanitizedFormationType, facingYaw, moveEntities.get(0));
        }
        class_2338 statusCenter = centerPos;
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.setDebugSource(debugSource);
            status.setFormDirection(worldFacing);
            // Distance 0 and equal stage centres mean the formation forms in place with no travel
            // stage.
            status.setFormDistance(0.0);
            status.setStageCenters(statusCenter, statusCenter);
        }
        if (queueMode) {
            for (BaseCombatEntity entity : entities) {
                entity.setQueueMode(true);
            }
        }
        logSetFacingFormationPlan(debugSource, formationId, moveEntities, statusCenter, positions,
                sanitizedFormationType, facingYaw, worldFacing, queueMode);
        moveEntitiesToFormation(moveEntities, positions, 1, formationId, sanitizedFormationType);
        for (BaseCombatEntity entity : entities) {
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }
        if (setFacingWorldAnchored) {
            // lastSetFacingWorldCenter 用于 queueMode 的同一批次复用，保存世界目标点。
            lastSetFacingWorldCenter = worldCenter;
            lastPos = statusCenter;
        } else {
            lastPos = centerPos;
        }
    }

    private static List<class_2338> flattenFormationPositionsToCenterHeight(List<class_2338> positions, int centerY) {
        List<class_2338> flattened = new ArrayList<>(positions.size());
        for (class_2338 pos : positions) {
            flattened.add(new class_2338(pos.method_10263(), centerY, pos.method_10260()));
        }
        return flattened;
    }

    public static class_243 calculateDirectionVector(class_2338 startPos, class_2338 targetPos) {
        double dx = targetPos.method_10263() - startPos.method_10263();
        double dz = targetPos.method_10260() - startPos.method_10260();
        class_243 direction = new class_243(dx, 0, dz);
        return direction.method_1029();
    }

    private static class_2338 adjustFirstStageCenterTowardTarget(class_2338 centerPos, class_2338 targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos;
        }
        double dx = targetPos.method_10263() - centerPos.method_10263();
        double dz = targetPos.method_10260() - centerPos.method_10260();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS) {
            return new class_2338(targetPos.method_10263(), centerPos.method_10264(), targetPos.method_10260());
        }
        double scale = FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS / horizontalDistance;
        return new class_2338(
                (int) Math.round(centerPos.method_10263() + dx * scale),
                centerPos.method_10264(),
                (int) Math.round(centerPos.method_10260() + dz * scale));
    }

    private static class_243 adjustFirstStageWorldCenterTowardTarget(class_243 centerPos, class_243 targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos == null ? class_243.field_1353 : centerPos;
        }
        double dx = targetPos.field_1352 - centerPos.field_1352;
        double dz = targetPos.field_1350 - centerPos.field_1350;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS) {
            return new class_243(targetPos.field_1352, centerPos.field_1351, targetPos.field_1350);
        }
        double scale = FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS / horizontalDistance;
        return new class_243(centerPos.field_1352 + dx * scale, centerPos.field_1351, centerPos.field_1350 + dz * scale);
    }

    private static double horizontalDistance(class_243 a, class_243 b) {
        if (a == null || b == null) {
            return 0.0;
        }
        double dx = b.field_1352 - a.field_1352;
        double dz = b.field_1350 - a.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isSetFacingDebugSource(String debugSource) {
        return debugSource != null && debugSource.startsWith("setFacing");
    }

    private static boolean isWorldAnchoredFormationDebugSource(String debugSource) {
        return isSetFacingDebugSource(debugSource)
                || "formAtCurrentCenter".equals(debugSource)
                || "formAtTargetCenter".equals(debugSource)
                || "formAtTargetCenterYaw".equals(debugSource);
    }

    private static class_243 calculateDirectionVectorFromWorldPositions(class_243 startPos, class_243 targetPos) {
        if (startPos == null || targetPos == null) {
            return new class_243(0.0, 0.0, 1.0);
        }
        class_243 direction = new class_243(targetPos.field_1352 - startPos.field_1352, 0.0, targetPos.field_1350 - startPos.field_1350);
        return direction.method_1027() < 1.0E-6 ? new class_243(0.0, 0.0, 1.0) : direction.method_1029();
    }

    public static class_2338 calculateFormationCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities.isEmpty()) {
            return class_2338.field_10980;
        }

        class_243 sumPos = class_243.field_1353;
        int countedEntities = 0;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.method_5805()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            sumPos = sumPos.method_1019(SableEntityRotationCompat.getLongDistancePathingPosition(entity));
            countedEntities++;
        }

        // If every unit was excluded as in combat, all alive units are averaged instead, so stage
        // one still has a centre.
        if (countedEntities == 0) {
            int validEntities = 0;
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.method_5805()) {
                    continue;
                }
                sumPos = sumPos.method_1019(SableEntityRotationCompat.getLongDistancePathingPosition(entity));
                validEntities++;
            }
            countedEntities = validEntities;
        }
        if (countedEntities == 0) {
            return class_2338.field_10980;
        }

        class_243 averagePos = sumPos.method_1021(1.0 / countedEntities);
        // Floored per axis, so negative coordinates round down, not toward zero.
        return new class_2338((int)Math.floor(averagePos.method_10216()), (int)Math.floor(averagePos.method_10214()), (int)Math.floor(averagePos.method_10215()));
    }

    private static class_243 calculateFormationWorldCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities == null || entities.isEmpty()) {
            return class_243.field_1353;
        }

        class_243 sumPos = class_243.field_1353;
        int countedEntities = 0;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.method_5805()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            sumPos = sumPos.method_1019(SableEntityRotationCompat.getEntityWorldPosition(entity));
            countedEntities++;
        }

        if (countedEntities == 0) {
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.method_5805()) {
                    continue;
                }
                sumPos = sumPos.method_1019(SableEntityRotationCompat.getEntityWorldPosition(entity));
                countedEntities++;
            }
        }
        // Same fallback as calculateFormationCenter, but in world positions and without block
        // rounding.
        return countedEntities == 0 ? class_243.field_1353 : sumPos.method_1021(1.0 / countedEntities);
    }

    private static Object resolveFirstStageCoordinateSpace(List<BaseCombatEntity> entities,
                                                          boolean ignoreCombatEntities) {
        Object commonCoordinateSpace = null;
        boolean initialized = false;
        boolean counted = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.method_5805()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            Object coordinateSpace = SableEntityRotationCompat.getCoordinateSpace(entity);
            if (!initialized) {
                commonCoordinateSpace = coordinateSpace;
                initialized = true;
            } else if (commonCoordinateSpace != coordinateSpace) {
                // Spaces are compared by identity.
                return null; // 单位分处不同坐标空间时没有共同空间。
            }
            counted = true;
        }
        if (counted) {
            return commonCoordinateSpace;
        }
        initialized = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.method_5805()) {
                continue;
            }
            Object coordinateSpace = SableEntityRotationCompat.getCoordinateSpace(entity);
            if (!initialized) {
                commonCoordinateSpace = coordinateSpace;
                initialized = true;
            } else if (commonCoordinateSpace != coordinateSpace) {
                return null;
            }
        }
        return initialized ? commonCoordinateSpace : null;
    }

    private static class_2338 mapWorldPositionToBlockPos(Object coordinateSpace, class_243 worldPosition) {
        class_243 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(coordinateSpace, worldPosition);
        return class_2338.method_49638(mapped);
    }

    private static boolean shouldIgnoreForStageOneCenter(BaseCombatEntity entity) {
        if (entity == null || !entity.method_5805()) {
            return true;
        }
        return isEntityInCombat(entity);
    }


    public static float getYawFromPositions(class_2338 currentCenterPos, class_2338 targetPos) {
        double deltaX = targetPos.method_10263() - currentCenterPos.method_10263();
        double deltaZ = targetPos.method_10260() - currentCenterPos.method_10260();

        // atan2 of Z over X minus 90 degrees gives the yaw convention used here; the result is
        // normalised to [0, 360).
        double yawRadians = Math.atan2(deltaZ, deltaX);
        double yawDegrees = Math.toDegrees(yawRadians);
        double minecraftYaw = (yawDegrees - 90) % 360;

        if (minecraftYaw < 0) {
            minecraftYaw += 360;
        }

        minecraftYaw = ((minecraftYaw % 360) + 360) % 360;
        return (float) minecraftYaw;
    }

    public static List<class_2338> getFormationPositions(class_2338 center, List<BaseCombatEntity> entities,
                                                       class_1937 level, String formationType, float yaw) {
        return getFormationPositions(center, entities, level, formationType, yaw,
                entities == null || entities.isEmpty() ? null : entities.get(0));
    }

    public static List<class_2338> getFormationPositions(class_2338 center, List<BaseCombatEntity> entities,
                                                       class_1937 level, String formationType, float yaw,
                                                       BaseCombatEntity referenceEntity) {
        return getFormationPositions(center, entities, level, formationType, yaw, referenceEntity, true);
    }

    private static List<class_2338> getFormationPositions(class_2338 center, List<BaseCombatEntity> entities,
                                                       class_1937 level, String formationType, float yaw,
                                                       BaseCombatEntity referenceEntity,
                                                       boolean resolveSurface) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }

        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        FormationSurfaceContext surfaceContext = resolveSurface
                ? new FormationSurfaceContext(level, referenceEntity, center) : null;
        // TreeMap keeps spacing groups in ascending order, which must match the sort in
        // sortEntitiesForFormationAssignment.
        Map<Integer, List<BaseCombatEntity>> subFormations = new TreeMap<>();
        for (BaseCombatEntity entity : entities) {
            int actualSpacing = getActualFormationSpacing(entity, sanitizedFormationType);
            subFormations.computeIfAbsent(actualSpacing, ignored -> new ArrayList<>()).add(entity);
        }

        if (subFormations.size() == 1) {
            int actualSpacing = subFormations.keySet().iterator().next();
            return getFormationPositionsBySpacing(center, entities.size(), surfaceContext, sanitizedFormationType, yaw, actualSpacing);
        }

        List<SubFormationSpec> specs = new ArrayList<>(subFormations.size());
        for (Map.Entry<Integer, List<BaseCombatEntity>> entry : subFormations.entrySet()) {
            int actualSpacing = entry.getKey();
            int unitCount = entry.getValue().size();
            int depth = estimateSubFormationDepth(sanitizedFormationType, unitCount, actualSpacing);
            specs.add(new SubFormationSpec(actualSpacing, unitCount, depth));
        }

        for (int i = 1; i < specs.size(); i++) {
            SubFormationSpec previous = specs.get(i - 1);
            SubFormationSpec current = specs.get(i);
            int subgroupGap = Math.max(previous.actualSpacing, current.actualSpacing);
            // Example: depths 3 and 5 with spacings 2 and 3 give ceil(8/2) + 3 = 7 blocks between
            // the two centres.
            double subgroupDistance = Math.ceil((previous.depth + current.depth) / 2.0) + subgroupGap;
            current.axisOffset = previous.axisOffset - subgroupDistance; // 亚群按相邻深度与间距依次向后排开。
        }
        double weightedOffset = 0.0;
        int totalUnits = 0;
        for (SubFormationSpec spec : specs) {
            weightedOffset += spec.axisOffset * spec.unitCount;
            totalUnits += spec.unitCount;
        }
        if (totalUnits > 0) {
            // Shifts by the unit-weighted mean offset. Example: 4 units at 0 and 2 units at -7
            // shift by -14/6 ≈ -2.33.
            double centerShift = weightedOffset / totalUnits;
            for (SubFormationSpec spec : specs) {
                spec.axisOffset -= centerShift; // 每个亚阵型仍围绕各自中心展开，只整体平移以保持命令中心不跳变。
            }
        }

        class_243 forward = getFormationForwardDirection(yaw);
        List<class_2338> positions = new ArrayList<>(entities.size());
        for (SubFormationSpec spec : specs) {
            class_243 offset = forward.method_1021(spec.axisOffset);
            // The sub-centre offset is rounded to whole blocks.
            class_2338 subCenter = center.method_10069((int) Math.round(offset.field_1352), 0, (int) Math.round(offset.field_1350));
            positions.addAll(getFormationPositionsBySpacing(subCenter, spec.unitCount, surfaceContext, sanitizedFormationType, yaw, spec.actualSpacing));
        }
        return positions;
    }

    private static List<class_2338> getFormationPositionsAnchoredInWorld(class_243 worldCenter,
                                                                       Object targetCoordinateSpace,
                                                                       UUID formationId,
                                                                       List<BaseCombatEntity> entities,
                                                                       class_1937 level,
                                                                       String formationType,
                                                                       float worldYaw) {
        class_2338 worldCenterPos = class_2338.method_49638(worldCenter);
        List<class_2338> worldPositions = getFormationPositions(worldCenterPos, entities, level, formationType, worldYaw,
                null);
        List<class_2338> mappedPositions = new ArrayList<>(worldPositions.size());
        for (int i = 0; i < worldPositions.size(); i++) {
            class_2338 worldPosition = worldPositions.get(i);
            class_243 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                    targetCoordinateSpace, class_243.method_24953(worldPosition));
            class_2338 mappedPosition = class_2338.method_49638(mapped);
            mappedPositions.add(mappedPosition);
            logFormMoveFirstStageMapping(formationId, i, level, worldCenter, targetCoordinateSpace,
                    worldPosition, mappedPosition);
        }
        return mappedPositions;
    }

    private static List<class_2338> getFormationPositionsBySpacing(class_2338 center,
                                                                 int numUnits,
                                                                 FormationSurfaceContext surfaceContext,
                                                                 String formationType,
                                                                 float yaw,
                                                                 int actualSpacing) {
        List<class_2338> positions = new ArrayList<>();
        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "tight":{
                int[] dimensions = calculateRectangularDimensions(numUnits, "tight");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            }
            case "line":{
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            }
            case "line_loose":{
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            }
            case "circle":{
                int emptyRings = computeEmptyRings(numUnits, 0.3);
                positions.addAll(generateSmartHollowCircularFormation(center, numUnits, surfaceContext, spacing, emptyRings, yaw));
                // Reversed so outer rings are listed first.
                Collections.reverse(positions);
                break;
            }
            case "wedge":{
                int lateralSpacing = spacing;
                // Wedge rows sit one block further apart in depth than units across.
                int depthSpacing = spacing + 1;
                positions.addAll(generateWedgeFormation(center, numUnits, surfaceContext, lateralSpacing, depthSpacing, yaw));
                break;
            }
            case "loose":
            default:{
                int[] dimensions = calculateRectangularDimensions(numUnits, "loose");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            }
        }
        return positions;
    }

    private static class_243 getFormationForwardDirection(float yaw) {
        class_243 forward = class_243.method_1030(0.0F, yaw);
        class_243 horizontalForward = new class_243(forward.field_1352, 0.0, forward.field_1350);
        if (horizontalForward.method_1027() < 1.0E-6) {
            return new class_243(0.0, 0.0, 1.0);
        }
        return horizontalForward.method_1029();
    }

    private static int getActualFormationSpacing(BaseCombatEntity entity, String formationType) {
        int unitSpacing = getUnitSpacing(entity);
        int formationSpacing = getFormationSpacingOffset(formationType);
        return Math.max(1, unitSpacing + formationSpacing);
    }

    private static int getUnitSpacing(BaseCombatEntity entity) {
        if (entity == null) {
            return 1;
        }
        return Math.max(1, (int) Math.ceil(entity.getDesiredDistance()));
    }

    private static int getFormationSpacingOffset(String formationType) {
        switch (formationType) {
            case "loose" -> {
                return 2;
            }
            case "line_loose" -> {
                return 1;
            }
            case "circle" -> {
                return 1;
            }
            case "tight", "line", "wedge" -> {
                return 0;
            }
            default -> {
                return 0;
            }
        }
    }

    private static int estimateSubFormationDepth(String formationType, int unitCount, int actualSpacing) {
        if (unitCount <= 0) {
            return 1;
        }
        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "circle" -> {
                int ringEstimate = (int) Math.ceil(Math.sqrt(unitCount / Math.PI));
                int emptyRings = computeEmptyRings(unitCount, 0.3);
                int radius = Math.max(1, (ringEstimate + emptyRings) * spacing);
                return radius * 2 + 1;
            }
            case "wedge" -> {
                // Smallest number of rows r whose triangle r(r+1)/2 holds the units. Example: 7
                // units give 4 rows.
                int rows = (int) Math.ceil((Math.sqrt(8.0 * unitCount + 1.0) - 1.0) / 2.0);
                int depthSpacing = spacing + 1;
                return Math.max(1, (rows - 1) * depthSpacing + 1);
            }
            case "line" -> {
                int[] lineDimensions = calculateRectangularDimensions(unitCount, "line");
                int lineHeight = Math.max(1, lineDimensions[0]);
                return Math.max(1, (lineHeight - 1) * spacing + 1);
            }
            case "line_loose" -> {
                int[] lineLooseDimensions = calculateRectangularDimensions(unitCount, "line");
                int lineLooseHeight = Math.max(1, lineLooseDimensions[0]);
                return Math.max(1, (lineLooseHeight - 1) * spacing + 1);
            }
            case "tight", "loose" -> {
                int[] dimensions = calculateRectangularDimensions(unitCount, formationType);
                int height = Math.max(1, dimensions[0]);
                return Math.max(1, (height - 1) * spacing + 1);
            }
            default -> {
                int[] dimensions = calculateRectangularDimensions(unitCount, formationType);
                int height = Math.max(1, dimensions[0]);
                return Math.max(1, (height - 1) * spacing + 1);
            }
        }
    }

    private static class SubFormationSpec {
        private final int actualSpacing;
        private final int unitCount;
        private final int depth;
        private double axisOffset;

        private SubFormationSpec(int actualSpacing, int unitCount, int depth) {
            this.actualSpacing = actualSpacing;
            this.unitCount = unitCount;
            this.depth = depth;
            this.axisOffset = 0.0;
        }
    }

    private static class FormationSurfaceContext {
        private static final int SUBLEVEL_FALLBACK_STEPS = 12;

        private final class_1937 level;
        private final BaseCombatEntity referenceEntity;
        private final class_2338 center;
        private final boolean constrainToReferenceSubLevel;

        private FormationSurfaceContext(class_1937 level, BaseCombatEntity referenceEntity, class_2338 center) {
            this.level = level;
            this.referenceEntity = referenceEntity;
            this.center = center;
            this.constrainToReferenceSubLevel = SableEntityRotationCompat.isInSableSubLevel(referenceEntity);
        }

        private boolean isInReferenceSubLevel(class_2338 pos) {
            return !constrainToReferenceSubLevel
                    || SableEntityRotationCompat.isInSameCoordinateSpace(referenceEntity,
                    class_243.method_24953(pos));
        }
    }

    private static List<class_2338> generateRectangularFormation(class_2338 center, int numUnits,
                                                               FormationSurfaceContext surfaceContext,
                                                               int spacing, float yaw,
                                                               int formationHeight, int formationWidth) {
        List<class_2338> generatedPositions = new ArrayList<>();
        if (numUnits <= 0) {
            return generatedPositions;
        }
        // Width/2 and height/2 use integer division, so even sizes are off-centre by half a
        // spacing.
        class_2338 start = center.method_10069(-(formationWidth / 2) * spacing, 0, -(formationHeight / 2) * spacing);
        int counter = 0;
        for (int i = formationHeight - 1; i >= 0; i--) {
            // Fills rows from the back, right to left, stopping at numUnits; the last row may be
            // partial.
            for (int j = formationWidth - 1; j >= 0 && counter < numUnits; j--, counter++) {
                class_2338 pos = start.method_10069(j * spacing, 0, i * spacing);
                class_2338 rotatedPos = rotatePosition(center, pos, yaw);
                class_2338 adjustedPos = resolveFormationSurfacePosition(rotatedPos, surfaceContext, 10);
                generatedPositions.add(adjustedPos);
            }
            if (counter >= numUnits) {
                break;
            }
        }
        return generatedPositions;
    }

    public static int[] calculateRectangularDimensions(int numUnits, String formationType) {
        if (numUnits <= 0) {
            return new int[]{0,0};
        }
        int height, width;
        switch (formationType) {
            case "line":{
                // A line is about ten times wider than deep. Example: 40 units give a height of
                // ceil(sqrt(4)) = 2 and a width of 20.
                height = (int) Math.ceil(Math.sqrt(numUnits / 10.0));
                if (height == 0) height = 1;
                width = (int) Math.ceil((double) numUnits / height);
                break;
            }
            case "loose":
            case "tight": {
            } default: {
                // Example: 30 units give a height of ceil(sqrt(9)) = 3 and a width of 10.
                height = (int) Math.ceil(Math.sqrt(numUnits * 1.5 /5.0));
                if (height == 0) height = 1;
                width = (int) Math.ceil((double) numUnits / height);
                if (width < height && numUnits > 1) {
                    int temp = height;
                    height = width;
                    width = temp;
                }
                break;
            }
        }
        if (height * width < numUnits) {
            if (width >= height) {
                width = (int) Math.ceil((double) numUnits / height);
            } else {
                height = (int) Math.ceil((double) numUnits / width);
            }
        }
        if (numUnits == 1) {
            height = 1;
            width = 1;
        }
        return new int[]{height,width};
    }

    private static int computeEmptyRings(int numUnits, double ratio){
        if(numUnits <= 3) return 0;
        // 估算理想的总环数 (假设每环饱和)
        int unitsPlaced = 0;
        int ring = 0;
        while (unitsPlaced < numUnits){
            // Ring k holds floor(2πk) units: 6, 12, 18, and so on. Example: 20 units need 3 rings,
            // which gives ceil(0.9) = 1 empty ring.
            int capacity = (int) Math.floor(2 * Math.PI * (ring + 1));
            unitsPlaced += capacity;
            ring++;
        }
        int totalRings = ring;
        // 不低于 1 环
        int emptyRings = (int) Math.ceil(totalRings * ratio);
        return Math.max(1, emptyRings);
    }

    private static List<class_2338> generateCircularFormation(class_2338 center, int numUnits,
                                                            FormationSurfaceContext surfaceContext,
                                                            int spacing, float yaw) {
        List<class_2338> positions = new ArrayList<>(numUnits);
        if(numUnits <= 0) return positions;
        if (numUnits == 1) {
            positions.add(resolveFormationSurfacePosition(center, surfaceContext, 10));
            return positions;
        }
        double yawRad = Math.toRadians(yaw);

        int unitsRemaining = numUnits;
        int ringIndex = 0;  // 从最内圈开始

        while (unitsRemaining > 0) {
            double r = spacing * (ringIndex + 1);
            // 该环最大可放数量（保证间距≥spacing）
            int maxInRing = (int) Math.floor(2 * Math.PI * r / spacing);
            maxInRing = Math.max(1, maxInRing);
            int unitsThisRing = Math.min(maxInRing, unitsRemaining);

            // 均匀分布角度
            double angleStep = (2 * Math.PI) / unitsThisRing;
            for (int i = 0; i < unitsThisRing; i++) {
                double theta = i * angleStep + yawRad;
                int dx = (int) Math.round(r * Math.cos(theta));
                int dz = (int) Math.round(r * Math.sin(theta));
                class_2338 rawPos = center.method_10069(dx, 0, dz);//旋转已在极坐标计算中处理
                positions.add(resolveFormationSurfacePosition(rawPos, surfaceContext, 10));
            }
            unitsRemaining -= unitsThisRing;
            ringIndex++;
        }
        return positions;
    }

    private static List<class_2338> generateSmartHollowCircularFormation(class_2338 center, int numUnits,
                                                                       FormationSurfaceContext surfaceContext,
                                                                       int spacing, int emptyRings,
                                                                       float yaw) {
        List<class_2338> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) return positions;
        if (numUnits <= 3 || emptyRings == 0) {
            return generateCircularFormation(center, numUnits, surfaceContext, spacing, yaw);
        }
        double yawRad = Math.toRadians(yaw);
        int unitsRemaining = numUnits;
        int ringIdx = emptyRings;//emptyRings从1开始

        int lastRingStart = -1;
        while (unitsRemaining > 0) {
            double r = spacing * (ringIdx + 1);
            int cap = (int) Math.floor(2 * Math.PI * r / spacing);
            cap = Math.max(1, cap);

            // 第一环就放不满时，按剩余数量排这一环
            if (unitsRemaining < cap && lastRingStart < 0) {
                cap = unitsRemaining;
            }

            // 兜底：最后一环 capacity 大于剩余，直接重排当前环
            if(unitsRemaining < cap && lastRingStart >= 0){
                // 回退已放最后一环
                List<class_2338> lastRing = positions.subList(lastRingStart, positions.size());
                int newCount = lastRing.size() + unitsRemaining;
                lastRing.clear();
                // 重排到上一环的半径
                double rLast = spacing * (ringIdx);
                double angleStep = (2 * Math.PI) / newCount;
                for(int i = 0; i < newCount; i++){
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(rLast * Math.cos(theta));
                    int dz = (int) Math.round(rLast * Math.sin(theta));
                    class_2338 raw = center.method_10069(dx, 0, dz);
                    lastRing.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }
                unitsRemaining = 0;
                break;
            }
            // 放满当前环，并记录新环起点
            if(unitsRemaining >= cap){
                lastRingStart = positions.size();
                double angleStep = (2 * Math.PI) / cap;
                for (int i = 0; i < cap; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(r * Math.cos(theta));
                    int dz = (int) Math.round(r * Math.sin(theta));
                    class_2338 raw = center.method_10069(dx, 0, dz);
                    positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }
                unitsRemaining -= cap;
                ringIdx++;
                continue;
            }
        }

        return positions;
    }

    private static List<class_2338> generateWedgeFormation(class_2338 center, int numUnits,
                                                         FormationSurfaceContext surfaceContext,
                                                         int lateralSpacing, int depthSpacing,
                                                         float yaw) {
        List<class_2338> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }

        double yawRad = Math.toRadians(yaw);
        // forward 为纵深方向，right 为横向展开方向
        class_243 forward = new class_243(Math.sin(yawRad), 0.0, -Math.cos(yawRad)).method_1029();
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352); // 右向量（与 forward 垂直）

        // 生成每排兵数，每排比前一排多一人，使阵型呈三角形
        List<Integer> rowSizes = new ArrayList<>();
        int unitsLeft = numUnits;
        int row = 1;
        while (unitsLeft > 0) {
            int take = Math.min(row, unitsLeft);
            rowSizes.add(take);
            unitsLeft -= take;
            row++;
        }

        int totalRows = rowSizes.size();
        // 把各排的纵向中点放在命令点
        double rowsAhead = (totalRows - 1) / 2.0;
        // The tip is pulled back half the total depth so the rows' midpoint sits on the centre.
        class_243 tipOffset = forward.method_1021(-depthSpacing * rowsAhead);
        class_2338 tipPos = center.method_10069((int) Math.round(tipOffset.field_1352), 0, (int) Math.round(tipOffset.field_1350));

        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            int rowCount = rowSizes.get(rowIdx);
            // 每排沿 forward 依次偏移
            class_243 centerOffset = forward.method_1021(depthSpacing * rowIdx);
            class_2338 rowCenter = tipPos.method_10069((int) Math.round(centerOffset.field_1352), 0, (int) Math.round(centerOffset.field_1350));

            int offsetStep = 0;
            for (int i = 0; i < rowCount; i++) {
                int lateral = offsetStep * lateralSpacing;
                class_243 sideOffset = right.method_1021(lateral);
                class_2338 raw = rowCenter.method_10069((int) Math.round(sideOffset.field_1352), 0, (int) Math.round(sideOffset.field_1350));
                positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));

                // 0, 1, -1, 2, -2...
                offsetStep = (offsetStep <= 0) ? (-offsetStep + 1) : -offsetStep;
            }
        }
        return positions;
    }

    public static class_2338 adjustYCoordinate(class_2338 pos, class_1937 level, int maxOffset) {
        return adjustYCoordinate(pos, new FormationSurfaceContext(level, null, pos), maxOffset);
    }

    private static class_2338 resolveFormationSurfacePosition(class_2338 pos,
                                                            FormationSurfaceContext surfaceContext,
                                                            int maxOffset) {
        if (pos == null || surfaceContext == null || surfaceContext.center == null) {
            return pos;
        }
        class_2338 adjusted = adjustYCoordinate(pos, surfaceContext, maxOffset);
        if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
            return adjusted;
        }
        if (!surfaceContext.constrainToReferenceSubLevel) {
            return adjusted;
        }
        // Inside a sub-level, an off-platform slot is slid toward the centre in 12 steps; failing
        // that, the centre itself is used.
        for (int step = 1; step <= FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS; step++) {
            double t = step / (double) FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS;
            class_2338 candidate = new class_2338(
                    (int) Math.round(lerp(pos.method_10263(), surfaceContext.center.method_10263(), t)),
                    (int) Math.round(lerp(pos.method_10264(), surfaceContext.center.method_10264(), t)),
                    (int) Math.round(lerp(pos.method_10260(), surfaceContext.center.method_10260(), t)));
            adjusted = adjustYCoordinate(candidate, surfaceContext, maxOffset);
            if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
                return adjusted;
            }
        }
        return adjustYCoordinate(surfaceContext.center, surfaceContext, maxOffset);
    }

    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    private static boolean isResolvedFormationSurface(class_2338 pos,
                                                      FormationSurfaceContext surfaceContext,
                                                      int maxOffset) {
        return pos != null
                && surfaceContext != null
                && surfaceContext.center != null
                && isGroundSuitable(pos, surfaceContext)
                && Math.abs(pos.method_10264() - surfaceContext.center.method_10264()) <= maxOffset;
    }

    private static class_2338 adjustYCoordinate(class_2338 pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        // Searches upward first, then downward, up to maxOffset; if nothing suits, the unchanged
        // position is returned.
        for (int dy = 0; dy <= maxOffset; dy++) {
            class_2338 newPos = pos.method_10086(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        for (int dy = 1; dy <= maxOffset; dy++) {
            class_2338 newPos = pos.method_10087(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        return pos;
    }


    public static boolean isGroundSuitable(class_2338 pos, class_1937 level) {
        return isGroundSuitable(pos, new FormationSurfaceContext(level, null, pos));
    }

    private static boolean isGroundSuitable(class_2338 pos, FormationSurfaceContext surfaceContext) {
        // With a sub-level reference, positions outside that sub-level are never suitable.
        if (pos == null || surfaceContext == null || surfaceContext.level == null
                || !surfaceContext.isInReferenceSubLevel(pos)) {
            return false;
        }

        class_2680 blockAbove = surfaceContext.level.method_8320(pos);
        class_2680 blockBelow = surfaceContext.level.method_8320(pos.method_10074());

        boolean canPassThroughAbove = blockAbove.method_26215() || canPassThroughBlock(blockAbove);

        boolean canStandOn = blockBelow.method_26206(surfaceContext.level, pos.method_10074(), class_2350.field_11036);

        return canPassThroughAbove && canStandOn;
    }


    private static boolean canPassThroughBlock(class_2680 blockState) {
        String blockName = blockState.method_26204().toString();

        // Only snow-named blocks without collision count as passable, besides air.
        return blockName.contains("snow") && !blockState.method_51367();
    }



    private static class_2338 rotatePosition(class_2338 center, class_2338 pos, float yaw) {
        double radians = Math.toRadians(yaw);
        int x = pos.method_10263() - center.method_10263();
        int z = pos.method_10260() - center.method_10260();
        int rotatedX = (int) Math.round(x * Math.cos(radians) - z * Math.sin(radians));
        int rotatedZ = (int) Math.round(x * Math.sin(radians) + z * Math.cos(radians));
        return center.method_10069(rotatedX, 0, rotatedZ);
    }

    public static void moveEntitiesToFormation(List<BaseCombatEntity> entities, List<class_2338> positions,
                                               int priority, UUID formationUUID, String formationType) {
        // A count mismatch silently issues no orders.
        if (entities.size() != positions.size()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        // The inner call gives the all-units minimum, used as fallback when every unit is skipped
        // as in combat.
        double minSpeed = calculateFormationMinSpeed(entities, ignoreCombatEntities, calculateFormationMinSpeed(entities, false, 0.01));

        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        // Sorting here, after slots are built, relies on slots being generated in the same
        // spacing-group order: by spacing ascending, then role, then UUID.
        sortEntitiesForFormationAssignment(entities, sanitizedFormationType);
        for (int i = 0; i < entities.size(); i++) {
            logFormMoveSlot(formationUUID, entities.get(i), positions.get(i), priority, sanitizedFormationType);
            formMoveEntity(entities.get(i), positions.get(i), priority, formationUUID, minSpeed);
        }
    }

    private static void sortEntitiesForFormationAssignment(List<BaseCombatEntity> entities, String formationType) {
        if (entities == null) {
            return;
        }
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        // The UUID tie-break makes the ordering deterministic between calls.
        entities.sort((e1, e2) -> {
            int spacingCompare = Integer.compare(
                    getActualFormationSpacing(e1, sanitizedFormationType),
                    getActualFormationSpacing(e2, sanitizedFormationType));
            if (spacingCompare != 0) {
                return spacingCompare;
            }
            int roleCompare = Integer.compare(getFormationRolePriority(e1), getFormationRolePriority(e2));
            if (roleCompare != 0) {
                return roleCompare;
            }
            return e1.method_5667().compareTo(e2.method_5667());
        });
    }

    private static void logFormMovePlan(String source, UUID formationId, List<BaseCombatEntity> entities,
                                        class_2338 targetPos, class_2338 stageOneCenter, class_2338 firstStageTargetPos,
                                        class_2338 facingReferencePos, class_243 formDirection, int priority, String formationType) {
    }

    private static void logFormMoveStageOneWorldPlan(String source, UUID formationId, List<BaseCombatEntity> entities,
                                                     class_243 facingReferenceWorld, class_243 firstStageTargetWorld,
                                                     class_243 stageOneWorldCenter, Object stageOneCoordinateSpace) {
    }

    private static void logSetFacingFormationPlan(String source, UUID formationId, List<BaseCombatEntity> entities,
                                                  class_2338 centerPos, List<class_2338> positions, String formationType,
                                                  float facingYaw, class_243 worldFacing, boolean queueMode) {
    }

    private static void logFormMoveSlot(UUID formationId, BaseCombatEntity entity, class_2338 slotPos,
                                        int priority, String formationType) {
        if (entity == null) {
            return;
        }
        FormationStatus status = getFormationStatus(formationId);
        boolean setFacingDebug = status != null && status.isSetFacingDebugSource();
    }

    private static void logFormMoveFirstStageMapping(UUID formationId, int index, class_1937 level,
                                                     class_243 worldCenter, Object targetCoordinateSpace,
                                                     class_2338 worldSlot, class_2338 mappedSlot) {
    }

    private static int getFormationRolePriority(BaseCombatEntity entity) {
        if (entity instanceof SiegeUnit) {
            return 5;
        }
        if (entity instanceof class_1603) {
            return 1;
        }
        return 0;
    }

    private static double calculateFormationMinSpeed(Collection<BaseCombatEntity> entities, boolean ignoreCombatEntities, double fallbackSpeed) {
        if (entities == null || entities.isEmpty()) {
            return Math.max(fallbackSpeed, 0.01);
        }
        double minSpeed = Double.MAX_VALUE;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.method_5805()) continue;
            if (ignoreCombatEntities && isEntityInCombat(entity)) continue;
            double entitySpeed = getEntityFormationSpeed(entity);
            // Zero or negative speeds are skipped so a stalled unit does not set the formation's
            // pace.
            if (entitySpeed <= 0.0) continue;
            if (entitySpeed < minSpeed) minSpeed = entitySpeed;
        }
        if (minSpeed != Double.MAX_VALUE) {
            return minSpeed;
        }
        if (ignoreCombatEntities) return calculateFormationMinSpeed(entities, false, fallbackSpeed);
        return Math.max(fallbackSpeed, 0.01);
    }

    private static void moveEntitiesTo(int priority, List<BaseCombatEntity> entities, class_2338 targetPos, UUID formationUUID) {
        for (BaseCombatEntity entity : entities) {
            class_2338 adjustedTargetPos = resolveCommandTarget(entity, targetPos);
            MoveToBlockGoal moveToBlockGoal = new MoveToBlockGoal(entity, 1.0, formationUUID);
            moveToBlockGoal.setTargetPos(adjustedTargetPos);
            // 非队列模式下先清除原有命令
            if(!entity.getQueueMode()){
                entity.clearCommandedGoals();
            }
            entity.addCustomGoal(priority, moveToBlockGoal);
        }
    }

    private static class_2338 resolveFirstStageTargetPos(List<BaseCombatEntity> entities, class_2338 targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return targetPos;
        }
        BaseCombatEntity reference = entities.stream()
                .filter(entity -> entity != null && entity.method_5805())
                .findFirst()
                .orElse(null);
        if (reference == null) {
            return targetPos;
        }
        // 第一阶段终点按参考单位所在的 Sable 坐标空间解释。
        class_243 targetInStartSpace = SableEntityRotationCompat.getPositionInEntitySubLevel(reference, class_243.method_24953(targetPos));
        return class_2338.method_49638(targetInStartSpace);
    }

    private static class_243 calculateDirectionVectorInWorld(BaseCombatEntity reference, class_2338 startPos, class_2338 targetPos) {
        if (startPos == null || targetPos == null) {
            return new class_243(0.0, 0.0, 1.0);
        }
        class_243 startWorld = reference == null ? class_243.method_24953(startPos) : SableEntityRotationCompat.projectCommandPositionToWorld(reference.method_37908(), class_243.method_24953(startPos));
        class_243 targetWorld = reference == null ? class_243.method_24953(targetPos) : SableEntityRotationCompat.projectCommandPositionToWorld(reference.method_37908(), class_243.method_24953(targetPos));
        class_243 direction = new class_243(targetWorld.field_1352 - startWorld.field_1352, 0.0, targetWorld.field_1350 - startWorld.field_1350);
        return direction.method_1027() < 1.0E-6 ? new class_243(0.0, 0.0, 1.0) : direction.method_1029();
    }

    private static void formMoveEntity(BaseCombatEntity entity, class_2338 pos, int priority, UUID formationId, double minSpeed){
        FormationStatus status = getFormationStatus(formationId);
        class_2338 adjustedPos = resolveCommandTarget(entity, pos);
        if (status != null) {
            status.registerFirstStageTarget(entity, adjustedPos);
        }
        FormMoveGoal formMoveGoal = new FormMoveGoal(entity, 1.0, formationId, minSpeed, priority);
        formMoveGoal.setTargetPos(adjustedPos);
        // In queue mode the home position is left unchanged.
        if(!entity.getQueueMode()){
            entity.setHomePosition(adjustedPos);
        }
        // 非队列模式下先清除原有命令
        if(!entity.getQueueMode()){
            entity.clearCommandedGoals();
        }
        entity.addCustomGoal(priority, formMoveGoal);
    }

    private static class_2338 resolveCommandTarget(BaseCombatEntity entity, class_2338 targetPos) {
        if (entity == null || targetPos == null) {
            return targetPos;
        }
        if (entity.method_37908() instanceof class_3218 serverLevel) {
            return GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, entity, targetPos);
        }
        return targetPos;
    }

    public static class FormationStatus {
        private Set<BaseCombatEntity> entities;
        private Set<BaseCombatEntity> formationReadyEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> firstStageStuckEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> combatIgnoredStageOneEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> targetReachEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        private int formationSize = 0;
        private boolean formationCompleted = false;
        private boolean targetReached = false;
        private class_243 formDirection;
        private double formDistance;
        private final boolean ignoreCombatEntitiesInStageOne;
        private long cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
        private double cachedActiveMinSpeedIgnoreCombat = 0.01;
        private long cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
        private double cachedActiveMinSpeedAll = 0.01;
        private class_2338 stageOneCenter = class_2338.field_10980;
        private class_2338 stageTwoCenter = class_2338.field_10980;
        private Object stageOneCoordinateSpace;
        private Object stageTwoCoordinateSpace;
        private class_243 stageOneWorldCenter;
        private class_243 stageTwoWorldCenter;
        private final Map<UUID, class_2338> firstStageTargets = new ConcurrentHashMap<>();
        private final Map<UUID, class_2338> secondStagePreliminaryTargets = new ConcurrentHashMap<>();
        private final Map<UUID, class_2338> secondStageFinalTargets = new ConcurrentHashMap<>();
        private boolean secondStagePreliminaryPrepared = false;
        private boolean secondStageFinalTargetsReadyForApply = false;
        private int secondStageExpectedEntityCount = 0;
        private long secondStageComputeGameTime = Long.MIN_VALUE;
        private int secondStageComputedThisTick = 0;
        private long firstStageStartGameTime = Long.MIN_VALUE;
        private boolean firstStageTimeoutHandled = false;
        private final boolean moveAttackFormation;
        private volatile boolean moveAttackPursuitUnlocked;
        private String debugSource = "";


        public FormationStatus(List<BaseCombatEntity> entities, boolean ignoreCombatEntitiesInStageOne) {
            this.entities = java.util.concurrent.ConcurrentHashMap.newKeySet();
            this.entities.addAll(entities);
            this.ignoreCombatEntitiesInStageOne = ignoreCombatEntitiesInStageOne;
            // Only formations created with combat ignored in stage one are move-attack formations,
            // and only they start with pursuit locked.
            this.moveAttackFormation = ignoreCombatEntitiesInStageOne;
            this.moveAttackPursuitUnlocked = !moveAttackFormation;
        }

        public Set<BaseCombatEntity> getFormationReadyEntities(){
            return formationReadyEntities;
        }

        public synchronized void setDebugSource(String debugSource) {
            this.debugSource = debugSource == null ? "" : debugSource;
        }

        public synchronized String getDebugSource() {
            return debugSource;
        }

        public synchronized boolean isSetFacingDebugSource() {
            return debugSource != null && debugSource.startsWith("setFacing");
        }

        public boolean wasCombatIgnoredInStageOne(BaseCombatEntity entity) {
            return entity != null && combatIgnoredStageOneEntities.contains(entity);
        }

        public boolean isEntityReady(BaseCombatEntity entity) {
            return entity != null && formationReadyEntities.contains(entity);
        }

        public boolean isMoveAttackPursuitUnlocked() {
            return moveAttackPursuitUnlocked;
        }

        public void unlockMoveAttackPursuit() {
            // For any other formation pursuit is already unlocked, so this is a no-op.
            if (!moveAttackFormation) {
                return;
            }
            moveAttackPursuitUnlocked = true;
        }

        public Set<BaseCombatEntity> getTargetReachedEntities(){
            return targetReachEntities;
        }

        public void markTargetReached(BaseCombatEntity entity) {
            targetReachEntities.add(entity);
            checkTargetReached();
        }

        public boolean isTargetReached(){
            // Equality against the current size; removals shrink the size, so units that reached
            // the target and were then removed can hold the count above it.
            return (targetReachEntities.size() == formationSize);
        }

        private void checkTargetReached(){
            if(targetReachEntities.size() == formationSize){
                this.targetReached = true;
            }
        }

        public void clearTargetReached(){
            targetReachEntities.clear();
            this.targetReached = false;
        }

        /**
         * Resetting the size also clears readiness, stuck units, stage-one targets, timeout state,
         * second-stage planning and the speed cache; it starts a fresh first stage.
         */
        public void setFormationSize(int size){
            this.formationSize = size;
            // 重置时清空参与者集合，标记未完成，等待新的计数
            this.formationReadyEntities.clear();
            this.firstStageStuckEntities.clear();
            this.combatIgnoredStageOneEntities.clear();
            this.firstStageTargets.clear();
            this.formationCompleted = false;
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        public void removeEntityFromFormation(BaseCombatEntity entity) {
            entities.remove(entity);
            firstStageStuckEntities.remove(entity);
            combatIgnoredStageOneEntities.remove(entity);
            if (entity != null) {
                firstStageTargets.remove(entity.method_5667());
                secondStagePreliminaryTargets.remove(entity.method_5667());
                secondStageFinalTargets.remove(entity.method_5667());
            }
            formationSize = Math.max(0, formationSize - 1);
            invalidateActiveMinSpeedCache();
        }

        public void markEntityReady(BaseCombatEntity entity) {
            firstStageStuckEntities.remove(entity);
            formationReadyEntities.add(entity);
            checkFormationReady();
        }

        public synchronized boolean markEntityStuckInFirstStage(BaseCombatEntity entity) {
            // No teleport once the first stage is complete or the timeout pass has run.
            if (entity == null || !entity.method_5805() || formationCompleted || firstStageTimeoutHandled) {
                return false;
            }
            // A unit already ready counts as resolved and is dropped from the stuck set.
            if (formationReadyEntities.contains(entity)) {
                firstStageStuckEntities.remove(entity);
                return true;
            }
            firstStageStuckEntities.add(entity);
            tryTeleportFirstStageStuckEntities();
            // Reports whether this call's teleport attempt made the unit ready.
            return formationReadyEntities.contains(entity);
        }

        public synchronized void clearEntityStuckInFirstStage(BaseCombatEntity entity) {
            firstStageStuckEntities.remove(entity);
        }

        private void checkFormationReady() {
            // 动态修正：若有单位已被移除或不存活，按存活数更新目标规模
            adjustFormationSizeToAliveEntities();
            // 交战中的单位不阻塞第一阶段同步，直接视为就绪。
            if (ignoreCombatEntitiesInStageOne) {
                markCombatEntitiesAsReadyForStageOne();
            }
            // Runs after the size is corrected and combat units are marked, so the three-quarter
            // threshold sees the current counts.
            tryTeleportFirstStageStuckEntities();
            // Equality, not >=; readiness sets may hold units that were later removed, in which
            // case this never completes on its own.
            if(this.formationReadyEntities.size() == formationSize){
                this.formationCompleted = true;
            }
        }

        private void markCombatEntitiesAsReadyForStageOne() {
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.method_5805() && FormationManager.isEntityInCombat(entity)) {
                    formationReadyEntities.add(entity);
                    combatIgnoredStageOneEntities.add(entity);
                }
            }
        }

        private void adjustFormationSizeToAliveEntities() {
            // 修正formationSize为当前存活单位数量，避免等待已被移除的单位
            Iterator<BaseCombatEntity> it = entities.iterator();
            int aliveEntitiesCount = 0;
            while (it.hasNext()) {
                BaseCombatEntity e = it.next();
                if (e == null || !e.method_5805()) {
                    it.remove();
                } else {
                    aliveEntitiesCount++;
                }
            }
            this.formationSize = aliveEntitiesCount;
        }

        public synchronized void tryFinishFirstStageOnTimeout(long gameTime) {
            if (formationCompleted || firstStageTimeoutHandled) {
                return;
            }
            // The first call only records the start tick; the timeout is measured from the first
            // tick this is polled, not from formation creation.
            if (firstStageStartGameTime == Long.MIN_VALUE) {
                firstStageStartGameTime = gameTime;
                return;
            }
            adjustFormationSizeToAliveEntities();
            if (ignoreCombatEntitiesInStageOne) {
                markCombatEntitiesAsReadyForStageOne();
            }
            List<BaseCombatEntity> readyEntities = new ArrayList<>();
            for (BaseCombatEntity entity : formationReadyEntities) {
                if (entity != null && entity.method_5805()) {
                    readyEntities.add(entity);
                }
            }
            int readyCount = readyEntities.size();
            int unreadyCount = Math.max(0, formationSize - readyCount);
            // The timeout scales with units still unready, not the full size. Example: 10 unready
            // gives 100 + 10*4 = 140 ticks; 100 unready gives 500, capped at 400.
            int dynamicTimeoutTicks = computeFirstStageTimeoutTicks(unreadyCount);
            if (gameTime - firstStageStartGameTime < dynamicTimeoutTicks) {
                return;
            }
            // Set before any teleport so this pass runs at most once per first stage; every
            // remaining alive unit is then marked ready whether or not its teleport succeeded.
            firstStageTimeoutHandled = true;
            double maxDistanceSqr = FIRST_STAGE_TIMEOUT_TELEPORT_MAX_DISTANCE * FIRST_STAGE_TIMEOUT_TELEPORT_MAX_DISTANCE;
            // Below the threshold, leftover units are still marked ready, but none are moved.
            boolean allowTeleport = isFirstStageTeleportThresholdMet(readyCount, formationSize);
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.method_5805() || formationReadyEntities.contains(entity)) {
                    continue;
                }
                if (allowTeleport) {
                    BaseCombatEntity nearestReadyEntity = findNearestReadyEntity(entity, readyEntities, maxDistanceSqr);
                    if (nearestReadyEntity != null) {
                        tryTeleportNearEntity(entity, nearestReadyEntity);
                    }
                }
                formationReadyEntities.add(entity);
            }
            firstStageStuckEntities.clear();
            formationCompleted = true;
        }

        public synchronized boolean isFirstStageTimeoutHandled() {
            return firstStageTimeoutHandled;
        }

        private void tryTeleportFirstStageStuckEntities() {
            if (formationCompleted || firstStageTimeoutHandled || firstStageStuckEntities.isEmpty()) {
                return;
            }
            List<BaseCombatEntity> readyEntities = getAliveReadyEntities();
            if (!isFirstStageTeleportThresholdMet(readyEntities.size(), formationSize)) {
                return;
            }
            // Iterates a copy because the stuck set is modified inside the loop.
            for (BaseCombatEntity entity : new ArrayList<>(firstStageStuckEntities)) {
                if (entity == null || !entity.method_5805()) {
                    firstStageStuckEntities.remove(entity);
                    continue;
                }
                if (formationReadyEntities.contains(entity)) {
                    firstStageStuckEntities.remove(entity);
                    continue;
                }
                if (tryTeleportNearAnyReadyEntity(entity, readyEntities)) {
                    formationReadyEntities.add(entity);
                    firstStageStuckEntities.remove(entity);
                    // A freshly teleported unit joins the anchor list, so later stuck units may be
                    // placed beside it.
                    readyEntities.add(entity);
                }
            }
        }

        private List<BaseCombatEntity> getAliveReadyEntities() {
            List<BaseCombatEntity> readyEntities = new ArrayList<>();
            for (BaseCombatEntity entity : formationReadyEntities) {
                if (entity != null && entity.method_5805()) {
                    readyEntities.add(entity);
                }
            }
            return readyEntities;
        }

        private boolean tryTeleportNearAnyReadyEntity(BaseCombatEntity entity, List<BaseCombatEntity> readyEntities) {
            for (BaseCombatEntity readyEntity : readyEntities) {
                if (readyEntity == null || !readyEntity.method_5805() || readyEntity == entity || readyEntity.method_37908() != entity.method_37908()) {
                    continue;
                }
                if (tryTeleportNearEntity(entity, readyEntity)) {
                    return true;
                }
            }
            return false;
        }

        private BaseCombatEntity findNearestReadyEntity(BaseCombatEntity entity, List<BaseCombatEntity> readyEntities, double maxDistanceSqr) {
            BaseCombatEntity nearest = null;
            // Starting at the squared cap means ready units 48 or more blocks away are never
            // chosen.
            double nearestDistance = maxDistanceSqr;
            for (BaseCombatEntity readyEntity : readyEntities) {
                if (readyEntity == null || !readyEntity.method_5805() || readyEntity.method_37908() != entity.method_37908()) {
                    continue;
                }
                double distanceSqr = getFormationTeleportDistanceSqr(entity, readyEntity);
                if (distanceSqr < nearestDistance) {
                    nearestDistance = distanceSqr;
                    nearest = readyEntity;
                }
            }
            return nearest;
        }

        private double getFormationTeleportDistanceSqr(BaseCombatEntity entity, BaseCombatEntity readyEntity) {
            if (entity == null || readyEntity == null) {
                return Double.MAX_VALUE;
            }
            if (SableEntityRotationCompat.isInSameCoordinateSpace(entity, readyEntity)) {
                class_243 entityPos = SableEntityRotationCompat.getLongDistancePathingPosition(entity);
                // In the same coordinate space, the distance is measured in pathing coordinates;
                // otherwise it falls back to world positions.
                class_243 readyPos = SableEntityRotationCompat.getLongDistancePathingPosition(readyEntity);
                return entityPos.method_1025(readyPos);
            }
            class_243 entityWorldPos = SableEntityRotationCompat.getEntityWorldPosition(entity);
            class_243 readyWorldPos = SableEntityRotationCompat.getEntityWorldPosition(readyEntity);
            return entityWorldPos.method_1025(readyWorldPos);
        }

        private boolean tryTeleportNearEntity(BaseCombatEntity entity, BaseCombatEntity targetEntity) {
            class_243 worldPos = findSafeTeleportWorldPosition(entity, targetEntity);
            if (worldPos == null) {
                return false;
            }
            // Cross-domain movement and the current path are stopped before the position is set,
            // and velocity is zeroed afterwards.
            entity.stopCrossDomainMovement();
            entity.method_5942().method_6340();
            entity.method_5859(worldPos.field_1352, worldPos.field_1351, worldPos.field_1350);
            entity.method_18799(class_243.field_1353);
            return true;
        }

        private class_243 findSafeTeleportWorldPosition(BaseCombatEntity entity, BaseCombatEntity targetEntity) {
            if (entity == null || targetEntity == null) {
                return null;
            }
            // First tries around the target's long-distance pathing position and projects the
            // result to the world; if that fails, searches around its world position, which needs
            // no projection.
            class_2338 targetSpaceAnchor = SableEntityRotationCompat.getLongDistancePathingBlockPos(targetEntity);
            class_2338 safePos = findSafeTeleportPosition(entity, targetSpaceAnchor);
            if (safePos != null) {
                return SableEntityRotationCompat.projectCommandPositionToWorld(entity.method_37908(),
                        new class_243(safePos.method_10263() + 0.5, safePos.method_10264(), safePos.method_10260() + 0.5));
            }
            class_2338 worldAnchor = class_2338.method_49638(SableEntityRotationCompat.getEntityWorldPosition(targetEntity));
            safePos = findSafeTeleportPosition(entity, worldAnchor);
            if (safePos == null) {
                return null;
            }
            return new class_243(safePos.method_10263() + 0.5, safePos.method_10264(), safePos.method_10260() + 0.5);
        }

        public boolean isFormationCompleted(){
            checkFormationReady();
            return this.formationCompleted;
        }

        public void clearFormation() {
            this.formationReadyEntities.clear();
            this.firstStageStuckEntities.clear();
            this.combatIgnoredStageOneEntities.clear();
            this.firstStageTargets.clear();
            this.formationCompleted = false;
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        public int getFormationSize() {
            return formationSize;
        }

        public void setFormationCompleted(boolean b) {
            this.formationCompleted = b;
        }

        public void setFormDirection(class_243 formDirection) {
            this.formDirection = formDirection;
        }

        public class_243 getFormDirection() {
            return formDirection;
        }

        public double getFormDistance(){
            return formDistance;
        }

        public void setFormDistance(double formDistance) {
            this.formDistance = formDistance;
        }

        public synchronized void setStageCenters(class_2338 stageOneCenter, class_2338 stageTwoCenter) {
            // A null stage-two centre falls back to the stage-one centre.
            this.stageOneCenter = stageOneCenter == null ? class_2338.field_10980 : stageOneCenter;
            this.stageTwoCenter = stageTwoCenter == null ? this.stageOneCenter : stageTwoCenter;
            // Cached coordinate spaces and world centres are cleared so they are recomputed
            // against the new centres.
            this.stageOneCoordinateSpace = null;
            this.stageTwoCoordinateSpace = null;
            this.stageOneWorldCenter = null;
            this.stageTwoWorldCenter = null;
            this.firstStageTargets.clear();
            resetSecondStagePlanningState();
        }

        public void registerFirstStageTarget(BaseCombatEntity entity, class_2338 target) {
            if (entity == null || target == null) {
                return;
            }
            this.firstStageTargets.put(entity.method_5667(), target);
        }

        public synchronized boolean hasSableFirstStageContext(class_1937 level) {
            if (level == null) {
                return false;
            }
            if (SableEntityRotationCompat.isInSableSubLevel(level, stageOneCenter)
                    || SableEntityRotationCompat.isInSableSubLevel(level, stageTwoCenter)) {
                return true;
            }
            for (class_2338 target : firstStageTargets.values()) {
                if (SableEntityRotationCompat.isInSableSubLevel(level, target)) {
                    return true;
                }
            }
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.method_5805() && SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    return true;
                }
            }
            return false;
        }

        public class_2338 getStageOneCenter() {
            return stageOneCenter;
        }

        public class_2338 getStageTwoCenter() {
            return stageTwoCenter;
        }

        public synchronized void prepareSecondStagePreliminaryTargets() {
            // Prepared once per planning cycle; resetSecondStagePlanningState clears the flag.
            if (secondStagePreliminaryPrepared) {
                return;
            }
            secondStagePreliminaryTargets.clear();
            secondStageFinalTargets.clear();
            secondStageFinalTargetsReadyForApply = false;
            int expectedCount = 0;
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.method_5805()) {
                    continue;
                }
                // Fallback order for the stage-one slot: the registered target, then the home
                // position, then the unit's long-distance pathing block.
                class_2338 stageOnePos = firstStageTargets.get(entity.method_5667());
                if (stageOnePos == null) {
                    stageOnePos = entity.getHomePosition();
                }
                if (stageOnePos == null) {
                    stageOnePos = SableEntityRotationCompat.getLongDistancePathingBlockPos(entity);
                }
                class_2338 preliminaryPos = resolveSecondStagePreliminaryTarget(entity, stageOnePos);
                class_243 offset = resolveSecondStageWorldOffset(entity, stageOnePos);
                logSecondStagePreliminaryTarget(entity, stageOnePos, offset, preliminaryPos);
                secondStagePreliminaryTargets.put(entity.method_5667(), preliminaryPos);
                expectedCount++;
            }
            this.secondStageExpectedEntityCount = expectedCount;
            this.secondStageComputeGameTime = Long.MIN_VALUE;
            this.secondStageComputedThisTick = 0;
            this.secondStagePreliminaryPrepared = true;
        }

        public synchronized class_2338 resolveSecondStagePreliminaryTarget(BaseCombatEntity entity, class_2338 stageOnePos) {
            if (entity == null || stageOnePos == null) {
                return stageOnePos;
            }
            // Mapping is refreshed on every call because a sub-level may have moved since the last
            // one.
            refreshStageWorldMapping(entity);
            class_243 offset = resolveSecondStageWorldOffset(entity, stageOnePos);
            class_243 stageTwoWorld = getStageTwoWorldCenter(entity);
            // Keeps the unit's horizontal offset from the stage-one centre, laid around the
            // stage-two centre at that centre's height, then maps it into the target coordinate
            // space.
            class_243 preliminaryWorld = new class_243(
                    stageTwoWorld.field_1352 + offset.field_1352,
                    stageTwoWorld.field_1351,
                    stageTwoWorld.field_1350 + offset.field_1350);
            class_243 preliminaryInTargetSpace = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                    stageTwoCoordinateSpace, preliminaryWorld);
            return class_2338.method_49638(preliminaryInTargetSpace);
        }

        private class_243 resolveSecondStageWorldOffset(BaseCombatEntity entity, class_2338 stageOnePos) {
            if (entity == null || stageOnePos == null) {
                return class_243.field_1353;
            }
            refreshStageWorldMapping(entity);
            class_243 stageOneWorld = getStageOneWorldCenter(entity);
            class_243 stageOneSlotWorld = SableEntityRotationCompat.projectPositionToWorld(
                    entity.method_37908(), stageOneCoordinateSpace, class_243.method_24953(stageOnePos));
            // Y is zeroed so the offset is horizontal only.
            return new class_243(stageOneSlotWorld.field_1352 - stageOneWorld.field_1352,
                    0.0,
                    stageOneSlotWorld.field_1350 - stageOneWorld.field_1350);
        }

        private void refreshStageWorldMapping(BaseCombatEntity reference) {
            if (reference == null) {
                return;
            }
            this.stageOneCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(reference.method_37908(), stageOneCenter);
            this.stageTwoCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(reference.method_37908(), stageTwoCenter);
            this.stageOneWorldCenter = SableEntityRotationCompat.projectPositionToWorld(
                    reference.method_37908(), stageOneCoordinateSpace, class_243.method_24953(stageOneCenter));
            this.stageTwoWorldCenter = SableEntityRotationCompat.projectPositionToWorld(
                    reference.method_37908(), stageTwoCoordinateSpace, class_243.method_24953(stageTwoCenter));
        }

        private class_243 getStageOneWorldCenter(BaseCombatEntity reference) {
            if (stageOneWorldCenter == null) {
                refreshStageWorldMapping(reference);
            }
            // Falls back to the raw block centre when no world projection is available.
            return stageOneWorldCenter == null ? class_243.method_24953(stageOneCenter) : stageOneWorldCenter;
        }

        private class_243 getStageTwoWorldCenter(BaseCombatEntity reference) {
            if (stageTwoWorldCenter == null) {
                refreshStageWorldMapping(reference);
            }
            return stageTwoWorldCenter == null ? class_243.method_24953(stageTwoCenter) : stageTwoWorldCenter;
        }

        public class_2338 getSecondStagePreliminaryTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return null;
            }
            return secondStagePreliminaryTargets.get(entity.method_5667());
        }

        public boolean hasSecondStageFinalTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return false;
            }
            return secondStageFinalTargets.containsKey(entity.method_5667());
        }

        /**
         * Throttles second-stage computations to maxPerTick per game tick per formation; the
         * counter resets when a new tick is seen. A limit below 1 is treated as 1.
         */
        public synchronized boolean tryAcquireSecondStageComputeSlot(long gameTime, int maxPerTick) {
            if (!secondStagePreliminaryPrepared || secondStageFinalTargetsReadyForApply) {
                return false;
            }
            // Pruning can itself mark targets ready, so this is checked again before a slot is
            // granted.
            pruneDeadEntitiesFromSecondStagePlanning();
            if (secondStageFinalTargetsReadyForApply) {
                return false;
            }
            int safeLimit = Math.max(1, maxPerTick);
            if (secondStageComputeGameTime != gameTime) {
                secondStageComputeGameTime = gameTime;
                secondStageComputedThisTick = 0;
            }
            if (secondStageComputedThisTick >= safeLimit) {
                return false;
            }
            secondStageComputedThisTick++;
            return true;
        }

        public synchronized void registerSecondStageFinalTarget(BaseCombatEntity entity, class_2338 finalPos) {
            if (entity == null || finalPos == null) {
                return;
            }
            logSecondStageFinalTarget(entity, finalPos);
            secondStageFinalTargets.put(entity.method_5667(), finalPos);
            pruneDeadEntitiesFromSecondStagePlanning();
        }

        public class_2338 getSecondStageFinalTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return null;
            }
            return secondStageFinalTargets.get(entity.method_5667());
        }

        public synchronized boolean areSecondStageFinalTargetsReadyForApply() {
            pruneDeadEntitiesFromSecondStagePlanning();
            return secondStageFinalTargetsReadyForApply;
        }

        public Set<BaseCombatEntity> getEntities() {
            return entities;
        }

        /**
         * The ready and target-reached sets are kept, so units no longer in the new set may still
         * count as ready.
         */
        public void setEntities(Set<BaseCombatEntity> entities){
            this.entities = entities;
            this.firstStageStuckEntities.clear();
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        /**
         * Cached once per game tick, separately for each combat-ignoring mode; results are floored
         * at 0.01.
         */
        public double getOrComputeActiveMinSpeed(long gameTime, double fallbackSpeed, boolean ignoreCombatEntities) {
            double safeFallbackSpeed = Math.max(fallbackSpeed, 0.01);
            if (ignoreCombatEntities) {
                if (this.cachedActiveMinSpeedGameTimeIgnoreCombat == gameTime) {
                    return Math.max(this.cachedActiveMinSpeedIgnoreCombat, 0.01);
                }
                this.cachedActiveMinSpeedIgnoreCombat = FormationManager.calculateFormationMinSpeed(this.entities, true, safeFallbackSpeed);
                this.cachedActiveMinSpeedGameTimeIgnoreCombat = gameTime;
                return Math.max(this.cachedActiveMinSpeedIgnoreCombat, 0.01);
            }
            if (this.cachedActiveMinSpeedGameTimeAll == gameTime) {
                return Math.max(this.cachedActiveMinSpeedAll, 0.01);
            }
            this.cachedActiveMinSpeedAll = FormationManager.calculateFormationMinSpeed(this.entities, false, safeFallbackSpeed);
            this.cachedActiveMinSpeedGameTimeAll = gameTime;
            return Math.max(this.cachedActiveMinSpeedAll, 0.01);
        }

        private void resetSecondStagePlanningState() {
            secondStagePreliminaryTargets.clear();
            secondStageFinalTargets.clear();
            secondStagePreliminaryPrepared = false;
            secondStageFinalTargetsReadyForApply = false;
            secondStageExpectedEntityCount = 0;
            secondStageComputeGameTime = Long.MIN_VALUE;
            secondStageComputedThisTick = 0;
        }

        private void resetFirstStageTimeoutState() {
            firstStageStartGameTime = Long.MIN_VALUE;
            firstStageTimeoutHandled = false;
        }

        private void pruneDeadEntitiesFromSecondStagePlanning() {
            Set<UUID> aliveEntityIds = new java.util.HashSet<>();
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.method_5805()) {
                    aliveEntityIds.add(entity.method_5667());
                }
            }
            secondStagePreliminaryTargets.keySet().retainAll(aliveEntityIds);
            secondStageFinalTargets.keySet().retainAll(aliveEntityIds);
            this.secondStageExpectedEntityCount = aliveEntityIds.size();
            // Ready once every alive unit has a final target, or when no unit is alive, so an
            // emptied formation does not wait forever.
            if (secondStageExpectedEntityCount == 0 || secondStageFinalTargets.size() >= secondStageExpectedEntityCount) {
                this.secondStageFinalTargetsReadyForApply = true;
            }
        }

        private void invalidateActiveMinSpeedCache() {
            this.cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
            this.cachedActiveMinSpeedIgnoreCombat = 0.01;
            this.cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
            this.cachedActiveMinSpeedAll = 0.01;
        }

        private void logSecondStagePreliminaryTarget(BaseCombatEntity entity, class_2338 stageOnePos,
                                                     class_243 offset, class_2338 preliminaryPos) {
        }

        private void logSecondStageFinalTarget(BaseCombatEntity entity, class_2338 finalPos) {
        }
    }

}
