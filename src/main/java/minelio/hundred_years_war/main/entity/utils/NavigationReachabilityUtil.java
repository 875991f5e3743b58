/*
 * Answers whether a mob could walk to a living target without replacing the path its own
 * navigation is following. Each check builds a fresh navigation of a matching kind and copies the
 * source's floating, door and fence settings into it. It can optionally scale down the node budget
 * and search distance, then plans a path to the target's block. The path is judged against the
 * target's logical position: it must report reachable, and its end block must lie within a
 * vertical tolerance, which is wider for mounted combat pairs, and within a horizontal radius
 * derived from both hitbox widths.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class NavigationReachabilityUtil {
    /**
     * Minimum vertical tolerance, in blocks, for a combat rider on a horse or a horse carrying
     * one; a rider can get more through the height multiplier below.
     */
    private static final double MOUNTED_VERTICAL_REACH_TOLERANCE = 2.0D;
    private static final double MOUNTED_VERTICAL_REACH_HEIGHT_MULTIPLIER = 1.5D;

    private NavigationReachabilityUtil() {
    }

    public static boolean canReachLivingTargetWithoutMutatingNavigation(Mob pathingMob, LivingEntity target) {
        Path path = createLivingTargetPathWithoutMutatingNavigation(pathingMob, target);
        return isLivingTargetPathReachable(pathingMob, target, path);
    }

    public static boolean canReachLivingTargetWithoutMutatingNavigation(Mob pathingMob, LivingEntity target, int maxSearchDistance, int maxVisitedNodes) {
        Path path = createLivingTargetPathWithoutMutatingNavigation(pathingMob, target, maxSearchDistance, maxVisitedNodes);
        return isLivingTargetPathReachable(pathingMob, target, path);
    }

    public static Path createLivingTargetPathWithoutMutatingNavigation(Mob pathingMob, LivingEntity target) {
        if (pathingMob == null || target == null || pathingMob.getNavigation() == null) {
            return null;
        }

        PathNavigation checkNavigation = createReachabilityCheckNavigation(pathingMob);
        return checkNavigation.createPath(target, 0);
    }

    /**
     * Non-positive limits return null, which isLivingTargetPathReachable treats as unreachable.
     */
    public static Path createLivingTargetPathWithoutMutatingNavigation(Mob pathingMob, LivingEntity target, int maxSearchDistance, int maxVisitedNodes) {
        if (pathingMob == null || target == null || pathingMob.getNavigation() == null
                || maxSearchDistance <= 0 || maxVisitedNodes <= 0) {
            return null;
        }

        PathNavigation checkNavigation = createReachabilityCheckNavigation(pathingMob);
        // Applied before planning so that the reduced node budget is in effect for this search.
        limitVisitedNodes(checkNavigation, pathingMob, maxVisitedNodes);
        if (checkNavigation instanceof BoundedPathNavigation boundedNavigation) {
            // Plans toward the target's block, with maxSearchDistance as the range bound instead
            // of the mob's follow range.
            return boundedNavigation.createBoundedPath(target, 0, maxSearchDistance);
        }
        return checkNavigation.createPath(target.blockPosition(), 0, maxSearchDistance);
    }

    public static boolean isLivingTargetPathReachable(Mob pathingMob, LivingEntity target, Path path) {
        // A null path, a path flagged as not reaching, or a path with no end node all count as
        // unreachable.
        if (pathingMob == null || target == null || path == null || !path.canReach() || path.getEndNode() == null) {
            return false;
        }

        BlockPos endPos = path.getEndNode().asBlockPos();
        Vec3 targetLogicalPos = SableEntityRotationCompat.getEntityLogicalPosition(target);
        BlockPos targetPos = BlockPos.containing(targetLogicalPos);
        // Compared as whole block Y values: with a tolerance of 1, an end block one above the
        // target passes and one two above fails.
        if (Math.abs(endPos.getY() - targetPos.getY()) > getVerticalReachTolerance(pathingMob)) {
            return false;
        }

        // The radius is half the summed widths plus 0.75, never below 1.5. For widths 1.4 and 0.6
        // it is 1.0 + 0.75 = 1.75; for two 0.6-wide mobs 0.6 + 0.75 = 1.35 is raised to 1.5.
        // Squared distances from the end block's centre avoid a square root.
        double horizontalReach = Math.max(1.5D, (pathingMob.getBbWidth() + target.getBbWidth()) * 0.5D + 0.75D);
        double dx = endPos.getX() + 0.5D - targetLogicalPos.x;
        double dz = endPos.getZ() + 0.5D - targetLogicalPos.z;
        return dx * dx + dz * dz <= horizontalReach * horizontalReach;
    }

    /**
     * A combat entity riding a horse gets max(2, height × 1.5), so a rider 1.95 tall gets 2.925. A
     * horse whose first passenger is a combat entity gets 2, and every other mob gets 1.
     */
    private static double getVerticalReachTolerance(Mob pathingMob) {
        if (isMountedCombatRider(pathingMob)) {
            return Math.max(MOUNTED_VERTICAL_REACH_TOLERANCE, pathingMob.getBbHeight() * MOUNTED_VERTICAL_REACH_HEIGHT_MULTIPLIER);
        }

        return isMountedCombatVehicle(pathingMob) ? MOUNTED_VERTICAL_REACH_TOLERANCE : 1.0D;
    }

    private static boolean isMountedCombatRider(Mob pathingMob) {
        return pathingMob instanceof BaseCombatEntity
                && pathingMob.getVehicle() instanceof AbstractHorse;
    }

    private static boolean isMountedCombatVehicle(Mob pathingMob) {
        return pathingMob instanceof AbstractHorse horse
                && horse.getFirstPassenger() instanceof BaseCombatEntity;
    }

    /**
     * The BaseCombatNavigation variant is used when either the mob's navigation or the mob itself
     * is of the combat kind; otherwise a ground navigation is used. Because it is a new instance,
     * the path it plans never replaces the mob's current one.
     */
    private static PathNavigation createReachabilityCheckNavigation(Mob pathingMob) {
        PathNavigation sourceNavigation = pathingMob.getNavigation();
        PathNavigation checkNavigation = !(sourceNavigation instanceof BaseCombatNavigation)
                && !(pathingMob instanceof BaseCombatEntity)
                ? new BoundedGroundPathNavigation(pathingMob)
                : new BoundedBaseCombatNavigation(pathingMob);
        copyNavigationSettings(sourceNavigation, checkNavigation);
        return checkNavigation;
    }

    private static void limitVisitedNodes(PathNavigation navigation, Mob pathingMob, int maxVisitedNodes) {
        // Rebuilds the default budget as follow range times 16, at least 1, and scales it to the
        // requested cap. Follow range 32 gives 512 nodes, so a cap of 256 yields multiplier 0.5.
        // Larger caps stay at 1.0, so the limit can only shrink the search.
        int defaultMaxVisitedNodes = Math.max(1, (int) Math.floor(
                pathingMob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0D
        ));
        navigation.setMaxVisitedNodesMultiplier(Math.min(1.0F, (float) maxVisitedNodes / defaultMaxVisitedNodes));
    }

    private static void copyNavigationSettings(PathNavigation sourceNavigation, PathNavigation targetNavigation) {
        if (sourceNavigation == null || targetNavigation == null) {
            return;
        }

        targetNavigation.setCanFloat(sourceNavigation.canFloat());
        NodeEvaluator sourceEvaluator = sourceNavigation.getNodeEvaluator();
        NodeEvaluator targetEvaluator = targetNavigation.getNodeEvaluator();
        // Without evaluators on both sides, the door and fence flags keep the new navigation's
        // defaults, while floating was already copied above.
        if (sourceEvaluator == null || targetEvaluator == null) {
            return;
        }

        targetEvaluator.setCanPassDoors(sourceEvaluator.canPassDoors());
        targetEvaluator.setCanOpenDoors(sourceEvaluator.canOpenDoors());
        targetEvaluator.setCanWalkOverFences(sourceEvaluator.canWalkOverFences());
    }

    private interface BoundedPathNavigation {
        Path createBoundedPath(Entity target, int accuracy, float maxSearchDistance);
    }

    private static final class BoundedBaseCombatNavigation extends BaseCombatNavigation implements BoundedPathNavigation {
        private BoundedBaseCombatNavigation(Mob pathingMob) {
            super(pathingMob, pathingMob.level());
        }

        @Override
        public Path createBoundedPath(Entity target, int accuracy, float maxSearchDistance) {
            // Both bounded variants plan to the target's single block with region padding 16,
            // passing maxSearchDistance as the range limit.
            return this.createPath(Set.of(target.blockPosition()), 16, true, accuracy, maxSearchDistance);
        }
    }

    private static final class BoundedGroundPathNavigation extends GroundPathNavigation implements BoundedPathNavigation {
        private BoundedGroundPathNavigation(Mob pathingMob) {
            super(pathingMob, pathingMob.level());
        }

        @Override
        public Path createBoundedPath(Entity target, int accuracy, float maxSearchDistance) {
            return this.createPath(Set.of(target.blockPosition()), 16, true, accuracy, maxSearchDistance);
        }
    }
}
