/*
 * Plans and tracks group movement of combat units into formation layouts. Each command entry point
 * takes a list of units, or splits it by formation group, then works out a centre and a facing. It
 * generates one slot per unit from a shape (rectangle, ring, wedge or a dragged layout), sorts the
 * units so that list order matches slot order, and gives each unit a FormMoveGoal or
 * MoveToBlockGoal tagged with a new random formation id. That id keys a FormationStatus in a
 * shared static map, and the id-based helpers read and update it for readiness, stuck units, the
 * stage-one timeout, the per-tick speed and second-stage targets. Static memory of each unit's
 * last command end and of the last facing centre lets queued commands continue from where the
 * previous command finished.
 */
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Every member is static: formation state lives in the shared maps below and not in instances, so
 * all callers on all threads see the same formations.
 */
public class FormationManager {
    /**
     * Formation id to status. An entry exists from createNewFormation until clearFormation or
     * clearAllFormations removes it. targetReachAll, clearTargetReached, setFormationSize,
     * markEntityReady and FormationReadyAll require the id to be present, because they call
     * straight into the looked-up status.
     */
    private static Map<UUID, FormationStatus> formations = new ConcurrentHashMap<>();
    /**
     * Keyed by formation id and dropped together with that formation when it is created again,
     * cleared, or when every formation is cleared.
     */
    private static final Map<UUID, Integer> setFacingSlotLogCounts = new ConcurrentHashMap<>();

    /**
     * Unit UUID to the target of the last move or formation command issued to that unit. A queued
     * formMove reads the first unit's entry as its start, and the queued facing commands compare
     * it with lastSetFacingWorldCenter to decide whether the stored centre still belongs to these
     * units.
     */
    private static final Map<UUID, BlockPos> lastQueueEndByEntity = new ConcurrentHashMap<>();
    /**
     * One value shared by all units, not per group: the world centre of the most recent set-facing
     * formation. Queued facing commands reuse it only while its block still equals the first
     * unit's remembered queue end.
     */
    private static Vec3 lastSetFacingWorldCenter;
    /**
     * The stage-one timeout is 100 ticks plus 4 per unready unit, capped at 400. For example, 10
     * unready units give 140 ticks, and 75 or more reach the cap (100 + 75 * 4 = 400).
     */
    private static final int FIRST_STAGE_TIMEOUT_BASE_TICKS = 100;
    private static final int FIRST_STAGE_TIMEOUT_PER_ENTITY_TICKS = 4;
    private static final int FIRST_STAGE_TIMEOUT_MAX_TICKS = 400;
    /**
     * A stage-one timeout only teleports a late unit next to a ready unit closer than this many
     * blocks. The comparison uses the squared value, 2304.
     */
    private static final double FIRST_STAGE_TIMEOUT_TELEPORT_MAX_DISTANCE = 48.0;
    /**
     * The safe-spot search around a teleport anchor covers square rings up to 3 blocks out and
     * layers from 2 below to 2 above the anchor.
     */
    private static final int FIRST_STAGE_TIMEOUT_SAFE_HORIZONTAL_RADIUS = 3;
    private static final int FIRST_STAGE_TIMEOUT_SAFE_VERTICAL_RADIUS = 2;
    /**
     * Teleporting stuck units needs at least three quarters of the formation to be ready. The
     * fraction is kept as a numerator and denominator so the check can cross-multiply in integers.
     */
    private static final int FIRST_STAGE_TELEPORT_READY_NUMERATOR = 3;
    private static final int FIRST_STAGE_TELEPORT_READY_DENOMINATOR = 4;
    /**
     * The stage-one gathering centre moves at most this far from the units' current centre toward
     * the command target.
     */
    private static final double FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS = 4.0;



    /**
     * Overload that counts units in combat like any other unit in stage one.
     */
    public static UUID createNewFormation(List<BaseCombatEntity> entities) {
        return createNewFormation(entities, false);
    }

    /**
     * Each call makes an independent formation with a fresh random id. The caller must keep the
     * id, because it is the only way back to the status. formationSize starts as the list length,
     * but the first readiness check resets it to the number of living members in the status's set,
     * so duplicate or dead entries in the list do not hold the formation back.
     */
    public static UUID createNewFormation(List<BaseCombatEntity> entities, boolean ignoreCombatEntitiesInStageOne){
        UUID formationId = UUID.randomUUID();
        FormationStatus status = new FormationStatus(entities, ignoreCombatEntitiesInStageOne);
        // Besides the size, this clears the ready, stuck and first-stage target sets and the
        // cached speeds, so the new status starts clean.
        status.setFormationSize(entities.size());
        formations.put(formationId, status);
        // Drops any log counter left under this id, so a formation never inherits one.
        setFacingSlotLogCounts.remove(formationId);
        return formationId;
    }


    /**
     * The null check is needed because ConcurrentHashMap.get throws on a null key. With it, a unit
     * without a formation simply gets null.
     */
    public static FormationStatus getFormationStatus(UUID formationId) {
        if (formationId == null) {
            return null;
        }
        return formations.get(formationId);
    }

    /**
     * A missing or cleared formation reads as unlocked, so units outside any formation are not
     * held back from pursuit.
     */
    public static boolean isMoveAttackPursuitUnlocked(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        return status == null || status.isMoveAttackPursuitUnlocked();
    }

    /**
     * Unknown ids are ignored. FormationStatus.unlockMoveAttackPursuit only takes effect for
     * formations created as move-attack, meaning those that ignore combat units in stage one.
     */
    public static void unlockMoveAttackPursuit(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.unlockMoveAttackPursuit();
        }
    }

    /**
     * Removes only the status and its log counter. The per-unit queue ends and the last facing
     * centre stay behind for later queued commands.
     */
    public static void clearFormation(UUID formationId) {
        formations.remove(formationId);
        setFacingSlotLogCounts.remove(formationId);
    }

    /**
     * Computed from counts: true once the number of units that reported reaching the target equals
     * the current formationSize.
     */
    public static boolean targetReachAll(UUID formationId) {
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

    /**
     * Returns false for an unknown formation. Otherwise it returns true when the unit counts as
     * ready, either already or because this call managed to teleport it next to a ready unit.
     */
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

    /**
     * Not a plain read. isFormationCompleted first runs the readiness check, which can shrink the
     * size to the living members, mark combat units ready and teleport stuck units.
     */
    public static boolean FormationReadyAll(UUID formationId) {
        return getFormationStatus(formationId).isFormationCompleted();
    }

    /**
     * Meant to be called every tick. The first call on a formation only records the start tick,
     * and later calls compare the elapsed time against a timeout that depends on how many units
     * are still unready.
     */
    public static void tryFinishFirstStageOnTimeout(UUID formationId, long gameTime) {
        FormationStatus status = getFormationStatus(formationId);
        if (status == null) {
            return;
        }
        status.tryFinishFirstStageOnTimeout(gameTime);
    }

    /**
     * The status caches the slowest member speed per game tick, once with and once without units
     * in combat. A missing formation yields the fallback speed, floored at 0.01 so it never
     * reaches zero.
     */
    public static double getActiveFormationMinSpeed(UUID formationId, double fallbackSpeed, long gameTime, boolean ignoreCombatEntities) {
        FormationStatus status = getFormationStatus(formationId);
        if (status == null) {
            return Math.max(fallbackSpeed, 0.01);
        }
        return status.getOrComputeActiveMinSpeed(gameTime, fallbackSpeed, ignoreCombatEntities);
    }

    /**
     * Priority 3 commands leave units in combat out of the stage-one centre, readiness and speed,
     * so fighting units do not stall the rest.
     */
    public static boolean shouldIgnoreCombatEntitiesForPriority(int priority) {
        return priority == 3;
    }

    /**
     * Dead or null units are never in combat. Otherwise the unit's own has-target flag decides,
     * and failing that, whether its hyw target exists and is alive.
     */
    public static boolean isEntityInCombat(BaseCombatEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return false;
        }
        if (entity.getHasTarget()) {
            return true;
        }
        return entity.getHywTarget() != null && entity.getHywTarget().isAlive();
    }

    /**
     * Uses the base value of the movement speed attribute, so modifiers on the attribute are not
     * counted. A mounted unit uses its horse's speed, and 0.01 stands in whenever no attribute is
     * available, so the minimum-speed search never divides or stalls on zero.
     */
    public static double getEntityFormationSpeed(BaseCombatEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return 0.01;
        }

        // HorseRider 骑乘时，阵型速度按坐骑速度计算。
        if (entity instanceof HorseRider horseRider && entity.getVehicle() instanceof AbstractHorse) {
            return horseRider.getHorseSpeed();
        }

        if (entity.getVehicle() instanceof AbstractHorse horse) {
            if (horse.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
                return horse.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
            }
            return 0.01;
        }

        if (entity.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            return entity.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
        }
        return 0.01;
    }

    /**
     * Uses the size of the raw ready set, dead entries included. For example, with a formation
     * size of 8, six ready units give 6 * 4 = 24 >= 8 * 3 = 24, which is enough.
     */
    public static boolean shouldTeleport(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        return status != null && isFirstStageTeleportThresholdMet(status.formationReadyEntities.size(), status.formationSize);
    }

    /**
     * The argument is the count of unready units (see tryFinishFirstStageOnTimeout). Math.max
     * keeps zero at one unit, so a formation with nobody left waiting still gets 104 ticks.
     */
    private static int computeFirstStageTimeoutTicks(int formationSize) {
        int safeSize = Math.max(1, formationSize);
        int timeoutTicks = FIRST_STAGE_TIMEOUT_BASE_TICKS + safeSize * FIRST_STAGE_TIMEOUT_PER_ENTITY_TICKS;
        return Math.min(FIRST_STAGE_TIMEOUT_MAX_TICKS, timeoutTicks);
    }

    /**
     * Cross-multiplying avoids rounding down from integer division. For example, with 5 units, 4
     * ready passes (16 >= 15) but 3 ready fails (12 < 15), and a size of 0 never passes.
     */
    private static boolean isFirstStageTeleportThresholdMet(int readyCount, int formationSize) {
        return formationSize > 0
                && readyCount * FIRST_STAGE_TELEPORT_READY_DENOMINATOR >= formationSize * FIRST_STAGE_TELEPORT_READY_NUMERATOR;
    }

    /**
     * The anchor itself is tried first, then square rings of radius 1 to 3 on each layer from dy =
     * -2 upward. The first safe block wins, so lower layers are preferred over the anchor's own
     * layer. Returns null when the whole box is blocked. Columns straight above or below the
     * anchor are never tried, because the ring loop starts at radius 1.
     */
    private static BlockPos findSafeTeleportPosition(BaseCombatEntity entity, BlockPos anchor) {
        if (entity == null || anchor == null) {
            return null;
        }

        Level level = entity.level();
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
                        BlockPos candidate = anchor.offset(dx, dy, dz);
                        if (isTeleportPositionSafe(level, entity, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A position counts as standable when the block under it has a sturdy top face and a box of
     * the unit's size, with its feet on the block and centred on it, collides with nothing.
     */
    private static boolean isTeleportPositionSafe(Level level, BaseCombatEntity entity, BlockPos position) {
        if (level == null || entity == null || position == null) {
            return false;
        }
        BlockPos below = position.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false; // 传送后需要能站立。
        }
        double width = entity.getBbWidth();
        double height = entity.getBbHeight();
        // The box is centred on the block's middle horizontally. For example, a unit 0.6 wide at
        // block x = 10 spans x from 10.2 to 10.8, and its box rises from the block's bottom by the
        // unit's height.
        double minX = position.getX() + 0.5 - width / 2.0;
        double minY = position.getY();
        double minZ = position.getZ() + 0.5 - width / 2.0;
        AABB targetBox = new AABB(minX, minY, minZ, minX + width, minY + height, minZ + width);
        // When the position lies in a Sable sub-level, the collision box is rebuilt around the
        // block centre's projectCommandPositionToWorld result, so the test runs where the unit
        // would actually stand in the world. The sturdy-floor test above still reads the block
        // position as given.
        if (SableEntityRotationCompat.isInSableSubLevel(level, position)) {
            Vec3 worldCenter = SableEntityRotationCompat.projectCommandPositionToWorld(level,
                    new Vec3(position.getX() + 0.5, position.getY(), position.getZ() + 0.5));
            double worldMinX = worldCenter.x - width / 2.0;
            double worldMinZ = worldCenter.z - width / 2.0;
            targetBox = new AABB(worldMinX, worldCenter.y, worldMinZ, worldMinX + width, worldCenter.y + height, worldMinZ + width);
        }
        return level.noCollision(entity, targetBox);
    }


    /**
     * Plain group move without formation slots. Every unit gets a MoveToBlockGoal at speed 1.0
     * aimed at the same command point, as adjusted per unit by resolveCommandTarget, all under one
     * new formation id. Does nothing for a null or empty list.
     */
    public static void move(List<BaseCombatEntity> entities, BlockPos targetPos,
                            int priority, boolean queueMode){
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // The queue flag is set before the goals are handed out, because moveEntitiesTo reads it
        // to decide whether to keep each unit's existing commands.
        if (queueMode){
            for(int i = 0; i < entities.size(); i++){
                entities.get(i).setQueueMode(true);
            }
        }
        UUID formationId = createNewFormation(entities);

        moveEntitiesTo(priority, entities, targetPos, formationId);
        // The flag lives only while goals are handed out and is cleared again here. The arrival
        // distance is the radius of a circle whose area is the units' combined occupied area, so a
        // larger group stops further from the point.
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            // The total is the same on every pass. For example, ten units occupying 3 each give an
            // area of 30 and a radius of sqrt(30 / π) ≈ 3.09, which is used unless a unit's
            // default arrival distance is larger.
            double totalArea = entities.stream()
                    .mapToDouble(BaseCombatEntity::getUnitOccupiedArea)
                    .sum();
            double arrivalDistance = Math.max(Math.sqrt(totalArea / Math.PI), entities.get(i).getDefaultArrivalDistance());
            entities.get(i).setArrivalDistance(arrivalDistance);
        }
        // Recorded so that a later queued formMove starts from this target instead of from the
        // units' current positions.
        rememberQueueEnd(entities, targetPos);
    }

    /**
     * Units with a formation group id and an active formation type are grouped by id, in
     * first-seen order thanks to the LinkedHashMap, and each group is sent through formMove with
     * its own formation. Everything else is moved together by the plain move.
     */
    public static void moveByFormationGroups(List<BaseCombatEntity> entities, BlockPos targetPos,
                                             int priority, boolean queueMode) {
        if (entities == null || entities.isEmpty()) {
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
            // A group of one has nothing to arrange, so it joins the ungrouped units' plain move.
            if (group.size() <= 1) {
                ungrouped.addAll(group);
                continue;
            }
            // The shape comes from the first member. Members that carry another type are still
            // laid out with that first member's type.
            String formationType = group.get(0).getFormationType();
            formMove(group, targetPos, priority, queueMode, formationType);
        }

        // All leftover units share a single plain move and one formation id, even when they came
        // from different groups.
        if (!ungrouped.isEmpty()) {
            move(ungrouped, targetPos, priority, queueMode);
        }
    }

    /**
     * Like moveByFormationGroups, but each group forms up directly around the target, facing from
     * its current centre toward the target, with no gathering stage. Ungrouped units get a plain
     * move at priority 1, never queued.
     */
    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos) {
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

    /**
     * Same split as the overload above, but every group takes the given yaw instead of facing
     * along its own line of travel.
     */
    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos, float facingYaw) {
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

    /**
     * Freezes each unit where it stands. The home position is its current block in the
     * long-distance pathing coordinates, so a later return home uses the same space as path
     * planning.
     */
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

    /**
     * Two-stage formation move. Stage one gathers the units in formation around a centre moved up
     * to 4 blocks from their current world centre toward the target, facing along the line from
     * that centre to the target. The status stores the command target as the stage-two centre, so
     * later planning can shift each unit's stage-one slot offset onto it. The units' goals carry
     * the formation id, minimum speed and priority.
     */
    public static void formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority,
                                boolean queueMode, String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities);
        // In the unqueued path this value only serves as the queue-start fallback. startPos is
        // replaced further down by the block that holds the stage-one world centre.
        BlockPos startPos = calculateFormationCenter(entities, ignoreCombatEntities); //起点：队伍中心

        // The first queued formMove of these units uses the current centre as its queue start.
        BlockPos queueStart = lastQueueEndByEntity.get(entities.get(0).getUUID());
        if (queueStart == null) {
            queueStart = startPos;
        }

        // A queued move is laid out from where the previous queued command ends rather than from
        // where the units stand now.
        if (queueMode) {
            for (int i = 0; i < entities.size(); i++) {
                entities.get(i).setQueueMode(true);
            }
            startPos = queueStart;
        }

        Level level = entities.get(0).level();
        // The facing reference is the projected previous end for a queued move, and otherwise the
        // plain average of the units' world positions (combat units left out at priority 3, unless
        // that would leave none).
        Vec3 facingReferenceWorld = queueMode
                ? SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(startPos))
                : calculateFormationWorldCenter(entities, ignoreCombatEntities);
        Vec3 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
        // For example, a centre at (0, 64, 0) and a target at (10, 64, 0) are 10 apart, which is
        // more than 4, so the scale is 0.4 and the stage-one centre becomes (4, 64, 0). A target
        // only 3 blocks away would itself become the centre, at the centre's height.
        Vec3 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld);
        // Passed as the target coordinate space when the world-laid slots are mapped back into
        // command coordinates.
        Object stageOneCoordinateSpace = null;
        startPos = BlockPos.containing(stageOneWorldCenter);
        BlockPos firstStageTargetPos = BlockPos.containing(firstStageTargetWorld);
        BlockPos facingReferencePos = BlockPos.containing(facingReferenceWorld);
        Vec3 formDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        float yaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);

        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setFormDirection(formDirection);
        // setStageCenters also clears the first-stage slot map and the second-stage plan. It
        // therefore has to run before moveEntitiesToFormation, which registers each unit's slot
        // through formMoveEntity.
        formationStatus.setStageCenters(startPos, targetPos);
        logFormMovePlan("formMove", formationId, entities, targetPos, startPos, firstStageTargetPos,
                facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("formMove", formationId, entities, facingReferenceWorld,
                firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);

        // Measured from the current centre to the target, not from the nudged stage-one centre.
        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);

        // The shape is built in world space around the stage-one centre and mapped back to blocks.
        // Every slot then takes the stage-one centre's block height, so only the x and z of each
        // slot carry over from the shape and the surface search.
        List<BlockPos> positions = flattenFormationPositionsToCenterHeight(
                getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw),
                startPos.getY());

        // Pairs units and slots by index after sorting the units in place, so the caller's list
        // comes back reordered. The slot list must be as long as the unit list, otherwise no unit
        // gets a goal.
        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        // Once the goals are handed out, the queue flag and any widened arrival distance are reset
        // for the next command.
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
        rememberQueueEnd(entities, targetPos);
    }

    /**
     * Each unit's entry is overwritten, so only the latest command's end is kept. Null units and a
     * null end are skipped.
     */
    private static void rememberQueueEnd(List<BaseCombatEntity> entities, BlockPos end) {
        for (BaseCombatEntity entity : entities) {
            if (entity != null && end != null) {
                lastQueueEndByEntity.put(entity.getUUID(), end);
            }
        }
    }

    /**
     * Same two-stage plan as formMove, minus queue handling. It neither reads nor records queue
     * ends, so a later queued command does not continue from this one.
     */
    public static void commandStaffFormMove(BlockPos targetPos, int priority, List<BaseCombatEntity> entities, String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities);
        BlockPos startPos = calculateFormationCenter(entities, ignoreCombatEntities); //起点：队伍中心
        Level level = entities.get(0).level();
        Vec3 facingReferenceWorld = calculateFormationWorldCenter(entities, ignoreCombatEntities);
        Vec3 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
        Vec3 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld);
        Object stageOneCoordinateSpace = null;
        startPos = BlockPos.containing(stageOneWorldCenter);
        BlockPos firstStageTargetPos = BlockPos.containing(firstStageTargetWorld);
        BlockPos facingReferencePos = BlockPos.containing(facingReferenceWorld);
        Vec3 formDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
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

        List<BlockPos> positions = flattenFormationPositionsToCenterHeight(
                getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw),
                startPos.getY());

        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
    }

    /**
     * Forms up around the units' average world position with the given yaw. The debug source name
     * selects the world-anchored layout path in formAtWorldCenter.
     */
    public static void formAtCurrentCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Vec3 worldCenter = calculateFormationWorldCenter(entities, false);
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, null, false, "formAtCurrentCenter");
    }

    /**
     * Faces the formation from its current block centre toward the target and forms it around the
     * target. When both project to the same column, the horizontal direction is zero and nothing
     * is commanded.
     */
    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, BlockPos targetCenterPos) {
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }
        BlockPos currentCenter = calculateFormationCenter(entities, false);
        Vec3 currentWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(currentCenter));
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(targetCenterPos));
        Vec3 worldDirection = new Vec3(targetWorld.x - currentWorld.x, 0.0, targetWorld.z - currentWorld.z);
        if (worldDirection.lengthSqr() < 1.0E-6) {
            return;
        }
        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, null, false, "formAtTargetCenter");
    }

    /**
     * Forms around the target with a caller-chosen yaw instead of the line of travel.
     */
    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, BlockPos targetCenterPos, float facingYaw) {
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(targetCenterPos));
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, null, false, "formAtTargetCenterYaw");
    }

    /**
     * Re-forms the units in place facing the target. Only the centre can change through queue
     * reuse: a queued command keeps the stored facing centre so consecutive queued facings share
     * one anchor.
     */
    public static void faceFormationByTarget(List<BaseCombatEntity> entities, BlockPos facingTargetPos,
                                             boolean queueMode, String formationType) {
        if (entities == null || entities.isEmpty() || facingTargetPos == null) {
            return;
        }
        Vec3 centerWorld = calculateFormationWorldCenter(entities, false);
        if (queueMode) {
            // Within a queued batch, every facing command reuses the first centre so the units do
            // not drift; a centre where these units' last command no longer ends is not reused.
            if (lastSetFacingWorldCenter == null
                    || !BlockPos.containing(lastSetFacingWorldCenter).equals(lastQueueEndByEntity.get(entities.get(0).getUUID()))) {
                lastSetFacingWorldCenter = centerWorld;
            }
            centerWorld = lastSetFacingWorldCenter;
        }
        Level level = entities.get(0).level();
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(facingTargetPos));
        Vec3 worldDirection = new Vec3(targetWorld.x - centerWorld.x, 0.0, targetWorld.z - centerWorld.z);

        // A target straight above or below the centre gives no horizontal direction, so the
        // command is dropped rather than given an arbitrary facing.
        if (worldDirection.lengthSqr() < 1.0E-6) {
            return;
        }

        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);

        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingTarget");
    }

    /**
     * Like faceFormationByTarget, but the yaw is given directly, so there is no zero-direction
     * case to reject.
     */
    public static void faceFormationByYaw(List<BaseCombatEntity> entities, float facingYaw, boolean queueMode, String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Vec3 centerWorld = calculateFormationWorldCenter(entities, false);
        if (queueMode) {
            if (lastSetFacingWorldCenter == null
                    || !BlockPos.containing(lastSetFacingWorldCenter).equals(lastQueueEndByEntity.get(entities.get(0).getUUID()))) {
                lastSetFacingWorldCenter = centerWorld;
            }
            centerWorld = lastSetFacingWorldCenter;
        }
        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingYaw");
    }

    /**
     * Shorthand that tags the request with the "formAtCenter" source, which formAtWorldCenter does
     * not treat as world-anchored.
     */
    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw,
                                    BlockPos centerPos, boolean queueMode) {
        formAtCenter(entities, formationType, facingYaw, centerPos, queueMode, "formAtCenter");
    }

    /**
     * The logical block centre is projected to world space for the layout. With no units or no
     * centre the world centre falls back to Vec3.ZERO.
     */
    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw,
                                    BlockPos centerPos, boolean queueMode, String debugSource) {
        Vec3 worldCenter = entities == null || entities.isEmpty() || centerPos == null
                ? Vec3.ZERO
                : SableEntityRotationCompat.projectCommandPositionToWorld(
                entities.get(0).level(), Vec3.atCenterOf(centerPos));
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, centerPos, queueMode, debugSource);
    }

    /**
     * Shared core of the in-place and at-target formation commands. It creates a formation with
     * both stage centres on one block, builds the slots, stores the facing on the status, hands
     * out priority-1 goals and records the queue end. The debug source string selects the layout
     * path, so renaming those strings changes behaviour.
     */
    private static void formAtWorldCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw,
                                    Vec3 worldCenter, BlockPos logicalCenterPos, boolean queueMode,
                                    String debugSource) {
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        UUID formationId = createNewFormation(entities, false);
        // The "setFacing" prefix and the three form-at names use the world-anchored path. Any
        // other name, such as "formAtCenter", lays the slots out around the block centre through
        // getFormationPositions, with surface search tied to the first unit, and projects the
        // facing from local to world.
        boolean setFacingWorldAnchored = isSetFacingDebugSource(debugSource);
        boolean worldAnchoredFormation = isWorldAnchoredFormationDebugSource(debugSource);
        Level level = entities.get(0).level();
        Object stageOneCoordinateSpace = null;
        // A logical centre supplied by the caller wins. Otherwise the block containing the world
        // centre is used.
        BlockPos centerPos = logicalCenterPos == null ? BlockPos.containing(worldCenter) : logicalCenterPos;
        // With pitch 0, yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The fallback to +Z
        // below only guards against a degenerate vector.
        Vec3 facingDirection = Vec3.directionFromRotation(0.0F, facingYaw);
        Vec3 horizontalFacing = new Vec3(facingDirection.x, 0.0, facingDirection.z);
        if (horizontalFacing.lengthSqr() < 1.0E-6) {
            horizontalFacing = new Vec3(0.0, 0.0, 1.0);
        } else {
            horizontalFacing = horizontalFacing.normalize();
        }
        Vec3 worldFacing;
        if (worldAnchoredFormation) {
            // 世界锚定阵型的输入朝向已是世界朝向，不再按局部朝向投影。
            worldFacing = horizontalFacing;
        } else {
            worldFacing = SableEntityRotationCompat.projectLocalDirectionToWorld(
                    entities.get(0).level(), Vec3.atCenterOf(centerPos), horizontalFacing);
            if (worldFacing.lengthSqr() < 1.0E-6) {
                worldFacing = horizontalFacing;
            } else {
                worldFacing = worldFacing.normalize();
            }
        }

        // Works on a copy, so the sort for world-anchored layouts does not reorder the caller's
        // list. moveEntitiesToFormation sorts the copy again with the same total order, so the
        // order does not change between slot generation and pairing.
        List<BaseCombatEntity> moveEntities = new ArrayList<>(entities);
        if (worldAnchoredFormation) {
            sortEntitiesForFormationAssignment(moveEntities, sanitizedFormationType);
        }

        List<BlockPos> positions;
        if (worldAnchoredFormation) {
            positions = flattenFormationPositionsToCenterHeight(
                    getFormationPositionsAnchoredInWorld(worldCenter, stageOneCoordinateSpace, formationId,
                            moveEntities, level, sanitizedFormationType, facingYaw),
                    centerPos.getY());
        } else {
            // The first unit serves as the surface reference, so when it stands in a sub-level the
            // slots are kept on that sub-level.
            positions = getFormationPositions(centerPos, moveEntities, level, sanitizedFormationType, facingYaw, moveEntities.get(0));
        }
        // Both stage centres are the same block and the distance is zero: the units only re-form,
        // with no separate travel stage.
        BlockPos statusCenter = centerPos;
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.setDebugSource(debugSource);
            status.setFormDirection(worldFacing);
            status.setFormDistance(0.0);
            status.setStageCenters(statusCenter, statusCenter);
        }
        // Sets the flag on the caller's list. Those are the same unit objects as in the sorted
        // copy, so formMoveEntity sees it.
        if (queueMode) {
            for (BaseCombatEntity entity : entities) {
                entity.setQueueMode(true);
            }
        }
        logSetFacingFormationPlan(debugSource, formationId, moveEntities, statusCenter, positions,
                sanitizedFormationType, facingYaw, worldFacing, queueMode);
        // Always priority 1, whatever priority earlier commands on these units used.
        moveEntitiesToFormation(moveEntities, positions, 1, formationId, sanitizedFormationType);
        for (BaseCombatEntity entity : entities) {
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }
        // Both branches record the block centre as the units' queue end. Set-facing sources also
        // store the world centre that the next queued facing command compares against that end.
        if (setFacingWorldAnchored) {
            // lastSetFacingWorldCenter 用于 queueMode 的同一批次复用，保存世界目标点。
            lastSetFacingWorldCenter = worldCenter;
            rememberQueueEnd(entities, statusCenter);
        } else {
            rememberQueueEnd(entities, centerPos);
        }
    }

    /**
     * Returns new positions with x and z kept and every y replaced by centerY. The input list is
     * left unchanged.
     */
    private static List<BlockPos> flattenFormationPositionsToCenterHeight(List<BlockPos> positions, int centerY) {
        List<BlockPos> flattened = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            flattened.add(new BlockPos(pos.getX(), centerY, pos.getZ()));
        }
        return flattened;
    }

    /**
     * Only the horizontal difference between the block corners is used. When both positions share
     * a column, Vec3.normalize returns the zero vector.
     */
    public static Vec3 calculateDirectionVector(BlockPos startPos, BlockPos targetPos) {
        double dx = targetPos.getX() - startPos.getX();
        double dz = targetPos.getZ() - startPos.getZ();
        Vec3 direction = new Vec3(dx, 0, dz);
        return direction.normalize();
    }

    /**
     * Block-grid form of the stage-one nudge. For example, from (0, 64, 0) toward (6, 64, 8), a
     * distance of 10 and a scale of 0.4 give (2, 64, 3) after rounding. A target 4 or fewer blocks
     * away becomes the centre itself, at the centre's height.
     */
    private static BlockPos adjustFirstStageCenterTowardTarget(BlockPos centerPos, BlockPos targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos;
        }
        double dx = targetPos.getX() - centerPos.getX();
        double dz = targetPos.getZ() - centerPos.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS) {
            return new BlockPos(targetPos.getX(), centerPos.getY(), targetPos.getZ());
        }
        double scale = FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS / horizontalDistance;
        return new BlockPos(
                (int) Math.round(centerPos.getX() + dx * scale),
                centerPos.getY(),
                (int) Math.round(centerPos.getZ() + dz * scale));
    }

    /**
     * A null centre yields Vec3.ZERO and a null target returns the centre unchanged. Otherwise it
     * behaves like the block version but without rounding, and it keeps the centre's y.
     */
    private static Vec3 adjustFirstStageWorldCenterTowardTarget(Vec3 centerPos, Vec3 targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos == null ? Vec3.ZERO : centerPos;
        }
        double dx = targetPos.x - centerPos.x;
        double dz = targetPos.z - centerPos.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS) {
            return new Vec3(targetPos.x, centerPos.y, targetPos.z);
        }
        double scale = FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS / horizontalDistance;
        return new Vec3(centerPos.x + dx * scale, centerPos.y, centerPos.z + dz * scale);
    }

    /**
     * Distance on the x-z plane only. If either point is null it returns 0.0 instead of failing.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        if (a == null || b == null) {
            return 0.0;
        }
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isSetFacingDebugSource(String debugSource) {
        return debugSource != null && debugSource.startsWith("setFacing");
    }

    /**
     * The names listed here choose the world-anchored layout in formAtWorldCenter. A new caller
     * must pass one of them to get that path.
     */
    private static boolean isWorldAnchoredFormationDebugSource(String debugSource) {
        return isSetFacingDebugSource(debugSource)
                || "formAtCurrentCenter".equals(debugSource)
                || "formAtTargetCenter".equals(debugSource)
                || "formAtTargetCenterYaw".equals(debugSource);
    }

    /**
     * Falls back to +Z when a point is missing or the two points share a column, so callers always
     * receive a unit vector.
     */
    private static Vec3 calculateDirectionVectorFromWorldPositions(Vec3 startPos, Vec3 targetPos) {
        if (startPos == null || targetPos == null) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 direction = new Vec3(targetPos.x - startPos.x, 0.0, targetPos.z - startPos.z);
        return direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    /**
     * Averages the living units' long-distance pathing positions and floors each axis, so an
     * average x of -0.5 becomes block -1. When ignoring combat leaves nobody, every living unit is
     * counted instead, and BlockPos.ZERO comes back only when none are alive. The list itself must
     * not be null.
     */
    public static BlockPos calculateFormationCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities.isEmpty()) {
            return BlockPos.ZERO;
        }

        Vec3 sumPos = Vec3.ZERO;
        int countedEntities = 0;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            sumPos = sumPos.add(SableEntityRotationCompat.getLongDistancePathingPosition(entity));
            countedEntities++;
        }

        if (countedEntities == 0) {
            int validEntities = 0;
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                sumPos = sumPos.add(SableEntityRotationCompat.getLongDistancePathingPosition(entity));
                validEntities++;
            }
            countedEntities = validEntities;
        }
        if (countedEntities == 0) {
            return BlockPos.ZERO;
        }

        Vec3 averagePos = sumPos.scale(1.0 / countedEntities);
        return new BlockPos((int)Math.floor(averagePos.x()), (int)Math.floor(averagePos.y()), (int)Math.floor(averagePos.z()));
    }

    /**
     * World-space counterpart of calculateFormationCenter. It averages getEntityWorldPosition
     * rather than pathing positions and returns the exact mean without flooring.
     */
    private static Vec3 calculateFormationWorldCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities == null || entities.isEmpty()) {
            return Vec3.ZERO;
        }

        Vec3 sumPos = Vec3.ZERO;
        int countedEntities = 0;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            sumPos = sumPos.add(SableEntityRotationCompat.getEntityWorldPosition(entity));
            countedEntities++;
        }

        if (countedEntities == 0) {
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                sumPos = sumPos.add(SableEntityRotationCompat.getEntityWorldPosition(entity));
                countedEntities++;
            }
        }
        return countedEntities == 0 ? Vec3.ZERO : sumPos.scale(1.0 / countedEntities);
    }

    /**
     * Returns the coordinate space all counted units share, comparing by reference. It returns
     * null as soon as two units differ, or when no living unit exists. When ignoring combat units
     * leaves nobody, the check is repeated over every living unit.
     */
    private static Object resolveFirstStageCoordinateSpace(List<BaseCombatEntity> entities,
                                                          boolean ignoreCombatEntities) {
        Object commonCoordinateSpace = null;
        boolean initialized = false;
        boolean counted = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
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
                return null; // 单位分处不同坐标空间时没有共同空间。
            }
            counted = true;
        }
        if (counted) {
            return commonCoordinateSpace;
        }
        initialized = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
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

    /**
     * Maps a world point into the given space and takes the block containing the result.
     */
    private static BlockPos mapWorldPositionToBlockPos(Object coordinateSpace, Vec3 worldPosition) {
        Vec3 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(coordinateSpace, worldPosition);
        return BlockPos.containing(mapped);
    }

    /**
     * Dead or missing units are always left out of the stage-one centre. Living ones are left out
     * only while in combat.
     */
    private static boolean shouldIgnoreForStageOneCenter(BaseCombatEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return true;
        }
        return isEntityInCombat(entity);
    }


    /**
     * Yaw in degrees in [0, 360) from the first position toward the second. For example, a target
     * due east (dx = 1, dz = 0) gives atan2 = 0, so 0 - 90 wraps to 270. Due south (dz = 1) gives
     * 0. Identical columns give atan2(0, 0) = 0 and therefore 270.
     */
    public static float getYawFromPositions(BlockPos currentCenterPos, BlockPos targetPos) {
        double deltaX = targetPos.getX() - currentCenterPos.getX();
        double deltaZ = targetPos.getZ() - currentCenterPos.getZ();

        double yawRadians = Math.atan2(deltaZ, deltaX);
        double yawDegrees = Math.toDegrees(yawRadians);
        double minecraftYaw = (yawDegrees - 90) % 360;

        if (minecraftYaw < 0) {
            minecraftYaw += 360;
        }

        minecraftYaw = ((minecraftYaw % 360) + 360) % 360;
        return (float) minecraftYaw;
    }

    /**
     * Uses the first unit as the reference for surface checks, or none when the list is empty.
     */
    public static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities,
                                                       Level level, String formationType, float yaw) {
        return getFormationPositions(center, entities, level, formationType, yaw,
                entities == null || entities.isEmpty() ? null : entities.get(0));
    }

    public static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities,
                                                       Level level, String formationType, float yaw,
                                                       BaseCombatEntity referenceEntity) {
        return getFormationPositions(center, entities, level, formationType, yaw, referenceEntity, true);
    }

    /**
     * Units are bucketed by their actual spacing in a TreeMap, so buckets come out in ascending
     * spacing. A single bucket gives one plain layout. Several buckets become sub-formations
     * stacked along the facing axis, each laid out around its own centre with its own spacing, and
     * the slots are returned bucket by bucket in that ascending order.
     * sortEntitiesForFormationAssignment relies on this order.
     */
    private static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities,
                                                       Level level, String formationType, float yaw,
                                                       BaseCombatEntity referenceEntity,
                                                       boolean resolveSurface) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }

        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        FormationSurfaceContext surfaceContext = resolveSurface
                ? new FormationSurfaceContext(level, referenceEntity, center) : null;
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

        // For example, in "tight" formation, 6 units at spacing 1 (a 2-by-3 block, depth 2) and 4
        // units at spacing 3 (a 2-by-2 block, depth 4) are set ceil(6 / 2) + 3 = 6 apart. That
        // gives offsets 0 and -6, a unit-weighted mean of -2.4, and final offsets of +2.4 and
        // -3.6.
        for (int i = 1; i < specs.size(); i++) {
            SubFormationSpec previous = specs.get(i - 1);
            SubFormationSpec current = specs.get(i);
            int subgroupGap = Math.max(previous.actualSpacing, current.actualSpacing);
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
            double centerShift = weightedOffset / totalUnits;
            for (SubFormationSpec spec : specs) {
                spec.axisOffset -= centerShift; // 每个亚阵型仍围绕各自中心展开，只整体平移以保持命令中心不跳变。
            }
        }

        // forward is the facing direction for the yaw, so negative offsets lie behind the command
        // centre and wider-spaced buckets stand behind narrower ones.
        Vec3 forward = getFormationForwardDirection(yaw);
        List<BlockPos> positions = new ArrayList<>(entities.size());
        for (SubFormationSpec spec : specs) {
            Vec3 offset = forward.scale(spec.axisOffset);
            // Offsets are rounded to whole blocks, so small shifts of under half a block vanish.
            BlockPos subCenter = center.offset((int) Math.round(offset.x), 0, (int) Math.round(offset.z));
            positions.addAll(getFormationPositionsBySpacing(subCenter, spec.unitCount, surfaceContext, sanitizedFormationType, yaw, spec.actualSpacing));
        }
        return positions;
    }

    /**
     * Builds the shape around the block containing the world centre, with no reference entity.
     * Each slot's block centre is then mapped into the target coordinate space through
     * mapWorldPositionToCoordinateSpace. Index order is kept, so pairing by index still holds.
     */
    private static List<BlockPos> getFormationPositionsAnchoredInWorld(Vec3 worldCenter,
                                                                       Object targetCoordinateSpace,
                                                                       UUID formationId,
                                                                       List<BaseCombatEntity> entities,
                                                                       Level level,
                                                                       String formationType,
                                                                       float worldYaw) {
        BlockPos worldCenterPos = BlockPos.containing(worldCenter);
        List<BlockPos> worldPositions = getFormationPositions(worldCenterPos, entities, level, formationType, worldYaw,
                null);
        List<BlockPos> mappedPositions = new ArrayList<>(worldPositions.size());
        for (int i = 0; i < worldPositions.size(); i++) {
            BlockPos worldPosition = worldPositions.get(i);
            Vec3 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                    targetCoordinateSpace, Vec3.atCenterOf(worldPosition));
            BlockPos mappedPosition = BlockPos.containing(mapped);
            mappedPositions.add(mappedPosition);
            logFormMoveFirstStageMapping(formationId, i, level, worldCenter, targetCoordinateSpace,
                    worldPosition, mappedPosition);
        }
        return mappedPositions;
    }

    /**
     * Picks the shape for one bucket. "line_loose" reuses the "line" dimensions and gets its extra
     * gap from the type's spacing offset, not from here. Unknown names fall back to the loose
     * rectangle.
     */
    private static List<BlockPos> getFormationPositionsBySpacing(BlockPos center,
                                                                 int numUnits,
                                                                 FormationSurfaceContext surfaceContext,
                                                                 String formationType,
                                                                 float yaw,
                                                                 int actualSpacing) {
        List<BlockPos> positions = new ArrayList<>();
        // A spacing of at least one block keeps slots of different units from landing on the same
        // block.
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
                // Rings are generated from the inside out, so the reversal puts the outer ring's
                // slots first in the list.
                Collections.reverse(positions);
                break;
            }
            case "wedge":{
                int lateralSpacing = spacing;
                // Rows of the wedge sit one block further apart than units within a row.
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

    /**
     * Same horizontal forward as horizontalForwardFromYaw: for example yaw 0 gives +Z. +Z is also
     * the fallback for a degenerate vector.
     */
    private static Vec3 getFormationForwardDirection(float yaw) {
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontalForward = new Vec3(forward.x, 0.0, forward.z);
        if (horizontalForward.lengthSqr() < 1.0E-6) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return horizontalForward.normalize();
    }

    /**
     * The unit's own spacing plus the formation type's extra gap, at least 1. For example, a
     * desired distance of 1.2 rounds up to 2, and "loose" adds 2, giving 4.
     */
    private static int getActualFormationSpacing(BaseCombatEntity entity, String formationType) {
        int unitSpacing = getUnitSpacing(entity);
        int formationSpacing = getFormationSpacingOffset(formationType);
        return Math.max(1, unitSpacing + formationSpacing);
    }

    /**
     * The desired distance is rounded up to whole blocks. A null unit counts as spacing 1.
     */
    private static int getUnitSpacing(BaseCombatEntity entity) {
        if (entity == null) {
            return 1;
        }
        return Math.max(1, (int) Math.ceil(entity.getDesiredDistance()));
    }

    /**
     * Extra gap per formation type: 2 for loose, 1 for line_loose and circle, 0 otherwise.
     */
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

    /**
     * Front-to-back extent of one bucket in blocks, counting both end slots: (ranks - 1) * spacing
     * + 1 for rectangles, the ring diameter for circles, and (rows - 1) * row spacing + 1 for
     * wedges. getFormationPositions uses it to keep neighbouring buckets apart.
     */
    private static int estimateSubFormationDepth(String formationType, int unitCount, int actualSpacing) {
        if (unitCount <= 0) {
            return 1;
        }
        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "circle" -> {
                // For example, 20 units at spacing 2 give 3 estimated rings plus 1 empty ring, so
                // the radius is (3 + 1) * 2 = 8 and the depth is 17.
                int ringEstimate = (int) Math.ceil(Math.sqrt(unitCount / Math.PI));
                int emptyRings = computeEmptyRings(unitCount, 0.3);
                int radius = Math.max(1, (ringEstimate + emptyRings) * spacing);
                return radius * 2 + 1;
            }
            case "wedge" -> {
                // Finds the smallest n with n(n + 1) / 2 at least the unit count. For example, 7
                // units give sqrt(57) ≈ 7.55, so (7.55 - 1) / 2 rounds up to 4 rows (1 + 2 + 3 +
                // 1).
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

    /**
     * One spacing bucket. axisOffset starts at 0 and is set by the stacking and centring passes in
     * getFormationPositions, measured in blocks along the facing.
     */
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

    /**
     * Surface-search settings for one layout: the level, the centre to fall back toward, and an
     * optional reference unit. When that unit stands in a Sable sub-level, candidate slots must
     * share its coordinate space to count as ground.
     */
    private static class FormationSurfaceContext {
        /**
         * Number of evenly spaced points tried on the way from a rejected slot back to the centre,
         * the last one being the centre itself.
         */
        private static final int SUBLEVEL_FALLBACK_STEPS = 12;

        private final Level level;
        private final BaseCombatEntity referenceEntity;
        private final BlockPos center;
        private final boolean constrainToReferenceSubLevel;

        private FormationSurfaceContext(Level level, BaseCombatEntity referenceEntity, BlockPos center) {
            this.level = level;
            this.referenceEntity = referenceEntity;
            this.center = center;
            this.constrainToReferenceSubLevel = SableEntityRotationCompat.isInSableSubLevel(referenceEntity);
        }

        /**
         * Without a sub-level constraint, every position passes.
         */
        private boolean isInReferenceSubLevel(BlockPos pos) {
            return !constrainToReferenceSubLevel
                    || SableEntityRotationCompat.isInSameCoordinateSpace(referenceEntity,
                    Vec3.atCenterOf(pos));
        }
    }

    /**
     * Fills a grid of formationHeight ranks and formationWidth files around the centre. It starts
     * from the highest rank and highest file, stops after numUnits slots so the last rank may be
     * partial, rotates each slot about the centre by yaw, and lifts it onto ground. For example,
     * width 3, height 2 and spacing 2 around the origin give a starting corner of (-2, -2), a
     * first rank at z 0 with x = 2, 0, -2, and a second rank at z -2.
     */
    private static List<BlockPos> generateRectangularFormation(BlockPos center, int numUnits,
                                                               FormationSurfaceContext surfaceContext,
                                                               int spacing, float yaw,
                                                               int formationHeight, int formationWidth) {
        List<BlockPos> generatedPositions = new ArrayList<>();
        if (numUnits <= 0) {
            return generatedPositions;
        }
        BlockPos start = center.offset(-(formationWidth / 2) * spacing, 0, -(formationHeight / 2) * spacing);
        int counter = 0;
        for (int i = formationHeight - 1; i >= 0; i--) {
            for (int j = formationWidth - 1; j >= 0 && counter < numUnits; j--, counter++) {
                BlockPos pos = start.offset(j * spacing, 0, i * spacing);
                // After rotation, the grid's +z side points along the Minecraft facing for the
                // yaw, so the first rank generated is the front rank.
                BlockPos rotatedPos = rotatePosition(center, pos, yaw);
                BlockPos adjustedPos = resolveFormationSurfacePosition(rotatedPos, surfaceContext, 10);
                generatedPositions.add(adjustedPos);
            }
            if (counter >= numUnits) {
                break;
            }
        }
        return generatedPositions;
    }

    /**
     * Returns {ranks, files}. "line" uses ceil(sqrt(n / 10)) ranks, so 30 units give 2 ranks of
     * 15. The other types use ceil(sqrt(1.5n / 5)), so 40 units give 4 ranks of 10. Zero or
     * negative counts give {0, 0}.
     */
    public static int[] calculateRectangularDimensions(int numUnits, String formationType) {
        if (numUnits <= 0) {
            return new int[]{0,0};
        }
        int height, width;
        switch (formationType) {
            case "line":{
                height = (int) Math.ceil(Math.sqrt(numUnits / 10.0));
                if (height == 0) height = 1;
                width = (int) Math.ceil((double) numUnits / height);
                break;
            }
            // The empty block falls through, so "loose" and "tight" share the default branch.
            case "loose":
            case "tight": {
            } default: {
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
        // A single unit always gets a 1-by-1 grid.
        if (numUnits == 1) {
            height = 1;
            width = 1;
        }
        return new int[]{height,width};
    }

    /**
     * Counts rings of capacity floor(2π(k + 1)), that is 6, 12, 18, 25, and so on, until they
     * could hold every unit, then leaves about ratio of that many hollow in the middle, at least
     * one. For example, 20 units need 3 rings, and ceil(0.9) gives 1 empty ring. 50 units need 4,
     * giving 2. Three or fewer units get none.
     */
    private static int computeEmptyRings(int numUnits, double ratio){
        if(numUnits <= 3) return 0;
        // 估算理想的总环数 (假设每环饱和)
        int unitsPlaced = 0;
        int ring = 0;
        while (unitsPlaced < numUnits){
            int capacity = (int) Math.floor(2 * Math.PI * (ring + 1));
            unitsPlaced += capacity;
            ring++;
        }
        int totalRings = ring;
        // 不低于 1 环
        int emptyRings = (int) Math.ceil(totalRings * ratio);
        return Math.max(1, emptyRings);
    }

    /**
     * Solid rings: ring k has radius spacing * (k + 1) and holds floor(2π(k + 1)) slots. Each
     * ring's angles start at the yaw in radians. For example, 8 units at spacing 2 put 6 on radius
     * 2 and the last 2 on radius 4, at angles 0 and π from the yaw.
     */
    private static List<BlockPos> generateCircularFormation(BlockPos center, int numUnits,
                                                            FormationSurfaceContext surfaceContext,
                                                            int spacing, float yaw) {
        List<BlockPos> positions = new ArrayList<>(numUnits);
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
                BlockPos rawPos = center.offset(dx, 0, dz);//旋转已在极坐标计算中处理
                positions.add(resolveFormationSurfacePosition(rawPos, surfaceContext, 10));
            }
            unitsRemaining -= unitsThisRing;
            ringIndex++;
        }
        return positions;
    }

    /**
     * Skips the inner emptyRings rings and fills full rings outward. Leftovers that cannot fill
     * the next ring are spread again, together with the last full ring, on that ring's radius. For
     * example, 20 units, 1 empty ring and spacing 2 put 12 on radius 4. The remaining 8 cannot
     * fill the 18-slot ring at radius 6, so all 20 end up evenly spaced on radius 4.
     */
    private static List<BlockPos> generateSmartHollowCircularFormation(BlockPos center, int numUnits,
                                                                       FormationSurfaceContext surfaceContext,
                                                                       int spacing, int emptyRings,
                                                                       float yaw) {
        List<BlockPos> positions = new ArrayList<>(numUnits);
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
                List<BlockPos> lastRing = positions.subList(lastRingStart, positions.size());
                int newCount = lastRing.size() + unitsRemaining;
                lastRing.clear();
                // 重排到上一环的半径
                double rLast = spacing * (ringIdx);
                double angleStep = (2 * Math.PI) / newCount;
                for(int i = 0; i < newCount; i++){
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(rLast * Math.cos(theta));
                    int dz = (int) Math.round(rLast * Math.sin(theta));
                    BlockPos raw = center.offset(dx, 0, dz);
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
                    BlockPos raw = center.offset(dx, 0, dz);
                    positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }
                unitsRemaining -= cap;
                ringIdx++;
                continue;
            }
        }

        return positions;
    }

    /**
     * Builds rows of 1, 2, 3 and so on units, with a partial last row. forward here points
     * opposite the Minecraft facing for the yaw, so the tip row, placed at minus forward, lands on
     * the facing side and later rows trail behind. The rows are shifted so their middle falls on
     * the command centre.
     */
    private static List<BlockPos> generateWedgeFormation(BlockPos center, int numUnits,
                                                         FormationSurfaceContext surfaceContext,
                                                         int lateralSpacing, int depthSpacing,
                                                         float yaw) {
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }

        double yawRad = Math.toRadians(yaw);
        // forward 为纵深方向，right 为横向展开方向
        Vec3 forward = new Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad)).normalize();
        // right is forward turned a quarter turn: for yaw 0, forward is (0, 0, -1) and right is
        // (-1, 0, 0).
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x); // 右向量（与 forward 垂直）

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
        Vec3 tipOffset = forward.scale(-depthSpacing * rowsAhead);
        BlockPos tipPos = center.offset((int) Math.round(tipOffset.x), 0, (int) Math.round(tipOffset.z));

        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            int rowCount = rowSizes.get(rowIdx);
            // 每排沿 forward 依次偏移
            Vec3 centerOffset = forward.scale(depthSpacing * rowIdx);
            BlockPos rowCenter = tipPos.offset((int) Math.round(centerOffset.x), 0, (int) Math.round(centerOffset.z));

            // Lateral steps alternate around the row centre, so an even row has one more unit on
            // the right side.
            int offsetStep = 0;
            for (int i = 0; i < rowCount; i++) {
                int lateral = offsetStep * lateralSpacing;
                Vec3 sideOffset = right.scale(lateral);
                BlockPos raw = rowCenter.offset((int) Math.round(sideOffset.x), 0, (int) Math.round(sideOffset.z));
                positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));

                // 0, 1, -1, 2, -2...
                offsetStep = (offsetStep <= 0) ? (-offsetStep + 1) : -offsetStep;
            }
        }
        return positions;
    }

    /**
     * Public form with a context that has no reference unit, searching up to maxOffset blocks up
     * and then down.
     */
    public static BlockPos adjustYCoordinate(BlockPos pos, Level level, int maxOffset) {
        return adjustYCoordinate(pos, new FormationSurfaceContext(level, null, pos), maxOffset);
    }

    /**
     * Returns the slot lifted onto ground within maxOffset, as long as it ends up no more than
     * maxOffset blocks from the centre's height. When the context is tied to a sub-level and that
     * fails, it tries 12 points on the straight line back toward the centre, t = 1/12 to 1, and
     * finally the centre itself. Without the tie, the first adjusted position is returned even
     * when unsuitable. A null position or context returns the input.
     */
    private static BlockPos resolveFormationSurfacePosition(BlockPos pos,
                                                            FormationSurfaceContext surfaceContext,
                                                            int maxOffset) {
        if (pos == null || surfaceContext == null || surfaceContext.center == null) {
            return pos;
        }
        BlockPos adjusted = adjustYCoordinate(pos, surfaceContext, maxOffset);
        // adjustYCoordinate hands back the input unchanged when it finds nothing, so suitability
        // has to be tested again here.
        if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
            return adjusted;
        }
        if (!surfaceContext.constrainToReferenceSubLevel) {
            return adjusted;
        }
        for (int step = 1; step <= FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS; step++) {
            double t = step / (double) FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS;
            BlockPos candidate = new BlockPos(
                    (int) Math.round(lerp(pos.getX(), surfaceContext.center.getX(), t)),
                    (int) Math.round(lerp(pos.getY(), surfaceContext.center.getY(), t)),
                    (int) Math.round(lerp(pos.getZ(), surfaceContext.center.getZ(), t)));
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

    /**
     * Accepts ground that is standable, lies in the reference unit's space, and sits within
     * maxOffset blocks of the centre's height.
     */
    private static boolean isResolvedFormationSurface(BlockPos pos,
                                                      FormationSurfaceContext surfaceContext,
                                                      int maxOffset) {
        return pos != null
                && surfaceContext != null
                && surfaceContext.center != null
                && isGroundSuitable(pos, surfaceContext)
                && Math.abs(pos.getY() - surfaceContext.center.getY()) <= maxOffset;
    }

    /**
     * Scans upward first, including the position itself, then downward. A floor some blocks above
     * is therefore preferred over one the same distance below. When nothing is found within the
     * range, the input comes back unchanged.
     */
    private static BlockPos adjustYCoordinate(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        for (int dy = 0; dy <= maxOffset; dy++) {
            BlockPos newPos = pos.above(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        for (int dy = 1; dy <= maxOffset; dy++) {
            BlockPos newPos = pos.below(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        return pos;
    }


    /**
     * Public form with a context that has no reference unit.
     */
    public static boolean isGroundSuitable(BlockPos pos, Level level) {
        return isGroundSuitable(pos, new FormationSurfaceContext(level, null, pos));
    }

    /**
     * Only the block at the position (air, or a passable snow block) and the sturdy top of the
     * block beneath are checked. Headroom above that single block is not examined.
     */
    private static boolean isGroundSuitable(BlockPos pos, FormationSurfaceContext surfaceContext) {
        if (pos == null || surfaceContext == null || surfaceContext.level == null
                || !surfaceContext.isInReferenceSubLevel(pos)) {
            return false;
        }

        BlockState blockAbove = surfaceContext.level.getBlockState(pos);
        BlockState blockBelow = surfaceContext.level.getBlockState(pos.below());

        boolean canPassThroughAbove = blockAbove.isAir() || canPassThroughBlock(blockAbove);

        boolean canStandOn = blockBelow.isFaceSturdy(surfaceContext.level, pos.below(), Direction.UP);

        return canPassThroughAbove && canStandOn;
    }


    /**
     * Matches on the text form of the block, which includes its registry name, so any non-solid
     * block whose name contains "snow" counts as passable.
     */
    private static boolean canPassThroughBlock(BlockState blockState) {
        String blockName = blockState.getBlock().toString();

        return blockName.contains("snow") && !blockState.isSolid();
    }



    /**
     * Turns the offset from the centre by yaw degrees with the standard 2D rotation and rounds it
     * to blocks. For example, yaw 90 turns (2, 0) into (0, 2).
     */
    private static BlockPos rotatePosition(BlockPos center, BlockPos pos, float yaw) {
        double radians = Math.toRadians(yaw);
        int x = pos.getX() - center.getX();
        int z = pos.getZ() - center.getZ();
        int rotatedX = (int) Math.round(x * Math.cos(radians) - z * Math.sin(radians));
        int rotatedZ = (int) Math.round(x * Math.sin(radians) + z * Math.cos(radians));
        return center.offset(rotatedX, 0, rotatedZ);
    }

    /**
     * Gives slot i to unit i after sorting the list in place. If the unit and slot counts differ,
     * nobody gets a goal. Every unit receives the same minimum speed so the formation keeps
     * together.
     */
    public static void moveEntitiesToFormation(List<BaseCombatEntity> entities, List<BlockPos> positions,
                                               int priority, UUID formationUUID, String formationType) {
        if (entities.size() != positions.size()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        // The inner call finds the slowest living unit overall. It is only the fallback for the
        // outer call, which leaves combat units out at priority 3.
        double minSpeed = calculateFormationMinSpeed(entities, ignoreCombatEntities, calculateFormationMinSpeed(entities, false, 0.01));

        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        sortEntitiesForFormationAssignment(entities, sanitizedFormationType);
        for (int i = 0; i < entities.size(); i++) {
            logFormMoveSlot(formationUUID, entities.get(i), positions.get(i), priority, sanitizedFormationType);
            formMoveEntity(entities.get(i), positions.get(i), priority, formationUUID, minSpeed);
        }
    }

    /**
     * Sorts by actual spacing ascending, matching the ascending bucket order of
     * getFormationPositions, so each unit lands in a slot of its own bucket. Within a bucket,
     * plain units come first, then ranged, then siege, with ties broken by UUID so the order is
     * repeatable. For rectangles and wedges the first slots are the front, so melee units fill the
     * front.
     */
    private static void sortEntitiesForFormationAssignment(List<BaseCombatEntity> entities, String formationType) {
        if (entities == null) {
            return;
        }
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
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
            return e1.getUUID().compareTo(e2.getUUID());
        });
    }

    private static void logFormMovePlan(String source, UUID formationId, List<BaseCombatEntity> entities,
                                        BlockPos targetPos, BlockPos stageOneCenter, BlockPos firstStageTargetPos,
                                        BlockPos facingReferencePos, Vec3 formDirection, int priority, String formationType) {
    }

    private static void logFormMoveStageOneWorldPlan(String source, UUID formationId, List<BaseCombatEntity> entities,
                                                     Vec3 facingReferenceWorld, Vec3 firstStageTargetWorld,
                                                     Vec3 stageOneWorldCenter, Object stageOneCoordinateSpace) {
    }

    private static void logSetFacingFormationPlan(String source, UUID formationId, List<BaseCombatEntity> entities,
                                                  BlockPos centerPos, List<BlockPos> positions, String formationType,
                                                  float facingYaw, Vec3 worldFacing, boolean queueMode) {
    }

    private static void logFormMoveSlot(UUID formationId, BaseCombatEntity entity, BlockPos slotPos,
                                        int priority, String formationType) {
        if (entity == null) {
            return;
        }
        FormationStatus status = getFormationStatus(formationId);
        boolean setFacingDebug = status != null && status.isSetFacingDebugSource();
    }

    private static void logFormMoveFirstStageMapping(UUID formationId, int index, Level level,
                                                     Vec3 worldCenter, Object targetCoordinateSpace,
                                                     BlockPos worldSlot, BlockPos mappedSlot) {
    }

    /**
     * Lower values take earlier slots. Siege units are tested first, so a siege unit that also
     * attacks at range still sorts last.
     */
    private static int getFormationRolePriority(BaseCombatEntity entity) {
        if (entity instanceof SiegeUnit) {
            return 5;
        }
        if (entity instanceof RangedAttackMob) {
            return 1;
        }
        return 0;
    }

    /**
     * Slowest positive formation speed among the living units, optionally leaving out those in
     * combat. If that leaves nobody, it retries with combat units included, and only then returns
     * the fallback, floored at 0.01. For example, infantry at 0.25 next to a horse at 0.3 give
     * 0.25.
     */
    private static double calculateFormationMinSpeed(Collection<BaseCombatEntity> entities, boolean ignoreCombatEntities, double fallbackSpeed) {
        if (entities == null || entities.isEmpty()) {
            return Math.max(fallbackSpeed, 0.01);
        }
        double minSpeed = Double.MAX_VALUE;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) continue;
            if (ignoreCombatEntities && isEntityInCombat(entity)) continue;
            double entitySpeed = getEntityFormationSpeed(entity);
            if (entitySpeed <= 0.0) continue;
            if (entitySpeed < minSpeed) minSpeed = entitySpeed;
        }
        if (minSpeed != Double.MAX_VALUE) {
            return minSpeed;
        }
        if (ignoreCombatEntities) return calculateFormationMinSpeed(entities, false, fallbackSpeed);
        return Math.max(fallbackSpeed, 0.01);
    }

    /**
     * Each unit gets its own goal, whose target resolveCommandTarget may have adjusted. Units
     * outside queue mode lose their earlier commanded goals first.
     */
    private static void moveEntitiesTo(int priority, List<BaseCombatEntity> entities, BlockPos targetPos, UUID formationUUID) {
        for (BaseCombatEntity entity : entities) {
            BlockPos adjustedTargetPos = resolveCommandTarget(entity, targetPos);
            MoveToBlockGoal moveToBlockGoal = new MoveToBlockGoal(entity, 1.0, formationUUID);
            moveToBlockGoal.setTargetPos(adjustedTargetPos);
            // 非队列模式下先清除原有命令
            if(!entity.getQueueMode()){
                entity.clearCommandedGoals();
            }
            entity.addCustomGoal(priority, moveToBlockGoal);
        }
    }

    /**
     * Reads the target in the Sable space of the first living unit. It returns the target
     * unchanged when there is none or the input is empty.
     */
    private static BlockPos resolveFirstStageTargetPos(List<BaseCombatEntity> entities, BlockPos targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return targetPos;
        }
        BaseCombatEntity reference = entities.stream()
                .filter(entity -> entity != null && entity.isAlive())
                .findFirst()
                .orElse(null);
        if (reference == null) {
            return targetPos;
        }
        // 第一阶段终点按参考单位所在的 Sable 坐标空间解释。
        Vec3 targetInStartSpace = SableEntityRotationCompat.getPositionInEntitySubLevel(reference, Vec3.atCenterOf(targetPos));
        return BlockPos.containing(targetInStartSpace);
    }

    /**
     * Horizontal unit direction between two command positions after projecting both to world
     * space. Without a reference unit the raw block centres are used, and +Z is the fallback.
     */
    private static Vec3 calculateDirectionVectorInWorld(BaseCombatEntity reference, BlockPos startPos, BlockPos targetPos) {
        if (startPos == null || targetPos == null) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 startWorld = reference == null ? Vec3.atCenterOf(startPos) : SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), Vec3.atCenterOf(startPos));
        Vec3 targetWorld = reference == null ? Vec3.atCenterOf(targetPos) : SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), Vec3.atCenterOf(targetPos));
        Vec3 direction = new Vec3(targetWorld.x - startWorld.x, 0.0, targetWorld.z - startWorld.z);
        return direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    /**
     * Records the adjusted slot as the unit's stage-one target before the goal is made, because
     * second-stage planning reads it back. Outside queue mode the slot also becomes the unit's
     * home and its earlier commands are cleared.
     */
    private static void formMoveEntity(BaseCombatEntity entity, BlockPos pos, int priority, UUID formationId, double minSpeed){
        FormationStatus status = getFormationStatus(formationId);
        BlockPos adjustedPos = resolveCommandTarget(entity, pos);
        if (status != null) {
            status.registerFirstStageTarget(entity, adjustedPos);
        }
        FormMoveGoal formMoveGoal = new FormMoveGoal(entity, 1.0, formationId, minSpeed, priority);
        formMoveGoal.setTargetPos(adjustedPos);
        if(!entity.getQueueMode()){
            entity.setHomePosition(adjustedPos);
        }
        // 非队列模式下先清除原有命令
        if(!entity.getQueueMode()){
            entity.clearCommandedGoals();
        }
        entity.addCustomGoal(priority, formMoveGoal);
    }

    /**
     * Adjustment through GroupPathingManager happens only on a ServerLevel. Elsewhere the target
     * passes through unchanged.
     */
    private static BlockPos resolveCommandTarget(BaseCombatEntity entity, BlockPos targetPos) {
        if (entity == null || targetPos == null) {
            return targetPos;
        }
        if (entity.level() instanceof ServerLevel serverLevel) {
            return GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, entity, targetPos);
        }
        return targetPos;
    }

    /**
     * Drops every formation in progress and the per-batch memory, for the server stopping.
     */
    public static void clearAllFormations() {
        formations.clear();
        setFacingSlotLogCounts.clear();
        lastQueueEndByEntity.clear();
        lastSetFacingWorldCenter = null;
    }

    /** The world-space forward direction for a yaw, on the horizontal plane. */
    private static Vec3 horizontalForwardFromYaw(float yaw) {
        Vec3 direction = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        return horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    /**
     * Inverse of horizontalForwardFromYaw, wrapped into [0, 360): (0, 0, 1) gives 0 and (-1, 0, 0)
     * gives atan2(1, 0) = 90.
     */
    private static float yawFromForward(Vec3 forward) {
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
        return ((yaw % 360.0F) + 360.0F) % 360.0F;
    }

    /**
     * Sends each unit of the layout to its slot as one formation move, at the layout's ground
     * height, and leaves it facing the given yaw once there. Units not in the layout get nothing.
     */
    private static void applyLayout(List<BaseCombatEntity> entities, DraggedFormationLayout.Layout layout,
                                    float facingYaw, boolean queueMode, String debugSource) {
        if (entities == null || entities.isEmpty() || layout == null || layout.isEmpty()) {
            return;
        }
        Level level = entities.get(0).level();
        UUID formationId = createNewFormation(entities, false);
        FormationStatus status = getFormationStatus(formationId);
        // The layout's axis centre serves as both stage centres, and its block height is the base
        // height for every slot.
        BlockPos centerPos = BlockPos.containing(layout.axisCenter());
        if (status != null) {
            status.setDebugSource(debugSource);
            status.setFormDirection(layout.forward());
            status.setFormDistance(0.0);
            status.setStageCenters(centerPos, centerPos);
        }
        // All units move at the speed of the slowest living one, combat included.
        double minSpeed = calculateFormationMinSpeed(entities, false, 0.01);
        // Only living units are indexed, so slots belonging to dead or unknown units are skipped.
        Map<UUID, BaseCombatEntity> byId = new LinkedHashMap<>();
        for (BaseCombatEntity entity : entities) {
            if (entity != null && entity.isAlive()) {
                byId.put(entity.getUUID(), entity);
            }
        }
        for (DraggedFormationLayout.Slot slot : layout.slots()) {
            BaseCombatEntity entity = byId.get(slot.entityId());
            if (entity == null) {
                continue;
            }
            // A slot keeps the layout's x and z, starts at the centre's height and searches 4
            // blocks up, then down, for ground, with no sub-level constraint.
            BlockPos slotPos = adjustYCoordinate(BlockPos.containing(slot.x(), centerPos.getY(), slot.z()), level, 4);
            if (queueMode) {
                entity.setQueueMode(true);
            }
            if (!entity.getQueueMode()) {
                entity.clearCommandedGoals();
            }
            // Set before the goal is added, so the unit already knows which way to face when it
            // arrives.
            entity.setIdleFacingDirection(facingYaw);
            formMoveEntity(entity, slotPos, 1, formationId, minSpeed);
            // Each unit's queue flag and arrival distance are reset right after its own goal,
            // rather than after the whole loop.
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }
        rememberQueueEnd(entities, centerPos);
    }

    /**
     * Re-spaces a formation group in place: the same frontage and facing around its current
     * centre, with the units spread 1, 2 or 4 times their base spacing.
     */
    public static void adjustFormationSpacing(List<BaseCombatEntity> entities, int spacingMultiplier) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        int multiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
        Vec3 center = calculateFormationWorldCenter(entities, false);
        // The facing comes from the first unit's idle facing if it has one, otherwise its current
        // body yaw.
        Float idleYaw = entities.get(0).getIdleFacingDirection();
        float yaw = idleYaw != null ? idleYaw : entities.get(0).getYRot();
        // The default frontage is widened by the same multiplier as the spacing, so the front
        // stays as many units wide.
        DraggedFormationLayout.Layout layout = DraggedFormationLayout.createCentered(entities, center,
                horizontalForwardFromYaw(yaw), DraggedFormationLayout.DEFAULT_FRONTAGE * multiplier, multiplier);
        applyLayout(entities, layout, yaw, false, "adjustFormationSpacing");
    }

    /**
     * A formation laid along the line the player dragged: the line is the front rank, the units
     * face away from the player's side of it, and they become one dragged formation group.
     */
    public static void createDraggedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end, int spacingMultiplier) {
        if (entities == null || entities.isEmpty() || start == null || end == null) {
            return;
        }
        DraggedFormationLayout.Layout layout = DraggedFormationLayout.create(entities, Vec3.atBottomCenterOf(start),
                Vec3.atBottomCenterOf(end), spacingMultiplier);
        if (layout.isEmpty()) {
            return;
        }
        UUID groupId = UUID.randomUUID();
        // Each unit leaves any combined formation and joins one fresh group with the dragged type
        // before the layout is applied. Commands that group units by formation group id then treat
        // them as one formation.
        for (BaseCombatEntity entity : entities) {
            entity.clearCombinedFormation();
            entity.assignFormationGroup(groupId, FormationTypes.DRAGGED);
        }
        applyLayout(entities, layout, yawFromForward(layout.forward()), false, "createDraggedFormation");
    }

    /**
     * Drags a combined formation as one rigid shape: each unit keeps its place relative to the
     * others, turned from the old facing into the dragged one, and the combined formation takes
     * the new centre and facing.
     */
    public static void createDraggedCombinedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end,
                                                      float sourceFacingYaw) {
        if (entities == null || entities.isEmpty() || start == null || end == null) {
            return;
        }
        DraggedFormationLayout.Layout layout = DraggedFormationLayout.createPreservingRelativePositions(entities,
                Vec3.atBottomCenterOf(start), Vec3.atBottomCenterOf(end), sourceFacingYaw);
        applyCombinedLayout(entities, layout, false, "createDraggedCombinedFormation");
    }

    /**
     * A unit that already has a combined formation id keeps it. One without gets a new random id
     * of its own, not shared with the others. Each unit stores its logical position, the axis
     * centre and the yaw before its slot goal is applied.
     */
    private static void applyCombinedLayout(List<BaseCombatEntity> entities, DraggedFormationLayout.Layout layout,
                                            boolean queueMode, String debugSource) {
        if (layout == null || layout.isEmpty()) {
            return;
        }
        float yaw = yawFromForward(layout.forward());
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            UUID combinedId = entity.getCombinedFormationId() != null ? entity.getCombinedFormationId() : UUID.randomUUID();
            Vec3 logical = layout.logicalPosition(entity.getUUID());
            entity.setCombinedFormation(combinedId, logical, layout.axisCenter(), yaw);
        }
        applyLayout(entities, layout, yaw, queueMode, debugSource);
    }

    /**
     * Joins the units into one combined formation where they stand: their present positions and
     * centre become its shape, facing the given yaw.
     */
    public static void createCombinedFormation(List<BaseCombatEntity> entities, float facingYaw) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        UUID combinedId = UUID.randomUUID();
        // The shape is recorded from where the units stand now. Each unit keeps its own world
        // position as its logical position.
        Vec3 center = calculateFormationWorldCenter(entities, false);
        for (BaseCombatEntity entity : entities) {
            entity.setCombinedFormation(combinedId, SableEntityRotationCompat.getEntityWorldPosition(entity), center, facingYaw);
            entity.setIdleFacingDirection(facingYaw);
        }
        logCombinedFormationDebugSnapshot("createCombinedFormation", entities);
    }

    /**
     * A null list is ignored, but every element must be a unit.
     */
    public static void dissolveCombinedFormations(List<BaseCombatEntity> entities) {
        if (entities == null) {
            return;
        }
        for (BaseCombatEntity entity : entities) {
            entity.clearCombinedFormation();
        }
    }

    /**
     * Turns a combined formation in place to the yaw, keeping its shape around its logical
     * centre.
     */
    public static void faceCombinedFormationByYaw(List<BaseCombatEntity> entities, Float facingYaw, boolean queueMode) {
        if (entities == null || entities.isEmpty() || facingYaw == null) {
            return;
        }
        // The centre comes from the first unit's stored logical centre, or the current average
        // when it has none.
        Vec3 center = entities.get(0).getCombinedFormationLogicalWorldCenter();
        if (center == null) {
            center = calculateFormationWorldCenter(entities, false);
        }
        Vec3 forward = horizontalForwardFromYaw(facingYaw);
        // right is perpendicular to forward. The drag line runs from the centre along right for
        // twice MIN_DRAG_DISTANCE, and the layout builder derives its facing from that line.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 directionEnd = center.add(right.scale(DraggedFormationLayout.MIN_DRAG_DISTANCE * 2.0));
        DraggedFormationLayout.Layout layout = DraggedFormationLayout.createPreservingRelativePositions(entities,
                center, directionEnd, DraggedFormationLayout.resolvePreservedSourceFacingYaw(entities));
        applyCombinedLayout(entities, layout, queueMode, "faceCombinedFormationByYaw");
    }

    public static void faceCombinedFormationByTarget(List<BaseCombatEntity> entities, BlockPos targetPos, boolean queueMode) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }
        Vec3 center = entities.get(0).getCombinedFormationLogicalWorldCenter();
        // A target on the centre's own column gives atan2(0, 0), so the formation turns to yaw
        // 270.
        BlockPos centerPos = center != null ? BlockPos.containing(center) : calculateFormationCenter(entities, false);
        faceCombinedFormationByYaw(entities, getYawFromPositions(centerPos, targetPos), queueMode);
    }

    /**
     * One facing for several formations at once: toward the target from the centre of them all,
     * so they stay side by side instead of each turning on its own; null when the target is that
     * centre.
     */
    public static Float calculateParallelFormationFacingYaw(Collection<List<BaseCombatEntity>> groups, BlockPos targetPos, boolean queueMode) {
        if (groups == null || groups.isEmpty() || targetPos == null) {
            return null;
        }
        List<BaseCombatEntity> all = new ArrayList<>();
        for (List<BaseCombatEntity> group : groups) {
            all.addAll(group);
        }
        if (all.isEmpty()) {
            return null;
        }
        // One centre is computed over the units of every group together, so all groups share a
        // single yaw.
        BlockPos center = calculateFormationCenter(all, false);
        if (center.getX() == targetPos.getX() && center.getZ() == targetPos.getZ()) {
            return null;
        }
        return getYawFromPositions(center, targetPos);
    }

    /**
     * Delegates entirely to the non-combined version.
     */
    public static Float calculateParallelCombinedFormationFacingYaw(Collection<List<BaseCombatEntity>> groups, BlockPos targetPos, boolean queueMode) {
        return calculateParallelFormationFacingYaw(groups, targetPos, queueMode);
    }

    /** Whether the group's centre already stands on the target column (within one block). */
    public static boolean isFormationCenterAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return false;
        }
        BlockPos center = calculateFormationCenter(entities, false);
        // "Within one block" is measured per axis, so the centre may sit diagonally next to the
        // target column, and height is ignored.
        return Math.abs(center.getX() - targetPos.getX()) <= 1 && Math.abs(center.getZ() - targetPos.getZ()) <= 1;
    }

    /**
     * Forms the group up where most of it stands: around the unit with the most others within
     * eight blocks, at the mean of that cluster, so stragglers join the bulk instead of pulling
     * the centre toward them.
     */
    public static void formAtSelectionDensityCenter(List<BaseCombatEntity> entities, String formationType, Float facingYaw) {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Compared with distanceToSqr, so the 8-block radius is checked as 64 without square
        // roots.
        final double radiusSqr = 8.0 * 8.0;
        BaseCombatEntity densest = null;
        int bestCount = -1;
        // Every unit is tested against every other, including itself, so the count is at least 1.
        // On a tie the earliest candidate in the list stays.
        for (BaseCombatEntity candidate : entities) {
            int count = 0;
            for (BaseCombatEntity other : entities) {
                if (candidate.distanceToSqr(other) <= radiusSqr) {
                    count++;
                }
            }
            if (count > bestCount) {
                bestCount = count;
                densest = candidate;
            }
        }
        List<BaseCombatEntity> cluster = new ArrayList<>();
        for (BaseCombatEntity other : entities) {
            if (densest.distanceToSqr(other) <= radiusSqr) {
                cluster.add(other);
            }
        }
        BlockPos center = calculateFormationCenter(cluster, false);
        float yaw = facingYaw != null ? facingYaw : densest.getYRot();
        // The whole selection forms up, not just the cluster. Only the centre is taken from the
        // cluster.
        formAtTargetCenter(entities, formationType, center, yaw);
    }

    /**
     * Logs, for a combined formation being dragged or laid out, each member's combined formation
     * id and its logical position and centre; only with the formation move debug switch on.
     */
    public static void logCombinedFormationDebugSnapshot(String label, List<BaseCombatEntity> entities) {
        // Returns straight away unless HywLogger's formation move debug switch is on.
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG || entities == null) {
            return;
        }
        for (BaseCombatEntity entity : entities) {
            if (entity == null) {
                continue;
            }
            HywLogger.LOGGER.info("[CombinedFormation] {} {} combined={} logicalPos={} logicalCenter={} yaw={}",
                    label, entity.getUUID(), entity.getCombinedFormationId(),
                    entity.getCombinedFormationLogicalWorldPosition(), entity.getCombinedFormationLogicalWorldCenter(),
                    entity.getCombinedFormationLogicalFacingYaw());
        }
    }

    /**
     * State of one formation. Stage one tracks which members have gathered, which are stuck, and a
     * timeout that completes the stage and may teleport stragglers. Stage two builds, once, each
     * member's preliminary target by shifting its stage-one slot offset onto the stage-two centre,
     * then collects the final targets, with a limit on how many are computed per tick, until every
     * living member has one. Resets clear these in groups, and several methods synchronize on the
     * status.
     */
    public static class FormationStatus {
        /**
         * Members. The readiness check removes dead entries from it, and setEntities can replace
         * it with a caller's set.
         */
        private Set<BaseCombatEntity> entities;
        /**
         * Members counted as gathered in stage one. The stage completes when this set's size
         * equals formationSize.
         */
        private Set<BaseCombatEntity> formationReadyEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Members that reported being stuck. They are candidates for teleporting once enough of
         * the formation is ready.
         */
        private Set<BaseCombatEntity> firstStageStuckEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Combat units marked ready without gathering, kept so their goals can tell them apart
         * from units that really arrived.
         */
        private Set<BaseCombatEntity> combatIgnoredStageOneEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> targetReachEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Target member count. It is reset to the number of living members on each readiness
         * check.
         */
        private int formationSize = 0;
        private boolean formationCompleted = false;
        private boolean targetReached = false;
        private Vec3 formDirection;
        private double formDistance;
        /**
         * Fixed at construction. It decides whether combat units count as ready in stage one and
         * whether the formation is a move-attack one.
         */
        private final boolean ignoreCombatEntitiesInStageOne;
        /**
         * Cache tick per mode. Long.MIN_VALUE means nothing is cached yet.
         */
        private long cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
        private double cachedActiveMinSpeedIgnoreCombat = 0.01;
        private long cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
        private double cachedActiveMinSpeedAll = 0.01;
        private BlockPos stageOneCenter = BlockPos.ZERO;
        private BlockPos stageTwoCenter = BlockPos.ZERO;
        private Object stageOneCoordinateSpace;
        private Object stageTwoCoordinateSpace;
        private Vec3 stageOneWorldCenter;
        private Vec3 stageTwoWorldCenter;
        /**
         * Unit UUID to the adjusted stage-one slot, filled by formMoveEntity and read when
         * planning stage two.
         */
        private final Map<UUID, BlockPos> firstStageTargets = new ConcurrentHashMap<>();
        /**
         * Unit UUID to the preliminary and final second-stage targets, both cleared whenever the
         * second-stage plan is reset.
         */
        private final Map<UUID, BlockPos> secondStagePreliminaryTargets = new ConcurrentHashMap<>();
        private final Map<UUID, BlockPos> secondStageFinalTargets = new ConcurrentHashMap<>();
        private boolean secondStagePreliminaryPrepared = false;
        private boolean secondStageFinalTargetsReadyForApply = false;
        /**
         * Living members expected to register a final target, recomputed on each prune.
         */
        private int secondStageExpectedEntityCount = 0;
        /**
         * Per-tick budget for second-stage computations: the tick being counted and how many have
         * run in it.
         */
        private long secondStageComputeGameTime = Long.MIN_VALUE;
        private int secondStageComputedThisTick = 0;
        /**
         * Tick of the first timeout check, or Long.MIN_VALUE before it.
         */
        private long firstStageStartGameTime = Long.MIN_VALUE;
        private boolean firstStageTimeoutHandled = false;
        private final boolean moveAttackFormation;
        /**
         * Volatile, so reads from goals see an unlock without taking the status lock.
         */
        private volatile boolean moveAttackPursuitUnlocked;
        private String debugSource = "";


        /**
         * Copies the list into a concurrent set, so duplicates collapse. Only move-attack
         * formations start with pursuit locked.
         */
        public FormationStatus(List<BaseCombatEntity> entities, boolean ignoreCombatEntitiesInStageOne) {
            this.entities = java.util.concurrent.ConcurrentHashMap.newKeySet();
            this.entities.addAll(entities);
            this.ignoreCombatEntitiesInStageOne = ignoreCombatEntitiesInStageOne;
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

        /**
         * Has no effect on formations that were not created as move-attack, which are unlocked
         * from the start.
         */
        public void unlockMoveAttackPursuit() {
            if (!moveAttackFormation) {
                return;
            }
            moveAttackPursuitUnlocked = true;
        }

        public Set<BaseCombatEntity> getTargetReachedEntities(){
            return targetReachEntities;
        }

        /**
         * Adds the unit and sets the reached flag once the count matches formationSize.
         */
        public void markTargetReached(BaseCombatEntity entity) {
            targetReachEntities.add(entity);
            checkTargetReached();
        }

        /**
         * Compares live counts instead of reading the stored flag, so it also turns true when the
         * size shrinks to the reached count.
         */
        public boolean isTargetReached(){
            return (targetReachEntities.size() == formationSize);
        }

        private void checkTargetReached(){
            if(targetReachEntities.size() == formationSize){
                this.targetReached = true;
            }
        }

        /**
         * Only the reached set and flag are cleared. Readiness and stage state stay.
         */
        public void clearTargetReached(){
            targetReachEntities.clear();
            this.targetReached = false;
        }

        /**
         * Resets all stage-one and stage-two progress along with the size, so it must not be
         * called mid-move unless a restart is meant.
         */
        public void setFormationSize(int size){
            this.formationSize = size;
            // 重置时清空参与者集合，标记未完成，等待新的计数
            this.formationReadyEntities.clear();
            this.firstStageStuckEntities.clear();
            this.combatIgnoredStageOneEntities.clear();
            this.firstStageDistanceIgnoredEntities.clear();
            this.firstStageTargets.clear();
            this.formationCompleted = false;
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        /**
         * The size drops by one, floored at 0, and the unit's stage targets are forgotten. The
         * ready and reached sets keep the unit.
         */
        public void removeEntityFromFormation(BaseCombatEntity entity) {
            entities.remove(entity);
            firstStageStuckEntities.remove(entity);
            combatIgnoredStageOneEntities.remove(entity);
            firstStageDistanceIgnoredEntities.remove(entity);
            if (entity != null) {
                firstStageTargets.remove(entity.getUUID());
                secondStagePreliminaryTargets.remove(entity.getUUID());
                secondStageFinalTargets.remove(entity.getUUID());
            }
            formationSize = Math.max(0, formationSize - 1);
            invalidateActiveMinSpeedCache();
        }

        /**
         * A unit that arrives is no longer stuck. Each mark re-runs the full readiness check,
         * which may complete the stage.
         */
        public void markEntityReady(BaseCombatEntity entity) {
            firstStageStuckEntities.remove(entity);
            formationReadyEntities.add(entity);
            checkFormationReady();
        }

        /**
         * Returns false when the unit is dead, the stage is already complete or the timeout has
         * handled it. Otherwise the unit is queued as stuck and a teleport pass runs at once. The
         * result tells whether the unit counts as ready afterwards.
         */
        public synchronized boolean markEntityStuckInFirstStage(BaseCombatEntity entity) {
            if (entity == null || !entity.isAlive() || formationCompleted || firstStageTimeoutHandled) {
                return false;
            }
            if (formationReadyEntities.contains(entity)) {
                firstStageStuckEntities.remove(entity);
                return true;
            }
            firstStageStuckEntities.add(entity);
            tryTeleportFirstStageStuckEntities();
            return formationReadyEntities.contains(entity);
        }

        public synchronized void clearEntityStuckInFirstStage(BaseCombatEntity entity) {
            firstStageStuckEntities.remove(entity);
        }

        /**
         * The steps run in this order on purpose: the size is corrected first, so the
         * three-quarter threshold and the final equality compare against living members only.
         */
        private void checkFormationReady() {
            // 动态修正：若有单位已被移除或不存活，按存活数更新目标规模
            adjustFormationSizeToAliveEntities();
            // 交战中的单位不阻塞第一阶段同步，直接视为就绪。
            if (ignoreCombatEntitiesInStageOne) {
                markCombatEntitiesAsReadyForStageOne();
            }
            tryTeleportFirstStageStuckEntities();
            // Equality, not >=; dead units leave the ready set with the size correction, but a
            // living unit taken out of the formation stays in it, and then this never completes on
            // its own.
            if(this.formationReadyEntities.size() == formationSize){
                this.formationCompleted = true;
            }
        }

        /**
         * Each living member in combat is added both to the ready set and to the record of members
         * counted ready because of combat.
         */
        private void markCombatEntitiesAsReadyForStageOne() {
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.isAlive() && FormationManager.isEntityInCombat(entity)) {
                    formationReadyEntities.add(entity);
                    combatIgnoredStageOneEntities.add(entity);
                }
            }
        }

        /**
         * Also removes dead members from the member set, so the size follows that set on every
         * check.
         */
        private void adjustFormationSizeToAliveEntities() {
            // 修正formationSize为当前存活单位数量，避免等待已被移除的单位
            Iterator<BaseCombatEntity> it = entities.iterator();
            int aliveEntitiesCount = 0;
            while (it.hasNext()) {
                BaseCombatEntity e = it.next();
                if (e == null || !e.isAlive()) {
                    it.remove();
                } else {
                    aliveEntitiesCount++;
                }
            }
            this.formationSize = aliveEntitiesCount;
            formationReadyEntities.removeIf(e -> !e.isAlive());
            targetReachEntities.removeIf(e -> !e.isAlive());
        }

        /**
         * The timeout shrinks as units arrive, because it is computed from the unready count. For
         * example, 8 units with 6 ready give 100 + 2 * 4 = 108 ticks. When the time is up and at
         * least three quarters are ready, each unready unit is teleported near the nearest ready
         * unit within 48 blocks. Every living unready unit is then marked ready regardless, and
         * the stage completes.
         */
        public synchronized void tryFinishFirstStageOnTimeout(long gameTime) {
            if (formationCompleted || firstStageTimeoutHandled) {
                return;
            }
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
                if (entity != null && entity.isAlive()) {
                    readyEntities.add(entity);
                }
            }
            int readyCount = readyEntities.size();
            int unreadyCount = Math.max(0, formationSize - readyCount);
            int dynamicTimeoutTicks = computeFirstStageTimeoutTicks(unreadyCount);
            if (gameTime - firstStageStartGameTime < dynamicTimeoutTicks) {
                return;
            }
            // Set before the teleports, so a stuck report made after this point cannot start
            // another pass.
            firstStageTimeoutHandled = true;
            double maxDistanceSqr = FIRST_STAGE_TIMEOUT_TELEPORT_MAX_DISTANCE * FIRST_STAGE_TIMEOUT_TELEPORT_MAX_DISTANCE;
            boolean allowTeleport = isFirstStageTeleportThresholdMet(readyCount, formationSize);
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive() || formationReadyEntities.contains(entity)) {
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

        /**
         * Needs three quarters of the formation ready and alive. Each stuck unit is teleported
         * next to the first ready unit that has a safe spot. A unit that lands becomes ready and
         * joins the anchor list for the stuck units after it.
         */
        private void tryTeleportFirstStageStuckEntities() {
            if (formationCompleted || firstStageTimeoutHandled || firstStageStuckEntities.isEmpty()) {
                return;
            }
            List<BaseCombatEntity> readyEntities = getAliveReadyEntities();
            if (!isFirstStageTeleportThresholdMet(readyEntities.size(), formationSize)) {
                return;
            }
            // Iterates over a copy, because units are removed from the stuck set inside the loop.
            for (BaseCombatEntity entity : new ArrayList<>(firstStageStuckEntities)) {
                if (entity == null || !entity.isAlive()) {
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
                    readyEntities.add(entity);
                }
            }
        }

        private List<BaseCombatEntity> getAliveReadyEntities() {
            List<BaseCombatEntity> readyEntities = new ArrayList<>();
            for (BaseCombatEntity entity : formationReadyEntities) {
                if (entity != null && entity.isAlive()) {
                    readyEntities.add(entity);
                }
            }
            return readyEntities;
        }

        /**
         * Skips the unit itself, dead units and units in another level, then stops at the first
         * successful teleport.
         */
        private boolean tryTeleportNearAnyReadyEntity(BaseCombatEntity entity, List<BaseCombatEntity> readyEntities) {
            for (BaseCombatEntity readyEntity : readyEntities) {
                if (readyEntity == null || !readyEntity.isAlive() || readyEntity == entity || readyEntity.level() != entity.level()) {
                    continue;
                }
                if (tryTeleportNearEntity(entity, readyEntity)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only units strictly closer than the limit and in the same level object count. Returns
         * null when none qualify.
         */
        private BaseCombatEntity findNearestReadyEntity(BaseCombatEntity entity, List<BaseCombatEntity> readyEntities, double maxDistanceSqr) {
            BaseCombatEntity nearest = null;
            double nearestDistance = maxDistanceSqr;
            for (BaseCombatEntity readyEntity : readyEntities) {
                if (readyEntity == null || !readyEntity.isAlive() || readyEntity.level() != entity.level()) {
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

        /**
         * Compares pathing positions when both units share a coordinate space, and world positions
         * otherwise, so sub-level units are not compared across spaces.
         */
        private double getFormationTeleportDistanceSqr(BaseCombatEntity entity, BaseCombatEntity readyEntity) {
            if (entity == null || readyEntity == null) {
                return Double.MAX_VALUE;
            }
            if (SableEntityRotationCompat.isInSameCoordinateSpace(entity, readyEntity)) {
                Vec3 entityPos = SableEntityRotationCompat.getLongDistancePathingPosition(entity);
                Vec3 readyPos = SableEntityRotationCompat.getLongDistancePathingPosition(readyEntity);
                return entityPos.distanceToSqr(readyPos);
            }
            Vec3 entityWorldPos = SableEntityRotationCompat.getEntityWorldPosition(entity);
            Vec3 readyWorldPos = SableEntityRotationCompat.getEntityWorldPosition(readyEntity);
            return entityWorldPos.distanceToSqr(readyWorldPos);
        }

        /**
         * Navigation and any cross-domain movement are stopped first, so the unit does not keep
         * walking toward its old path after the jump, and its velocity is zeroed.
         */
        private boolean tryTeleportNearEntity(BaseCombatEntity entity, BaseCombatEntity targetEntity) {
            Vec3 worldPos = findSafeTeleportWorldPosition(entity, targetEntity);
            if (worldPos == null) {
                return false;
            }
            entity.stopCrossDomainMovement();
            entity.getNavigation().stop();
            entity.teleportTo(worldPos.x, worldPos.y, worldPos.z);
            entity.setDeltaMovement(Vec3.ZERO);
            return true;
        }

        /**
         * First searches around the ready unit's pathing block and projects the safe block through
         * projectCommandPositionToWorld. Failing that, it searches around the ready unit's world
         * block and uses the result as it is. Returns null when both searches fail.
         */
        private Vec3 findSafeTeleportWorldPosition(BaseCombatEntity entity, BaseCombatEntity targetEntity) {
            if (entity == null || targetEntity == null) {
                return null;
            }
            BlockPos targetSpaceAnchor = SableEntityRotationCompat.getLongDistancePathingBlockPos(targetEntity);
            BlockPos safePos = findSafeTeleportPosition(entity, targetSpaceAnchor);
            if (safePos != null) {
                return SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(),
                        new Vec3(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5));
            }
            BlockPos worldAnchor = BlockPos.containing(SableEntityRotationCompat.getEntityWorldPosition(targetEntity));
            safePos = findSafeTeleportPosition(entity, worldAnchor);
            if (safePos == null) {
                return null;
            }
            return new Vec3(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5);
        }

        /**
         * Runs the readiness check before answering, so calling it can change membership and
         * teleport units.
         */
        public boolean isFormationCompleted(){
            checkFormationReady();
            return this.formationCompleted;
        }

        /**
         * Resets stage progress only. Members, size, facing and the reached set are left as they
         * are.
         */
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

        public void setFormDirection(Vec3 formDirection) {
            this.formDirection = formDirection;
        }

        public Vec3 getFormDirection() {
            return formDirection;
        }

        public double getFormDistance(){
            return formDistance;
        }

        public void setFormDistance(double formDistance) {
            this.formDistance = formDistance;
        }

        /**
         * A null first centre becomes BlockPos.ZERO and a null second centre copies the first.
         * Cached spaces and world centres are dropped so the next read recomputes them, and the
         * first-stage slots and second-stage plan are cleared, so slots must be registered after
         * this call.
         */
        public synchronized void setStageCenters(BlockPos stageOneCenter, BlockPos stageTwoCenter) {
            this.stageOneCenter = stageOneCenter == null ? BlockPos.ZERO : stageOneCenter;
            this.stageTwoCenter = stageTwoCenter == null ? this.stageOneCenter : stageTwoCenter;
            this.stageOneCoordinateSpace = null;
            this.stageTwoCoordinateSpace = null;
            this.stageOneWorldCenter = null;
            this.stageTwoWorldCenter = null;
            this.firstStageTargets.clear();
            resetSecondStagePlanningState();
        }

        public void registerFirstStageTarget(BaseCombatEntity entity, BlockPos target) {
            if (entity == null || target == null) {
                return;
            }
            this.firstStageTargets.put(entity.getUUID(), target);
        }

        /**
         * True when either stage centre, any registered first-stage slot or any living member lies
         * in a Sable sub-level.
         */
        public synchronized boolean hasSableFirstStageContext(Level level) {
            if (level == null) {
                return false;
            }
            if (SableEntityRotationCompat.isInSableSubLevel(level, stageOneCenter)
                    || SableEntityRotationCompat.isInSableSubLevel(level, stageTwoCenter)) {
                return true;
            }
            for (BlockPos target : firstStageTargets.values()) {
                if (SableEntityRotationCompat.isInSableSubLevel(level, target)) {
                    return true;
                }
            }
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.isAlive() && SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    return true;
                }
            }
            return false;
        }

        public BlockPos getStageOneCenter() {
            return stageOneCenter;
        }

        public BlockPos getStageTwoCenter() {
            return stageTwoCenter;
        }

        /**
         * Runs once until the plan is reset. Each living member's stage-one position is taken from
         * its registered slot, or its home position, or its current pathing block, and becomes a
         * preliminary stage-two target. The per-tick budget restarts as well.
         */
        public synchronized void prepareSecondStagePreliminaryTargets() {
            if (secondStagePreliminaryPrepared) {
                return;
            }
            secondStagePreliminaryTargets.clear();
            secondStageFinalTargets.clear();
            secondStageFinalTargetsReadyForApply = false;
            int expectedCount = 0;
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                BlockPos stageOnePos = firstStageTargets.get(entity.getUUID());
                if (stageOnePos == null) {
                    stageOnePos = entity.getHomePosition();
                }
                if (stageOnePos == null) {
                    stageOnePos = SableEntityRotationCompat.getLongDistancePathingBlockPos(entity);
                }
                BlockPos preliminaryPos = resolveSecondStagePreliminaryTarget(entity, stageOnePos);
                Vec3 offset = resolveSecondStageWorldOffset(entity, stageOnePos);
                logSecondStagePreliminaryTarget(entity, stageOnePos, offset, preliminaryPos);
                secondStagePreliminaryTargets.put(entity.getUUID(), preliminaryPos);
                expectedCount++;
            }
            this.secondStageExpectedEntityCount = expectedCount;
            this.secondStageComputeGameTime = Long.MIN_VALUE;
            this.secondStageComputedThisTick = 0;
            this.secondStagePreliminaryPrepared = true;
        }

        /**
         * Refreshes the stage mappings, adds the member's horizontal slot offset to the stage-two
         * world centre at that centre's height, and maps the result into the stage-two space. For
         * example, a stage-one centre at (4.5, 64.5, 0.5) and a slot at (6.5, 64.5, 2.5) give an
         * offset of (2, 0, 2), which lands at block (22, 64, 2) around a stage-two centre at
         * (20.5, 64.5, 0.5).
         */
        public synchronized BlockPos resolveSecondStagePreliminaryTarget(BaseCombatEntity entity, BlockPos stageOnePos) {
            if (entity == null || stageOnePos == null) {
                return stageOnePos;
            }
            refreshStageWorldMapping(entity);
            Vec3 offset = resolveSecondStageWorldOffset(entity, stageOnePos);
            Vec3 stageTwoWorld = getStageTwoWorldCenter(entity);
            Vec3 preliminaryWorld = new Vec3(
                    stageTwoWorld.x + offset.x,
                    stageTwoWorld.y,
                    stageTwoWorld.z + offset.z);
            Vec3 preliminaryInTargetSpace = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                    stageTwoCoordinateSpace, preliminaryWorld);
            return BlockPos.containing(preliminaryInTargetSpace);
        }

        /**
         * Horizontal offset of the slot from the stage-one centre, both projected to world space
         * in the stage-one space. A missing unit or position gives zero.
         */
        private Vec3 resolveSecondStageWorldOffset(BaseCombatEntity entity, BlockPos stageOnePos) {
            if (entity == null || stageOnePos == null) {
                return Vec3.ZERO;
            }
            refreshStageWorldMapping(entity);
            Vec3 stageOneWorld = getStageOneWorldCenter(entity);
            Vec3 stageOneSlotWorld = SableEntityRotationCompat.projectPositionToWorld(
                    entity.level(), stageOneCoordinateSpace, Vec3.atCenterOf(stageOnePos));
            return new Vec3(stageOneSlotWorld.x - stageOneWorld.x,
                    0.0,
                    stageOneSlotWorld.z - stageOneWorld.z);
        }

        /**
         * Looks up the coordinate space of each stage centre and projects each centre to world
         * space using the reference unit's level.
         */
        private void refreshStageWorldMapping(BaseCombatEntity reference) {
            if (reference == null) {
                return;
            }
            this.stageOneCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(reference.level(), stageOneCenter);
            this.stageTwoCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(reference.level(), stageTwoCenter);
            this.stageOneWorldCenter = SableEntityRotationCompat.projectPositionToWorld(
                    reference.level(), stageOneCoordinateSpace, Vec3.atCenterOf(stageOneCenter));
            this.stageTwoWorldCenter = SableEntityRotationCompat.projectPositionToWorld(
                    reference.level(), stageTwoCoordinateSpace, Vec3.atCenterOf(stageTwoCenter));
        }

        /**
         * Computed lazily on first use. The plain block centre is the fallback if the projection
         * still yields null.
         */
        private Vec3 getStageOneWorldCenter(BaseCombatEntity reference) {
            if (stageOneWorldCenter == null) {
                refreshStageWorldMapping(reference);
            }
            return stageOneWorldCenter == null ? Vec3.atCenterOf(stageOneCenter) : stageOneWorldCenter;
        }

        private Vec3 getStageTwoWorldCenter(BaseCombatEntity reference) {
            if (stageTwoWorldCenter == null) {
                refreshStageWorldMapping(reference);
            }
            return stageTwoWorldCenter == null ? Vec3.atCenterOf(stageTwoCenter) : stageTwoWorldCenter;
        }

        public BlockPos getSecondStagePreliminaryTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return null;
            }
            return secondStagePreliminaryTargets.get(entity.getUUID());
        }

        public boolean hasSecondStageFinalTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return false;
            }
            return secondStageFinalTargets.containsKey(entity.getUUID());
        }

        /**
         * Refuses before the plan is prepared or once the final targets are complete. Otherwise it
         * allows at most maxPerTick computations per game tick, and a limit below 1 is treated as
         * 1. The counter restarts when the tick changes.
         */
        public synchronized boolean tryAcquireSecondStageComputeSlot(long gameTime, int maxPerTick) {
            if (!secondStagePreliminaryPrepared || secondStageFinalTargetsReadyForApply) {
                return false;
            }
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

        /**
         * Each registration re-checks whether every living member now has a final target.
         */
        public synchronized void registerSecondStageFinalTarget(BaseCombatEntity entity, BlockPos finalPos) {
            if (entity == null || finalPos == null) {
                return;
            }
            logSecondStageFinalTarget(entity, finalPos);
            secondStageFinalTargets.put(entity.getUUID(), finalPos);
            pruneDeadEntitiesFromSecondStagePlanning();
        }

        public BlockPos getSecondStageFinalTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return null;
            }
            return secondStageFinalTargets.get(entity.getUUID());
        }

        public synchronized boolean areSecondStageFinalTargetsReadyForApply() {
            pruneDeadEntitiesFromSecondStagePlanning();
            return secondStageFinalTargetsReadyForApply;
        }

        public Set<BaseCombatEntity> getEntities() {
            return entities;
        }

        /**
         * Installs the given set as it is, not a copy, and resets the stuck set, the timeout and
         * the second-stage plan. Size and readiness are kept.
         */
        public void setEntities(Set<BaseCombatEntity> entities){
            this.entities = entities;
            this.firstStageStuckEntities.clear();
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        /**
         * Each mode caches one value per game tick, so repeated calls from many goals in one tick
         * compute the minimum only once. A cached value is still floored at 0.01.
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

        /**
         * Keeps only the living members' targets. Final targets are ready once there are no living
         * members, or once every living member has a final target. The flag stays set until the
         * plan is reset.
         */
        private void pruneDeadEntitiesFromSecondStagePlanning() {
            Set<UUID> aliveEntityIds = new java.util.HashSet<>();
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.isAlive()) {
                    aliveEntityIds.add(entity.getUUID());
                }
            }
            secondStagePreliminaryTargets.keySet().retainAll(aliveEntityIds);
            secondStageFinalTargets.keySet().retainAll(aliveEntityIds);
            this.secondStageExpectedEntityCount = aliveEntityIds.size();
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

        private void logSecondStagePreliminaryTarget(BaseCombatEntity entity, BlockPos stageOnePos,
                                                     Vec3 offset, BlockPos preliminaryPos) {
        }

        private void logSecondStageFinalTarget(BaseCombatEntity entity, BlockPos finalPos) {
        }

        /**
         * Members already nearer the final centre than the stage-one centre skip gathering: they
         * go straight to their final slots at their own speed.
         */
        private final Set<BaseCombatEntity> firstStageDistanceIgnoredEntities = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        /** Members this far or more from their stage-one slot move faster to catch up. */
        private static final double FIRST_STAGE_CATCH_UP_DISTANCE = 8.0;
        /** Whether members hold their slot once they arrive (a plain formation move does). */
        private boolean holdAfterArrival = true;

        /**
         * Compares squared world distances to the two stage centres. On a tie the member counts as
         * closer to the final centre and skips gathering.
         */
        public void evaluateFirstStageDistance(BaseCombatEntity entity) {
            if (entity == null || stageOneCenter == null || stageTwoCenter == null) {
                return;
            }
            Vec3 position = SableEntityRotationCompat.getEntityWorldPosition(entity);
            double toStageOne = position.distanceToSqr(getStageOneWorldCenter(entity));
            double toStageTwo = position.distanceToSqr(getStageTwoWorldCenter(entity));
            if (toStageTwo <= toStageOne) {
                firstStageDistanceIgnoredEntities.add(entity);
            } else {
                firstStageDistanceIgnoredEntities.remove(entity);
            }
        }

        public boolean isFirstStageDistanceIgnored(BaseCombatEntity entity) {
            return entity != null && firstStageDistanceIgnoredEntities.contains(entity);
        }

        /**
         * A member still gathering, not yet ready, and far from its stage-one slot catches up.
         */
        public boolean shouldAccelerateFirstStage(BaseCombatEntity entity) {
            // Compares the world position with the block centre of the registered slot, or the
            // stage-one world centre when no slot exists. Catch-up starts at 8 blocks, that is 64
            // squared.
            if (entity == null || isFirstStageDistanceIgnored(entity) || isEntityReady(entity)) {
                return false;
            }
            BlockPos slot = firstStageTargets.get(entity.getUUID());
            Vec3 target = slot != null ? Vec3.atCenterOf(slot) : getStageOneWorldCenter(entity);
            return SableEntityRotationCompat.getEntityWorldPosition(entity).distanceToSqr(target)
                    >= FIRST_STAGE_CATCH_UP_DISTANCE * FIRST_STAGE_CATCH_UP_DISTANCE;
        }

        public boolean shouldHoldAfterArrival() {
            return holdAfterArrival;
        }

        public void setHoldAfterArrival(boolean holdAfterArrival) {
            this.holdAfterArrival = holdAfterArrival;
        }
    }

}
