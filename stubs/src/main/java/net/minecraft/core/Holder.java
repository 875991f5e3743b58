// Stand-in for Minecraft 1.21.1 net.minecraft.core.Holder: only what this mod calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceLocation location) {
        return unwrapKey().map(k -> k.location().equals(location)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    default boolean is(TagKey<T> tag) { return false; }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A registered entry: its key, and the value once bound. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        /**
         * Tags start empty here, so is(TagKey) gives false and tags() gives an empty stream before
         * bindTags is called. Minecraft's Reference throws an IllegalStateException until its tags
         * are bound.
         */
        private final Set<TagKey<T>> tags = new HashSet<>();

        protected Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) { return new Reference<>(key, value); }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        public void bindValue(T value) { this.value = value; }

        public void bindTags(java.util.Collection<TagKey<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
