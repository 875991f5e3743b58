// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.material.Fluids: only what this mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(true, Set.of());
    public static final Fluid WATER = new Fluid(false, Set.of(FluidTags.WATER));
    /**
     * Same object as WATER, unlike the game's separate fluid.
     */
    public static final Fluid FLOWING_WATER = WATER;
    public static final Fluid LAVA = new Fluid(false, Set.of(FluidTags.LAVA));
    public static final Fluid FLOWING_LAVA = LAVA;

    private Fluids() {
    }
}
