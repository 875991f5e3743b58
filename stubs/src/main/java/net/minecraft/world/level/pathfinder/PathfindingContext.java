// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.PathfindingContext: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final BlockGetter level;
    private final BlockPos mobPosition;

    public PathfindingContext(BlockGetter level, Mob mob) {
        this.level = level;
        this.mobPosition = mob.blockPosition();
    }

    public PathType getPathTypeFromState(int x, int y, int z) {
        // Only OPEN for air, else BLOCKED; the game tells water, fences, doors and other blocks
        // apart.
        return this.level.getBlockState(new BlockPos(x, y, z)).isAir() ? PathType.OPEN : PathType.BLOCKED;
    }

    public BlockGetter level() { return this.level; }

    public BlockState getBlockState(BlockPos pos) { return this.level.getBlockState(pos); }

    public BlockPos mobPosition() { return this.mobPosition; }
}
