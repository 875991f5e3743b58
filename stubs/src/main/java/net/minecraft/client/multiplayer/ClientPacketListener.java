// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.ClientPacketListener: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.flag.FeatureFlagSet;

// The client's connection: it keeps what is sent through it and holds what its cookie gave it.
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final RegistryAccess.Frozen registryAccess;
    private final FeatureFlagSet enabledFeatures;
    private final String serverBrand;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<String> commandsSent = new ArrayList<>();
    private final List<String> chatSent = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, CommonListenerCookie cookie) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = cookie.localGameProfile();
        this.registryAccess = cookie.receivedRegistries();
        this.enabledFeatures = cookie.enabledFeatures() != null ? cookie.enabledFeatures() : FeatureFlagSet.of();
        this.serverBrand = cookie.serverBrand();
    }

    public Connection getConnection() {
        return this.connection;
    }

    public GameProfile getLocalGameProfile() {
        return this.localGameProfile;
    }

    public RegistryAccess.Frozen registryAccess() {
        return this.registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        return this.enabledFeatures;
    }

    public String serverBrand() {
        return this.serverBrand;
    }

    public void send(Packet<?> packet) {
        this.sent.add(packet);
        if (this.connection != null) {
            this.connection.send(packet);
        }
    }

    public List<Packet<?>> getSent() {
        return this.sent;
    }

    /**
     * Only records the command; Minecraft sends a command packet over the connection, and here it
     * never reaches the connection or getSent.
     */
    public void sendCommand(String command) {
        this.commandsSent.add(command);
    }

    /**
     * Only records the message; Minecraft signs and sends a chat packet, and here nothing is sent.
     */
    public void sendChat(String message) {
        this.chatSent.add(message);
    }

    public List<String> getCommandsSent() {
        return this.commandsSent;
    }

    public List<String> getChatSent() {
        return this.chatSent;
    }
}
