/*
 * Reports whether any water block overlapping an entity's bounding box has a non-zero flow vector,
 * by scanning every block cell the box covers and stopping at the first match.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FluidFlowHelper {

    /**
     * Compared with the squared flow length, so flows shorter than about 0.000316 count as still
     * water.
     */
    private static final double FLOW_EPSILON = 1.0E-7;

    private FluidFlowHelper() {
    }

    public static boolean hasFlowingWater(Entity entity) {
        Level level = entity.level();
        AABB box = entity.getBoundingBox();
        // Each bound is moved 0.001 inward so a box edge lying exactly on a block boundary does
        // not include the neighbour; minX 5.0 and maxX 6.0 give only column 5.
        int minX = MthFloor.floor(box.minX + 0.001);
        int maxX = MthFloor.floor(box.maxX - 0.001);
        int minY = MthFloor.floor(box.minY + 0.001);
        int maxY = MthFloor.floor(Math.min(box.maxY - 0.001, box.minY + entity.getBbHeight()));
        int minZ = MthFloor.floor(box.minZ + 0.001);
        int maxZ = MthFloor.floor(box.maxZ - 0.001);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState state = level.getFluidState(pos);
                    if (state.is(FluidTags.WATER) && hasFlow(level, pos, state)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasFlow(Level level, BlockPos pos, FluidState state) {
        Vec3 flow = state.getFlow(level, pos);
        return flow.lengthSqr() > FLOW_EPSILON;
    }

    private static final class MthFloor {
        private static int floor(double value) {
            int truncated = (int) value;
            // Casting truncates toward zero, so negative non-integers are stepped down one: -2.5
            // truncates to -2, is below it, and returns -3.
            return value < (double) truncated ? truncated - 1 : truncated;
        }
    }
}
