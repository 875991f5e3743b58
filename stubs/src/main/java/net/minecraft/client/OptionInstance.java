// Stand-in for Minecraft 1.21.1 net.minecraft.client.OptionInstance: only what this mod calls.
package net.minecraft.client;

import java.util.function.Consumer;

// One option value: set and read back; the change callback hears each new value.
public final class OptionInstance<T> {
    private final String key;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String key, T initialValue, Consumer<T> onValueUpdate) {
        this.key = key;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String key, boolean initialValue) {
        return new OptionInstance<>(key, initialValue, value -> {
        });
    }

    public T get() {
        return this.value;
    }

    public void set(T value) {
        if (!java.util.Objects.equals(this.value, value)) {
            this.value = value;
            this.onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return this.key;
    }
}
