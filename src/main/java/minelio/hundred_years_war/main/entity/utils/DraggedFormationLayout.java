/*
 * Computes target slots for a group of combat entities placed by dragging a line, by centering on
 * a point, or by moving the group's current shape to a new spot and facing. The drag and centered
 * paths keep only live entities and describe each as a UnitSpec. They sort with UNIT_COMPARATOR,
 * group units of equal category, size and spacing, and split each group into rows as wide as the
 * frontage allows. Groups are then stacked back along the forward axis with a gap. createCentered
 * runs build twice, first at the origin only to learn the axis offset. The preserving path maps
 * each unit's offset from the source center into the new facing, and
 * calculateRigidShapeFingerprint hashes a layout's relative shape.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class DraggedFormationLayout {
    /**
     * Drags shorter than the minimum horizontal distance give an empty layout; longer drags are
     * clamped to the maximum, which becomes the frontage.
     */
    public static final double MIN_DRAG_DISTANCE = 2.0;
    public static final double MAX_DRAG_DISTANCE = 200.0;

    public static final float DEFAULT_FRONTAGE = 8.0F;
    public static final int DEFAULT_SPACING_MULTIPLIER = 1;
    public static final int MAX_SPACING_MULTIPLIER = 4;

    /**
     * Bounds that sanitizeLayoutFrontage applies to the frontage of centered layouts.
     */
    private static final double MIN_LAYOUT_FRONTAGE = 0.5;
    private static final double MAX_LAYOUT_FRONTAGE = 800.0;

    /**
     * Collision widths and heights are rounded up to multiples of this step, so nearly equal sizes
     * land in the same group.
     */
    private static final double COLLISION_SIZE_QUANTUM = 0.0625;
    private static final double UNIT_GAP = 0.25;
    private static final double MIN_SUB_FORMATION_GAP = 0.75;
    /**
     * Units at least this wide are spaced by width times sqrt(2) plus the gap, which is the
     * diagonal of their footprint, instead of width plus gap.
     */
    private static final double LARGE_UNIT_COLLISION_WIDTH = 1.5;
    private static final double DIAGONAL_COLLISION_WIDTH_MULTIPLIER = Math.sqrt(2.0);

    private DraggedFormationLayout() {
    }

    public static Layout create(List<BaseCombatEntity> entities, Vec3 start, Vec3 end) {
        return create(entities, start, end, DEFAULT_SPACING_MULTIPLIER);
    }

    /**
     * Only the horizontal part of the drag counts: start to end, for example (0,0,0) to (10,0,0),
     * gives frontage 10 and lateral (1,0,0). In build the widest row begins exactly at start and
     * extends along lateral.
     */
    public static Layout create(List<BaseCombatEntity> entities, Vec3 start, Vec3 end, int spacingMultiplier) {
        if (entities == null || entities.isEmpty() || start == null || end == null) {
            return Layout.EMPTY;
        }

        Vec3 lateralDelta = new Vec3(end.x - start.x, 0.0, end.z - start.z);
        double frontage = lateralDelta.length();
        if (frontage < MIN_DRAG_DISTANCE) {
            return Layout.EMPTY;
        }

        Vec3 lateral = lateralDelta.normalize();
        return build(entities, start, lateral, Math.min(frontage, MAX_DRAG_DISTANCE),
                sanitizeSpacingMultiplier(spacingMultiplier));
    }

    public static Layout createCentered(List<BaseCombatEntity> entities, Vec3 center, Vec3 forward, double frontage) {
        return createCentered(entities, center, forward, frontage, DEFAULT_SPACING_MULTIPLIER);
    }

    public static Layout createCentered(List<BaseCombatEntity> entities, Vec3 center, Vec3 forward,
                                        double frontage, int spacingMultiplier) {
        if (entities == null || entities.isEmpty() || center == null || forward == null) {
            return Layout.EMPTY;
        }

        // A vertical or zero forward falls back to +Z.
        Vec3 horizontalForward = new Vec3(forward.x, 0.0, forward.z);
        if (horizontalForward.lengthSqr() < 1.0E-6) {
            horizontalForward = new Vec3(0.0, 0.0, 1.0);
        } else {
            horizontalForward = horizontalForward.normalize();
        }

        // Lateral is forward turned a quarter turn. build recovers forward as (lateral.z, 0,
        // -lateral.x), which equals the horizontal forward given here.
        Vec3 lateral = new Vec3(-horizontalForward.z, 0.0, horizontalForward.x);
        double clampedFrontage = sanitizeLayoutFrontage(frontage);
        int sanitizedMultiplier = sanitizeSpacingMultiplier(spacingMultiplier);
        // This first pass at the origin is used only to read axisOffset, the lateral distance from
        // start to the middle of the widest row.
        Layout provisional = build(entities, Vec3.ZERO, lateral, clampedFrontage, sanitizedMultiplier);
        if (provisional.isEmpty()) {
            return provisional;
        }
        // Moving start back by axisOffset puts the middle of the widest row on center. Example:
        // axisOffset 3, center x 10 and lateral (1,0,0) give start x 7. Slots are still snapped to
        // block centers afterwards.
        Vec3 start = center.subtract(lateral.scale(provisional.axisOffset()));

        return build(entities, start, lateral, clampedFrontage, sanitizedMultiplier);
    }

    /**
     * Each unit's offset from the source center is measured along the source right and forward
     * axes and reapplied along the target axes, so the whole shape turns rigidly. axisOffset is 0
     * because targetCenter is itself the axis center.
     */
    public static Layout createPreservingRelativePositions(List<BaseCombatEntity> entities, Vec3 targetCenter,
                                                           Vec3 directionEnd, float sourceFacingYaw) {
        if (entities == null || entities.isEmpty() || targetCenter == null || directionEnd == null
                || !Float.isFinite(sourceFacingYaw)) {
            return Layout.EMPTY;
        }

        Vec3 lateralDelta = new Vec3(directionEnd.x - targetCenter.x, 0.0, directionEnd.z - targetCenter.z);
        double dragDistance = lateralDelta.length();
        if (dragDistance < MIN_DRAG_DISTANCE) {
            return Layout.EMPTY;
        }

        Vec3 targetRight = lateralDelta.normalize();
        // Uses the same right-to-forward rotation as build, and sourceRight uses the inverse, so
        // offsets measured in source axes map onto target axes with matching handedness.
        Vec3 targetForward = new Vec3(targetRight.z, 0.0, -targetRight.x);
        Vec3 sourceForward = horizontalDirectionFromYaw(sourceFacingYaw);
        Vec3 sourceRight = new Vec3(-sourceForward.z, 0.0, sourceForward.x);

        Map<UUID, Vec3> worldPositions = new LinkedHashMap<>();
        List<UnitSpec> units = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            if (entity != null && entity.isAlive()) {
                worldPositions.put(entity.getUUID(), resolvePreservedWorldPosition(entity));
                units.add(UnitSpec.from(entity));
            }
        }
        if (units.isEmpty()) {
            return Layout.EMPTY;
        }

        // This is the shared logical center when all units belong to one combined formation,
        // otherwise the per-axis median.
        Vec3 sourceCenter = resolvePreservedSourceCenter(entities, worldPositions);
        // Sorting only sets slot order; target positions do not depend on it.
        units.sort(UNIT_COMPARATOR);

        List<Slot> slots = new ArrayList<>(units.size());
        Map<UUID, Vec3> logicalPositions = new LinkedHashMap<>();
        for (UnitSpec unit : units) {
            Vec3 position = worldPositions.get(unit.entityId());
            // Example: an offset of 2 along source right and 1 along source forward lands 2 along
            // targetRight and 1 along targetForward from targetCenter.
            Vec3 offset = position.subtract(sourceCenter);
            double offsetRight = offset.dot(sourceRight);
            double offsetForward = offset.dot(sourceForward);
            Vec3 target = targetCenter.add(targetRight.scale(offsetRight))
                    .add(targetForward.scale(offsetForward));
            logicalPositions.put(unit.entityId(), target);
            // The slot is snapped to a block center, but the unsnapped target is kept in
            // logicalPositions for later lookups and fingerprinting.
            slots.add(new Slot(unit.entityId(), snapToBlockCenter(target.x), snapToBlockCenter(target.z),
                    unit.width(), unit.height(), unit.category(), unit.ranged()));
        }

        return new Layout(List.copyOf(slots), targetRight, targetForward, targetCenter,
                Math.min(dragDistance, MAX_DRAG_DISTANCE), 0.0, Map.copyOf(logicalPositions));
    }

    /**
     * Only 2 and 4 pass unchanged; every other value, including 3, 0 or negatives, becomes 1.
     */
    public static int sanitizeSpacingMultiplier(int spacingMultiplier) {
        return spacingMultiplier == 2 || spacingMultiplier == 4 ? spacingMultiplier : DEFAULT_SPACING_MULTIPLIER;
    }

    public static float sanitizeLayoutFrontage(float frontage) {
        return (float) sanitizeLayoutFrontage((double) frontage);
    }

    private static double sanitizeLayoutFrontage(double frontage) {
        return Math.max(MIN_LAYOUT_FRONTAGE, Math.min(frontage, MAX_LAYOUT_FRONTAGE));
    }

    /**
     * Uses the same ordering build applies before grouping.
     */
    public static int compareEntities(BaseCombatEntity left, BaseCombatEntity right) {
        return UNIT_COMPARATOR.compare(UnitSpec.from(left), UnitSpec.from(right));
    }

    public static int resolveBaseSpacing(BaseCombatEntity entity) {
        return UnitSpec.from(entity).baseSpacing();
    }

    /**
     * Picks the live entity in a combined formation with the smallest formation id, breaking ties
     * by smallest UUID, so the result does not depend on list order. It returns 0 when there is no
     * such entity.
     */
    public static float resolvePreservedSourceFacingYaw(List<BaseCombatEntity> entities) {
        BaseCombatEntity reference = null;
        if (entities == null) {
            return 0.0F;
        }
        for (BaseCombatEntity entity : entities) {
            if (entity != null && entity.isAlive() && entity.hasCombinedFormation()) {
                if (reference == null
                        || entity.getCombinedFormationId().compareTo(reference.getCombinedFormationId()) < 0
                        || entity.getCombinedFormationId().equals(reference.getCombinedFormationId())
                        && entity.getUUID().compareTo(reference.getUUID()) < 0) {
                    reference = entity;
                }
            }
        }
        return reference == null ? 0.0F : reference.getCombinedFormationLogicalFacingYaw();
    }

    /**
     * Slots are hashed in entity-id order, so slot order does not matter. Each slot mixes its id
     * and its offset from axisCenter projected on two horizontal axes derived from forward, so
     * translating or turning the whole layout keeps the value. Empty layouts and zero forward
     * vectors give 0.
     */
    public static long calculateRigidShapeFingerprint(Layout layout) {
        if (layout == null || layout.isEmpty()) {
            return 0L;
        }

        Vec3 forward = layout.forward();
        if (forward.lengthSqr() < 1.0E-6) {
            return 0L;
        }
        forward = forward.normalize();
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
        List<Slot> orderedSlots = new ArrayList<>(layout.slots());
        orderedSlots.sort(Comparator.comparing(Slot::entityId));

        // These are the 64-bit FNV-1a offset basis and prime; mixFingerprint applies the
        // xor-then-multiply step to whole long values rather than bytes.
        long hash = 0xCBF29CE484222325L;
        for (Slot slot : orderedSlots) {
            // Layouts from build have no logical positions, so the snapped slot position at
            // axisCenter's height is used.
            Vec3 position = layout.logicalPosition(slot.entityId());
            if (position == null) {
                position = new Vec3(slot.x(), layout.axisCenter().y, slot.z());
            }

            Vec3 offset = position.subtract(layout.axisCenter());
            hash = mixFingerprint(hash, slot.entityId().getMostSignificantBits());
            hash = mixFingerprint(hash, slot.entityId().getLeastSignificantBits());
            hash = mixFingerprint(hash, quantizeFingerprint(offset.dot(right)));
            hash = mixFingerprint(hash, quantizeFingerprint(offset.dot(forward)));
        }

        return hash;
    }

    /**
     * Rounds to 1/10000 of a block so tiny floating-point noise does not change the hash, for
     * example 1.23456 becomes 12346.
     */
    private static long quantizeFingerprint(double value) {
        return Math.round(value * 10000.0);
    }

    private static long mixFingerprint(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001B3L;
    }

    private static Layout build(List<BaseCombatEntity> entities, Vec3 start, Vec3 lateral,
                                double frontage, int spacingMultiplier) {
        List<UnitSpec> units = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            units.add(UnitSpec.from(entity));
        }
        if (units.isEmpty()) {
            return Layout.EMPTY;
        }

        // Sorting before grouping keeps each group contiguous, and the LinkedHashMap keeps
        // comparator order. Groups are laid out front to back: cavalry first, then infantry, siege
        // and other, wider and taller first within a category.
        units.sort(UNIT_COMPARATOR);

        Map<GroupKey, List<UnitSpec>> groupedUnits = new LinkedHashMap<>();
        for (UnitSpec unit : units) {
            groupedUnits.computeIfAbsent(unit.groupKey(), ignored -> new ArrayList<>()).add(unit);
        }

        List<GroupPlan> plans = new ArrayList<>(groupedUnits.size());
        double widestPhysicalWidth = -1.0;
        double axisOffset = 0.0;
        for (Map.Entry<GroupKey, List<UnitSpec>> entry : groupedUnits.entrySet()) {
            UnitSpec sample = entry.getValue().get(0);
            // The same spacing is used sideways and in depth, giving a square lattice for each
            // group.
            double latticeSpacing = sample.baseSpacing() * spacingMultiplier;
            double lateralSpacing = latticeSpacing;
            // Counts the lattice points that fit on the frontage including both ends, capped by
            // group size and at least 1. Example: frontage 10 and spacing 2 give 6 columns, so 14
            // units form rows of 6, 6 and 2.
            int columns = Math.max(1, Math.min(entry.getValue().size(),
                    (int) Math.floor(frontage / lateralSpacing) + 1));
            List<List<UnitSpec>> rows = splitRowsByCombatRole(entry.getValue(), columns);
            GroupPlan plan = new GroupPlan(rows, lateralSpacing, latticeSpacing, sample.width());
            plans.add(plan);

            // Finds the physically widest row across all groups, measured as center span plus one
            // unit width. Only a strictly wider row replaces it, so on ties the first one wins;
            // every row is later centered on its middle.
            for (List<UnitSpec> row : rows) {
                int rowCount = row.size();
                double centerSpan = Math.max(0, rowCount - 1) * lateralSpacing;
                double physicalWidth = centerSpan + sample.width();
                if (physicalWidth > widestPhysicalWidth) {
                    widestPhysicalWidth = physicalWidth;
                    axisOffset = centerSpan / 2.0;
                }
            }
        }

        // Row depth is subtracted along forward, so the first row sits on the start line and later
        // rows go behind it.
        Vec3 forward = new Vec3(lateral.z, 0.0, -lateral.x);
        List<Slot> slots = new ArrayList<>(units.size());
        double firstRowDepth = 0.0;
        for (int planIndex = 0; planIndex < plans.size(); planIndex++) {
            GroupPlan plan = plans.get(planIndex);
            int rowCountTotal = plan.rows().size();
            for (int row = 0; row < rowCountTotal; row++) {
                List<UnitSpec> rowUnits = plan.rows().get(row);
                int rowCount = rowUnits.size();
                double rowSpan = Math.max(0, rowCount - 1) * plan.lateralSpacing();
                // Centers each row on axisOffset. Example: axisOffset 5 and three units at spacing
                // 2 give span 4, so the units sit at offsets 3, 5 and 7.
                double rowStartOffset = axisOffset - rowSpan / 2.0;
                double depth = firstRowDepth + row * plan.depthSpacing();

                for (int column = 0; column < rowCount; column++) {
                    UnitSpec unit = rowUnits.get(column);
                    double lateralOffset = rowStartOffset + column * plan.lateralSpacing();
                    Vec3 raw = start.add(lateral.scale(lateralOffset))
                            .subtract(forward.scale(depth));
                    slots.add(new Slot(unit.entityId(), snapToBlockCenter(raw.x), snapToBlockCenter(raw.z),
                            unit.width(), unit.height(), unit.category(), unit.ranged()));
                }
            }

            // The next group starts behind this group's last row by half of each group's collision
            // width plus a gap. The gap is at least 0.75 or half the larger width, times the
            // multiplier. Example: 3 rows at spacing 2 and widths 1 and 1 give 4 + 0.5 + 0.5 +
            // 0.75 = 5.75.
            if (planIndex + 1 < plans.size()) {
                GroupPlan next = plans.get(planIndex + 1);
                double occupiedDepth = Math.max(0, rowCountTotal - 1) * plan.depthSpacing();
                double groupGap = Math.max(MIN_SUB_FORMATION_GAP,
                        Math.max(plan.collisionWidth(), next.collisionWidth()) * 0.5)
                        * spacingMultiplier;
                firstRowDepth += occupiedDepth + plan.collisionWidth() / 2.0
                        + next.collisionWidth() / 2.0 + groupGap;
            }
        }

        // The axis center is the unsnapped middle of the widest row; logical positions stay empty
        // for this path.
        Vec3 axisCenter = start.add(lateral.scale(axisOffset));
        return new Layout(List.copyOf(slots), lateral, forward, axisCenter, frontage, axisOffset, Map.of());
    }

    /**
     * Cuts each run of equal ranged flag into rows of at most columns units, so no row mixes
     * ranged and melee. Non-ranged units sort first within a group and therefore form its front
     * rows. Example: 4 melee and 6 ranged with 6 columns give rows of 4 and 6.
     */
    private static List<List<UnitSpec>> splitRowsByCombatRole(List<UnitSpec> units, int columns) {
        List<List<UnitSpec>> rows = new ArrayList<>();
        int roleStart = 0;
        while (roleStart < units.size()) {
            boolean ranged = units.get(roleStart).ranged();
            int roleEnd = roleStart + 1;
            while (roleEnd < units.size() && units.get(roleEnd).ranged() == ranged) {
                roleEnd++;
            }
            for (int rowStart = roleStart; rowStart < roleEnd; rowStart += columns) {
                rows.add(List.copyOf(units.subList(rowStart, Math.min(rowStart + columns, roleEnd))));
            }
            roleStart = roleEnd;
        }
        return rows;
    }

    /**
     * Example: 3.9 becomes 3.5 and -0.2 becomes -0.5.
     */
    private static double snapToBlockCenter(double coordinate) {
        return Math.floor(coordinate) + 0.5;
    }

    /**
     * Takes the combined formation's stored logical x and z when there is one, keeping the
     * entity's reported height.
     */
    private static Vec3 resolvePreservedWorldPosition(BaseCombatEntity entity) {
        Vec3 actualPosition = SableEntityRotationCompat.getEntityWorldPosition(entity);
        Vec3 logicalPosition = entity.hasCombinedFormation()
                ? entity.getCombinedFormationLogicalWorldPosition() : null;
        return logicalPosition == null ? actualPosition
                : new Vec3(logicalPosition.x, actualPosition.y, logicalPosition.z);
    }

    /**
     * The shared logical center is used only when every listed live unit has a combined formation
     * id and logical center, all ids match, and the centers agree within 0.01 blocks horizontally.
     * Otherwise the median center is returned; the height always comes from it.
     */
    private static Vec3 resolvePreservedSourceCenter(List<BaseCombatEntity> entities,
                                                     Map<UUID, Vec3> worldPositions) {
        Vec3 densityCenter = calculateDensityCenter(worldPositions.values());
        UUID commonCombinedFormationId = null;
        Vec3 commonLogicalCenter = null;
        boolean foundEntity = false;

        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive() || !worldPositions.containsKey(entity.getUUID())) {
                continue;
            }

            UUID combinedFormationId = entity.getCombinedFormationId();
            Vec3 logicalCenter = entity.getCombinedFormationLogicalWorldCenter();
            if (combinedFormationId == null || logicalCenter == null) {
                return densityCenter;
            }

            if (!foundEntity) {
                commonCombinedFormationId = combinedFormationId;
                commonLogicalCenter = logicalCenter;
                foundEntity = true;
                continue;
            }

            if (!commonCombinedFormationId.equals(combinedFormationId)
                    || horizontalDistanceSqr(commonLogicalCenter, logicalCenter) > 1.0e-4) {
                return densityCenter;
            }
        }

        return commonLogicalCenter == null ? densityCenter
                : new Vec3(commonLogicalCenter.x, densityCenter.y, commonLogicalCenter.z);
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    /**
     * Uses the median on x and z so a few far-off units do not drag the center, and the mean on y.
     * It returns the zero vector when no positions exist.
     */
    private static Vec3 calculateDensityCenter(Iterable<Vec3> positions) {
        List<Double> xCoordinates = new ArrayList<>();
        List<Double> zCoordinates = new ArrayList<>();
        double ySum = 0.0;
        int count = 0;
        for (Vec3 position : positions) {
            if (position == null) {
                continue;
            }
            xCoordinates.add(position.x);
            zCoordinates.add(position.z);
            ySum += position.y;
            count++;
        }
        if (count == 0) {
            return Vec3.ZERO;
        }
        xCoordinates.sort(Double::compareTo);
        zCoordinates.sort(Double::compareTo);
        return new Vec3(medianCoordinate(xCoordinates), ySum / count, medianCoordinate(zCoordinates));
    }

    /**
     * An even count averages the two middle values, for example [1, 2, 10, 11] gives 6.
     */
    private static double medianCoordinate(List<Double> sortedCoordinates) {
        int middle = sortedCoordinates.size() / 2;
        return sortedCoordinates.size() % 2 == 0
                ? (sortedCoordinates.get(middle - 1) + sortedCoordinates.get(middle)) * 0.5
                : sortedCoordinates.get(middle);
    }

    /**
     * Pitch 0 gives the look direction for the yaw; flattening and the +Z fallback keep the result
     * horizontal and of unit length.
     */
    private static Vec3 horizontalDirectionFromYaw(float yaw) {
        Vec3 direction = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        return horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    /**
     * Rounds up to the next 1/16 step, with at least one step; subtracting 1e-6 keeps exact
     * multiples from being pushed up by float error. Example: 0.6 becomes 10 steps, which is
     * 0.625.
     */
    private static float quantizeSize(float value) {
        int units = Math.max(1, (int) Math.ceil(value / COLLISION_SIZE_QUANTUM - 1.0E-6));
        return (float) (units * COLLISION_SIZE_QUANTUM);
    }

    /**
     * Takes the larger of the desired distance and the collision spacing, rounded up to whole
     * blocks; a non-finite or non-positive desired distance becomes 1. Example: width 0.625 gives
     * 0.875, so spacing 1; width 1.5 gives about 2.37, so spacing 3.
     */
    private static int resolveBaseSpacing(BaseCombatEntity entity, float collisionWidth) {
        double desiredDistance = entity == null ? 1.0 : entity.getSameFormationDesiredDistance();
        if (!Double.isFinite(desiredDistance) || desiredDistance <= 0.0) {
            desiredDistance = 1.0;
        }
        double collisionSpacing = collisionWidth + UNIT_GAP;
        if (collisionWidth >= LARGE_UNIT_COLLISION_WIDTH) {
            collisionSpacing = collisionWidth * DIAGONAL_COLLISION_WIDTH_MULTIPLIER + UNIT_GAP;
        }
        return Math.max(1, (int) Math.ceil(Math.max(desiredDistance, collisionSpacing)));
    }

    /**
     * Tags are checked in order, so an entity tagged both cavalry and siege counts as cavalry.
     */
    private static UnitCategory resolveCategory(BaseCombatEntity entity) {
        if (entity instanceof CavalryUnit) {
            return UnitCategory.CAVALRY;
        }
        if (entity instanceof SiegeUnit) {
            return UnitCategory.SIEGE;
        }
        if (entity instanceof NonCombatUnit) {
            return UnitCategory.OTHER;
        }
        return UnitCategory.INFANTRY;
    }

    /**
     * The category enum order decides which groups stand in front. The UUID tiebreak makes the
     * order total, so the same units always get the same slots.
     */
    private static final Comparator<UnitSpec> UNIT_COMPARATOR = Comparator
            .comparing(UnitSpec::category)
            .thenComparing(Comparator.comparingDouble(UnitSpec::width).reversed())
            .thenComparing(Comparator.comparingDouble(UnitSpec::height).reversed())
            .thenComparing(Comparator.comparingInt(UnitSpec::baseSpacing).reversed())
            .thenComparing(UnitSpec::ranged)
            .thenComparing(UnitSpec::entityId);

    public enum UnitCategory {
        CAVALRY,
        INFANTRY,
        SIEGE,
        OTHER
    }

    /**
     * x and z are block-centered world coordinates; width and height are the quantized collision
     * sizes.
     */
    public record Slot(UUID entityId, double x, double z, float width, float height,
                       UnitCategory category, boolean ranged) {
    }

    /**
     * logicalPositions is filled only by createPreservingRelativePositions; the other paths leave
     * it empty.
     */
    public record Layout(List<Slot> slots, Vec3 lateral, Vec3 forward, Vec3 axisCenter,
                         double frontage, double axisOffset, Map<UUID, Vec3> logicalPositions) {
        /**
         * The empty layout has a zero forward vector, so its fingerprint is 0.
         */
        private static final Layout EMPTY = new Layout(List.of(), Vec3.ZERO, Vec3.ZERO, Vec3.ZERO,
                0.0, 0.0, Map.of());

        public boolean isEmpty() {
            return slots.isEmpty();
        }

        public Vec3 logicalPosition(UUID entityId) {
            return entityId == null ? null : logicalPositions.get(entityId);
        }
    }

    private record UnitSpec(UUID entityId, UnitCategory category, float width, float height,
                            int baseSpacing, boolean ranged) {
        private static UnitSpec from(BaseCombatEntity entity) {
            if (entity == null) {
                return new UnitSpec(new UUID(0L, 0L), UnitCategory.OTHER, 1.0F, 1.0F, 1, false);
            }
            // The size is the larger of rider and vehicle, so a mounted unit reserves its mount's
            // footprint.
            Entity collisionEntity = entity.getVehicle() != null ? entity.getVehicle() : entity;
            float width = quantizeSize(Math.max(entity.getBbWidth(), collisionEntity.getBbWidth()));
            float height = quantizeSize(Math.max(entity.getBbHeight(), collisionEntity.getBbHeight()));
            return new UnitSpec(entity.getUUID(), resolveCategory(entity), width, height,
                    resolveBaseSpacing(entity, width),
                    entity instanceof RangedUnit || entity instanceof RangedAttackMob);
        }

        /**
         * Ranged status and id are left out, so ranged and melee units of equal size and spacing
         * share one group.
         */
        private GroupKey groupKey() {
            return new GroupKey(category, width, height, baseSpacing);
        }
    }

    private record GroupKey(UnitCategory category, float width, float height, int baseSpacing) {
    }

    private record GroupPlan(List<List<UnitSpec>> rows, double lateralSpacing, double depthSpacing, float collisionWidth) {
    }
}
