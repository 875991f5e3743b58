// Stand-in for Minecraft 1.21.1 net.minecraft.stats.Stat: only what this mod calls.
package net.minecraft.stats;

/** One statistic: a stat type for one value. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Stat{type=" + type.getDisplayName().getString() + ", value=" + value + "}";
    }
}
