// Stand-in for Minecraft 1.21.1 net.minecraft.core.RegistryAccess: only what this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of());

    /** The registries held in a registry of registries (BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        java.util.List<Registry<?>> list = new java.util.ArrayList<>();
        for (Registry<?> r : registries) list.add(r);
        return new ImmutableRegistryAccess(list);
    }

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(r -> (ResourceKey<? extends Registry<?>>) r.key());
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * This only copies the registries into a new access and doesn't freeze them, so
     * MappedRegistry.register still accepts entries afterwards. Minecraft's freeze also freezes
     * each registry against further writes.
     */
    default Frozen freeze() { return new ImmutableRegistryAccess(registries().toList()); }

    interface Frozen extends RegistryAccess {
    }

    /** A fixed set of registries, looked up by their key. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> list) {
            // A duplicate registry key silently keeps the later registry in this stub. Minecraft's
            // version throws on a duplicate.
            for (Registry<?> r : list) registries.put(r.key(), r);
        }

        public ImmutableRegistryAccess(Map<? extends ResourceKey<?>, ? extends Registry<?>> map) {
            registries.putAll(map);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<Registry<?>> registries() { return registries.values().stream(); }
    }
}
