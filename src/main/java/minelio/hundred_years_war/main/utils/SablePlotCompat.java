/*
 * Answers whether chunks, blocks or boxes fall inside Sable plots by reaching, through reflection,
 * a plot container exposed by an interface on the level. getPlotContainer resolves the holder
 * class and its accessor once and caches them in static fields, returning null for levels that do
 * not implement it. The two inBounds lookups are cached the same way. Any reflective failure sets
 * unavailable, after which every query answers false without retrying.
 */
package minelio.hundred_years_war.main.utils;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class SablePlotCompat {
    private static final String HOLDER_CLASS = "dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder";

    private static Class<?> holderClass;
    private static Method getPlotContainerMethod;
    private static Method inBoundsChunkMethod;
    private static Method inBoundsBlockMethod;
    /**
     * Latches once set; nothing here clears it.
     */
    private static boolean unavailable;

    private SablePlotCompat() {
    }

    public static boolean isInSablePlot(Level level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) {
            return false;
        }

        Object plotContainer = getPlotContainer(level);
        if (plotContainer == null) {
            return false;
        }

        try {
            Method method = getInBoundsChunkMethod(plotContainer);
            // invoke returns Object, so only Boolean TRUE counts; null or any other value reads as
            // false.
            return method != null && Boolean.TRUE.equals(method.invoke(plotContainer, chunkPos.x, chunkPos.z));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // A failure in one query disables all later queries, not just this one.
            unavailable = true;
            return false;
        }
    }

    public static boolean isInSablePlot(Level level, BlockPos blockPos) {
        if (level == null || blockPos == null) {
            return false;
        }

        Object plotContainer = getPlotContainer(level);
        if (plotContainer == null) {
            return false;
        }

        try {
            Method method = getInBoundsBlockMethod(plotContainer);
            return method != null && Boolean.TRUE.equals(method.invoke(plotContainer, blockPos));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            unavailable = true;
            return false;
        }
    }

    public static boolean intersectsSablePlot(Level level, AABB bounds) {
        if (level == null || bounds == null) {
            return false;
        }

        Object plotContainer = getPlotContainer(level);
        if (plotContainer == null) {
            return false;
        }

        // Shifting the floored coordinate right by 4 gives the chunk index, rounding down for
        // negatives too: -0.5 floors to -1 and lands in chunk -1.
        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        // The max edge is nudged in by 1e-7 so a box ending exactly on a border, e.g. maxX = 32.0,
        // stops at chunk 1 instead of including chunk 2.
        int maxChunkX = Mth.floor(bounds.maxX - 0.0000001D) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ - 0.0000001D) >> 4;

        // Returns on the first chunk inside a plot; each isInSablePlot call repeats the container
        // lookup.
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (isInSablePlot(level, new ChunkPos(chunkX, chunkZ))) {
                    return true;
                }
            }
        }

        return false;
    }

    private static Object getPlotContainer(Level level) {
        if (unavailable || level == null) {
            return null;
        }

        try {
            Class<?> holder = getHolderClass();
            // A level lacking the interface yields null without setting unavailable, so other
            // levels can still be checked.
            if (holder == null || !holder.isInstance(level)) {
                return null;
            }

            Method method = getPlotContainerMethod;
            if (method == null) {
                // Looked up on the interface, so the one Method serves any implementing level
                // class.
                method = holder.getMethod("sable$getPlotContainer");
                getPlotContainerMethod = method;
            }
            return method.invoke(level);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            unavailable = true;
            return null;
        }
    }

    private static Class<?> getHolderClass() {
        if (holderClass == null && !unavailable) {
            try {
                // Passing false loads the class without running its static initialisation.
                holderClass = Class.forName(HOLDER_CLASS, false, SablePlotCompat.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError exception) {
                unavailable = true;
                return null;
            }
        }
        return holderClass;
    }

    private static Method getInBoundsChunkMethod(Object plotContainer) throws NoSuchMethodException {
        if (inBoundsChunkMethod == null && plotContainer != null) {
            // Resolved on the runtime class of the first container seen and reused for every later
            // container.
            inBoundsChunkMethod = plotContainer.getClass().getMethod("inBounds", int.class, int.class);
        }
        return inBoundsChunkMethod;
    }

    private static Method getInBoundsBlockMethod(Object plotContainer) throws NoSuchMethodException {
        if (inBoundsBlockMethod == null && plotContainer != null) {
            // Same caching as the chunk variant, for the BlockPos overload.
            inBoundsBlockMethod = plotContainer.getClass().getMethod("inBounds", BlockPos.class);
        }
        return inBoundsBlockMethod;
    }
}
