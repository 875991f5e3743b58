// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.material.FluidState: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public boolean isSource() { return !isEmpty() && source; }

    public int getAmount() { return isEmpty() ? 0 : source ? 8 : 7; }

    public float getOwnHeight() { return getAmount() / 9.0F; }

    /**
     * Ignores the block above; the game gives full height 1 when the same fluid is on top.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public boolean is(Fluid other) { return fluid == other; }

    /** Still water in the stand-in: no flow. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return Vec3.ZERO; }
}
