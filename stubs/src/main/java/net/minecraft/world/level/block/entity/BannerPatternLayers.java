// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.entity.BannerPatternLayers: only what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
    public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

    public BannerPatternLayers removeLast() {
        return new BannerPatternLayers(List.copyOf(layers.subList(0, Math.max(0, layers.size() - 1))));
    }

    public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder add(Holder<BannerPattern> pattern, DyeColor color) { return add(new Layer(pattern, color)); }

        public Builder add(Layer layer) {
            layers.add(layer);
            return this;
        }

        public Builder addAll(BannerPatternLayers other) {
            layers.addAll(other.layers);
            return this;
        }

        public BannerPatternLayers build() { return new BannerPatternLayers(List.copyOf(layers)); }
    }
}
