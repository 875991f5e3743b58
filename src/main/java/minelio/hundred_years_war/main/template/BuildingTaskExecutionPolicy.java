/*
 * Decides whether world builds run asynchronously, returning true for every player name, including
 * null.
 */
package minelio.hundred_years_war.main.template;

final class BuildingTaskExecutionPolicy {
    private BuildingTaskExecutionPolicy() {
    }

    static boolean shouldUseAsyncWorldBuild(String playerName) {
        return true;
    }
}
