// Stand-in for NeoForge 21.1 net.neoforged.neoforge.registries.DeferredHolder: only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry entry named before it exists: it finds its value in the registry once the registry
 * holds it (its DeferredRegister fills it on RegisterEvent); reading it before then throws.
 *
 * @param <R> the registry's type
 * @param <T> the entry's own type
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @Override
    public T value() {
        bind(true);
        return value;
    }

    @Override
    public T get() {
        return value();
    }

    public Optional<T> asOptional() {
        bind(false);
        return Optional.ofNullable(value);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean isBound() {
        bind(false);
        return value != null;
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> resourceKey) {
        return resourceKey == key;
    }

    /** Looks the value up in its registry (the built-in one named by the key) if not yet found. */
    @SuppressWarnings("unchecked")
    protected final void bind(boolean throwOnMissingRegistry) {
        if (value != null) {
            return;
        }
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
        if (registry == null) {
            if (throwOnMissingRegistry) {
                throw new IllegalStateException("Registry not present for " + this + ": " + key.registry());
            }
            return;
        }
        value = (T) registry.get(key);
        if (value == null && throwOnMissingRegistry) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DeferredHolder<?, ?> holder && holder.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
