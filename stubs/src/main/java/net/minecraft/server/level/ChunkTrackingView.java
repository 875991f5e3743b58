// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ChunkTrackingView: only what this mod calls.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player tracks: a square of the view distance (plus one) around a centre chunk, corners cut. */
public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
        @Override
        public boolean contains(int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
            return false;
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
        }
    };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    static boolean isInViewDistance(int centerX, int centerZ, int viewDistance, int x, int z) {
        return isWithinDistance(centerX, centerZ, viewDistance, x, z, false);
    }

    static boolean isWithinDistance(int centerX, int centerZ, int viewDistance, int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
        int bufferRange = includeOuterChunksAdjacentToViewBorder ? 2 : 1;
        long dx = Math.max(0, Math.abs(x - centerX) - 1);
        long dz = Math.max(0, Math.abs(z - centerZ) - 1);
        long distanceSquared = dx * dx + dz * dz;
        int range = viewDistance - bufferRange;
        return distanceSquared < (long) range * range + 1 + range * 2L;
    }

    default boolean contains(ChunkPos chunkPos) {
        return contains(chunkPos.x, chunkPos.z);
    }

    default boolean contains(int x, int z) {
        return contains(x, z, true);
    }

    boolean contains(int x, int z, boolean includeOuterChunksAdjacentToViewBorder);

    void forEach(Consumer<ChunkPos> action);

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        int minX() {
            return center.x - viewDistance - 1;
        }

        int minZ() {
            return center.z - viewDistance - 1;
        }

        int maxX() {
            return center.x + viewDistance + 1;
        }

        int maxZ() {
            return center.z + viewDistance + 1;
        }

        @Override
        public boolean contains(int x, int z, boolean includeOuterChunksAdjacentToViewBorder) {
            return ChunkTrackingView.isWithinDistance(center.x, center.z, viewDistance, x, z, includeOuterChunksAdjacentToViewBorder);
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
            for (int x = minX(); x <= maxX(); x++) {
                for (int z = minZ(); z <= maxZ(); z++) {
                    if (contains(x, z)) {
                        action.accept(new ChunkPos(x, z));
                    }
                }
            }
        }
    }
}
