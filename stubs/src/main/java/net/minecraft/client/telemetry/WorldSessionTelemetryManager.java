// Stand-in for Minecraft 1.21.1 net.minecraft.client.telemetry.WorldSessionTelemetryManager: only what this mod calls.
package net.minecraft.client.telemetry;

import java.time.Duration;

// Telemetry of one world session: it records nothing.
public class WorldSessionTelemetryManager {
    private final boolean newWorld;
    private final Duration worldLoadDuration;
    private final String minigameName;

    public WorldSessionTelemetryManager(boolean newWorld, Duration worldLoadDuration, String minigameName) {
        this.newWorld = newWorld;
        this.worldLoadDuration = worldLoadDuration;
        this.minigameName = minigameName;
    }

    public boolean isNewWorld() {
        return this.newWorld;
    }
}
