/*
 * Casts rays from the client camera along its view direction to find the block being looked at,
 * with variants that differ in which blocks count as a hit. Each method builds the segment from
 * the camera position to maxDist along the look vector, runs vanilla clipping or block traversal,
 * and passes candidate hits through CommandPickSanitizer. The solid and visible variants re-cast
 * from just past a rejected hit, so they can pass through non-solid or placeholder blocks. Without
 * a player, level or game renderer, the methods return a miss, or null in the case of
 * blockRayTrace.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.blocks.ModBlocks;

public class TraceHelper {
    /**
     * Returns the first block collision shape hit, ignoring fluids. It returns null when there is
     * no player or when the sanitizer returns null.
     */
    public static HitResult blockRayTrace(double maxDist) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player != null && minecraft.level != null && minecraft.gameRenderer != null) {
            // The camera position is used instead of the player's eyes, so the ray follows the
            // rendered view in third person as well.
            Camera cam = minecraft.gameRenderer.getMainCamera();
            Vec3 eye = cam.getPosition();
            Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
            Vec3 target = eye.add(look.scale(maxDist));
            BlockHitResult block = minecraft.level.clip(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            block = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, eye, target, block);
            if (block == null) {
                return null;
            } else if (block.getType() != HitResult.Type.MISS) {
                return block;
            } else {
                // A miss is rebuilt at the full-length end point, facing the nearest axis of the
                // look vector. For example, a look of (0.2, -0.9, 0.1) gives DOWN.
                BlockPos pos = BlockPos.containing(target.x, target.y, target.z);
                return BlockHitResult.miss(target, Direction.getNearest(look.x, look.y, look.z), pos);
            }
        } else if (player != null) {
            // Without a level or game renderer there is nothing to trace, so the method returns a
            // miss at the player's own position facing up.
            return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
        } else {
            return null;
        }
    }

    public static BlockHitResult blockRayTraceSolid(double maxDist) {
        return blockRayTraceSolid(maxDist, false);
    }

    /**
     * Visits the block cells the segment crosses, in order, and stops at the first one that is not
     * air without fluid. The hit point is the cell centre, not where the ray enters it.
     */
    public static BlockHitResult blockRayTraceNonAir(double maxDist, boolean ignorePlaceholderBlocks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player != null && minecraft.level != null && minecraft.gameRenderer != null) {
            Camera cam = minecraft.gameRenderer.getMainCamera();
            Vec3 eye = cam.getPosition();
            Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
            Vec3 end = eye.add(look.scale(maxDist));
            // The reported face points back toward the camera. Looking along +x gives
            // getNearest(-1, 0, 0), which is WEST.
            Direction hitDirection = Direction.getNearest(-look.x, -look.y, -look.z);

            BlockHitResult hit = BlockGetter.<BlockHitResult, ClientLevel>traverseBlocks(eye, end, minecraft.level, (level, blockPos) -> {
                BlockState state = level.getBlockState(blockPos);
                if (state.isAir() && level.getFluidState(blockPos).isEmpty()) {
                    return null;
                }
                if (ignorePlaceholderBlocks && isPlaceholderBlock(state)) {
                    return null;
                }
                BlockPos immutablePos = blockPos.immutable();
                BlockHitResult raw = new BlockHitResult(Vec3.atCenterOf(immutablePos), hitDirection, immutablePos, false);
                // traverseBlocks moves on to the next cell whenever this returns null, so a hit
                // the sanitizer rejects does not end the trace.
                return CommandPickSanitizer.sanitizeBlockHitResult(level, player, eye, end, raw);
            }, level -> BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), BlockPos.containing(end.x, end.y, end.z)));
            return hit;
        } else if (player != null) {
            return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
        } else {
            // With no player at all, the method returns a miss at the world origin instead of
            // null.
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }
    }

    /**
     * Returns the first hit on a block whose state blocks motion, also skipping placeholder blocks
     * when ignorePlaceholderBlocks is set. The one-argument overload passes false, so it stops on
     * placeholders that block motion.
     */
    public static BlockHitResult blockRayTraceSolid(double maxDist, boolean ignorePlaceholderBlocks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player != null && minecraft.level != null && minecraft.gameRenderer != null) {
            Camera cam = minecraft.gameRenderer.getMainCamera();
            Vec3 eye = cam.getPosition();
            Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
            Vec3 end = eye.add(look.scale(maxDist));
            Vec3 start = eye;
            double maxDistSq = maxDist * maxDist;

            // At most 64 clips are made, so a ray through many non-solid blocks ends as a miss.
            for (int attempt = 0; attempt < 64; attempt++) {
                BlockHitResult hit = minecraft.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                hit = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, start, end, hit);
                if (hit == null) {
                    return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), BlockPos.containing(end.x, end.y, end.z));
                }
                if (hit.getType() == HitResult.Type.MISS) {
                    BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                    return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
                }

                BlockPos hitPos = hit.getBlockPos();
                BlockState state = minecraft.level.getBlockState(hitPos);
                if (state.blocksMotion() && (!ignorePlaceholderBlocks || !isPlaceholderBlock(state))) {
                    return hit;
                }

                // The next clip starts 0.01 blocks past the rejected hit along the look vector, so
                // the same surface is not found again.
                Vec3 nextStart = hit.getLocation().add(look.scale(0.01));
                // Compares squared distances. With maxDist 5 the limit is 25, so a restart point
                // 5.01 blocks from the eye (about 25.1) ends as a miss.
                if (nextStart.distanceToSqr(eye) > maxDistSq) {
                    BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                    return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
                }
                // If the start moved less than about 0.0003 blocks (the square root of 1.0E-7),
                // the loop breaks and returns a miss instead of clipping again from the same
                // point.
                if (nextStart.distanceToSqr(start) < 1.0E-7D) {
                    break;
                }
                start = nextStart;
            }

            BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
            return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
        } else if (player != null) {
            return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
        } else {
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }
    }

    /**
     * Uses the same stepping as blockRayTraceSolid, but clips against visual shapes and accepts
     * any block unless it is a placeholder and ignorePlaceholderBlocks is set. With the flag
     * false, the first clip result is returned.
     */
    public static BlockHitResult blockRayTraceVisible(double maxDist, boolean ignorePlaceholderBlocks) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player != null && minecraft.level != null && minecraft.gameRenderer != null) {
            Camera cam = minecraft.gameRenderer.getMainCamera();
            Vec3 eye = cam.getPosition();
            Vec3 look = Vec3.directionFromRotation(cam.getXRot(), cam.getYRot());
            Vec3 end = eye.add(look.scale(maxDist));
            Vec3 start = eye;
            double maxDistSq = maxDist * maxDist;

            for (int attempt = 0; attempt < 64; attempt++) {
                BlockHitResult hit = minecraft.level.clip(new ClipContext(start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
                hit = CommandPickSanitizer.sanitizeBlockHitResult(minecraft.level, player, start, end, hit);
                if (hit == null) {
                    return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), BlockPos.containing(end.x, end.y, end.z));
                }
                if (hit.getType() == HitResult.Type.MISS) {
                    BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                    return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
                }

                BlockPos hitPos = hit.getBlockPos();
                BlockState state = minecraft.level.getBlockState(hitPos);
                if (!ignorePlaceholderBlocks || !isPlaceholderBlock(state)) {
                    return hit;
                }

                Vec3 nextStart = hit.getLocation().add(look.scale(0.01));
                if (nextStart.distanceToSqr(eye) > maxDistSq) {
                    BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
                    return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
                }
                if (nextStart.distanceToSqr(start) < 1.0E-7D) {
                    break;
                }
                start = nextStart;
            }

            BlockPos pos = BlockPos.containing(end.x, end.y, end.z);
            return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), pos);
        } else if (player != null) {
            return BlockHitResult.miss(player.position(), Direction.UP, player.blockPosition());
        } else {
            return BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);
        }
    }

    /**
     * Compares against the block registered as ModBlocks.PLACEHOLDER_BLOCK, so every state of that
     * block counts.
     */
    private static boolean isPlaceholderBlock(BlockState state) {
        return state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
    }
}
