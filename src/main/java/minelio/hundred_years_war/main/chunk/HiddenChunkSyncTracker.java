/*
 * Tracks, per player id, the last snapshot version sent, so callers can tell whether a player
 * needs a new sync. Callers use markSynced after sending. clearPlayer or clearAll make the next
 * check sync again. Null ids never sync and store nothing.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class HiddenChunkSyncTracker {
    private final Map<UUID, Long> syncedVersionByPlayer = new LinkedHashMap<>();

    public boolean shouldSync(UUID playerId, long snapshotVersion) {
        if (playerId == null) {
            return false;
        }
        Long lastSyncedVersion = syncedVersionByPlayer.get(playerId);
        // The stored Long is unboxed, so versions compare by value, and any change, higher or
        // lower, triggers a sync.
        return lastSyncedVersion == null || lastSyncedVersion != snapshotVersion;
    }

    public Long getSyncedVersion(UUID playerId) {
        return playerId == null ? null : syncedVersionByPlayer.get(playerId);
    }

    public void markSynced(UUID playerId, long snapshotVersion) {
        if (playerId == null) {
            return;
        }
        syncedVersionByPlayer.put(playerId, snapshotVersion);
    }

    public void clearPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        syncedVersionByPlayer.remove(playerId);
    }

    public void clearAll() {
        syncedVersionByPlayer.clear();
    }
}
