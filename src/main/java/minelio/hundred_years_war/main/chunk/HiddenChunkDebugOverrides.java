/*
 * Layers per-chunk overrides over a hidden state that the caller supplies on each call. A stored
 * mode forces the chunk hidden or visible, and a missing key leaves the caller's base state in
 * effect. Toggling flips the effective state but stores an override only when the result differs
 * from the base, so toggling back removes the entry.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.LinkedHashSet;
import java.util.Set;

final class HiddenChunkDebugOverrides {
    private static final byte FORCE_HIDDEN = 1;
    private static final byte FORCE_VISIBLE = 2;

    // Absent keys (0) fall back to the base hidden state
    private final Long2ByteOpenHashMap overrides = new Long2ByteOpenHashMap();

    HiddenChunkDebugOverrides() {
        this.overrides.defaultReturnValue((byte) 0);
    }

    boolean isHidden(long chunkKey, boolean baseHidden) {
        byte mode = this.overrides.get(chunkKey);
        if (mode == FORCE_HIDDEN) {
            return true;
        }
        if (mode == FORCE_VISIBLE) {
            return false;
        }
        return baseHidden;
    }

    /**
     * With base hidden and no override, the target is visible and FORCE_VISIBLE is stored. A
     * second toggle targets hidden, which equals the base, so the entry is removed.
     */
    boolean toggle(long chunkKey, boolean baseHidden) {
        boolean targetHidden = !isHidden(chunkKey, baseHidden);
        this.setTargetHidden(chunkKey, baseHidden, targetHidden);
        return targetHidden;
    }

    void clear() {
        this.overrides.clear();
    }

    /**
     * Returns a new set rather than a view of the map, so the caller can keep it while overrides
     * change. An empty map yields an immutable empty set.
     */
    Set<Long> snapshotOverrideKeys() {
        if (this.overrides.isEmpty()) {
            return Set.of();
        }
        return new LinkedHashSet<>(this.overrides.keySet());
    }

    /**
     * The map only holds keys whose forced state differs from the base passed at the time of the
     * call.
     */
    private void setTargetHidden(long chunkKey, boolean baseHidden, boolean targetHidden) {
        if (targetHidden == baseHidden) {
            this.overrides.remove(chunkKey);
            return;
        }
        this.overrides.put(chunkKey, targetHidden ? FORCE_HIDDEN : FORCE_VISIBLE);
    }
}
