// Stand-in for Minecraft 1.21.1 net.minecraft.client.telemetry.ClientTelemetryManager: only what this mod calls.
package net.minecraft.client.telemetry;

import java.time.Duration;

// Sends no telemetry; it only makes session managers.
public class ClientTelemetryManager {
    public WorldSessionTelemetryManager createWorldSessionManager(boolean newWorld, Duration worldLoadDuration, String minigameName) {
        return new WorldSessionTelemetryManager(newWorld, worldLoadDuration, minigameName);
    }
}
