/*
 * Computes a rectangle of chunks around a center chunk that keeps every nearby obstacle out of
 * view, favouring the largest visible area inside a square planning window. calculate collects
 * candidate west and east walls from obstacles lying wholly on one side of the center in X. For
 * each west/east pair, solveVerticalBounds picks the nearest north and south walls. scoreBounds
 * measures each rectangle clipped to the window, and Candidate.betterThan ranks the results. A
 * previous result that still contains the center and excludes all obstacles is scored first, and
 * after that only candidates for which isVisibleSupersetOf(previous) holds may replace it.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public final class PlayerVisibilityClipPlanner {
    private PlayerVisibilityClipPlanner() {}

    public static ChunkVisibilityBounds calculate(ChunkPos center, int planningRadius, Collection<ChunkVisibilityObstacle> obstacles, ChunkVisibilityBounds previous) {
        if (center == null) return ChunkVisibilityBounds.UNBOUNDED;
        // Clamps the radius to at least 1, so a zero or negative planning radius still scores a
        // window of center ±1, which is 3 chunks per axis.
        int radius = Math.max(1, planningRadius);
        Collection<ChunkVisibilityObstacle> safeObstacles = obstacles == null ? List.of() : obstacles;
        // Drops null entries and any obstacle outside the window, so distant obstacles never
        // produce walls.
        List<ChunkVisibilityObstacle> relevant = safeObstacles.stream()
                .filter(obstacle -> obstacle != null && obstacle.intersectsWindow(center, radius))
                .toList();
        // With nothing nearby, no clipping is applied at all.
        if (relevant.isEmpty()) return ChunkVisibilityBounds.UNBOUNDED;

        boolean previousValid = isValid(previous, center, relevant);
        // Candidate west/east walls come from obstacles lying fully on one side of the center; null means no wall.
        LinkedHashSet<Integer> westValues = new LinkedHashSet<>();
        LinkedHashSet<Integer> eastValues = new LinkedHashSet<>();
        // A null entry stands for an open side, so the pairs with no wall are tried too. The
        // LinkedHashSet drops duplicate walls from obstacles that share an edge and keeps
        // insertion order, so on equal scores the earliest pair found wins.
        westValues.add(null);
        eastValues.add(null);
        for (ChunkVisibilityObstacle obstacle : relevant) {
            // West is inclusive, so the wall sits one past the obstacle; an obstacle spanning X
            // 3..5 with center X 8 gives west 6. East is exclusive, so an obstacle's min X is used
            // as it stands.
            if (obstacle.maxChunkX() < center.x) westValues.add(obstacle.maxChunkX() + 1);
            if (obstacle.minChunkX() > center.x) eastValues.add(obstacle.minChunkX());
        }

        // Scoring the still-valid previous bounds first means a new candidate must strictly beat
        // it under betterThan.
        Candidate best = previousValid ? scoreBounds(center, radius, previous, previous) : null;
        for (Integer west : westValues) {
            for (Integer east : eastValues) {
                Candidate candidate = solveVerticalBounds(center, radius, relevant, west, east, previous);
                if (candidate == null) continue;
                if (!previousValid || candidate.bounds().isVisibleSupersetOf(previous)) {
                    if (candidate.betterThan(best)) best = candidate;
                }
            }
        }
        // When no candidate survives and there is no valid previous bounds, the view collapses to
        // the center chunk alone: [x, x+1) by [z, z+1).
        return best == null ? new ChunkVisibilityBounds(center.x, center.x + 1, center.z, center.z + 1) : best.bounds();
    }

    // For a fixed west/east pair, picks the closest north/south walls that keep obstacles out of the visible area.
    private static Candidate solveVerticalBounds(ChunkPos center, int radius, List<ChunkVisibilityObstacle> obstacles, Integer west, Integer east, ChunkVisibilityBounds previous) {
        // Rejects a pair whose walls would leave the center column outside, since west is
        // inclusive and east is exclusive.
        if ((west != null && west > center.x) || (east != null && east <= center.x)) return null;
        Integer north = null;
        Integer south = null;
        for (ChunkVisibilityObstacle obstacle : obstacles) {
            // Only obstacles overlapping the column strip between west and east, with Z left open,
            // need a north or south wall.
            if (!obstacle.intersectsVisibleRange(west, east, null, null)) continue;
            if (obstacle.maxChunkZ() < center.z) {
                // Keeps the nearest north wall. Obstacles ending at Z 2 and Z 5 with center Z 9
                // give north = max(3, 6) = 6.
                north = north == null ? obstacle.maxChunkZ() + 1 : Math.max(north, obstacle.maxChunkZ() + 1);
            } else if (obstacle.minChunkZ() > center.z) {
                south = south == null ? obstacle.minChunkZ() : Math.min(south, obstacle.minChunkZ());
            } else {
                // The obstacle covers the center's Z row inside the strip, so no north or south
                // wall can exclude it and this pair fails.
                return null;
            }
        }
        ChunkVisibilityBounds bounds = new ChunkVisibilityBounds(west, east, north, south);
        if (!bounds.containsCenter(center.x, center.z)) return null;
        // Rechecks every obstacle against the finished rectangle, because walls chosen for one
        // obstacle do not prove that the others are excluded.
        for (ChunkVisibilityObstacle obstacle : obstacles) {
            if (obstacle.intersectsVisibleRange(west, east, north, south)) return null;
        }
        return scoreBounds(center, radius, bounds, previous);
    }

    private static boolean isValid(ChunkVisibilityBounds bounds, ChunkPos center, List<ChunkVisibilityObstacle> obstacles) {
        if (bounds == null || !bounds.containsCenter(center.x, center.z)) return false;
        for (ChunkVisibilityObstacle obstacle : obstacles) {
            if (obstacle.intersectsVisibleRange(bounds.westInclusive(), bounds.eastExclusive(), bounds.northInclusive(), bounds.southExclusive())) return false;
        }
        return true;
    }

    /**
     * Clips bounds to the window, treating null walls as open and turning exclusive east/south
     * into inclusive by subtracting 1. Center X 0, radius 4, west -2, east 3, Z open: X -2..2 and
     * Z -4..4 give area 5×9 = 45 and clearance 2+2+4+4 = 12.
     */
    private static Candidate scoreBounds(ChunkPos center, int radius, ChunkVisibilityBounds bounds, ChunkVisibilityBounds previous) {
        int minX = Math.max(center.x - radius, bounds.westInclusive() == null ? Integer.MIN_VALUE : bounds.westInclusive());
        int maxX = Math.min(center.x + radius, bounds.eastExclusive() == null ? Integer.MAX_VALUE : bounds.eastExclusive() - 1);
        int minZ = Math.max(center.z - radius, bounds.northInclusive() == null ? Integer.MIN_VALUE : bounds.northInclusive());
        int maxZ = Math.min(center.z + radius, bounds.southExclusive() == null ? Integer.MAX_VALUE : bounds.southExclusive() - 1);
        if (minX > maxX || minZ > maxZ) return null;
        long area = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        long clearance = (long) (center.x - minX) + (maxX - center.x) + (center.z - minZ) + (maxZ - center.z);
        return new Candidate(bounds, area, clearance, bounds.equals(previous));
    }

    /**
     * Ranks a larger clipped area first, then keeping the previous bounds, then fewer walls, then
     * more clearance. A full tie returns false, so the earlier candidate stays.
     */
    private record Candidate(ChunkVisibilityBounds bounds, long visibleArea, long clearance, boolean retainsPrevious) {
        boolean betterThan(Candidate other) {
            if (other == null) return true;
            if (visibleArea != other.visibleArea) return visibleArea > other.visibleArea;
            if (retainsPrevious != other.retainsPrevious) return retainsPrevious;
            if (bounds.wallCount() != other.bounds.wallCount()) return bounds.wallCount() < other.bounds.wallCount();
            return clearance > other.clearance;
        }
    }
}
