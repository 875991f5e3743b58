// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.CommonListenerCookie: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.Map;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.telemetry.WorldSessionTelemetryManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerLinks;
import net.minecraft.world.flag.FeatureFlagSet;

public record CommonListenerCookie(
        GameProfile localGameProfile,
        WorldSessionTelemetryManager telemetryManager,
        RegistryAccess.Frozen receivedRegistries,
        FeatureFlagSet enabledFeatures,
        String serverBrand,
        ServerData serverData,
        Screen postDisconnectScreen,
        Map<ResourceLocation, byte[]> serverCookies,
        ChatComponent.State chatState,
        boolean strictErrorHandling,
        Map<String, String> customReportDetails,
        ServerLinks serverLinks) {
}
