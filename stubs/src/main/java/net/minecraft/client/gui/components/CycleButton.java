// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.CycleButton: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final CycleButton.OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component message, Component name, int index, T value,
                List<T> values, Function<T, Component> valueStringifier, CycleButton.OnValueChange<T> onValueChange,
                boolean displayOnlyValue) {
        super(x, y, width, height, message);
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
    }

    public static <T> CycleButton.Builder<T> builder(Function<T, Component> valueStringifier) {
        return new CycleButton.Builder<>(valueStringifier);
    }

    @Override
    public void onPress() {
        if (this.values.isEmpty()) {
            return;
        }
        int next = (this.index + 1) % this.values.size();
        T nextValue = this.values.get(next);
        this.updateValue(nextValue);
        this.index = next;
        this.onValueChange.onValueChange(this, nextValue);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.values.isEmpty()) {
            return false;
        }
        // A zero scrollY gives step 0, so the current value is set again and the listener still
        // fires; Minecraft changes nothing on a zero scroll and returns true even then.
        int step = scrollY > 0.0 ? -1 : (scrollY < 0.0 ? 1 : 0);
        int next = Math.floorMod(this.index + step, this.values.size());
        T nextValue = this.values.get(next);
        this.updateValue(nextValue);
        this.index = next;
        this.onValueChange.onValueChange(this, nextValue);
        return true;
    }

    public void setValue(T value) {
        int found = this.values.indexOf(value);
        if (found != -1) {
            this.index = found;
        }
        this.updateValue(value);
    }

    private void updateValue(T value) {
        this.setMessage(this.createLabelForValue(value));
        this.value = value;
    }

    private Component createLabelForValue(T value) {
        // Without displayOnlyValue the label is the bare name; Minecraft shows the name together
        // with the stringified value, and the builder's create below uses the same bare name.
        return this.displayOnlyValue ? this.valueStringifier.apply(value) : this.name;
    }

    public T getValue() {
        return this.value;
    }

    public static class Builder<T> {
        private int initialIndex;
        private T initialValue;
        private final Function<T, Component> valueStringifier;
        private List<T> values = new ArrayList<>();
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public CycleButton.Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final CycleButton.Builder<T> withValues(T... values) {
            return this.withValues(Arrays.asList(values));
        }

        public CycleButton.Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            int found = this.values.indexOf(initialValue);
            if (found != -1) {
                this.initialIndex = found;
            }
            return this;
        }

        public CycleButton.Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return this.create(x, y, width, height, name, (button, value) -> {
            });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, CycleButton.OnValueChange<T> onValueChange) {
            T value = this.initialValue != null ? this.initialValue : (this.values.isEmpty() ? null : this.values.get(this.initialIndex));
            Component message = this.displayOnlyValue ? this.valueStringifier.apply(value) : name;
            return new CycleButton<>(x, y, width, height, message, name, this.initialIndex, value, this.values,
                    this.valueStringifier, onValueChange, this.displayOnlyValue);
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }
}
