// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.ClipContext: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getTo() { return to; }

    public Vec3 getFrom() { return from; }

    /**
     * Here VISUAL takes the outline shape and FALLDAMAGE_RESETTING the collision shape; the game
     * uses the visual shape, and a full block only for fall-damage-resetting blocks.
     */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.OUTLINE || block == Block.VISUAL ? state.getShape(level, pos, collisionContext)
                : state.getCollisionShape(level, pos, collisionContext);
    }

    public boolean isFluidIncluded(FluidState state) {
        return switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> state.isSource();
            case ANY -> !state.isEmpty();
            case WATER -> state.is(net.minecraft.tags.FluidTags.WATER);
        };
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}
