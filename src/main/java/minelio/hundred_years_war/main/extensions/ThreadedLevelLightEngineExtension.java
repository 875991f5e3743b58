/*
 * Declares two hooks: one checks a section's blocks using a short array of coordinates, the other
 * returns a future for pending tasks at an x/z location.
 */
package minelio.hundred_years_war.main.extensions;

import java.util.concurrent.CompletableFuture;

public interface ThreadedLevelLightEngineExtension {
    void hyw$checkSectionBlocks(int x, int y, int z, short[] coords);

    CompletableFuture<Void> hyw$waitForPendingTasks(int x, int z);
}
