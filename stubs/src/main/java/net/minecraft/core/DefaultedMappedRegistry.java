// Stand-in for Minecraft 1.21.1 net.minecraft.core.DefaultedMappedRegistry: only what this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry that answers its default entry (air, pig) for an unknown id or value; getOptional still tells them apart. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public T get(ResourceLocation location) {
        T value = super.get(location);
        return value != null ? value : super.get(defaultKey);
    }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation location = super.getKey(value);
        return location != null ? location : defaultKey;
    }

    @Override public Optional<T> getOptional(ResourceLocation location) { return Optional.ofNullable(super.get(location)); }
}
