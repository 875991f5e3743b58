package minelio.hundred_years_war.client.collision;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.render.HiddenChunkClientState;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;

/**
 * Keeps the local player out of hidden chunks: the horizontal movement is cut so that the player's
 * box stops at the barrier walls, which stand where HiddenChunkBarrierRenderer draws them (half a
 * block inside the visible area). A player already past a wall may move back in but not further
 * out. Vertical movement is left alone.
 */
public final class HiddenChunkBarrierCollisionHelper {
    /**
     * Distance of each wall inside the edge of the last visible chunk; the same inset the barrier
     * is drawn at.
     */
    private static final double BARRIER_INSET = 0.5D;

    private HiddenChunkBarrierCollisionHelper() {
    }

    public static Vec3 collide(LocalPlayer player, Vec3 movement) {
        if (player == null || movement == null || player.level() == null) {
            return movement;
        }
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();
        if (!state.isEnabled()) {
            return movement;
        }
        ChunkVisibilityBounds bounds = state.getBounds(player.level().dimension());
        if (bounds == null || !bounds.hasAnyBoundary()) {
            return movement;
        }

        AABB box = player.getBoundingBox();
        double dx = movement.x;
        double dz = movement.z;
        if (bounds.westInclusive() != null) {
            // Chunk index times 16 gives the block coordinate of the chunk edge, so westInclusive
            // 2 puts the wall at 32.5. The min with 0 means only westward movement is cut. A box
            // whose minX is already west of the wall gets a limit of 0, so it may move east but
            // not further west.
            double wall = (bounds.westInclusive() << 4) + BARRIER_INSET;
            dx = Math.max(dx, Math.min(0.0D, wall - box.minX));
        }
        if (bounds.eastExclusive() != null) {
            // eastExclusive is the first hidden chunk, so its edge is pulled back half a block:
            // eastExclusive 3 puts the wall at 47.5.
            double wall = (bounds.eastExclusive() << 4) - BARRIER_INSET;
            dx = Math.min(dx, Math.max(0.0D, wall - box.maxX));
        }
        if (bounds.northInclusive() != null) {
            double wall = (bounds.northInclusive() << 4) + BARRIER_INSET;
            dz = Math.max(dz, Math.min(0.0D, wall - box.minZ));
        }
        if (bounds.southExclusive() != null) {
            double wall = (bounds.southExclusive() << 4) - BARRIER_INSET;
            dz = Math.min(dz, Math.max(0.0D, wall - box.maxZ));
        }
        // The caller's vector comes back unchanged when no wall cut anything.
        if (dx == movement.x && dz == movement.z) {
            return movement;
        }
        return new Vec3(dx, movement.y, dz);
    }
}
