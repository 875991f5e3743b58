// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.material.Fluid: only what this mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final boolean empty;
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source;
    private final FluidState flowing;

    Fluid(boolean empty, Set<TagKey<Fluid>> tags) {
        this.empty = empty;
        this.tags = tags;
        this.source = new FluidState(this, true);
        this.flowing = new FluidState(this, false);
    }

    /**
     * Water and lava default to a flowing state here; in the game they default to a source.
     */
    public FluidState defaultFluidState() { return empty ? source : flowing; }

    public FluidState getSource(boolean falling) { return source; }

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return empty ? 0 : 5; }

    protected boolean isEmpty() { return empty; }
}
