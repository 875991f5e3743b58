/*
 * Tracks groups of combat entities sent somewhere together and lays out where each member should
 * stand. The move, formMove and commandStaffFormMove commands register a new FormationStatus under
 * a random id. They then either send every member to one block, or compute slot positions around a
 * center, turned by a yaw angle and lifted or lowered to standable ground. Members are sorted by
 * unit kind and each is given a goal that carries the formation id and the group's slowest speed.
 * Readiness and arrival are counted per formation against formationSize, which is recounted from
 * living members on each readiness check. Two static concurrent maps hold the shared state:
 * formations by id, and each entity's last commanded target.
 */
package minelio.hundred_years_war.entity.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1324;
import net.minecraft.class_1496;
import net.minecraft.class_1603;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_5134;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.entity.goals.MoveToBlockGoal;

/**
 * Every member is static, so the formation registry and the remembered targets are shared by all
 * callers.
 */
public class FormationManager {


    /**
     * Keyed by the random id returned to callers; every move command adds an entry, and only
     * clearFormation removes one.
     */
    private static Map<UUID, FormationStatus> formations = new ConcurrentHashMap<>();

    /**
     * The size is the list length, while FormationStatus keeps members in a set, so a list that
     * repeats an entity starts with a size larger than the member set until the first readiness
     * check recounts the living members.
     */
    public static UUID createNewFormation(List<BaseCombatEntity> entities) {
        UUID formationId = UUID.randomUUID();
        FormationStatus status = new FormationStatus(entities);
        status.setFormationSize(entities.size());
        formations.put(formationId, status);
        return formationId;
    }


    /**
     * Maps an entity's method_5667 id to the target it was last sent to by move or formMove;
     * formMove reads it in queue mode, and nothing in this class removes entries.
     */
    private static final Map<UUID, class_2338> lastPosByEntity = new ConcurrentHashMap<>();

    /**
     * Returns null for a null id and for an id that was never registered or was cleared; the
     * wrappers below dereference the result directly, so they need a live id.
     */
    public static FormationStatus getFormationStatus(UUID formationId) {
        if(formationId == null){
            return null;
        }
        return formations.get(formationId);
    }

    public static void clearFormation(UUID formationId) {
        formations.remove(formationId);
    }

    /**
     * Compares the arrived count with formationSize on each call rather than reading the cached
     * targetReached flag.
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
     * Goes through isFormationCompleted, so every call first recounts living members and trims the
     * ready set.
     */
    public static boolean FormationReadyAll(UUID formationId) {
        return getFormationStatus(formationId).isFormationCompleted();
    }

    /**
     * Needs at least three quarters of formationSize to be ready: a size of 8 needs 6, a size of 5
     * needs 4 (3.75 rounded up by the comparison), and a size of 0 is always true; no recount
     * happens here.
     */
    public static boolean shouldTeleport(UUID formationId) {
        return getFormationStatus(formationId).formationReadyEntities.size() >= 0.75 * getFormationStatus(formationId).formationSize;
    }

    /**
     * Sends every entity to the same block with no slot layout; the formation id is only used so
     * the goals can report readiness and arrival.
     */
    public static void move(List<BaseCombatEntity> entities, class_2338 targetPos, int priority,boolean queueMode) {

        if (entities == null || entities.isEmpty()) {
            return;
        }

        // Queue mode has to be on before the goals are added, because moveEntitiesTo keeps
        // existing commanded goals only while it is on; it is switched off again once the goals
        // are queued.
        if(queueMode){
            for (int i = 0; i < entities.size(); i++) {
                entities.get(i).setQueueMode(true);
            }
        }

        UUID formationId = FormationManager.createNewFormation(entities);

        moveEntitiesTo(priority, entities, targetPos,formationId);


        for(int i=0;i<entities.size();i++){
            entities.get(i).setQueueMode(false);
            // The radius is never below the group size: 12 entities with a default radius of 8 get
            // 12, and 3 entities keep their default of 8.
            double homeReturnRadius = Double.max(entities.size(),entities.get(i).getDefaultHomeReturnRadius());
            entities.get(i).setHomeReturnRadius(homeReturnRadius);
        }

        rememberLastPos(entities, targetPos);
    }

    private static void rememberLastPos(List<BaseCombatEntity> entities, class_2338 pos) {
        for (BaseCombatEntity entity : entities) {
            lastPosByEntity.put(entity.method_5667(), pos);
        }
    }

    /**
     * Pins each entity where it stands by making its current method_24515 position its home; no
     * formation is registered.
     */
    public static void hold(List<BaseCombatEntity> entities){
        if (entities == null || entities.isEmpty()) {
            return;
        }
        for(int i=0;i<entities.size();i++){
            entities.get(i).setCommandHold(true);
            entities.get(i).setHomePosition(entities.get(i).method_24515());
        }
    }

    /**
     * Builds a shaped formation: the slots are laid out around the group's current center (or its
     * previous target in queue mode), facing the target, and each entity is sent to its slot.
     */
    public static void formMove(List<BaseCombatEntity> entities, class_2338 targetPos, int priority,boolean queueMode,String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The status has to exist before the direction and distance are stored on it below.
        UUID formationId = FormationManager.createNewFormation(entities);



        // 计算阵型中心点
        class_2338 startPos = calculateFormationCenter(entities);

        // The first call for these units starts from the current center; after that their previous
        // target is the queue start.
        class_2338 queueStart = lastPosByEntity.getOrDefault(entities.get(0).method_5667(), startPos);


        if(queueMode){
            for (int i = 0; i < entities.size(); i++) {
                entities.get(i).setQueueMode(true);
            }
            // In queue mode the layout is built around the previous target of the first entity, so
            // a queued leg begins where the last one ended; yaw, direction and distance are then
            // measured from there.
            startPos = queueStart;
        }

        // 计算朝向目标点的角度
        float yaw = getYawFromPositions(startPos, targetPos);

        // A horizontal unit vector stored on the status together with the distance, so the goals
        // holding the formation id can read both.
        class_243 formDirection = calculateDirectionVector(startPos, targetPos);
        FormationManager.getFormationStatus(formationId).setFormDirection(formDirection);

        // The square root of method_10262 between start and target, stored as the length of the
        // march.
        double formDistance = Math.sqrt(startPos.method_10262(targetPos));
        FormationManager.getFormationStatus(formationId).setFormDistance(formDistance);

        // Slots are laid out around startPos, not around the target; the world used for ground
        // checks comes from the first entity.
        List<class_2338> positions = getFormationPositions(startPos, entities.size(), entities.get(0).method_37908(), formationType, yaw);

        // When the slot count differs from the entity count, no goal is assigned, but the
        // formation stays registered.
        moveEntitiesToFormation(entities, positions, priority, formationId);

       for(int i=0;i<entities.size();i++){

            entities.get(i).setQueueMode(false);
            // Unlike move, this resets the radius to the default instead of widening it to the
            // group size.
            entities.get(i).setHomeReturnRadius(entities.get(i).getDefaultHomeReturnRadius());
        }

        // Records the target, so the next queued formMove for these units lays out its slots
        // there.
        rememberLastPos(entities, targetPos);
    }

    /**
     * Same layout path as formMove without queue mode, and it does not record a last position, so
     * a later queued formMove still starts from the older record or from the group center.
     */
    public static void commandStaffFormMove(class_2338 targetPos, int priority, List<BaseCombatEntity> entities,String formationType) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        UUID formationId = FormationManager.createNewFormation(entities);



        // 计算阵型中心点
        class_2338 startPos = calculateFormationCenter(entities);


        // 计算朝向目标点的角度
        float yaw = getYawFromPositions(startPos, targetPos);

        class_243 formDirection = calculateDirectionVector(startPos, targetPos);
        FormationManager.getFormationStatus(formationId).setFormDirection(formDirection);

        double formDistance = Math.sqrt(startPos.method_10262(targetPos));
        FormationManager.getFormationStatus(formationId).setFormDistance(formDistance);

        List<class_2338> positions = getFormationPositions(startPos, entities.size(), entities.get(0).method_37908(), formationType, yaw);

        moveEntitiesToFormation(entities, positions, priority, formationId);


        for(int i=0;i<entities.size();i++){
            entities.get(i).setQueueMode(false);

            entities.get(i).setHomeReturnRadius(entities.get(i).getDefaultHomeReturnRadius());
        }


    }

    /**
     * Only the x and z differences are used, so height is ignored. Start (0,64,0) and target
     * (3,70,4) give (3,0,4), which normalizes to (0.6,0,0.8).
     */
    public static class_243 calculateDirectionVector(class_2338 startPos, class_2338 targetPos) {
        // 计算从起始点到目标点的向量
        double dx = targetPos.method_10263() - startPos.method_10263();
        double dz = targetPos.method_10260() - startPos.method_10260();
        class_243 direction = new class_243(dx, 0, dz);

        // 归一化向量
        return direction.method_1029();
    }

    /**
     * Averages the exact entity coordinates and floors each axis, so a mean x of 2.2 becomes 2 and
     * a mean x of -0.5 becomes -1.
     */
    public static class_2338 calculateFormationCenter(List<BaseCombatEntity> entities) {
        if (entities.isEmpty()) {
            return class_2338.field_10980; // 返回一个默认值，例如原点
        }

        // 初始化总的坐标和平均坐标
        class_243 sumPos = class_243.field_1353;

        // 累加所有实体的坐标
        for (BaseCombatEntity entity : entities) {
            // Each method_1031 returns a new vector, so sumPos has to be reassigned on every step.
            sumPos = sumPos.method_1031(entity.method_23317(), entity.method_23318(), entity.method_23321());
        }

        // 计算平均坐标
        class_243 averagePos = sumPos.method_1021(1.0 / entities.size());

        // 将平均坐标转换为BlockPos并返回
        return new class_2338((int) Math.floor(averagePos.method_10216()), (int) Math.floor(averagePos.method_10214()), (int) Math.floor(averagePos.method_10215()));
    }

    /**
     * Worked values: a target straight along +z gives atan2 of 90, minus 90, so 0; a target along
     * +x gives 0 minus 90 = -90, which becomes 270; along -x gives 180 minus 90 = 90. Equal
     * positions give atan2(0,0) = 0 and therefore 270.
     */
    public static float getYawFromPositions(class_2338 currentCenterPos, class_2338 targetPos) {
        // 计算方向向量的X和Z分量
        double deltaX = targetPos.method_10263() - currentCenterPos.method_10263();
        double deltaZ = targetPos.method_10260() - currentCenterPos.method_10260();

        // 使用atan2函数计算X轴正方向到方向向量的角度（以弧度为单位）
        double yawRadians = Math.atan2(deltaZ, deltaX);

        // 将弧度转换为角度
        double yawDegrees = Math.toDegrees(yawRadians);

        // 转换为Minecraft偏航角：0度指向正南，90度指向正西，180度指向正北，270度指向正东
        // 因此，我们需要将角度减去90度
        double minecraftYaw = (yawDegrees - 90) % 360;

        // 如果计算结果为负数，则加上360度以确保结果在0到360之间
        if (minecraftYaw < 0) {
            // Java's % keeps the sign of the dividend, so -90 % 360 stays -90 and has to be raised
            // into range here.
            minecraftYaw += 360;
        }

        // 将计算结果转换为角度，并确保结果在0到360之间
        minecraftYaw = ((minecraftYaw % 360) + 360) % 360;

        // 返回转换后的偏航角度

        return (float)minecraftYaw;
    }

    /**
     * Each shape picks its spacing and layout; the list always has one entry per unit, in the
     * order moveEntitiesToFormation assigns them.
     */
    public static List<class_2338> getFormationPositions(class_2338 center, int numUnits, class_1937 level, String formationType, float yaw) {
        List<class_2338> positions = new ArrayList<>();

        // A switch on a String throws NullPointerException for a null formationType, and any other
        // unknown name recurses once as "loose".
        switch (formationType) {
            case "line":
                int spacing = 2;
                // "line" and "tight" share a spacing of 2 and differ only in the row/column split
                // that calculateRectangularDimensions returns.
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, level, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            case "tight":
                spacing = 2;
                dimensions = calculateRectangularDimensions(numUnits, "tight");
                positions.addAll(generateRectangularFormation(center, numUnits, level, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            case "loose":
                spacing = 4;
                dimensions = calculateRectangularDimensions(numUnits, "loose");
                positions.addAll(generateRectangularFormation(center, numUnits, level, spacing, yaw, dimensions[0], dimensions[1]));
                break;
            case "wedge":
                 int lateralSpacing = 2;
                 int depthSpacing = 4;
                 positions.addAll(generateWedgeFormation(center, numUnits, level, lateralSpacing, depthSpacing, yaw));
                break;
            case "circle":
                 spacing = 2;
                 // With a ratio of 0.3, about a third of the rings an ordinary circle would use
                 // are left empty in the middle, and there is at least one empty ring once there
                 // are more than 3 units.
                 int emptyRings = computeEmptyRings(numUnits,0.3);
                 positions.addAll(generateSmartHollowCircularFormation(center, numUnits, level, spacing, emptyRings, yaw));
                 // The generator returns inner rings first; reversing puts the outer slots at the
                 // start of the list, so the entities sorted first take the outer ring.
                 Collections.reverse(positions);
                break;
            default:
                // 默认情况下生成松散阵型
                positions.addAll(getFormationPositions(center, numUnits, level, "loose", yaw));
                break;
        }

        return positions;
    }

    /**
     * The callers pass dimensions[0] as formationHeight (rows) and dimensions[1] as formationWidth
     * (columns). Integer division centers odd widths exactly: width 5 with spacing 2 puts columns
     * at -4..4, while width 4 puts them at -4..2.
     */
    private static List<class_2338> generateRectangularFormation(class_2338 center, int numUnits, class_1937 level, int spacing, float yaw, int formationHeight, int formationWidth) {
        List<class_2338> generatedPositions = new ArrayList<>();
        if (numUnits <= 0) {
            return generatedPositions;
        }

        // 计算起始位置
        class_2338 start = center.method_10069(-(formationWidth / 2 * spacing), 0, -(formationHeight / 2 * spacing));

        // 生成前后调整的阵型位置
        int counter = 0;
        // Rows are filled from the far row down to row 0, so when the grid has more slots than
        // units, the last rows visited are partly filled or left empty.
        for (int i = formationHeight - 1; i >= 0; i--) { // 从高到低生成
            // counter rises with j, so the inner loop stops at exactly numUnits slots even in the
            // middle of a row.
            for (int j = formationWidth - 1; j >= 0 && counter < numUnits; j--, counter++) { // 从右到左生成
                class_2338 pos = start.method_10069(j * spacing, 0, i * spacing);
                // 根据偏航角调整位置
                class_2338 rotatedPos = rotatePosition(center, pos, yaw);
                // 调整Y坐标
                class_2338 adjustedPos = adjustYCoordinate(rotatedPos, level, 10);
                // Each slot is turned around the center first and only then has its height
                // adjusted, so the ground check happens at the final x and z.
                generatedPositions.add(adjustedPos);
            }
            // Stops the outer loop once the slots are complete, so no further rows are visited.
            if (counter >= numUnits) break; // 如果已经生成了足够的位置，则跳出循环
        }
        return generatedPositions;
    }

    /**
     * Returns {rows, columns}. "line": 25 units give ceil(sqrt(2.5)) = 2 rows and ceil(12.5) = 13
     * columns; 10 units give a single row of 10. Other types: 10 units give ceil(sqrt(6)) = 3 rows
     * by 4 columns, and 2 units give 2 by 1, swapped to 1 row of 2.
     */
    public static int[] calculateRectangularDimensions(int numUnits, String formationType) {
        if (numUnits <= 0) {
            return new int[]{0, 0}; // Invalid case
        }

        int height, width;
        switch (formationType) {
            case "line":
                height = (int) Math.ceil(Math.sqrt((double) numUnits / 10));
                if (height == 0) { // 如果高度为0，则至少为1
                    height = 1;
                }
                width = (int) Math.ceil((double) numUnits / height);
                break;
            case "tight":
            case "loose":
            default:
                height = (int) Math.ceil(Math.sqrt((double) numUnits * 3 / 5));
                if (height == 0) { // 如果高度为0，则至少为1
                    height = 1;
                }
                width = (int) Math.ceil((double) numUnits / height);
                // 调整宽高比例，确保宽度大于等于高度
                if (width < height && numUnits > 1) {
                    int temp = height;
                    height = width;
                    width = temp;
                }
                break;
        }

        // 调整宽高确保足够容纳所有单位
        if (height * width < numUnits) {
            if (width >= height) {
                width = (int) Math.ceil((double) numUnits / height);
            } else {
                height = (int) Math.ceil((double) numUnits / width);
            }
        }

        // 如果只有一个单位，则高度和宽度都设为1
        if (numUnits == 1) {
            height = 1;
            width = 1;
        }

        return new int[]{height, width};
    }


    /**
     * Counts rings the way an ordinary circle would fill them, with capacities 6, 12, 18, 25, 31
     * and so on. For 20 units that is 3 rings, and ceil(0.9) = 1 empty ring; for 40 units it is 4
     * rings, and ceil(1.2) = 2.
     */
    private static int computeEmptyRings(int numUnits, double ratio) {
        // 1. 太少的单位直接不留空
        if (numUnits <= 3) {
            return 0;
        }

        // 2. 统计总共用了多少圈（用于估算总半径）
        int unitsPlaced = 0;
        int ring = 0;
        while (unitsPlaced < numUnits) {
            // Matches the generators' ring capacity floor(2π·spacing·(ring+1)/spacing), where the
            // spacing cancels out, so the estimate does not depend on the spacing.
            int capacity = (int) Math.floor(Math.PI * 2 * (ring + 1));
            unitsPlaced += capacity;
            ring++;
        }

        int totalRings = ring;

        // 3. 根据比例计算“空心圈数”目标
        int emptyRings = (int) Math.ceil(totalRings * ratio);

        // 4. 最小保证至少空一圈
        return Math.max(1, emptyRings);
    }


    /**
     * Fills rings outward from radius spacing, spacing·2 and so on, spreading each ring's units
     * evenly. With spacing 2, ring 0 holds 6 and ring 1 holds 12, and the last ring spreads
     * whatever is left around the whole circle; a single unit stands on the center.
     */
    private static List<class_2338> generateCircularFormation(class_2338 center,
                                                                 int numUnits,
                                                                 class_1937 level,
                                                                 int spacing,
                                                                 float yaw) {
        List<class_2338> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) return positions;
        if (numUnits == 1) {
            positions.add(adjustYCoordinate(center, level, 10));
            return positions;
        }

        // The yaw only turns where each ring starts on the circle; ring radii and counts do not
        // depend on it.
        double yawRad = Math.toRadians(yaw);
        int unitsRemaining = numUnits;
        int ringIndex = 0;

        while (unitsRemaining > 0) {
            // 计算当前环半径 & 理论容量
            double r = spacing * (ringIndex + 1);
            int maxInRing = (int) Math.floor(2 * Math.PI * r / spacing);
            maxInRing = Math.max(1, maxInRing);

            // 本环实际放置数量
            int unitsThisRing = Math.min(maxInRing, unitsRemaining);
            double angleStep = 2 * Math.PI / unitsThisRing;

            // 生成该环所有单位坐标
            for (int i = 0; i < unitsThisRing; i++) {
                double theta = i * angleStep + yawRad;
                // Offsets are rounded to whole blocks, so slots on a small radius can land on the
                // same block.
                int dx = (int) Math.round(r * Math.cos(theta));
                int dz = (int) Math.round(r * Math.sin(theta));
                class_2338 rawPos = center.method_10069(dx, 0, dz);
                positions.add(adjustYCoordinate(rawPos, level, 10));
            }

            unitsRemaining -= unitsThisRing;
            ringIndex++;
        }

        return positions;
    }


    /**
     * 生成智能空心圆阵型：
     *  - 中心空心
     *  - 最后一环承载剩余单位，留有间隙
     *  - 返回的列表按照报尔规则顺序：内圈 → 外圈
     *
     * @param center     圆心坐标
     * @param numUnits   单位总数
     * @param level      世界
     * @param spacing    单位之间的最小间距
     * @param emptyRings 中心空心圈数量
     * @param yaw        整体朝向偏移
     * @return 按内圈到外圈排序的坐标列表
     */
    private static List<class_2338> generateSmartHollowCircularFormation(class_2338 center,
                                                                   int numUnits,
                                                                   class_1937 level,
                                                                   int spacing,
                                                                   int emptyRings,
                                                                   float yaw) {
        // Skips the first emptyRings rings and fills outward. When the leftover units cannot fill
        // the next ring, the previous ring is rebuilt to hold its own units plus the leftover.
        // With 20 units, spacing 2 and one empty ring: the ring at radius 4 takes 12, the 8 left
        // are fewer than the 18 that fit at radius 6, so all 20 are spread on radius 4.
        List<class_2338> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) return positions;
        // 如果不需要空心，直接退化为普通圆形
        if (numUnits <= 3 || emptyRings == 0) {
            return generateCircularFormation(center, numUnits, level, spacing, yaw);
        }

        double yawRad = Math.toRadians(yaw);
        int unitsRemaining = numUnits;
        // Radius is spacing·(ringIdx+1), so the first used ring sits at spacing·(emptyRings+1).
        int ringIdx = emptyRings;  // 从第一未空心环开始
        int lastRingStart = -1;

        // 循环放置单位
        while (unitsRemaining > 0) {
            // 1) 计算当前环半径 & 该环最大容量
            double r = spacing * (ringIdx + 1);
            int cap = (int) Math.floor(2 * Math.PI * r / spacing);
            cap = Math.max(1, cap);

            // 2) 决定本环要放置的单位数
            //    - 最后一环可能要少放
            //    - 且当前循环中这是"最后一个"需要放置的环（剩余单位 < cap）
            if (unitsRemaining < cap && lastRingStart < 0) {
                // Only the very first ring may shrink to the remaining count; after a ring has
                // been placed, a shortfall goes to the rebuild branch instead.
                cap = unitsRemaining;
            }

            // 3) 如果剩余单位 >= 本环要放的数量，正常放置
            if (unitsRemaining >= cap) {
                // Remembers where this ring starts in the list, so the rebuild branch can replace
                // exactly this ring.
                lastRingStart = positions.size();
                double angleStep = 2 * Math.PI / cap;
                for (int i = 0; i < cap; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(r * Math.cos(theta));
                    int dz = (int) Math.round(r * Math.sin(theta));
                    class_2338 raw = center.method_10069(dx, 0, dz);
                    positions.add(adjustYCoordinate(raw, level, 10));
                }
                unitsRemaining -= cap;
                ringIdx++;

            } else {
                // 4) 补发最后一环：剩余单位不足以打满本环
                //    a) 回头清掉已放的最后一环
                List<class_2338> lastRing = positions.subList(lastRingStart, positions.size());
                int newCount = lastRing.size() + unitsRemaining;
                lastRing.clear();

                //    b) 重计算半径与均匀步长
                double rLast = spacing * ringIdx;
                // ringIdx has already moved past the ring being rebuilt, so spacing·ringIdx is
                // that ring's own radius; newCount can exceed its normal capacity, which packs the
                // slots closer together.
                double angleStep = 2 * Math.PI / newCount;

                //    c) 重新填充这一环
                for (int i = 0; i < newCount; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(rLast * Math.cos(theta));
                    int dz = (int) Math.round(rLast * Math.sin(theta));
                    class_2338 raw = center.method_10069(dx, 0, dz);
                    lastRing.add(adjustYCoordinate(raw, level, 10));
                }

                // 补发完成，没有剩余单位了
                unitsRemaining = 0;
                break;
            }
        }

        return positions;
    }



    /**
     * 生成楔形（V 形）阵型，支持近无限单位扩展。
     *
     * @param center       阵型整体中心点（包括所有单位）
     * @param numUnits     单位总数
     * @param level        世界信息，用于调整 Y 坐标
     * @param lateralSpacing 同一行左右相邻单位间距
     * @param depthSpacing 行与行之间的深度间距
     * @param yaw          阵型朝向（Minecraft yaw）
     * @return 所有单位的坐标列表
     */
    private static List<class_2338> generateWedgeFormation(class_2338 center,
                                                              int numUnits,
                                                              class_1937 level,
                                                              int lateralSpacing,
                                                              int depthSpacing,
                                                              float yaw) {
        // Rows hold 1, 2, 3 and more units along a forward axis taken from the yaw: 7 units give
        // rows of 1, 2, 3 and 1. Each row is centered on that axis, and its units alternate to the
        // right and left of it.
        List<class_2338> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) return positions;
        // 1. 计算朝向单位向量
        double yawRad = Math.toRadians(yaw);
        // With yaw 0 this is (0,0,-1); with yaw 90 it is (1,0,0) up to rounding.
        class_243 forward = new class_243(
                Math.sin(yawRad),
                0,
                - Math.cos(yawRad)
        ).method_1029(); // 前进（深度方向）单位向量

        // Turns forward a quarter turn in the horizontal plane; forward (0,0,-1) gives right
        // (-1,0,0).
        class_243 right = new class_243(
                forward.field_1350, // z
                0,
                - forward.field_1352 // x
        ); // 右向（侧翼方向）单位向量

        // 2. 计算每行兵力：1,2,3,4,...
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

        // 3. 计算整体前参点：使第 0 行（奇尖）位于 center 前方
        double rowsAhead = (totalRows - 1) / 2.0;
        // Shifts the tip back along forward by half the total row depth, so the rows span evenly
        // around center. For 4 rows with depth 4 the tip is 6 blocks back, the rows sit at -6, -2,
        // 2 and 6, and with yaw 0 the tip ends up on the +z side of center.
        class_243 tipOffset = forward.method_1021(-depthSpacing * rowsAhead);
        class_2338 tipPos = center.method_10069(
                (int)Math.round(tipOffset.field_1352),
                0,
                (int)Math.round(tipOffset.field_1350)
        );

        // 4. 逐行生成并分配侧翼位置
        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            int rowCount = rowSizes.get(rowIdx);
            // 应用后行行距
            class_243 centerOffset = forward.method_1021(depthSpacing * rowIdx);
            class_2338 rowCenter = tipPos.method_10069(
                    (int)Math.round(centerOffset.field_1352),
                    0,
                    (int)Math.round(centerOffset.field_1350)
            );
            // 侧翼偏移：0, ±lateralSpacing, ±2*lateralSpacing, ...
            int offsetStep = 0;
            for (int i = 0; i < rowCount; i++) {
                int lateral = offsetStep * lateralSpacing;
                class_243 sideOffset = right.method_1021(lateral);
                class_2338 raw = rowCenter.method_10069(
                        (int)Math.round(sideOffset.field_1352),
                        0,
                        (int)Math.round(sideOffset.field_1350)
                );
                positions.add(adjustYCoordinate(raw, level, 10));
                // 交替左右：0,1,-1,2,-2,...
                offsetStep = (offsetStep <= 0) ? (-offsetStep + 1) : (-offsetStep);
            }
        }

        return positions;
    }

    /**
     * Searches upward first, through dy = 0..maxOffset, and only then downward, so a suitable spot
     * 5 above wins over one 3 below. If nothing within maxOffset either way fits, the unadjusted
     * position is returned.
     */
    public static class_2338 adjustYCoordinate(class_2338 pos, class_1937 level, int maxOffset) {
        // 优先尝试向上查找合适的位置
        for (int dy = 0; dy <= maxOffset; dy++) {
            class_2338 newPos = pos.method_10086(dy);
            if (isGroundSuitable(newPos, level)) {
                return newPos;
            }
        }
        // 如果向上没找到合适位置，则尝试向下查找
        for (int dy = 1; dy <= maxOffset; dy++) {
            class_2338 newPos = pos.method_10087(dy);
            if (isGroundSuitable(newPos, level)) {
                return newPos;
            }
        }
        return pos; // 如果上下都未找到合适位置，则返回原位置
    }

    /**
     * Reads only the block at the position and the one under it. The first must be air by
     * method_26215, and the second must pass method_26206 on face field_11036; the block above the
     * position is not checked.
     */
    public static boolean isGroundSuitable(class_2338 pos, class_1937 level) {
        class_2680 blockAbove = level.method_8320(pos);
        class_2680 blockBelow = level.method_8320(pos.method_10074());
        boolean isAirAbove = blockAbove.method_26215(); // 检查位置上方是否为空气
        boolean canStandOn = blockBelow.method_26206(level, pos.method_10074(), class_2350.field_11036); // 检查下方方块是否可站立
        return isAirAbove && canStandOn;
    }

    /**
     * Turns the x/z offset from center by yaw degrees and rounds to whole blocks. At yaw 90 an
     * offset of (2,0) becomes (0,2), and at 180 it becomes (-2,0).
     */
    private static class_2338 rotatePosition(class_2338 center, class_2338 pos, float yaw) {
        // 将角度转换为弧度
        double radians = Math.toRadians(yaw);
        // 计算相对中心的偏移量
        int x = pos.method_10263() - center.method_10263();
        int z = pos.method_10260() - center.method_10260();
        // 旋转坐标
        int rotatedX = (int) Math.round(x * Math.cos(radians) - z * Math.sin(radians));
        int rotatedZ = (int) Math.round(x * Math.sin(radians) + z * Math.cos(radians));
        // 返回旋转后的新坐标
        return center.method_10069(rotatedX, 0, rotatedZ);
    }

    /**
     * Sorts the caller's list in place. It is first sorted by method_5667, so the order is
     * repeatable, and then by kind in a stable sort, so the method_5667 order holds within each
     * kind. Plain units take the earliest slots, then class_1603, then SiegeUnit.
     */
    public static void moveEntitiesToFormation(List<BaseCombatEntity> entities,List<class_2338> positions, int priority, UUID formationUUID) {
        // 实体列表和目标坐标列表的大小必须相同
        if (entities.size() != positions.size()) {
            return;
        }
        // List.sort is stable, so this first ordering decides the order within each priority group
        // of the next sort.
        entities.sort(Comparator.comparing(class_1297::method_5667));

        double minSpeed = Double.MAX_VALUE;
        // 遍历所有实体，找到移动速度最慢的
        for (BaseCombatEntity entity : entities) {
            double entitySpeed;
            // A HorseRider mounted on a class_1496 reports its own getHorseSpeed. Any other entity
            // mounted on a class_1496 uses the mount's field_23719 value, and an unmounted one
            // uses its own; a missing attribute throws from requireNonNull.
            if(entity instanceof HorseRider && entity.method_5854() instanceof class_1496){
                HorseRider horseRider = (HorseRider) entity;
                entitySpeed = horseRider.getHorseSpeed();
            }
            else if(entity.method_5854() instanceof class_1496 horse){
                entitySpeed = Objects.requireNonNull(horse.method_5996(class_5134.field_23719)).method_6201();
            }else {
                entitySpeed = Objects.requireNonNull(entity.method_5996(class_5134.field_23719)).method_6201();
            }
            // The one minimum is passed to every FormMoveGoal, so each member's goal gets the same
            // slowest-member speed.
            if (entitySpeed < minSpeed) {
                minSpeed = entitySpeed;
            }
        }

        entities.sort((e1, e2) -> {
            // 为两个实体分配优先级分数
            int e1Key = (e1 instanceof SiegeUnit) ? 5 : (e1 instanceof class_1603) ? 1 : 0;
            int e2Key = (e2 instanceof SiegeUnit) ? 5 : (e2 instanceof class_1603) ? 1 : 0;

            // 比较两个实体的优先级分数，分数较低的先分配到positions中靠前的位置
            return Integer.compare(e1Key, e2Key);
        });


        for (int i = 0; i < entities.size(); i++) {
            // positions.get(i) follows the sorted entity order, so list order decides who stands
            // where.
            FormationManager.formMoveEntity(entities.get(i), positions.get(i), priority, formationUUID,minSpeed);
        }
    }

    /**
     * Each entity gets a new MoveToBlockGoal to the same block at speed 1.0. Outside queue mode
     * its earlier commanded goals are cleared first; in queue mode the new goal is added next to
     * them.
     */
    private static void moveEntitiesTo(int priority, List<BaseCombatEntity> entities, class_2338 targetPos, UUID formationUUID) {
        for (BaseCombatEntity entity : entities) {
            MoveToBlockGoal moveToBlockGoal = new MoveToBlockGoal(entity, 1.0, formationUUID);
            moveToBlockGoal.setTargetPos(targetPos);
            if(!entity.getQueueMode()){
                entity.clearCommandedGoals();}
            entity.addCustomGoal(priority, moveToBlockGoal);
        }
    }

    private static void formMoveEntity(BaseCombatEntity entity, class_2338 pos, int priority, UUID formationId,double minSpeed) {

        FormMoveGoal formMoveGoal = new FormMoveGoal(entity, 1.0, formationId,minSpeed);
        formMoveGoal.setTargetPos(pos);
        // The slot also becomes the entity's home, so home-return behaviour after the move points
        // to its place in the formation.
        entity.setHomePosition(pos);
        if(!entity.getQueueMode()){
            entity.clearCommandedGoals();}

        entity.addCustomGoal(priority, formMoveGoal);

    }
    /**
     * Per-formation bookkeeping: a member set, plus a set of members reported ready and a set
     * reported arrived, all built on concurrent maps. Readiness checks recount the living members
     * before comparing; arrival checks compare against the size as it stands.
     */
    public static class FormationStatus {
        private Set<BaseCombatEntity> entities;
        /**
         * Trimmed to the current members on every readiness check, so ready marks from removed or
         * dead entities drop out.
         */
        private Set<BaseCombatEntity> formationReadyEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> targetReachEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private int formationSize = 0;
        private boolean formationCompleted = false; // 用于标志队形是否完成
        /**
         * Set by checkTargetReached and cleared by clearTargetReached, but isTargetReached
         * compares the set size directly instead of reading this flag.
         */
        private boolean targetReached = false;

        private class_243 formDirection;

        private double formDistance;

        public FormationStatus(List<BaseCombatEntity> entities) {
            this.entities = ConcurrentHashMap.newKeySet();
            this.entities.addAll(entities);
        }

        public Set<BaseCombatEntity> getFormationReadyEntities() {
            return formationReadyEntities;
        }

        public Set<BaseCombatEntity> getTargetReachedEntities() {
            return targetReachEntities;
        }

        /**
         * A repeated report from the same entity is absorbed by the set and does not raise the
         * count.
         */
        public void markTargetReached(BaseCombatEntity entity) {
            targetReachEntities.add(entity);
            checkTargetReached();
        }

        public boolean isTargetReached() {
            // Uses equality, and the arrived set is never trimmed when formationSize is recounted,
            // so the counts must match exactly: with 5 arrived and a recount down to 4, this
            // returns false.
            return targetReachEntities.size() == formationSize;
        }

        private void checkTargetReached() {
            if (targetReachEntities.size() == formationSize) {
                targetReached = true;
            }
        }

        public void clearTargetReached() {
            targetReachEntities.clear();
            targetReached = false;
        }

        /**
         * Resets readiness but leaves the arrived set and the member set untouched.
         */
        public void setFormationSize(int size) {
            this.formationSize = size;
            this.formationReadyEntities.clear();
            this.formationCompleted = false;
        }

        public void removeEntityFromFormation(BaseCombatEntity entity) {
            this.entities.remove(entity);
            // The size drops by one whether or not the entity was in the set; the next readiness
            // check replaces it with the living count anyway.
            this.formationSize--;
        }

        public void markEntityReady(BaseCombatEntity entity) {
            formationReadyEntities.add(entity);
            checkFormationReady();
        }

        /**
         * The order matters: the recount has to come before the trim and the comparison so that a
         * dead member neither counts toward the size nor stays in the ready set. The flag is only
         * ever set true here.
         */
        private void checkFormationReady() {
            adjustFormationSizeToAliveEntities();
            formationReadyEntities.retainAll(entities);
            if (formationReadyEntities.size() == formationSize) {
                formationCompleted = true;
            }
        }

        /**
         * The living count overwrites formationSize, so any size set earlier by setFormationSize
         * or removeEntityFromFormation lasts only until this runs.
         */
        private void adjustFormationSizeToAliveEntities() {
            Iterator<BaseCombatEntity> iterator = entities.iterator();
            int aliveEntitiesCount = 0;

            while (iterator.hasNext()) {
                BaseCombatEntity entity = iterator.next();
                if (entity == null || !entity.method_5805()) {
                    iterator.remove(); // 移除已死亡或无效的实体
                } else {
                    aliveEntitiesCount++;
                }
            }

            formationSize = aliveEntitiesCount; // 更新队形大小为存活实体的数量
        }

        /**
         * Recounts on every call, so completion can flip to true once the last unready members
         * die.
         */
        public boolean isFormationCompleted() {
            checkFormationReady();
            return formationCompleted;
        }

        /**
         * Clears readiness only; the members, the size and the arrivals are kept.
         */
        public void clearFormation() {
            formationReadyEntities.clear();
            formationCompleted = false;
        }

        public int getFormationSize() {
            return this.formationSize;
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

        public double getFormDistance() {
            return formDistance;
        }

        public void setFormDistance(double formDistance) {
            this.formDistance = formDistance;
        }

        public Set<BaseCombatEntity> getEntities() {
            return entities;
        }

        /**
         * Replaces the member set that readiness checks recount and trim against; formationSize is
         * not updated until the next check.
         */
        public void setEntities(Set<BaseCombatEntity> entities) {
            this.entities = entities;
        }
    }
}
