// Stand-in for Minecraft 1.21.1 net.minecraft.stats.StatType: only what this mod calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** A kind of statistic kept per value (per item, per block...); each value's Stat is made once. */
public class StatType<T> {
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();
    private final Component displayName;

    public StatType(Component displayName) {
        this.displayName = displayName;
    }

    public synchronized boolean contains(T value) {
        return map.containsKey(value);
    }

    public synchronized Stat<T> get(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public Component getDisplayName() {
        return displayName;
    }
}
