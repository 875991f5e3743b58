/*
 * Keeps a reference count per chunk key across named groups: each group holds one set of chunk
 * keys, and a key's count is the number of groups whose set contains it. upsertGroup replaces a
 * group's set and removeGroup drops it, and both return a Delta. The Delta lists only the keys
 * whose count crossed zero, meaning keys that gained their first reference or lost their last one.
 * snapshotLoadedChunkKeys reads the keys that are currently referenced.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 维护 group -> chunkKeys 与 chunkKey -> refCount 的引用计数关系。
 */
final class ChunkLoadGroupTracker {
    /**
     * Missing keys read as zero, and decrement deletes a key when its count would reach zero, so
     * every stored count stays at one or more.
     */
    private final Long2IntOpenHashMap refCounts = new Long2IntOpenHashMap();
    /**
     * Keeps groups in insertion order; each stored set is the unmodifiable set built by
     * upsertGroup.
     */
    private final Map<UUID, Set<Long>> chunkKeysByGroupId = new LinkedHashMap<>();

    ChunkLoadGroupTracker() {
        // increment and decrement depend on this so that an unseen key counts as unreferenced.
        this.refCounts.defaultReturnValue(0);
    }

    /**
     * Only keys that differ between the old and new sets change counts. Example: the group had
     * {1,2}, the new set is {2,3}, and another group also holds 1; key 1 drops from 2 to 1 and key
     * 3 rises from 0 to 1, so the Delta is added {3}, removed {}.
     */
    Delta upsertGroup(UUID groupId, Collection<Long> desiredChunkKeys) {
        if (groupId == null) {
            return Delta.EMPTY;
        }

        Set<Long> desired = toChunkKeySet(desiredChunkKeys);
        Set<Long> previous = this.chunkKeysByGroupId.get(groupId);

        Set<Long> added = new LinkedHashSet<>();
        Set<Long> removed = new LinkedHashSet<>();

        if (previous != null) {
            for (long chunkKey : previous) {
                // decrement returns true only when this group held the last reference.
                if (!desired.contains(chunkKey) && decrement(chunkKey)) {
                    removed.add(chunkKey);
                }
            }
        }

        for (long chunkKey : desired) {
            if ((previous == null || !previous.contains(chunkKey)) && increment(chunkKey)) {
                added.add(chunkKey);
            }
        }

        // An empty set removes the group entry, so a later removeGroup returns EMPTY.
        if (desired.isEmpty()) {
            this.chunkKeysByGroupId.remove(groupId);
        } else {
            this.chunkKeysByGroupId.put(groupId, Collections.unmodifiableSet(desired));
        }
        return new Delta(added, removed);
    }

    /**
     * Releases each key of the removed group once; removed holds the keys that no other group
     * still references.
     */
    Delta removeGroup(UUID groupId) {
        if (groupId == null) {
            return Delta.EMPTY;
        }
        Set<Long> previous = this.chunkKeysByGroupId.remove(groupId);
        if (previous == null || previous.isEmpty()) {
            return Delta.EMPTY;
        }

        Set<Long> removed = new LinkedHashSet<>();
        for (long chunkKey : previous) {
            if (decrement(chunkKey)) {
                removed.add(chunkKey);
            }
        }
        return new Delta(Set.of(), removed);
    }

    /**
     * Builds a new set so callers can keep it while the counts change.
     */
    Set<Long> snapshotLoadedChunkKeys() {
        if (this.refCounts.isEmpty()) {
            return Set.of();
        }
        Set<Long> snapshot = new LinkedHashSet<>();
        for (long chunkKey : this.refCounts.keySet()) {
            if (this.refCounts.get(chunkKey) > 0) {
                snapshot.add(chunkKey);
            }
        }
        return snapshot;
    }

    /**
     * Returns true only for a transition from 0 to 1.
     */
    private boolean increment(long chunkKey) {
        int current = this.refCounts.get(chunkKey);
        this.refCounts.put(chunkKey, current + 1);
        return current == 0;
    }

    /**
     * An unknown or zero key is left alone and returns false, so a count can never go negative.
     */
    private boolean decrement(long chunkKey) {
        int current = this.refCounts.get(chunkKey);
        if (current <= 0) {
            return false;
        }
        if (current == 1) {
            this.refCounts.remove(chunkKey);
            return true;
        }
        this.refCounts.put(chunkKey, current - 1);
        return false;
    }

    /**
     * Null or empty input gives a shared empty set; null elements are dropped, duplicates
     * collapse, and the first-seen order is kept.
     */
    private static Set<Long> toChunkKeySet(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> normalized = new LinkedHashSet<>();
        for (Long chunkKey : chunkKeys) {
            if (chunkKey != null) {
                normalized.add(chunkKey.longValue());
            }
        }
        return normalized;
    }

    /**
     * The constructor copies both sets with Set.copyOf, which makes them immutable and turns null
     * into an empty set; the copies lose the insertion order of the sets passed in.
     */
    record Delta(Set<Long> addedChunkKeys, Set<Long> removedChunkKeys) {
        private static final Delta EMPTY = new Delta(Set.of(), Set.of());

        Delta {
            addedChunkKeys = addedChunkKeys == null ? Set.of() : Set.copyOf(addedChunkKeys);
            removedChunkKeys = removedChunkKeys == null ? Set.of() : Set.copyOf(removedChunkKeys);
        }
    }
}
