// Stand-in for Minecraft 1.21.1 net.minecraft.world.flag.FeatureFlagSet: only what this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);

    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return mask == 0L;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FeatureFlagSet that && that.mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }
}
