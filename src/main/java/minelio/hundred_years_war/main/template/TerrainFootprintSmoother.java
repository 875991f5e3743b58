package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blends the ground around a placed template into the level of its foundation.
 *
 * <p>Every column within the template's terrain transition radius of the footprint (and outside
 * it) gets a new surface height between the foundation's ground level and its own natural surface:
 * the nearer the footprint, the closer to the foundation. Columns below that height are filled
 * with their own ground blocks (the top block on top, the block under it below); columns above it
 * are cut down and get their top block back at the new surface. Columns without ground, or under
 * water, are left alone.
 */
public final class TerrainFootprintSmoother {

    /** The world the smoother reads and writes; a live level or a copy of one. */
    public interface MutableTerrainView {
        int getMinBuildHeight();

        int getMaxBuildHeight();

        BlockState getBlockState(BlockPos pos);

        boolean setBlockState(BlockPos pos, BlockState state, int flags);

        /** Whether the smoother may read and change this position; all are by default. */
        default boolean isPositionAvailable(BlockPos pos) {
            return true;
        }
    }

    private TerrainFootprintSmoother() {
    }

    /**
     * Smooths the ring of columns around the footprint.
     *
     * @param template         the template being placed
     * @param position         the world position of the template's entrance; the ground is the
     *                         block below it
     * @param rotation         the placement rotation in degrees (the footprint is already in world columns)
     * @param playerYaw        the yaw the template was placed with
     * @param rules            the placement rules; their terrain transition radius is the ring's width
     * @param footprintColumns the template's columns, as {@code BlockPos.asLong(x, 0, z)}
     * @param view             where blocks are read and written
     * @param changeListener   told of every position changed; may be null
     * @param coveredRecorder  given every position before its first change here, with the state it
     *                         had; may be null
     * @return the number of blocks changed
     */
    public static int apply(HywStructureTemplate template,
                            BlockPos position,
                            int rotation,
                            float playerYaw,
                            TemplatePlacementRules rules,
                            LongSet footprintColumns,
                            MutableTerrainView view,
                            @Nullable Consumer<BlockPos> changeListener,
                            @Nullable BiConsumer<BlockPos, BlockState> coveredRecorder) {
        if (position == null || rules == null || view == null || footprintColumns == null || footprintColumns.isEmpty()) {
            return 0;
        }
        int radius = rules.getTerrainTransitionRadius();
        if (radius <= 0) {
            return 0;
        }

        // The ground level the ring blends towards is the block under the entrance, so an entrance
        // at y 65 gives a foundation surface of 64.
        int baseSurfaceY = position.getY() - 1;
        // Each ring column carries its step distance from the footprint, from 1 to radius.
        // Footprint columns are not in the map.
        Long2IntOpenHashMap ring = ringDistances(footprintColumns, radius);
        int changed = 0;
        // One cursor is reused for every read and write. Anything that keeps a position gets an
        // immutable copy from set.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (Long2IntOpenHashMap.Entry entry : ring.long2IntEntrySet()) {
            int x = BlockPos.getX(entry.getLongKey());
            int z = BlockPos.getZ(entry.getLongKey());
            int distance = entry.getIntValue();
            changed += smoothColumn(view, cursor, x, z, distance, radius, baseSurfaceY, changeListener, coveredRecorder);
        }
        return changed;
    }

    /**
     * The columns around the footprint up to the radius, with their distance in steps (the eight
     * neighbours of a column are one step away), found breadth-first from the footprint's edge.
     */
    private static Long2IntOpenHashMap ringDistances(LongSet footprint, int radius) {
        Long2IntOpenHashMap distances = new Long2IntOpenHashMap();
        // -1 marks a column not reached yet. It must differ from 0, the distance footprint columns
        // are stored with.
        distances.defaultReturnValue(-1);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        LongIterator iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            // Footprint keys may carry any y; dropping it to 0 makes keys with the same x and z
            // one column.
            long column = BlockPos.asLong(BlockPos.getX(key), 0, BlockPos.getZ(key));
            // put returns the previous value, so a column listed twice is queued only once.
            if (distances.put(column, 0) == -1) {
                queue.enqueue(column);
            }
        }
        while (!queue.isEmpty()) {
            long column = queue.dequeueLong();
            int distance = distances.get(column);
            // Columns at the outer edge are kept but not expanded, so the ring is exactly radius
            // steps wide.
            if (distance >= radius) {
                continue;
            }
            int x = BlockPos.getX(column);
            int z = BlockPos.getZ(column);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    long neighbour = BlockPos.asLong(x + dx, 0, z + dz);
                    // Breadth-first order means the first distance stored is the shortest.
                    // Footprint columns hold 0 and are never overwritten.
                    if (distances.get(neighbour) == -1) {
                        distances.put(neighbour, distance + 1);
                        queue.enqueue(neighbour);
                    }
                }
            }
        }
        // The footprint itself is the template's, not part of the ring.
        distances.long2IntEntrySet().removeIf(e -> e.getIntValue() == 0);
        return distances;
    }

    private static int smoothColumn(MutableTerrainView view,
                                    BlockPos.MutableBlockPos cursor,
                                    int x,
                                    int z,
                                    int distance,
                                    int radius,
                                    int baseSurfaceY,
                                    @Nullable Consumer<BlockPos> changeListener,
                                    @Nullable BiConsumer<BlockPos, BlockState> coveredRecorder) {
        int minY = view.getMinBuildHeight();
        int maxY = view.getMaxBuildHeight() - 1;
        int surfaceY = findSurface(view, cursor, x, z, minY, maxY);
        if (surfaceY < minY) {
            return 0;
        }
        // Water above the ground means a lake or sea floor; it is not reshaped.
        if (surfaceY < maxY && !view.getBlockState(cursor.set(x, surfaceY + 1, z)).getFluidState().isEmpty()) {
            return 0;
        }

        // Distance 1 lies next to the foundation, distance radius at the ring's outer edge.
        double weight = distance / (radius + 1.0);
        // For example, radius 4 and distance 1 give weight 0.2; a foundation at 64 and a surface
        // at 74 give a target of 66. Distance 4 gives 0.8 and 72, so even the outer edge moves
        // part of the way.
        int targetY = (int) Math.round(baseSurfaceY + (surfaceY - baseSurfaceY) * weight);
        // The target is clamped into the buildable range.
        targetY = Math.max(minY, Math.min(maxY, targetY));
        if (targetY == surfaceY) {
            return 0;
        }

        BlockState topState = view.getBlockState(cursor.set(x, surfaceY, z));
        // At the bottom layer there is no block below, so the top block is used as fill too.
        BlockState below = surfaceY > minY ? view.getBlockState(cursor.set(x, surfaceY - 1, z)) : topState;
        // A non-solid block under the top would make poor fill, so the top block is used instead.
        BlockState fillState = below.blocksMotion() ? below : topState;
        int changed = 0;
        if (targetY > surfaceY) {
            // Raised: the old top is buried under fill, and the top block moves up to the new surface.
            for (int y = surfaceY; y < targetY; y++) {
                changed += set(view, cursor.set(x, y, z), fillState, changeListener, coveredRecorder);
            }
            changed += set(view, cursor.set(x, targetY, z), topState, changeListener, coveredRecorder);
        } else {
            // Lowered: everything above the new surface is cut away, plants on top included.
            int clearTop = Math.min(maxY, surfaceY + 1);
            for (int y = clearTop; y > targetY; y--) {
                BlockState state = view.getBlockState(cursor.set(x, y, z));
                // That spot above the surface is only cleared when it holds a non-air, non-solid
                // block.
                if (y == surfaceY + 1 && (state.isAir() || state.blocksMotion())) {
                    continue;
                }
                changed += set(view, cursor, Blocks.AIR.defaultBlockState(), changeListener, coveredRecorder);
            }
            BlockState newTop = view.getBlockState(cursor.set(x, targetY, z));
            // The top block is only put back on solid ground. A non-solid block left at the new
            // surface stays as it is.
            if (newTop.blocksMotion()) {
                changed += set(view, cursor, topState, changeListener, coveredRecorder);
            }
        }
        return changed;
    }

    /** The highest block of the column that entities stand on, or below the minimum when none. */
    private static int findSurface(MutableTerrainView view, BlockPos.MutableBlockPos cursor, int x, int z, int minY, int maxY) {
        for (int y = maxY; y >= minY; y--) {
            cursor.set(x, y, z);
            // One unavailable position makes the whole column count as having no ground.
            if (!view.isPositionAvailable(cursor)) {
                return minY - 1;
            }
            if (view.getBlockState(cursor).blocksMotion()) {
                return y;
            }
        }
        return minY - 1;
    }

    private static int set(MutableTerrainView view,
                           BlockPos.MutableBlockPos pos,
                           BlockState state,
                           @Nullable Consumer<BlockPos> changeListener,
                           @Nullable BiConsumer<BlockPos, BlockState> coveredRecorder) {
        if (!view.isPositionAvailable(pos)) {
            return 0;
        }
        BlockState current = view.getBlockState(pos);
        // Block states are shared instances, so == finds a write that would change nothing; it is
        // not counted.
        if (current == state) {
            return 0;
        }
        // The cursor changes with the next block, so the recorder and the listener get their own
        // copy.
        BlockPos immutable = pos.immutable();
        if (coveredRecorder != null) {
            // The old state is reported before the write is attempted.
            coveredRecorder.accept(immutable, current);
        }
        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
        if (!view.setBlockState(immutable, state, Block.UPDATE_CLIENTS)) {
            // A rejected write counts as no change and the listener is not told.
            return 0;
        }
        if (changeListener != null) {
            changeListener.accept(immutable);
        }
        return 1;
    }
}
