// Stand-in for Minecraft 1.21.1 net.minecraft.tags.TagKey: only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Makes a new key each call, where Minecraft interns equal keys.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) { return registry == registryKey; }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
