/*
 * Moves a combat mob toward its follow target, can mount a class_1496 target, and can teleport the
 * mob, or the class_1496 it rides, near a distant player that controls it. method_6264 and
 * method_6266 reload the target from mob.getFollowTarget() and hold true while it is alive and
 * either beyond triggerRange, shouldRemove is false or tryRiding is set. method_6269 clears the
 * home position and shouldRemove and requests a path; method_6268 navigates until within
 * followRange, then tries to mount and sets shouldRemove. The teleport search scans rings around
 * the target at growing height offsets and prefers dry ground.
 */
package minelio.hundred_years_war.entity.goals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1496;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

import minelio.hundred_years_war.entity.entities.ArcherEntity;
import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.entity.utils.HorseRider;
import minelio.hundred_years_war.entity.utils.PathingTask;
import minelio.hundred_years_war.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.selection.SelectionSystem;
import minelio.hundred_years_war.utils.ServerRelationHelper;

public class FollowEntityGoal extends class_1352 implements MoveGoal {
    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Reloaded from mob.getFollowTarget() in method_6264, method_6266, method_6268 and
     * method_6269, so it tracks whatever the mob currently follows rather than a fixed entity.
     */
    private class_1309 targetEntity;
    /**
     * Compared squared against the method_5858 result; beyond it method_6268 keeps navigating,
     * within it mounting is tried and shouldRemove is set.
     */
    private final double followRange;
    /**
     * Squared before comparison: with triggerRange 5 the goal holds true on distance alone once
     * the squared distance exceeds 25.
     */
    private final double triggerRange;
    /**
     * Teleport happens only when the squared distance lies strictly between the squares of this
     * and maxTeleportRange; with 20 and 64 that is between 400 and 4096.
     */
    private final double teleportRange;
    private final double maxTeleportRange;
    /**
     * Starts true and is cleared by method_6269; while false the goal keeps running at any
     * distance, until method_6268 sets it again inside followRange or after a teleport attempt.
     */
    private boolean shouldRemove;
    /**
     * When set, method_6264 and method_6266 return true regardless of distance and method_6268
     * tries mounting; it is cleared only after a successful mount.
     */
    private boolean tryRiding;
    private class_11 currentPath;
    /**
     * Set by the pathing task's callback together with currentPath; until then updatePath submits
     * a new task instead of asking navigation directly.
     */
    private boolean pathGenerated = false;

    // Teleportation candidate record
    private static class TeleportCandidate {
        final class_243 position;
        final int heightDiff;
        final boolean isWater;

        TeleportCandidate(class_243 position, int heightDiff, boolean isWater) {
            this.position = position;
            this.heightDiff = heightDiff;
            this.isWater = isWater;
        }

        public int heightDiff() { return heightDiff; }
        public boolean isWater() { return isWater; }
    }

    public FollowEntityGoal(BaseCombatEntity mob, double speed, double followRange, double triggerRange, double teleportRange, double maxTeleportRange) {
        this.mob = mob;
        this.speed = speed;
        this.followRange = followRange;
        this.triggerRange = triggerRange;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
        this.shouldRemove = true;
        this.teleportRange = teleportRange;
        this.maxTeleportRange = maxTeleportRange;
    }

    @Override
    public boolean method_6264() {
        // Reads targetEntity as left by the last refresh; the current follow target is loaded only
        // on the next line.
        if (mob instanceof HorseRider && targetEntity instanceof class_1496) {
            this.tryRiding = true;
        }
        this.targetEntity = mob.getFollowTarget();
        if (this.targetEntity != null && this.targetEntity.method_5805()) {
            double distanceToTarget = mob.method_5858(this.targetEntity);
            return distanceToTarget > (this.triggerRange * this.triggerRange) || !this.shouldRemove || this.tryRiding;
        }
        return false;
    }

    @Override
    public boolean method_6266() {
        if (this.mob instanceof ArcherEntity && this.targetEntity instanceof class_1496) {
            this.tryRiding = true;
        }
        this.targetEntity = this.mob.getFollowTarget();
        if (this.targetEntity != null && this.targetEntity.method_5805()) {
            double distanceToTarget = mob.method_5858(this.targetEntity);
            return distanceToTarget > (this.triggerRange * this.triggerRange) || !this.shouldRemove || this.tryRiding;
        }
        return false;
    }

    @Override
    public void method_6269() {
        // Clearing the home position lets ContinuousRandomStrollGoal start again later, since its
        // method_6264 returns false while getHomePosition() is non-null.
        this.mob.setHomePosition(null);
        this.targetEntity = mob.getFollowTarget();
        if (!mob.commandHold()) {
            this.mob.setCommandHold(false);
        }
        this.shouldRemove = false;
        // updatePath is called only here, so its direct navigation branch runs on a later start,
        // after the callback has set pathGenerated.
        updatePath();
    }

    @Override
    public void method_6270() {
        this.mob.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        this.targetEntity = mob.getFollowTarget();
        // A cleared follow target ends this call before any movement or teleport.
        if (this.targetEntity == null) {
            return;
        }

        double distanceToTarget = this.mob.method_5858(this.targetEntity);

        // Navigation is reissued on every call while outside followRange, with the speed given to
        // the constructor.
        if (distanceToTarget > (this.followRange * this.followRange)) {
            this.mob.method_5942().method_6335(this.targetEntity, this.speed);
        } else {
            if (this.tryRiding && mob instanceof HorseRider && this.targetEntity instanceof class_1496 horse) {
                // Mounts only if the mob's method_5765() is false, the target's method_5685() list
                // is empty and both method_6727() and method_6725() return true; otherwise the
                // attempt repeats on later calls.
                if (!mob.method_5765() && this.targetEntity.method_5685().isEmpty() && horse.method_6727() && horse.method_6725()) {
                    mob.method_5873(this.targetEntity, true);
                    // After mounting, the mob is dropped from every selection and tryRiding is
                    // cleared, so the goal can stop once shouldRemove is set and the distance is
                    // within triggerRange.
                    SelectionSystem.clearEntityFromAllSelections(mob);
                    this.tryRiding = false;
                }
            }
            this.shouldRemove = true;
        }

        // Handle teleportation for distant entities
        if (distanceToTarget > (this.teleportRange * this.teleportRange) &&
                distanceToTarget < (this.maxTeleportRange * this.maxTeleportRange) &&
                this.targetEntity instanceof class_1657 player) {

            // Only reached for a class_1657 target whose squared distance lies inside the teleport
            // window; siege units leave here before any control check.
            if (mob instanceof SiegeUnit) {
                return; // Siege units cannot teleport
            }

            // Teleport needs ServerRelationHelper.hasControlOver to accept the player and mob;
            // shouldRemove is set even when no position is found, and currentPath is dropped after
            // a move.
            if (ServerRelationHelper.hasControlOver(player, mob)) {
                class_243 teleportPos = findSafeTeleportPosition();
                if (teleportPos != null) {
                    class_1309 actualEntity = getActualEntity();
                    // getActualEntity yields the ridden class_1496 when there is one, so the mount
                    // rather than the rider is repositioned.
                    actualEntity.method_5859(teleportPos.field_1352, teleportPos.field_1351, teleportPos.field_1350);
                    this.currentPath = null;
                }
                this.shouldRemove = true;
            }
        }
    }

    private void updatePath() {
        if (pathGenerated) {
            // Keeps the stored path unless it is null, its method_46() is true or the navigation's
            // method_23966() is false; then asks navigation for a new path to the target's block
            // position with arguments 0 and 16.
            if (currentPath == null || currentPath.method_46() || !mob.method_5942().method_23966()) {
                currentPath = mob.method_5942().method_35141(this.targetEntity.method_24515(), 0, 16);
            }
        } else {
            createPathingTask(mob, targetEntity);
        }
    }

    private void createPathingTask(BaseCombatEntity mob, class_1309 target) {
        // Setting pathGenerated here switches later updatePath calls to the direct navigation
        // branch.
        Consumer<class_11> pathConsumer = (class_11 path) -> {
            currentPath = path;
            pathGenerated = true;
        };

        PathingTask task = new PathingTask(mob, target.method_24515(), pathConsumer);
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        // The task goes to the manager the registry returns for mob.method_6139(), so mobs sharing
        // that key share one manager.
        PathingTaskManager manager = registry.getTaskManager(mob.method_6139());
        manager.addTask(task);
    }

    private class_1309 getActualEntity() {
        // The mount, when present, is the entity whose size and position drive the teleport checks
        // and distances.
        if (mob.method_5854() instanceof class_1496 horse) {
            return horse;
        }
        return mob;
    }

    // Teleportation position search
    private class_243 findSafeTeleportPosition() {
        class_2338 targetPos = this.targetEntity.method_24515();
        class_1309 actualEntity = getActualEntity();
        class_2338 mobPos = actualEntity.method_24515();
        // Straight-line distance from the mount or mob to the target, used as the upper bound for
        // each candidate column's distance from that entity.
        double distanceToTarget = Math.sqrt(actualEntity.method_5858(this.targetEntity));

        // Configuration
        int range = 10;
        int heightLimit = 5;

        List<TeleportCandidate> candidates = new ArrayList<>();

        // Phase 1: Exact height (same as target)
        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 0, candidates)) {
            return selectBestCandidate(candidates);
        }

        // Phase 2: ±1 height difference
        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 1, candidates)) {
            return selectBestCandidate(candidates);
        }

        // Phase 3: ±2 height difference
        if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, range, 2, candidates)) {
            return selectBestCandidate(candidates);
        }

        // Phase 4: Smaller search area with gradually increasing height differences
        int reducedRange = Math.max(3, range / 2);
        for (int heightDiff = 3; heightDiff <= heightLimit; heightDiff++) {
            if (searchAtHeightDiff(targetPos, mobPos, distanceToTarget, reducedRange, heightDiff, candidates)) {
                return selectBestCandidate(candidates);
            }
        }

        // No safe position found
        return null;
    }

    private boolean searchAtHeightDiff(class_2338 targetPos, class_2338 mobPos, double distanceToTarget,
                                       int range, int heightDiff, List<TeleportCandidate> candidates) {
        // The shared list is emptied per phase, so a true result holds only this phase's hits.
        candidates.clear();
        int maxCandidates = 50;

        // Search in a spiral pattern from center
        List<int[]> searchOrder = generateSpiralSearchOrder(range);

        for (int[] offset : searchOrder) {
            // The cap is checked before each column, so a column that adds both its above and
            // below spot can take the list from 49 to 51.
            if (candidates.size() >= maxCandidates) break;

            int newX = targetPos.method_10263() + offset[0];
            int newZ = targetPos.method_10260() + offset[1];

            // Check distance constraint - the position must be no farther from the mob than the target is
            double distanceToNewPos = Math.sqrt(mobPos.method_10262(new class_2338(newX, targetPos.method_10264(), newZ)));
            // Measured at the target's Y: with the mob 30 blocks west of the target, columns more
            // than 30 blocks from the mob, on the target's far side, are skipped.
            if (distanceToNewPos > distanceToTarget) {
                continue; // Skip if this position is farther from the mob than the target
            }

            // Generate height positions for this search
            int[] yOffsets = (heightDiff == 0) ? new int[]{0} : new int[]{heightDiff, -heightDiff};

            for (int yOffset : yOffsets) {
                class_2338 pos = new class_2338(newX, targetPos.method_10264() + yOffset, newZ);
                // The returned position is the column's centre at x+0.5 and z+0.5, at the block's
                // own Y.
                class_243 candidatePos = new class_243(newX + 0.5, pos.method_10264(), newZ + 0.5);

                // The dry check runs first, so a spot counts as water only when it fails without
                // water.
                if (isSafeTeleportLocation(pos, false)) {
                    candidates.add(new TeleportCandidate(candidatePos, heightDiff, false));
                } else if (isSafeTeleportLocation(pos, true)) {
                    candidates.add(new TeleportCandidate(candidatePos, heightDiff, true));
                }
            }
        }

        return !candidates.isEmpty();
    }

    // Generate spiral search order starting from center
    private List<int[]> generateSpiralSearchOrder(int range) {
        List<int[]> order = new ArrayList<>();

        // Start with center
        order.add(new int[]{0, 0});

        // Spiral outward from center
        for (int layer = 1; layer <= range; layer++) {
            // Top edge
            for (int x = -layer; x <= layer; x++) {
                order.add(new int[]{x, layer});
            }
            // Bottom edge
            for (int x = layer - 1; x >= -layer; x--) {
                order.add(new int[]{x, -layer});
            }
            // Left edge
            for (int z = -layer + 1; z <= layer - 1; z++) {
                order.add(new int[]{-layer, z});
            }
            // Right edge (skipping corners)
            for (int z = layer - 1; z >= -layer + 1; z--) {
                order.add(new int[]{layer, z});
            }
        }

        return order;
    }

    private class_243 selectBestCandidate(List<TeleportCandidate> candidates) {
        if (candidates.isEmpty()) return null;

        // Sort by water preference (non-water first)
        candidates.sort(Comparator.comparing(TeleportCandidate::isWater));

        // Find the best candidates with the highest priority
        TeleportCandidate best = candidates.get(0);
        boolean bestIsWater = best.isWater;

        // Get all candidates with the same water status as the best one
        List<TeleportCandidate> bestCandidates = new ArrayList<>();
        for (TeleportCandidate candidate : candidates) {
            if (candidate.isWater == bestIsWater) {
                bestCandidates.add(candidate);
            } else {
                break; // Since sorted, no more matching winners
            }
        }

        // Randomly select from the best candidates
        TeleportCandidate chosen = bestCandidates.get(mob.method_6051().method_43048(bestCandidates.size()));
        return chosen.position;
    }

    /**
     * Checks the block under pos for support, then every block the entity's box would fill when
     * centred on the column.
     */
    private boolean isSafeTeleportLocation(class_2338 pos, boolean allowWater) {
        class_1309 actualEntity = getActualEntity();
        double entityWidth = actualEntity.method_17681();
        double entityHeight = actualEntity.method_17682();

        // Check if there's a solid ground block below OR water below (if allowed)
        class_2680 blockStateBelow = mob.method_37908().method_8320(pos.method_10074());
        boolean hasSupport = false;

        // Support needs the block below to pass method_51367, or to be field_10382 when water is
        // allowed.
        if (blockStateBelow.method_51367()) {
            // Normal solid ground
            hasSupport = true;
        } else if (allowWater && blockStateBelow.method_27852(class_2246.field_10382)) {
            // Water below - acceptable if allowWater is true
            hasSupport = true;
        }

        if (!hasSupport) {
            return false;
        }

        // Check entity bounding box for collisions
        class_243 minPos = new class_243(pos.method_10263() + 0.5 - entityWidth / 2, pos.method_10264(), pos.method_10260() + 0.5 - entityWidth / 2);
        class_243 maxPos = new class_243(pos.method_10263() + 0.5 + entityWidth / 2, pos.method_10264() + entityHeight, pos.method_10260() + 0.5 + entityWidth / 2);

        // Check for non-air blocks within the entity's space
        for (double x = Math.floor(minPos.field_1352); x <= maxPos.field_1352; x++) {
            for (double z = Math.floor(minPos.field_1350); z <= maxPos.field_1350; z++) {
                for (double y = minPos.field_1351; y <= maxPos.field_1351; y++) {
                    class_2338 checkPos = new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
                    class_2680 blockState = mob.method_37908().method_8320(checkPos);

                    // Allow passage through water blocks
                    boolean isPassable = blockState.method_26215() ||
                            (allowWater && blockState.method_27852(class_2246.field_10382));

                    if (!isPassable) {
                        return false; // Hit a blocking block
                    }
                }
            }
        }

        return true;
    }
}
