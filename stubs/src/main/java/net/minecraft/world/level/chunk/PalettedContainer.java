// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.PalettedContainer: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** 16x16x16 values, indexed (y << 8 | z << 4 | x); held lazily, all the default value until set. */
public class PalettedContainer<T> {
    private final T defaultValue;
    private Object[] values;

    public PalettedContainer(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        if (values == null) return defaultValue;
        Object v = values[index(x, y, z)];
        return v == null ? defaultValue : (T) v;
    }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (values == null) {
            if (value == defaultValue) return old;
            values = new Object[4096];
        }
        values[index(x, y, z)] = value;
        return old;
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) { return getAndSet(x, y, z, value); }

    public void set(int x, int y, int z, T value) { getAndSet(x, y, z, value); }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        if (predicate.test(defaultValue)) return true;
        if (values == null) return false;
        for (Object v : values) if (v != null && predicate.test((T) v)) return true;
        return false;
    }

    public PalettedContainer<T> copy() {
        PalettedContainer<T> copy = new PalettedContainer<>(defaultValue);
        copy.values = values == null ? null : values.clone();
        return copy;
    }

    /**
     * Does nothing here; Minecraft's container takes a lock that flags writes from two threads at
     * once.
     */
    public void acquire() {
    }

    public void release() {
    }
}
